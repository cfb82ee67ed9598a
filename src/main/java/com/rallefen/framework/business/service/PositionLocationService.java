/*
 * Gets the device's raw position and hands it once to each waiting listener. locateCurrentPosition
 * queues a ReceiveLocationListener and calls startLocate. That either answers at once from the
 * stored Location or starts PDWLocate's position lookup along with a timeout timer. The position
 * callback stores the Location, stops locating and drains the listener list. If the timer fires
 * first, it drains the list with the stored value, which is null when nothing was found.
 * LocationTask repeats the lookup every ten minutes while its activity is not finishing.
 */
package com.rallefen.framework.business.service;

import android.app.Activity;
import android.location.Location;

import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.location.ILocate;
import com.rallefen.framework.location.OnLocatedListener;
import com.rallefen.framework.location.PDWLocate;
import com.rallefen.framework.util.EvtLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PositionLocationService {
	/**
	 * Uses the same log tag as LocationService, so their log lines look alike.
	 */
	final private static String TAG = "LocationService";
	
	public static final String ACTION_CITY_CHANGED = "CityService.City_Changed";
	private static final int LOCATE_TIMEOUT_IN_MS = 10 * 1000;
	
	private static PositionLocationService INSTANCE;
	/**
	 * Never cleared here, so once set, every later request gets this Location without a new
	 * lookup.
	 */
	private Location mLocation;
	private StopLocateTimer mStopLocateTimer = new StopLocateTimer();
	private ArrayList<ReceiveLocationListener> mPositionListeners = new ArrayList<ReceiveLocationListener>();
	ILocate mLocate = PDWLocate.instance(PDWApplicationBase.CONTEXT);
	
	private PositionLocationService() {
	}
	
	public static PositionLocationService instance() {
		if (INSTANCE == null) {
			INSTANCE = new PositionLocationService();
		}
		return INSTANCE;
	}
	
	public void locateCurrentPosition(ReceiveLocationListener listener, int time) {
		synchronized (mPositionListeners) {
			mPositionListeners.add(listener);
		}
		startLocate(time);
	}
	
	public void locateCurrentPosition(ReceiveLocationListener listener) {
		synchronized (mPositionListeners) {
			mPositionListeners.add(listener);
		}
		startLocate(LOCATE_TIMEOUT_IN_MS);
	}
	
	public void removeReceiveLocationListener(ReceiveLocationListener listener) {
		synchronized (mPositionListeners) {
			mPositionListeners.remove(listener);
		}
	}
	
	private void notifyReceived(Location location) {
		// A null position is ignored; the lookup and its timer keep running.
		if (location == null) {
			EvtLog.w(TAG,  "notifyReceived, null coorder or coorder.address");
		} else {
			stopLocate();
			EvtLog.d(TAG,
					"notifyReceived, coorder: lat: " + location.getLatitude() + ", lon: "
					+ location.getLongitude());
			mLocation = location;

			notifyReceived();
		}
	}
	
	private void notifyReceived() {
		synchronized (mPositionListeners) {
			// Because of the decrement, every pass reads index 0 and removes each listener after
			// calling it; a null entry is simply removed.
			for (int i = 0; mPositionListeners.size() > 0; i++) {
				ReceiveLocationListener listener = mPositionListeners.get(i);
				if (listener != null) {
					EvtLog.d(TAG, "notifyReceived" + listener.toString());
					listener.onReceiveLocation(mLocation);
				}
				mPositionListeners.remove(i);
				i--;
			}
		}
	}

	
	private void startLocate(int time) {
		EvtLog.d(TAG, "startLocate(int ), " + time);

		// Example: a first request with no Location starts the lookup and, by default, a
		// ten-second timer; once a position has arrived, the next request notifies at once.
		if (mLocation == null) {
			try {
				mLocate.startLocate(mOnLocatedListener);
			} catch (Exception e) {
				EvtLog.e(TAG, e);
			} finally {
				mStopLocateTimer.start(time);
			}
		} else {
			notifyReceived();
		}
	}
	
	
	OnLocatedListener mOnLocatedListener = new OnLocatedListener() {

		// Only position results are used; address results are ignored below.
		@Override
		public void onGetPosition(Location location) {
			notifyReceived(location);
		}

		@Override
		public void onGetAddress(Address address) {
		}
		
	};
	
	class StopLocateTimer {
		private Timer mTimer;

		public StopLocateTimer() {
		}

		public void start(int time) {
			// Only one timeout runs at a time, and requests made during it share its deadline.
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// On timeout this runs on the Timer thread: it stops the lookup and calls
						// listeners with the stored Location.
						stopLocate();
						notifyReceived();
						mTimer = null;
					}
				}, time);
			}
		}

		public void stop() {
			try {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			} catch (Exception e) {
				EvtLog.e(TAG,e);
			}
		}
	}
	
	class LocationTask extends Thread{
		Activity mAct;
		long TIME_MAX = 10*60*1000;
		public LocationTask(Activity act){
			mAct = act;
		}
		@Override
		public void run() {
			// Ends once its activity has finished, or at an interrupt.
			while (!mAct.isFinishing()) {
				mAct.runOnUiThread(new Runnable() {
					public void run() {
						mLocate.startLocate(mOnLocatedListener);
					}
				});
				try {
					sleep(TIME_MAX);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	LocationTask mLocationTask;
	public void startLocateTask(Activity act){
		// A new repeating task starts only when none exists or the current one's activity is
		// finishing.
		if (mLocationTask == null || mLocationTask.mAct.isFinishing()) {
			// The task of a finished activity is ended and replaced.
			if (mLocationTask != null) {
				mLocationTask.interrupt();
			}
			mLocationTask = new LocationTask(act);
			mLocationTask.start();
		}
	}
	
	/**
	 * Cancelling the timer here keeps a timeout from firing after a position has already been
	 * delivered.
	 */
	public void stopLocate() {
		EvtLog.d(TAG, "stopLocate");
		try {
			mLocate.stopLocate();
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		} finally {
			mStopLocateTimer.stop();
		}
	}
	
	public interface ReceiveLocationListener {
		public void onReceiveLocation(Location location) ;
	}
}
