/*
 * Shows a day picker as a horizontal strip with yesterday's, today's and tomorrow's day numbers,
 * and today's day and short month on a pink disk in the centre. Touch events go to a
 * GestureDetector. Taps on the outer thirds step one day, and drags slide the three labels. A
 * release or fling then either commits a day change through an animation or snaps back. Every
 * change passes through offsetDate, which checks the optional minimum date, resets the offsets,
 * refreshes the labels and notifies the listener. One Calendar is shared as scratch space by
 * refreshUI, canOffsetDate and setMinDate, so its state between calls means nothing.
 */
package com.solvebex.laso.ui;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvebex.laso.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressLint("NewApi")
public class CalendarView extends ViewGroup {

	private TextView mLeftLabel, mCenterLabel, mRightLabel, mMonthLabel,
			mCenterRoundLabel;
	private LinearLayout mCenterLayout;
	private Date mCurrentDate = new Date(), mMinDate;
	/**
	 * A quarter of the width, set in onLayout; a drag must pass it before a plain release changes
	 * the day.
	 */
	private int mTouchThreshold;
	private static final int ANI_DURATION = 1000;
	private GestureDetector mGestureDetector;
	private final SimpleDateFormat mDateFormat;
	private final Calendar mCalendar = GregorianCalendar.getInstance();
	private OnDateChangedListener mOnDateChangedListener;
	private final Paint mLinePaint;
	private OnScrollListener mOnScrollListener;

	public interface OnDateChangedListener {
		void onDateChanged(CalendarView calendarView, Date date);
	}

	public interface OnScrollListener {
		void onScroll();
		void onScrollDone();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int paddingWidth = getResources().getDimensionPixelOffset(
				R.dimen.calendar_item_padding);

		mLeftLabel = new TextView(context, null, 0, R.style.RobotoTextViewStyle);
		customizeLabel(mLeftLabel);
		addView(mLeftLabel);

		mCenterLabel = new TextView(context, null, 0, R.style.RobotoTextViewStyle);
		customizeLabel(mCenterLabel);
		addView(mCenterLabel);

		mRightLabel = new TextView(context, null, 0, R.style.RobotoTextViewStyle);
		customizeLabel(mRightLabel);
		addView(mRightLabel);

		mCenterLayout = new LinearLayout(context);
		mCenterLayout.setGravity(Gravity.CENTER);
		mCenterLayout
				.setPadding(paddingWidth, 0, paddingWidth, 0);
		mCenterLayout.setBackgroundColor(Color.WHITE);
		// Added after the three labels, so this white box with the disk is drawn over the centre
		// label and hides it until the labels slide.
		addView(mCenterLayout);

		mCenterRoundLabel = new TextView(context, null, 0,
				R.style.RobotoTextViewStyle);
		mCenterRoundLabel.setBackgroundResource(R.drawable.disk_pink);
		int size = getResources().getDimensionPixelSize(
				R.dimen.calendar_center_disk_size);
		mCenterRoundLabel.setLayoutParams(new LayoutParams(size, size));
		mCenterRoundLabel.setTextSize(COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.calendar_center_text_size));
		mCenterRoundLabel.setGravity(Gravity.CENTER);
		mCenterRoundLabel.setTextColor(Color.WHITE);
		mCenterLayout.addView(mCenterRoundLabel);

		mMonthLabel = new TextView(context, null, 0, R.style.RobotoTextViewStyle);
		mMonthLabel.setPadding(paddingWidth, 0, 0, 0);
		mMonthLabel.setTextSize(COMPLEX_UNIT_PX,
				mCenterRoundLabel.getTextSize());
		mMonthLabel
				.setTextColor(getResources().getColor(R.color.appointment_pink));
		mCenterLayout.addView(mMonthLabel);

		mDateFormat = new SimpleDateFormat("MMM", Locale.getDefault());

