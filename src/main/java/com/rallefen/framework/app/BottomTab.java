/*
 * Base activity for bottom-tab navigation. onCreate inflates the custom tab host layout and keeps
 * both the tab host and the absolute-positioned overlay layer drawn over the tabs; after that,
 * subclasses add tabs that each host an activity started by an intent. The static toast helper
 * shows a short message with the application-wide context and moves to the main looper when it is
 * called from another thread.
 */
package com.rallefen.framework.app;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallefen.framework.R;

/**
 * 底部导航的TabActivity父类，布局 tabhost_custom 上面覆盖一层 mALayout 用于动画
 */
public class BottomTab extends TabActivity {

	protected TabHost mTabHost;

	/** 覆盖在tab之上的层 */
	protected AbsoluteLayout mALayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost_custom);
		mTabHost = getTabHost();
		mALayout = (AbsoluteLayout) findViewById(R.id.mLayout);
	}

	/**
	 * 添加一个tab，内容为 activityClass 的界面
	 */
	public void addOneTab(String tag, View indicator, Class<?> activityClass) {
		// mTabHost is only set in onCreate, so tabs can be added only after super.onCreate has
		// run; before that this line throws a NullPointerException.
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
		spec.setIndicator(indicator);
		spec.setContent(new Intent(this, activityClass));
		mTabHost.addTab(spec);
	}

	public void setTabsBackground(int drawableId) {
		getTabWidget().setBackgroundResource(drawableId);
	}

	/**
	 * 显示短提示，任何线程都可以调用
	 */
	public static void toast(final String msg) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				// Relies on PDWApplicationBase.CONTEXT, which is set only once that application
				// class's onCreate has run.
				Toast.makeText(PDWApplicationBase.CONTEXT, msg, Toast.LENGTH_SHORT).show();
			}
		};
		// On the main thread the toast is shown at once; from any other thread it is posted to a
		// main-looper handler, because a toast needs a looper thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
