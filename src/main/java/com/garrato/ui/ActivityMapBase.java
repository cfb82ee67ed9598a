/*
 * Base map activity that wires an analytics helper into the activity lifecycle. onCreate builds
 * the helper, sets its session continuation and default report policy, and requests online config;
 * onPause and onResume pass the activity context to it. onCreate must run first, because the other
 * two callbacks use the helper it creates.
 */
package com.garrato.ui;

import android.content.Context;
import android.os.Bundle;

import com.rallefen.framework.analytics.AnalyticsExternalCall;
import com.rallefen.framework.map.FrameworkMapActivity;
import com.rallefen.framework.util.EvtLog;

/**
 * 
 * 地图Activity的父类，用于接入统计，包括以下方法 onCreate、onPause、onResume
 * 
 */
public class ActivityMapBase extends FrameworkMapActivity {
	private static final String TAG = "ActivityMapBase";

	private Context mContext;
	private AnalyticsExternalCall mAnalytics;

	/**
	 * Given to umSetSessionContinueMillis in onCreate: 3000 ms, that is three seconds.
	 */
	private long mSessionContinueMillis = 3000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// 进行统计
		mAnalytics = new AnalyticsExternalCall();
		mAnalytics.umSetSessionContinueMillis(mSessionContinueMillis);
		mAnalytics.umSetDefaultReportPolicy(mContext, 0);
		mAnalytics.umUpdateOnlineConfig(mContext);

		EvtLog.d(TAG, "mContext" + mContext);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EvtLog.d(TAG, "onPause");
		mAnalytics.analyticsOnPause(mContext);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EvtLog.d(TAG, "onResume");
		mAnalytics.analyticsOnResume(mContext);
	}
}
