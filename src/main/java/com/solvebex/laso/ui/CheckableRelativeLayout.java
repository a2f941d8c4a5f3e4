package com.solvebex.laso.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvebex.laso.R;

/**
 * A layout that will appear differently based on whether it is checked or not.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	/**
	 * Interface definition for a callback to be invoked when the checked state
	 * of a checkable view changed.
	 * 
	 */
	public static interface OnCheckedChangeListener {
		/**
		 * Called when the checked state of a checkable view has changed.
		 * 
		 * @param buttonView
		 *            The checkable view whose state has changed.
		 * @param isChecked
		 *            The new checked state of buttonView.
		 */
		void onCheckedChanged(Checkable buttonView, boolean isChecked);
	}

	/**
	 * Merged into the drawable state so that state-list drawables show the checked look.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private final OnCheckedChangeListener mOnCheckedChangedListener = null;
	private boolean mChecked;
	private boolean mBroadcasting;
	private ProgressBar mFavouriteProgress;
	private TextView mFavouriteText;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Looked up lazily because the children exist only after inflation. showLoading and
	 * hideLoading retry the lookup and do nothing while either view is missing.
	 */
	public void initializeLoading() {
		mFavouriteProgress = findViewById(R.id.progress_favorite);
		mFavouriteText = findViewById(R.id.text_favorite);
	}

	public void showLoading() {
		if (mFavouriteProgress == null || mFavouriteText == null) {
			initializeLoading();
		}

		if (mFavouriteProgress != null && mFavouriteText != null) {
			mFavouriteProgress.setVisibility(View.VISIBLE);
			mFavouriteText.setVisibility(View.INVISIBLE);
		}
	}

	public void hideLoading() {
		if (mFavouriteProgress == null || mFavouriteText == null) {
			initializeLoading();
		}

		if (mFavouriteProgress != null && mFavouriteText != null) {
			mFavouriteProgress.setVisibility(View.GONE);
			mFavouriteText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Does nothing when the state is unchanged. mBroadcasting keeps a listener that calls
		// setChecked from starting another round of notifications. The nested change still updates
		// the state and the drawable.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
			if (mBroadcasting) {
				return;
			}
			mBroadcasting = true;
			if (mOnCheckedChangedListener != null) {
				mOnCheckedChangedListener.onCheckedChanged(this, mChecked);
			}
			mBroadcasting = false;
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The extra slot holds state_checked so that merging it cannot overflow the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
