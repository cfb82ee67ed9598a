/*
 * Base activity that connects each screen to analytics on resume and pause and to one broadcast
 * channel. A receiver registered in onCreate and unregistered in onDestroy turns either an in-app
 * custom broadcast or a connectivity change into a call to ProcessBroadReceiver, which subclasses
 * override. sendBroadCastV wraps an action and a data string into the custom broadcast, so each
 * activity built on this class that has been created and not yet destroyed receives them.
 */
package com.rallefen.framework.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.rallefen.framework.analytics.AnalyticsExternalCall;
import com.rallefen.framework.util.EvtLog;

/**
 * Activity的父类：接入统计，并把自定义广播和网络变化广播交给 ProcessBroadReceiver
 */
public class PdwActivityBase extends Activity {
	private static final String TAG = "PdwActivityBase";

	/** 应用内自定义广播的action, 真正的action放在extra "action"中 */
	public static final String ACTION_CUSTOM_BROADCAST = "TestCustomBroadCast";

	private AnalyticsExternalCall mAnalytics = new AnalyticsExternalCall();

	/**
	 * The anonymous receiver forwards to this activity's ProcessBroadReceiver, so the subclass
	 * override is the code that handles the event.
	 */
	private BroadReceiver mReceiver = new BroadReceiver() {
		@Override
		protected void onBroad(String action, String data) {
			ProcessBroadReceiver(action, data);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 从创建到销毁一直接收，暂停的tab页也能收到设置的改变
		mReceiver.register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAnalytics.analyticsOnResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAnalytics.analyticsOnPause(this);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; leaving the receiver registered would keep the
		// activity referenced after it is destroyed.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 收到广播时调用，子类重写
	 * 
	 * @param action 自定义广播的 "action"，网络变化时为 ConnectivityManager.CONNECTIVITY_ACTION
	 * @param data 自定义广播的 "data"，网络变化时为null
	 */
	protected void ProcessBroadReceiver(String action, String data) {
		// The default only logs the subclass name and the action.
		EvtLog.d(TAG, getClass().getSimpleName() + " action: " + action);
	}

	/**
	 * 发送自定义广播，所有打开的界面都会收到 ProcessBroadReceiver(action, data)
	 */
	public void sendBroadCastV(String action, String data) {
		// The real action and data travel as extras under one shared action, so a single filter
		// catches every app-defined event.
		Intent intent = new Intent(ACTION_CUSTOM_BROADCAST);
		intent.putExtra("action", action);
		intent.putExtra("data", data);
		sendBroadcast(intent);
	}

	/**
	 * 接收自定义广播和网络变化广播，FrameworkMapActivity 也使用
	 */
	public static abstract class BroadReceiver extends BroadcastReceiver {

		public void register(Context context) {
			// One filter covers both the custom action and connectivity changes.
			IntentFilter filter = new IntentFilter(ACTION_CUSTOM_BROADCAST);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// For the custom action the inner extras are unwrapped; for example,
			// sendBroadCastV("refresh", "1") arrives as onBroad("refresh", "1").
			if (ACTION_CUSTOM_BROADCAST.equals(intent.getAction())) {
				onBroad(intent.getStringExtra("action"), intent.getStringExtra("data"));
			} else {
				// Any other broadcast, here a connectivity change, passes its own action with null
				// data.
				onBroad(intent.getAction(), null);
			}
		}

		protected abstract void onBroad(String action, String data);
	}
}
