/*
 * Inflates a footer holding an add-service button and hands each of its clicks to the hosting
 * AppointmentActivity, which picks one more service.
 */
package com.solvebex.laso.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solvebex.laso.R;
import com.solvebex.laso.activities.AppointmentActivity;

/**
 * Footer that AppointmentActivity adds under the appointment groups; its button picks one more
 * service.
 */
public class AppointmentNewService extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The container is passed only for layout parameters; the fragment attaches the returned
        // view itself, so it must not be attached here.
        final View view = inflater.inflate(R.layout.appointment_new_service, container, false);
        view.findViewById(R.id.btn_add_service).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The cast requires an AppointmentActivity host; any other host throws ClassCastException.
        if (v.getId() == R.id.btn_add_service) {
            ((AppointmentActivity) requireActivity()).selectNewService();
        }
    }
}
