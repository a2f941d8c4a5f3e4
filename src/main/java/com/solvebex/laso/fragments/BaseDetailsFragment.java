/*
 * Base fragment holding the salon for detail screens: setSalon supplies it, and
 * onSaveInstanceState and onCreate keep it across recreation, saving it only when it is non-null.
 */
package com.solvebex.laso.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solvebex.laso.models.Salon;

public class BaseDetailsFragment extends Fragment {

	private final static String KEY_SALON = "salon";
	protected Salon mSalon;


	public void setSalon(Salon salon) {
		mSalon = salon;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mSalon = (Salon) savedInstanceState.getSerializable(KEY_SALON);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mSalon != null) {
			outState.putSerializable(KEY_SALON, mSalon);
		}
		super.onSaveInstanceState(outState);
	}
}
