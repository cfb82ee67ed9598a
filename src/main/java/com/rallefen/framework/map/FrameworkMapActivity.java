/*
 * Base map activity that reuses PdwActivityBase's receiver. It registers the receiver in onCreate
 * and unregisters it in onDestroy, so map screens get the same custom and connectivity broadcasts
 * through their own overridable ProcessBroadReceiver. Unlike PdwActivityBase, it does not call
 * analytics.
 */
package com.rallefen.framework.map;

import android.os.Bundle;

import com.mapbar.android.maps.MapActivity;
import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.util.EvtLog;

/**
 * 地图Activity的父类：与 PdwActivityBase 一样把广播交给 ProcessBroadReceiver
 */
public class FrameworkMapActivity extends MapActivity {
	private static final String TAG = "FrameworkMapActivity";

	/**
	 * Forwards to this class's ProcessBroadReceiver, since a map screen extends MapActivity rather
	 * than PdwActivityBase.
	 */
	private PdwActivityBase.BroadReceiver mReceiver = new PdwActivityBase.BroadReceiver() {
		@Override
		protected void onBroad(String action, String data) {
			ProcessBroadReceiver(action, data);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReceiver.register(this);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; it runs before super.onDestroy.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 收到广播时调用，子类重写
	 */
	protected void ProcessBroadReceiver(String action, String data) {
		EvtLog.d(TAG, getClass().getSimpleName() + " action: " + action);
	}

	/** 不显示路线 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