		GestureDetector.OnGestureListener l = new GestureDetector.SimpleOnGestureListener() {
			private static final float SCROLL_BREAK = 0.5f;
			private static final int FLING_THRESHOLD = 1000;

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report scrolls, flings and
				// taps for this gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Left third of the width steps back a day, right third steps forward. A tap in
				// the middle returns false, so onTouchEvent runs applyDateChange and settles the
				// labels at zero.
				if (e.getX() < getWidth() * 1. / 3) {
					return offsetDate(-1);
				} else if (e.getX() > getWidth() * 2. / 3) {
					return offsetDate(1);
				}
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// Either direction past 1000 px/s counts. applyDateChange then picks the day from
				// the labels' current offset, not from the fling's direction.
				if (velocityX < -FLING_THRESHOLD
						|| velocityX > FLING_THRESHOLD) {
					applyDateChange(true);
					return true;
				}
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// e1 is the down event, so this is half the total horizontal travel since the
				// finger went down, not this step's delta.
				float offset = (e2.getX() - e1.getX()) * SCROLL_BREAK;
				setOffsetX(offset);
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll();
				}
				return true;
			}
		};
		mGestureDetector = new GestureDetector(context, l);
		setFocusableInTouchMode(true);

		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(getResources().getDimensionPixelSize(
				R.dimen.calendar_thin_line_width));
		mLinePaint.setColor(getResources().getColor(R.color.calendar_thin_line));
		mLinePaint.setAntiAlias(true);
		setWillNotDraw(false);
		refreshUI();
	}

	private void refreshUI() {
		mCalendar.setTime(mCurrentDate);
		mCenterRoundLabel.setText(String.valueOf(mCalendar
				.get(Calendar.DAY_OF_MONTH)));
		mMonthLabel.setText(mDateFormat.format(mCalendar.getTime()));
		mCenterLabel.setText(String.valueOf(mCalendar
				.get(Calendar.DAY_OF_MONTH)));

		// Moves the shared calendar to tomorrow, then back two days to yesterday; the order
		// matters because each add works on the last result.
		mCalendar.add(Calendar.DAY_OF_MONTH, 1);
		mRightLabel
				.setText(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)));

		mCalendar.add(Calendar.DAY_OF_MONTH, -2);
		mLeftLabel
				.setText(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)));
	}

	private void customizeLabel(TextView tv) {
		Resources res = getResources();
		int pad = res.getDimensionPixelOffset(R.dimen.calendar_item_padding);
		tv.setPadding(pad, pad / 2, pad, pad / 2);
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(res.getColor(R.color.appointment_pink));
		tv.setTextSize(COMPLEX_UNIT_PX,
				res.getDimensionPixelSize(R.dimen.calendar_text_size));
	}

	public Date getCurrentDate() {
		return mCurrentDate;
	}

	public void setCurrentDate(Date date) {
		mCurrentDate = date;
		if (date == null) {
			mCurrentDate = new Date();
		}
		refreshUI();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = (getHeight() - mLinePaint.getStrokeWidth()) / 2;
		canvas.drawLine(0, y, getWidth(), y, mLinePaint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		// Set on every layout so the swipe threshold follows the current width.
		mTouchThreshold = width / 4;

		mLeftLabel.layout(0,
				(height - mLeftLabel.getMeasuredHeight()) >> 1,
				mLeftLabel.getMeasuredWidth(),
				(height + mLeftLabel.getMeasuredHeight()) >> 1);
		mRightLabel.layout(width - mRightLabel.getMeasuredWidth(),
				(height - mRightLabel.getMeasuredHeight()) >> 1, width,
				(height + mRightLabel.getMeasuredHeight()) >> 1);
		mCenterLabel.layout(
				(width - mCenterLabel.getMeasuredWidth()) >> 1,
				(height - mCenterLabel.getMeasuredHeight()) >> 1,
				(width + mCenterLabel.getMeasuredWidth()) >> 1,
				(height + mCenterLabel.getMeasuredHeight()) >> 1);
		// Laid out at the same centre as mCenterLabel so it covers it while there is no offset.
		mCenterLayout.layout(
				(width - mCenterLayout.getMeasuredWidth()) >> 1,
				(height - mCenterLayout.getMeasuredHeight()) >> 1,
				(width + mCenterLayout.getMeasuredWidth()) >> 1,
				(height + mCenterLayout.getMeasuredHeight()) >> 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mLeftLabel.measure(getChildMeasureSpec(widthMeasureSpec, 0,
				LayoutParams.WRAP_CONTENT), getChildMeasureSpec(
				heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT));
		mCenterLabel.measure(getChildMeasureSpec(widthMeasureSpec, 0,
				LayoutParams.WRAP_CONTENT), getChildMeasureSpec(
				heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT));
		mRightLabel.measure(getChildMeasureSpec(widthMeasureSpec, 0,
				LayoutParams.WRAP_CONTENT), getChildMeasureSpec(
				heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT));
		mCenterLayout.measure(getChildMeasureSpec(widthMeasureSpec, 0,
				LayoutParams.WRAP_CONTENT), getChildMeasureSpec(
				heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT));

		int availableWidth = 0, availableHeight = 0;
		availableWidth += mLeftLabel.getMeasuredWidth();
		availableHeight = Math.max(mLeftLabel.getMeasuredHeight(), mCenterLabel.getMeasuredHeight());
		availableHeight = Math.max(availableHeight,
				mRightLabel.getMeasuredHeight());
		availableWidth += mRightLabel.getMeasuredWidth();

		availableHeight = Math.max(availableHeight,
				mCenterLayout.getMeasuredHeight());
		availableWidth += mCenterLayout.getMeasuredWidth();

		int measureModeW = MeasureSpec.getMode(widthMeasureSpec);
		int resultW = 0;
		int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		// Both AT_MOST and EXACTLY take the full offered size. Only UNSPECIFIED falls back to the
		// sum of the child widths and the tallest child.
		if (measureModeW == MeasureSpec.AT_MOST
				|| measureModeW == MeasureSpec.EXACTLY)
			resultW = sizeW;
		else
			resultW = availableWidth;

		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		int sizeH = MeasureSpec.getSize(heightMeasureSpec);
		int resultH = 0;
		if (heightMeasureMode == MeasureSpec.AT_MOST
				|| heightMeasureMode == MeasureSpec.EXACTLY) {
			resultH = sizeH;
		} else {
			resultH = availableHeight;
		}

		setMeasuredDimension(resultW, resultH);
	}

	@SuppressLint("NewApi")
	private void setOffsetX(float offsetX) {
		mLeftLabel.setTranslationX(offsetX);
		mRightLabel.setTranslationX(offsetX);
		mCenterLabel.setTranslationX(offsetX);
		// The disk fades as the labels move, reaching zero once the offset equals the disk's
		// width. Example: disk width 100 and offset -40 give alpha 0.6.
		float dx = Math.abs(offsetX) / mCenterRoundLabel.getWidth();
		float alpha = 1 - dx;
		if (alpha < 0) {
			alpha = 0;
		} else {
			if (alpha > 1)
				alpha = 1;
		}
		mCenterRoundLabel.setAlpha(alpha);
	}

	/**
	 * Returns the current date moved by offset days, or null if that lands before mMinDate. The
	 * current date keeps its time of day while mMinDate is at the start of its day, so any time on
	 * the minimum day is allowed.
	 */
	private Date canOffsetDate(int offset) {
		mCalendar.setTime(mCurrentDate);
		mCalendar.add(Calendar.DAY_OF_MONTH, offset);
		Date date = mCalendar.getTime();
		if (mMinDate != null) {
			if (mMinDate.compareTo(date) > 0)
				return null;
		}
		return date;
	}

	public boolean offsetDate(int dx) {
		Date newDate = canOffsetDate(dx);
		if (newDate == null) {
			return false;
		}
		// The labels go back to centre before their text changes, so at the end of the animation
		// the new day appears in place.
		setOffsetX(0);
		mCurrentDate = newDate;
		refreshUI();
		if (mOnDateChangedListener != null) {
			mOnDateChangedListener.onDateChanged(this, mCurrentDate);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollDone();
			}
			// A drag's release is not consumed by the detector, so it lands here and the labels
			// either settle or commit.
			if (!handled) {
				applyDateChange(false);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return handled;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	public void applyDateChange(boolean fromFling) {
		float targetOffset = 0;
		// Going right past the threshold, or right by any amount after a fling, means the previous
		// day. If mMinDate blocks that day, the target stays 0 and the labels snap back.
		if (mCenterLabel.getTranslationX() > mTouchThreshold
				|| (fromFling && mCenterLabel.getTranslationX() > 0)) {
			if (canOffsetDate(-1) != null) {
				targetOffset = (float) (getWidth() * 1. / 2);
			}
		} else if (mCenterLabel.getTranslationX() < -mTouchThreshold
				|| (fromFling && mCenterLabel.getTranslationX() < 0)) {
			if (canOffsetDate(1) != null) {
				targetOffset = (float) -(getWidth() * 1. / 2);
			}
		}
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(mLeftLabel, "translationX",
				targetOffset), ObjectAnimator.ofFloat(mCenterLabel,
				"translationX", targetOffset), ObjectAnimator.ofFloat(
				mRightLabel, "translationX", targetOffset), ObjectAnimator
				.ofFloat(mCenterRoundLabel, "alpha", 1f));
		final float translation = targetOffset;
		// The duration grows with the distance still to travel, scaled so the full width takes
		// ANI_DURATION. Example: width 400, target 200, current 120 gives 80*1000/400 = 200 ms.
		set.setDuration((long) (Math.abs(targetOffset
				- mLeftLabel.getTranslationX())
				* ANI_DURATION / getWidth()));
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A positive target means the previous day. offsetDate also resets the translation
				// the animation left behind.
				if (translation > 0) {
					offsetDate(-1);
				} else if (translation < 0) {
					offsetDate(1);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		set.start();
	}

	public void setOnDateChangedListener(
			OnDateChangedListener onDateChangedListener) {
		mOnDateChangedListener = onDateChangedListener;
	}

	public void setMinDate(Date date) {
		if (date != null) {
			// The time-of-day fields are cleared so the bound is the start of the given day, which
			// canOffsetDate compares against.
			mCalendar.setTime(date);
			mCalendar.clear(Calendar.HOUR);
			mCalendar.clear(Calendar.HOUR_OF_DAY);
			mCalendar.clear(Calendar.AM_PM);
			mCalendar.clear(Calendar.MINUTE);
			mCalendar.clear(Calendar.SECOND);
			mCalendar.clear(Calendar.MILLISECOND);
			mMinDate = mCalendar.getTime();
		} else {
			mMinDate = null;
		}
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		mOnScrollListener = onScrollListener;
	}
}
