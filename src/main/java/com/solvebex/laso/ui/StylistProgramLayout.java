package com.solvebex.laso.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvebex.laso.R;

import java.util.Calendar;

/**
 * The seven week days from Monday to Sunday as short labels, the stylist's working days in bold
 * pink and today's day underlined.
 */
public class StylistProgramLayout extends LinearLayout {

	private final TextView[] mDays = new TextView[7];
	private final ColorStateList mDefaultColors;

	public StylistProgramLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		String[] names = getResources().getStringArray(R.array.days_short_names);
		for (int i = 0; i < mDays.length; i++) {
			mDays[i] = new TextView(context);
			mDays[i].setGravity(Gravity.CENTER);
			mDays[i].setText(names[i]);
			addView(mDays[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		mDefaultColors = mDays[0].getTextColors();
	}

	/**
	 * working holds day1 (Monday) to day7 (Sunday), as Stylist reads them; a null array marks no
	 * day. serverDateMillis gives today's day.
	 */
	public void setProgram(boolean[] working, long serverDateMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(serverDateMillis);
		// DAY_OF_WEEK counts from Sunday = 1, so Monday becomes 0 and Sunday 6.
		int today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		for (int i = 0; i < mDays.length; i++) {
			boolean isWorking = working != null && working[i];
			if (isWorking) {
				mDays[i].setTextColor(ContextCompat.getColor(getContext(), R.color.appointment_pink));
				mDays[i].setTypeface(null, Typeface.BOLD);
			} else {
				mDays[i].setTextColor(mDefaultColors);
				mDays[i].setTypeface(null, Typeface.NORMAL);
			}
			int flags = mDays[i].getPaintFlags();
			mDays[i].setPaintFlags(i == today ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}
}
