/*
 * Shows a centered "loading" popup over an activity. showPopup and dismiss may be called from any
 * thread, and both post their work to the UI thread. There the popup is built on first use, and
 * mWanted records the latest request. show() retries through the decor view's queue until the
 * window has a token and checks mWanted each time, so a dismiss that arrives before the window
 * exists cancels the pending display.
 */
package com.rallefen.framework.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rallefen.framework.R;

/**
 * "加载中"弹出框。可在字段初始化时创建，在onCreate中显示（等到窗口可用再弹出），任何线程都可以dismiss
 */
public class EvtPopupWindow {

	private Activity mActivity;
	private PopupWindow mPopupWindow;
	private TextView mTextView;
	private CharSequence mDefaultText;

	/** 是否应该显示，只在UI线程读写 */
	private boolean mWanted;

	public EvtPopupWindow(Activity activity) {
		mActivity = activity;
	}

	/** 显示布局中的默认文字 */
	public void showPopup() {
		showPopup(null);
	}

	public void showPopup(final String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPopupWindow == null) {
					// Built once and reused; the layout's own text is kept so that a later call
					// without a message restores it.
					View view = mActivity.getLayoutInflater().inflate(R.layout.popup, null);
					mTextView = (TextView) view.findViewById(R.id.tv_popup);
					mDefaultText = mTextView.getText();
					mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
				}
				// Calling again while the popup is shown only swaps the text.
				mTextView.setText(msg != null ? msg : mDefaultText);
				mWanted = true;
				show();
			}
		});
	}

	private void show() {
		// When the popup is already showing, a second showAtLocation is skipped.
		if (!mWanted || mPopupWindow.isShowing()) {
			return;
		}
		final View decor = mActivity.getWindow().getDecorView();
		if (decor.getWindowToken() == null) {
			// 窗口还没有创建（onCreate中调用），等decor view加入窗口后再显示
			decor.post(new Runnable() {
				@Override
				public void run() {
					show();
				}
			});
			return;
		}
		mPopupWindow.showAtLocation(decor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cleared even when nothing is shown yet, so a deferred show() finds it false and
				// stops.
				mWanted = false;
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}
			}
		});
	}
}
