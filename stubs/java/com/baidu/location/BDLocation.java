// Plain stand-in for the Baidu location SDK, written here from its callers (BaiduLocationService).
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一次定位结果，由Android的Location转换而来；坐标不做转换，没有地址
 */
public class BDLocation {

	private double mLatitude;

	private double mLongitude;

	private String mTime;

	BDLocation(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * 地址，本替身不解析地址，总是null
	 */
	public String getAddrStr() {
		return null;
	}

	public String getTime() {
		return mTime;
	}
}
