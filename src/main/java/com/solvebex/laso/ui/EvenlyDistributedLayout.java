package com.solvebex.laso.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Lays its items out in rows of equal cells: as many columns as the widest item allows, each item
 * centred in its cell, so a row spreads evenly across the whole width.
 */
public class EvenlyDistributedLayout extends ViewGroup {

	private int mColumns = 1;
	private int mCellHeight;

	public EvenlyDistributedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces the items shown. The views keep their tags and click listeners.
	 */
	public void addItems(List<View> items) {
		removeAllViews();
		for (View item : items) {
			addView(item);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int cellWidth = 0;
		mCellHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
			mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight());
		}

		int available = width - getPaddingLeft() - getPaddingRight();
		mColumns = Math.max(1, available / Math.max(1, cellWidth));
		int rows = (getChildCount() + mColumns - 1) / mColumns;
		int height = rows * mCellHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cellWidth = (r - l - getPaddingLeft() - getPaddingRight()) / mColumns;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = getPaddingLeft() + (i % mColumns) * cellWidth + (cellWidth - child.getMeasuredWidth()) / 2;
			int top = getPaddingTop() + (i / mColumns) * mCellHeight;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
