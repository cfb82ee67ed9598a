/*
 * Finds the city the device is in and hands it once to each waiting listener. Callers queue a
 * ReceiveCityListener and trigger startLocate. The PDWLocate address callback stores the address,
 * the city name parsed from it and the matching AreaModel, then stops locating and calls every
 * pending listener. If locating takes too long, a timer stops it and calls the listeners with
 * whatever is stored, which may be null. Once a city address is stored, later requests are
 * answered from it at once, and LocationTask can refresh it every ten minutes while an activity
 * runs.
 */
package com.rallefen.framework.business.service;

import android.app.Activity;
import android.location.Location;

import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.location.GeoUtil;
import com.rallefen.framework.location.ILocate;
import com.rallefen.framework.location.OnLocatedListener;
import com.rallefen.framework.location.PDWLocate;
import com.rallefen.framework.util.EvtLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService {
	final private static String TAG = "LocationService";
	
	public static final String ACTION_CITY_CHANGED = "CityService.City_Changed";
	/**
	 * Default timeout of ten seconds, used by the one-argument locateCurrentCity.
	 */
	private static final int LOCATE_TIMEOUT_IN_MS = 10 * 1000;
	
	private static LocationService INSTANCE;
	private String mCityName;
	private AreaModel mLocateCity;
	/**
	 * Set only when a city name was parsed; whether it is null decides if startLocate asks the
	 * locator again.
	 */
	private Address mLocateCityCoorder;
	private StopLocateTimer mStopLocateTimer = new StopLocateTimer();
	private ArrayList<ReceiveCityListener> mListeners = new ArrayList<ReceiveCityListener>();
	ILocate mLocate = PDWLocate.instance(PDWApplicationBase.CONTEXT);
	
	private LocationService() {
	}
	
	public static LocationService instance() {
		if (INSTANCE == null) {
			INSTANCE = new LocationService();
		}
		return INSTANCE;
	}
	
	/**
	 * time is the delay in milliseconds after which listeners are called even without a result.
	 */
	public void locateCurrentCity(ReceiveCityListener listener, int time) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
		startLocate(time);
	}
	
	public void locateCurrentCity(ReceiveCityListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
		startLocate(LOCATE_TIMEOUT_IN_MS);
	}
	
	public void removeCeceiveCityListener(ReceiveCityListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	private void notifyReceived(Address address) {
		// An empty result is only logged: locating and the timer continue, and listeners keep
		// waiting.
		if (address == null || address.getAddress() == null) {
			EvtLog.w(TAG,  "notifyReceived, null coorder or coorder.address");
		} else {
			stopLocate();
			String addressString = address.getAddress();
			EvtLog.d(TAG, 
					"notifyReceived, coorder: lat: " + address.getLatitude() + ", lon: "
					+ address.getLongitude() + ", addr: " + address.getAddress());
			mCityName = GeoUtil.getCityNameFromAddr(addressString);
			if (mCityName != null) {
				EvtLog.d(TAG,  "received city: "+ mCityName);
				// The name may match no AreaModel; then a null city is stored and passed on, while
				// the address is still kept.
				mLocateCity = BaseDataService.instance().getCityFromCityName(mCityName);
				if (mLocateCity == null) {
					EvtLog.e(TAG, "mLocateCity为空", false);
				} else {
					EvtLog.d(TAG, "onReceive, received city: " + mCityName
							+ ", query the model, areaId: " + mLocateCity.AreaID + ", areaName: " 
							+ mLocateCity.AreaName);
				}
				mLocateCityCoorder = address;
				EvtLog.d(TAG, "onReceive, mLocateCity地址: " + addressString);
			}
			notifyReceived();
		}
	}
	
	private void notifyReceived() {
		synchronized (mListeners) {
			// Because of the decrement, every pass reads index 0, calls that listener and removes
			// it, so the list is drained and each listener hears only once.
			for (int i = 0; mListeners.size() > 0; i++) {
				ReceiveCityListener listener = mListeners.get(i);
				if (listener != null) {
					EvtLog.d(TAG, "notifyReceived" + listener.toString());
					listener.onReceiveCity(mLocateCity, mLocateCityCoorder, mCityName);
				}
				mListeners.remove(i);
				i--;
			}
		}
	}
	
	
	private void startLocate(int time) {
		EvtLog.d(TAG, "startLocate(int ), " + time);

		// Example: a first call with nothing stored starts the locator and a timer; once a city
		// address is stored, a second call skips both and notifies at once.
		if (mLocateCityCoorder == null) {
			try {
				mLocate.startLocateAddress(mOnLocatedListener);
			} catch (Exception e) {
				EvtLog.e(TAG, e);
			} finally {
				// Started even when the locator threw, so listeners are still called after time
				// ms.
				mStopLocateTimer.start(time);
			}
		} else {
			notifyReceived();
		}
	}
	
	
	
	OnLocatedListener mOnLocatedListener = new OnLocatedListener() {

		@Override
		public void onGetPosition(Location location) {
			
		}

		@Override
		public void onGetAddress(Address address) {
			notifyReceived(address);
		}
		
	};
	
	class StopLocateTimer {
		private Timer mTimer;

		public StopLocateTimer() {
		}

		public void start(int time) {
			// A pending timer is left as it is, so a second request during a locate neither
			// extends nor restarts the timeout.
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						stopLocate();
						// Runs on the Timer's thread, so listeners can be called off the UI
						// thread.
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
		/**
		 * Ten minutes between locate requests.
		 */
		long TIME_MAX = 10*60*1000;
		public LocationTask(Activity act){
			mAct = act;
		}
		@Override
		public void run() {
			// Ends once its activity has finished, or at an interrupt.
			while (!mAct.isFinishing()) {
				// The request is posted to the UI thread, and the loop sleeps without waiting for
				// its result.
				mAct.runOnUiThread(new Runnable() {
					public void run() {
						mLocate.startLocateAddress(mOnLocatedListener);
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
		// At most one repeating task runs per service.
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
	 * Also cancels the timeout timer, so once a result has arrived the timer cannot notify a
	 * second time.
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
	
	public interface ReceiveCityListener {
		public void onReceiveCity(AreaModel locatedCity, Address coorder, String cityName) ;
	}
}
