/*
 * An AdapterView that holds exactly one child, the view for the selected position, and swaps it on
 * horizontal flings. setAdapter resets the position and selects the initial item. setSelection
 * clamps the position, rebuilds the child from the adapter, requests layout and notifies the
 * OnItemSelectedListener. scrollToNext and scrollToPrevious step by one within bounds. Touch
 * events reach a GestureDetector before normal dispatch, and measure and layout stretch the single
 * child over the whole view.
 */
package com.rallefen.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * 左右滑动翻页的视图：每次显示 Adapter 的一项，横向滑动切换到上一项/下一项，
 * 每次切换（包括setAdapter）都通知 OnItemSelectedListener
 */
public class FlingView extends AdapterView<Adapter> {

	private Adapter mAdapter;
	private int mPosition = INVALID_POSITION;
	private View mSelectedView;
	private GestureDetector mGestureDetector;

	public FlingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							float velocityY) {
						// Only flings that are more horizontal than vertical count; returning
						// false leaves a vertical fling unhandled.
						if (Math.abs(velocityX) <= Math.abs(velocityY)) {
							return false;
						}
						// Negative velocity is a leftward swipe, which shows the next item.
						if (velocityX < 0) {
							scrollToNext();
						} else {
							scrollToPrevious();
						}
						return true;
					}
				});
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		// Cleared first; with an empty adapter setSelection returns early, so the position stays
		// INVALID_POSITION.
		mPosition = INVALID_POSITION;
		setSelection(initialPosition);
	}

	@Override
	public int getSelectedItemPosition() {
		return mPosition;
	}

	@Override
	public View getSelectedView() {
		return mSelectedView;
	}

	/**
	 * 显示 position 项（超出范围时取最近的一项）并通知监听
	 */
	@Override
	public void setSelection(int position) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			return;
		}
		// Out-of-range positions are clamped: with 5 items, 9 becomes 4 and -2 becomes 0.
		mPosition = Math.max(0, Math.min(position, count - 1));
		removeAllViewsInLayout();
		// No convertView is passed, so each change builds a fresh view for the new item.
		mSelectedView = mAdapter.getView(mPosition, null, this);
		addViewInLayout(mSelectedView, -1, generateDefaultLayoutParams());
		requestLayout();
		invalidate();
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null) {
			// Fires on every call, even when the position did not change.
			listener.onItemSelected(this, mSelectedView, mPosition, mAdapter.getItemId(mPosition));
		}
	}

	public void scrollToNext() {
		// The last valid index is count - 1, so this does nothing on the final item.
		if (mAdapter != null && mPosition < mAdapter.getCount() - 1) {
			setSelection(mPosition + 1);
		}
	}

	public void scrollToPrevious() {
		// INVALID_POSITION is negative, so this does nothing before any item has been shown.
		if (mPosition > 0) {
			setSelection(mPosition - 1);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		// Reporting every event as handled keeps the rest of the gesture coming here, even when no
		// child consumes the down event.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mSelectedView != null) {
			// The child is measured exactly to this view's size, matching the full-size layout in
			// onLayout.
			mSelectedView.measure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mSelectedView != null) {
			mSelectedView.layout(0, 0, right - left, bottom - top);
		}
	}
}
