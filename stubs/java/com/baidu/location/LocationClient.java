// Plain stand-in for the Baidu location SDK, written here from its callers (BaiduLocationService).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位客户端：requestLocation()取Android LocationManager最后已知的位置（GPS或网络），
 * 在主线程上交给已注册的监听者
 */
public class LocationClient {

	/** requestLocation()的结果：已请求 */
	private static final int REQUEST_OK = 0;

	/** 客户端未启动 */
	private static final int REQUEST_NOT_STARTED = 1;

	/** 没有已知位置 */
	private static final int REQUEST_NO_LOCATION = 2;

	private LocationManager mLocationManager;

	private Handler mHandler;

	private LocationClientOption mOption = new LocationClientOption();

	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

	private boolean mStarted = false;

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mHandler = new Handler(context.getMainLooper());
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * 结果异步送达，所以监听者里再次请求不会递归
	 * @return 0 已请求，1 未启动，2 没有已知位置
	 */
	public int requestLocation() {
		if (!mStarted) {
			return REQUEST_NOT_STARTED;
		}
		String first = LocationManager.GPS_PROVIDER;
		String second = LocationManager.NETWORK_PROVIDER;
		if (mOption.mPriority == LocationClientOption.NETWORK_FIRST) {
			first = LocationManager.NETWORK_PROVIDER;
			second = LocationManager.GPS_PROVIDER;
		}
		// Only the last known Android fix is read, unconverted whatever setCoorType chose; the
		// Baidu SDK fixes a position itself.
		Location location = mLocationManager.getLastKnownLocation(first);
		if (location == null) {
			location = mLocationManager.getLastKnownLocation(second);
		}
		if (location == null) {
			// Here 2 means no known fix; in the Baidu SDK it means no listener is registered.
			return REQUEST_NO_LOCATION;
		}

		final BDLocation bdLocation = new BDLocation(location);
		mHandler.post(new Runnable() {
			public void run() {
				for (BDLocationListener listener : mListeners) {
					listener.onReceiveLocation(bdLocation);
				}
			}
		});
		return REQUEST_OK;
	}
}
