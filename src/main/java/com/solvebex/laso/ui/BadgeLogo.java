/*
 * Draws an action-bar logo as one Drawable: a back indicator on the left, centred vertically, then
 * the logo image to its right aligned to the bottom edge, and a filled oval with a count number in
 * the top-right corner when the count is positive. setCount works out the oval's size once, and
 * draw only moves it into place. The intrinsic size adds the oval and spacing to the logo's size,
 * which leaves room for the badge beside and above the logo.
 */
package com.solvebex.laso.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.solvebex.laso.R;

public class BadgeLogo extends Drawable {
	/**
	 * Renders the Badge view for the action bar.
	 */
	private final Context mContext;
	private final int mTopSpacing;
	private final int mLeftSpacing;
	private final Paint mBackPaint;
	private final RectF mBounds;
	private final float mHPadding;
	private final float mVPadding;

	private final Paint mTextPaint;
	private final Rect mTextBounds;

	private String mText;
	private int mCount;
	private int mLeftMargin;
	private Drawable mBackground;
	private Drawable mIndicator;

	/**
	 * newDrawable hands back this same instance, so any drawable made from this state shares its
	 * count, images and paints.
	 */
	private final ConstantState mConstantState = new ConstantState() {
		@Override
		public Drawable newDrawable() {
			return BadgeLogo.this;
		}

		@Override
		public int getChangingConfigurations() {
			return 0;
		}
	};

	public BadgeLogo(Context context) {
		Resources res = context.getResources();
		mContext = context;
		mBackground = ContextCompat.getDrawable(context,
				R.drawable.ic_logo_default);
		mIndicator = ContextCompat.getDrawable(context,
				R.drawable.abs__ic_ab_back_holo_dark);

		mTopSpacing = res.getDimensionPixelOffset(R.dimen.badge_top_spacing);
		mLeftSpacing = res.getDimensionPixelOffset(R.dimen.badge_left_spacing);
		// Set here so getIntrinsicWidth is correct before the first draw; draw reads it again in
		// case setIndicator replaced the indicator.
		mLeftMargin = mIndicator.getIntrinsicWidth();

		// Prepares the back circle shape
		mBackPaint = new Paint();
		mBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mBackPaint.setAntiAlias(true);
		mBackPaint.setColor(res.getColor(R.color.badge_background));
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(Typeface.SANS_SERIF);
		mTextPaint.setTextSize(res
				.getDimensionPixelSize(R.dimen.badge_font_size));
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mTextBounds = new Rect();
		mBounds = new RectF();
		mHPadding = res.getDimension(R.dimen.badge_padding_h);
		mVPadding = res.getDimension(R.dimen.badge_padding_v);
		setCount(0);
	}

	/**
	 * Rebuilds the text and the badge oval from the count. The text bounds are widened to a square
	 * so short numbers give a circle, then grown by twice the padding on each side. Example:
	 * bounds (1,-20,11,0) become (1,-20,21,0); with padding 2 horizontal and 1 vertical this gives
	 * (-3,-22,25,2).
	 */
	public void setCount(int count) {
		mCount = count;
		mText = String.valueOf(mCount);
		mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);

		mBounds.set(mTextBounds);
		mBounds.right = mBounds.left
				+ Math.max(mBounds.width(), mBounds.height());
		mBounds.inset(-mHPadding * 2, -mVPadding * 2);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		Rect r = getBounds();
		canvas.translate(-r.left, -r.top); // To draw always in the [0,0] point

		// draw back arrow
		mLeftMargin = mIndicator.getIntrinsicWidth();
		int topMargin = (r.height() - mIndicator.getIntrinsicHeight()) / 2;
		mIndicator.setBounds(0, topMargin, mIndicator.getIntrinsicWidth(),
				r.height() - topMargin);
		mIndicator.draw(canvas);

		// draw logo
		mBackground.setBounds(mLeftMargin,
				r.height() - mBackground.getIntrinsicHeight(), mLeftMargin
						+ mBackground.getIntrinsicWidth(), r.height());
		mBackground.draw(canvas);

		if (mCount > 0) {
			// Moves the precomputed oval to the top-right corner; the size set in setCount is
			// kept.
			mBounds.offsetTo(r.width() - mBounds.width(), 0);

			canvas.drawOval(mBounds, mBackPaint);
			canvas.drawText(
					mText,
					mBounds.centerX(),
					(float) (mBounds.centerY() - mTextBounds.height() * 1. / 2 - mTextBounds.top),
					mTextPaint);
		}
		canvas.restore();
	}

	public void setBackground(int resourcId) {
		mBackground = ContextCompat.getDrawable(mContext, resourcId);
	}

	public void setIndicator(int resourcId) {
		mIndicator = ContextCompat.getDrawable(mContext, resourcId);
	}

	@Override
	public void setAlpha(int alpha) {
		mBackPaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
		// The alpha reaches both paints and the logo image.
		mBackground.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mBackPaint.setColorFilter(cf);
		mTextPaint.setColorFilter(cf);
		mBackground.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mBackground.getIntrinsicWidth()
				+ (int) Math.ceil(mBounds.width()) + mLeftSpacing / 4
				+ mLeftMargin;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBackground.getIntrinsicHeight()
				+ (int) Math.ceil(mBounds.height()) + mTopSpacing;
	}

	@Override
	public ConstantState getConstantState() {
		return mConstantState;
	}
}
