/*
 * Lets the user pick a date and, when asked, an hour and a minute in ten-minute steps, then
 * reports the result as a Date. The minute picker's values are replaced by six labels, "00" to
 * "50", so the picker's minute becomes an index from 0 to 5 that is multiplied by the step when
 * read. One Calendar holds the choice throughout: it is seeded from the start date or the creation
 * time, the date picker writes the day into it, and OK writes the hour and minute. OK sends the
 * choice, or the present moment rounded up to the next step if the choice is not later than now,
 * while Cancel sends null.
 */
package com.solvebex.laso.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import com.solvebex.laso.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateDialogFragment extends BaseDialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener {
    private static final String TITLE = "title";
    private static final String START_DATE = "start_date";
    private static final String MIN_DATE = "min_date";
    private static final String MAX_DATE = "max_date";
    private static final String SHOW_TIME = "showTime";
    /**
     * Must divide 60 evenly: 60 / 10 gives six steps, with indexes 0 to 5.
     */
    private static final int TIME_PICKER_INTERVAL = 10;

    private OnDateChangedListener mDateChangedListener;
    /**
     * Holds the current time from when the fragment was built, not from when it is shown, unless a
     * start date replaces it.
     */
    private final Calendar mCurrentCalendar = Calendar.getInstance();
    private String mTitle;
    private Date mStartDate;
    private Date mMinDate;
    private Date mMaxDate;
    private boolean mShowTime;
    private TimePicker mTimePicker;
    private List<String> displayedValues;

    public DateDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public static DateDialogFragment newInstance(int dialogId, String title, Date startDate, Date minDate, Date maxDate, boolean showTime) {
        DateDialogFragment fragment = new DateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        if (title != null)
            args.putString(TITLE, title);
        if (startDate != null)
            args.putSerializable(START_DATE, startDate);
        if (minDate != null)
            args.putSerializable(MIN_DATE, minDate);
        if (maxDate != null)
            args.putSerializable(MAX_DATE, maxDate);
        args.putBoolean(SHOW_TIME, showTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayedValues = new ArrayList<>();
        // Builds the labels for minutes 0, 10, 20, 30, 40 and 50. onCreateView relies on this list
        // being filled first.
        for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
            String minute = String.format(Locale.getDefault(), "%02d", i);
            displayedValues.add(minute);
        }
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.date_picker, container,
                false);
        DatePicker datePicker = (DatePicker) rootView
                .findViewById(R.id.datePicker);

        mTimePicker = rootView.findViewById(R.id.timePicker);
        // A 24-hour picker returns 0 to 23, which goes straight into HOUR_OF_DAY.
        mTimePicker.setIs24HourView(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (mMinDate != null)
                datePicker.setMinDate(mMinDate.getTime());
            if (mMaxDate != null)
                datePicker.setMaxDate(mMaxDate.getTime());
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(mTitle);
        }

        rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        if (mStartDate != null)
            mCurrentCalendar.setTime(mStartDate);
        // Passing this as the listener sends every date change into mCurrentCalendar.
        datePicker.init(mCurrentCalendar.get(Calendar.YEAR), mCurrentCalendar.get(Calendar.MONTH), mCurrentCalendar.get(Calendar.DAY_OF_MONTH), this);

        mTimePicker.setCurrentHour(mCurrentCalendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(0);
        mTimePicker.setVisibility(mShowTime ? View.VISIBLE: View.GONE);

        // The minute picker's range becomes 0 to 5 here, so the setMinute calls below take an
        // index, not a minute.
        setTimePickerInterval(mTimePicker);

        int minuteCalendar = mCurrentCalendar.get(Calendar.MINUTE);
        // Looking up the label tests whether the start minute is a multiple of the step.
        if (!displayedValues.contains(String.format(Locale.getDefault(), "%02d", minuteCalendar))) {
            // Rounds the start minute up to the next step as an index: 37 gives (47 % 60) / 10 =
            // 4, shown as "40"; 55 gives 0, so the hour moves up by one, and from 23 the day too.
            mTimePicker.setMinute(((minuteCalendar + TIME_PICKER_INTERVAL) % 60) / TIME_PICKER_INTERVAL);
            // Index 0 here can only come from start minutes 51 to 59, since minute 0 takes the
            // other branch, so both pickers move to the next hour.
            if (mTimePicker.getMinute() == 0) {
                mCurrentCalendar.add(Calendar.HOUR_OF_DAY, 1);
                datePicker.updateDate(mCurrentCalendar.get(Calendar.YEAR), mCurrentCalendar.get(Calendar.MONTH), mCurrentCalendar.get(Calendar.DAY_OF_MONTH));
                mTimePicker.setHour(mCurrentCalendar.get(Calendar.HOUR_OF_DAY));
            }
        } else {
            // A start minute on a step is shown as it is: 30 gives index 3.
            mTimePicker.setMinute(minuteCalendar / TIME_PICKER_INTERVAL);
        }
        return rootView;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mTitle = args.getString(TITLE);
        // Missing keys read as null dates and false, which leaves the date picker unbounded and
        // the time hidden.
        mMinDate = (Date) args.getSerializable(MIN_DATE);
        mStartDate = (Date) args.getSerializable(START_DATE);
        mMaxDate = (Date) args.getSerializable(MAX_DATE);
        mShowTime = args.getBoolean(SHOW_TIME);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            Date nowDate = new Date(System.currentTimeMillis());
            // The index is scaled back to minutes, so index 4 gives 40. Seconds and milliseconds
            // already in the calendar stay as they were.
            mCurrentCalendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            mCurrentCalendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);

            // A result of 0 or more means the chosen moment is now or earlier.
            if (nowDate.compareTo(mCurrentCalendar.getTime()) >= 0) {
                // Selected time is not in the future: use now, rounded up to the next interval
                mCurrentCalendar.setTime(nowDate);
                int dateCalendarMinute = mCurrentCalendar.get(Calendar.MINUTE);
                // Always moves forward to the next multiple: minute 37 gives 40, 40 gives 50, and
                // 55 gives 00 of the next hour.
                mCurrentCalendar.add(Calendar.MINUTE, TIME_PICKER_INTERVAL - dateCalendarMinute % TIME_PICKER_INTERVAL);
                if (mDateChangedListener != null) {
                    mDateChangedListener.onDateChanged(mCurrentCalendar.getTime());
                }
                this.dismiss();
            } else {
                // In this branch the dialog is dismissed only when a listener is set.
                if (mDateChangedListener != null) {
                    mDateChangedListener.onDateChanged(mCurrentCalendar.getTime());
                    this.dismiss();
                }
            }
        } else if (v.getId() == R.id.btn_cancel) {
            if (mDateChangedListener != null) {
                // null tells the listener that nothing was chosen.
                mDateChangedListener.onDateChanged(null);
            }
            this.dismiss();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A listener set through setOnDateChangedListener before attach is kept.
        if (mDateChangedListener == null && context instanceof OnDateChangedListener)
            setOnDateChangedListener((OnDateChangedListener) context);
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        mDateChangedListener = listener;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        // Only year, month and day change; the hour and minute already in the calendar are kept.
        // The month is zero-based, as the picker gives it.
        mCurrentCalendar.set(year, monthOfYear, dayOfMonth);
    }

    // callback
    public interface OnDateChangedListener {
        void onDateChanged(Date date);
    }

    private void setTimePickerInterval(TimePicker timePicker) {
        try {
            // Looks up the platform's minute NumberPicker by its system id name. Any failure, such
            // as the view not being found, is recorded with Crashlytics, and the remaining changes
            // are skipped.
            NumberPicker minutePicker = timePicker.findViewById(
                    Resources.getSystem().getIdentifier(
                            "minute", "id", "android"));

            minutePicker.setMinValue(0);
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            // The six labels match max - min + 1 = 6 entries, as setDisplayedValues requires.
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
