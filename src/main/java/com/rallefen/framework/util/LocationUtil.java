/*
 * Collects location fixes from several sources and hands the best one to a single listener once no
 * better fix has come in for a short delay. startLocation stores the listener, registers one
 * shared system LocationListener on each provider enabled when the singleton was built, then seeds
 * the round with the best last-known fix and starts three threads that each fetch a fix through
 * LocateUtil. Every fix, whether from a thread or a system callback, passes through the
 * synchronized makeUseOfNewLocation, which keeps mBestLoc and restarts the notify timer on each
 * improvement. stopLocate unregisters the system listener.
 */
package com.rallefen.framework.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.rallefen.framework.location.LocateUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationUtil {
	private static final String TAG = "LocationUtil";

	/**
	 * Created on the first instance() call; the Context passed then is kept, and later contexts
	 * are ignored.
	 */
	private static LocationUtil INSTANCE = null;

	public interface NewLocationListener {
		public void onNewLocation(Location location);
	}

	private long mStartLocTime = 0;
	/**
	 * Example: better fixes at 0 ms and 2000 ms with nothing better afterwards, so the listener
	 * gets the 2000 ms fix at about 5000 ms.
	 */
	private long TIME_NOTIFY_DELAY_MS = 3000; // notify the best location if no better one arrives within this delay
	private static final int NEWER_ACCURACY_DELTA_IN_METER = 100;
	private static final int NEWER_TIME_DELTA_IN_MS = 1000 * 60;

	private static final int STOP_GET_LOCATION_DELAY_IN_MS = 1000 * 30;
	private static final int NEXT_GET_LOCATION_DELAY_IN_MS = 1000 * 60;

	/**
	 * Zero minimum time and distance ask each provider for every update it produces.
	 */
	private static final int GET_LOCATION_DELAY_IN_MS = 0;
	private static final float GET_LOCATION_DISTANCE_IN_METER = 0;

	private Location mBestLoc = null;
	private LocationManager mLocationManager;
	private NewLocationListener mNewLoctionListener;
	private LocationListener mLocationListener;
	/**
	 * Read once in the constructor, so a provider enabled later is never queried or registered.
	 */
	private List<String> mProviderList;
	private Context mContext;

	private Timer mTimer = null; // timer for timeout notify with none better

	private LocationUtil(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mProviderList = mLocationManager.getProviders(true);
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				makeUseOfNewLocation(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
	}

	public static LocationUtil instance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new LocationUtil(context);
		}
		return INSTANCE;
	}

	/**
	 * Compares each provider's last-known fix, which may be null, against the current pick with
	 * LocateUtil.isBetterLocation; returns null when there are no providers.
	 */
	private Location getFastFixLocation() {
		EvtLog.d(TAG, "getFastFixLocation");
		Location rs = null;
		// instantly gets a quite good location
		if (mProviderList != null && mProviderList.size() != 0) {
			for (int i = 0; i < mProviderList.size(); i++) {
				Location location = mLocationManager.getLastKnownLocation(mProviderList.get(i));
				EvtLog.d(TAG, "当前provider名称:  " + mProviderList.get(i) + "   当前list大小为:   " + mProviderList.size());
				if (LocateUtil.isBetterLocation(location, rs)) {
					rs = location;
				}
			}
		}
		return rs;
	}

	private void startListeningForUpdates() {
		EvtLog.d(TAG, "startListeningForUpdates");
		if (mProviderList != null && mProviderList.size() != 0) {
			for (int i = 0; i < mProviderList.size(); i++) {
				// Every provider shares one listener, so all system updates meet the other sources
				// in makeUseOfNewLocation.
				mLocationManager.requestLocationUpdates(mProviderList.get(i), GET_LOCATION_DELAY_IN_MS, GET_LOCATION_DISTANCE_IN_METER, mLocationListener);
			}
		}
	}

	private void stopListeningForUpdates() {
		EvtLog.d(TAG, "stopListeningForUpdates");
		// One removeUpdates call unregisters the listener from every provider it was registered
		// on.
		mLocationManager.removeUpdates(mLocationListener);
	}

	/**
	 * Synchronized because the system callback, the three fetch threads and startLocate all call
	 * it, and it reads and replaces mBestLoc and mTimer.
	 */
	private synchronized void makeUseOfNewLocation(Location location) {
		if (location == null) {
			EvtLog.w(TAG, "makeUseOfNewLocation, location is null");
			return;
		}
		
		EvtLog.d(TAG, "makeUseOfNewLocation, " + location.toString());
		// Only an improvement restarts the delay; a worse fix leaves any pending notification
		// unchanged.
		if (LocateUtil.isBetterLocation(location, mBestLoc)) {
			mBestLoc = location;
			EvtLog.d(TAG, "makeUseOfNewLocation, better, " + (mNewLoctionListener!=null));
			notifyLaterIfNoBetter();
		} else {
			EvtLog.d(TAG, "makeUseOfNewLocation, not better, the best is lat: " + mBestLoc.toString());
		}
	}

	/**
	 * Debounces notification: cancelling the previous timer means only the latest improvement's
	 * delay counts, and a fresh Timer is needed because a cancelled java.util.Timer cannot
	 * schedule again.
	 */
	private void notifyLaterIfNoBetter() {
		EvtLog.d(TAG, "notifyLaterIfNoBetter");
		if (mTimer != null) {
			mTimer.cancel();
		}
		final Timer timer = new Timer();
		mTimer = timer;
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				EvtLog.d(TAG, "notifyLaterIfNoBetter, timeout, " + mNewLoctionListener);
				if (mNewLoctionListener != null) {
					// Reads mBestLoc when the delay ends, so it delivers whichever fix is best at
					// that moment.
					mNewLoctionListener.onNewLocation(mBestLoc);
				}
				// Runs on the timer thread once the delay has passed, and ends it. A timer that a
				// better fix has set meanwhile is kept.
				timer.cancel();
				// Uses the same monitor as makeUseOfNewLocation, so clearing mTimer cannot race
				// with a new timer being installed.
				synchronized (LocationUtil.this) {
					if (mTimer == timer) {
						mTimer = null;
					}
				}
			}

		};
		mTimer.schedule(task, TIME_NOTIFY_DELAY_MS);

	}

	public void startLocation(NewLocationListener newLocationListener) {
		mNewLoctionListener = newLocationListener;
		mStartLocTime = System.currentTimeMillis();
		startListeningForUpdates();
		startLocate();
	}

	public void stopLocate() {
		stopListeningForUpdates();
	}

	private void startLocate() {
		// Each round starts from no best fix, so the fast fix is judged against none and notified.
		Location fastFix = getFastFixLocation();
		mBestLoc = null;
		if (fastFix != null) {
			EvtLog.d(TAG, "fastfix: " + fastFix.toString());
		}
		// A null fast fix is only logged, so the round continues with no seed.
		makeUseOfNewLocation(fastFix);

		// Network lookups run off the caller's thread and report in whatever order they finish.
		new Thread() {
			public void run() {
				Location wifiLoc = LocateUtil.getWifiLocationFromAliyun(mContext);
				makeUseOfNewLocation(wifiLoc);
			}
		}.start();
		
		new Thread() {
			public void run() {
				Location bssLoc = LocateUtil.getBSSLocationFromGoogle(mContext);
				makeUseOfNewLocation(bssLoc);
			}
		}.start();
		
		new Thread() {
			public void run() {
				Location wifiLoc = LocateUtil.getWifiLocationFromGoogle(mContext);
				makeUseOfNewLocation(wifiLoc);
			}
		}.start();
	}

	/**
	 * Example: 31.2304 degrees becomes 31230400, rounded to the nearest millionth of a degree.
	 */
	static int doubleToIntE6(double d) {
		return (int) Math.round(1E06 * d);
	}
}
