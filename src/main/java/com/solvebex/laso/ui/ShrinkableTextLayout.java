package com.solvebex.laso.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text cut to a few lines with a checkbox beside it that opens or closes it; tapping the text
 * toggles the checkbox as well. Builds its own children.
 */
public class ShrinkableTextLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Called only when the user opens or closes the text, not from setExpanded.
	 */
	public interface OnStateChangedListener {
		void onStateChanged(ShrinkableTextLayout layout, boolean open);
	}

	private static final int COLLAPSED_LINE_NUMBER = 2;

	private final TextView mTextView;
	private final CheckBox mCheck;
	private OnStateChangedListener mOnStateChangedListener;

	public ShrinkableTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Baseline alignment would push the text below the row's height.
		setBaselineAligned(false);

		mTextView = new AppCompatTextView(context);
		mTextView.setEllipsize(TextUtils.TruncateAt.END);
		mTextView.setMaxLines(COLLAPSED_LINE_NUMBER);
		mTextView.setOnClickListener(this);
		addView(mTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mCheck = new CheckBox(context);
		mCheck.setOnCheckedChangeListener(this);
		LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		checkParams.gravity = Gravity.TOP;
		addView(mCheck, checkParams);
	}

	public TextView getTextView() {
		return mTextView;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}

	public void setExpanded(boolean expanded) {
		// The listener is detached while the checkbox is synced, so binding a row reports nothing.
		mCheck.setOnCheckedChangeListener(null);
		mCheck.setChecked(expanded);
		mCheck.setOnCheckedChangeListener(this);
		mTextView.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINE_NUMBER);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mTextView.setMaxLines(isChecked ? Integer.MAX_VALUE : COLLAPSED_LINE_NUMBER);
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.onStateChanged(this, isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the text goes through the checkbox, so both paths report the same way.
		mCheck.toggle();
	}
}
