/*
 * Finds a last known location for the device header. GPS is used when fine location permission is
 * granted, then the network provider when coarse permission is granted. The result is null when
 * neither gives a fix or when an exception occurs. Only cached locations are read, so the result
 * may be old.
 */
package com.rallefen.framework.log;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.rallefen.framework.util.EvtLog;

/**
 * 获取位置信息
 * 
 */
public class LocationInfo {

	private static final String TAG = "LocationInfo";
	private Context mContext;
	/**
	 * Set again on each getLocationInfo call, not in the constructor.
	 */
	private LocationManager mLocationManager;

	/**
	 * LocationInfo构造函数
	 * 
	 * @param cxt
	 *            父类上下文
	 */
	public LocationInfo(Context cxt) {
		this.mContext = cxt;
	}

	/**
	 * <ul>
	 * <strong>获取位置信息</strong>
	 * <li>优先使用GPS信息，若没有，则使用网络定位信息，两者都没有，则返回null。</li>
	 * </ul>
	 * 
	 * @return Location 位置信息
	 */
	public Location getLocationInfo() {
		Location location = null;
		try {
			mLocationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			if (DeviceInfo.checkPermission(mContext,
					"android.permission.ACCESS_FINE_LOCATION")) {
				location = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					EvtLog.d(TAG,
							"经纬度:" + location.getLatitude() + ","
									+ location.getLongitude());
					return location;
				}
			}
			// This step is also reached when fine permission is granted but GPS has no cached fix.
			if (DeviceInfo.checkPermission(mContext,
					"android.permission.ACCESS_COARSE_LOCATION")) {
				location = mLocationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (location != null) {
					EvtLog.i(TAG,
							"get location from network:" + location.getLatitude()
									+ "," + location.getLongitude());
					return location;
				}
			}
			EvtLog.d(TAG, "不能获取到位置信息");
			location = null;
		} catch (Exception e) {
			EvtLog.e(TAG, "获取位置信息出错", false);
			location = null;
		}

		return location;
	}

}
