/*
 * A two-state switch drawn as a pill with a round thumb. A click flips mChecked in performClick,
 * redraws, and tells the OnChangedListener before the normal click handling runs. Changes made
 * through setCheck redraw without any notification.
 */
package com.rallefen.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击切换开/关并通知 OnChangedListener，setCheck 只设置状态
 */
public class SlipButton extends View {

	public interface OnChangedListener {
		void onChanged(boolean checkState);
	}

	private boolean mChecked;
	private OnChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable, so that a tap reaches performClick.
		setClickable(true);
	}

	public void setCheck(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}

	@Override
	public boolean performClick() {
		mChecked = !mChecked;
		invalidate();
		if (mListener != null) {
			mListener.onChanged(mChecked);
		}
		// super runs any OnClickListener after the state has already changed.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 默认大小 60dp x 30dp
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps the default size unless the spec limits it: at density 2 the default
		// width is 120 px, while an exact 80 px spec gives 80.
		setMeasuredDimension(resolveSize((int) (60 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Half the height rounds the ends fully: for height 60 the track radius is 30 and the
		// thumb radius is 28, leaving a 2 px rim.
		float r = h / 2f;
		// 开：绿色，滑块在右；关：灰色，滑块在左
		mPaint.setColor(mChecked ? Color.rgb(0x4c, 0xb0, 0x50) : Color.rgb(0x9e, 0x9e, 0x9e));
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The thumb's center sits one radius in from the left end or the right end.
		canvas.drawCircle(mChecked ? w - r : r, r, r - 2, mPaint);
	}
}
