/*
 * Bundles the helpers that a location-aware screen needs around a Context and a Handler. It checks
 * the network and reports a lost connection by posting NETWORK_ERROR to the handler. It starts and
 * stops city location through LocationService and computes great-circle distances. locateCity sets
 * mIsLocation to true and never clears it; stoplocateCity leaves it unchanged too. Only
 * changeLocateState resets it, so until then every further locateCity call just shows the
 * "waiting" toast.
 */
package com.garrato.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.rallefen.framework.business.service.LocationService;
import com.rallefen.framework.util.NetUtil;
import com.garrato.R;
import com.garrato.ui.PYHActivity;

public class DataUtil {

	private static final String TAG = "DataUtil";

	private Context mContext;

	private Resources mRes;

	private Handler mHandler;

	/**
	 * These are Message.what codes for the caller's handler; within this class, only NETWORK_ERROR
	 * is sent.
	 */
	public static final int NOTIFICATION = 1;
	public static final int MAP_NOTIFICATION = 2;
	public static final int NETWORK_ERROR = 3;

	public static final int Scope_List = 4;
	public static final int Trad_List = 5;

	public static final int Updata_Error = 6;
	public static final int TradID_IS_NULL = 7;
	// 获得商家LOGO失败
	public static final int Merchant_Logo = 8;

	/**
	 * WGS-84 equatorial radius in meters, used to turn the central angle into a distance.
	 */
	public final double EARTH_RADIUS = 6378137.0;

	// 定位是否启动
	private boolean mIsLocation = false;

	/**
	 * 實例化模型
	 * 
	 * @param context
	 */
	public DataUtil(Context context, Handler mhandler) {
		mContext = context;
		mRes = mContext.getResources();
		mHandler = mhandler;
	}

	/**
	 * 改变定位状态
	 */
	public void changeLocateState(boolean state) {
		mIsLocation = state;
	}

	/**
	 * 得到定位状态
	 * 
	 * @return 定位是否启动
	 */
	public boolean getLocationState() {
		return mIsLocation;
	}

	/**
	 * 定位城市
	 */
	public void locateCity(LocationService.ReceiveCityListener mReceiveListener) {
		// When there is no network, isNetworkAvailable has already posted NETWORK_ERROR, so this
		// method does nothing more.
		if (isNetworkAvailable()) {
			if (!mIsLocation) {
				PYHActivity.toast(mRes.getString(R.string.citylist_title_wait));
				// The flag is set before the request starts, so a second call made while locating
				// is in progress gets the wait toast instead of a second request.
				mIsLocation = true;
				LocationService.instance().locateCurrentCity(mReceiveListener);
			} else if (mIsLocation) {
				PYHActivity.toast(mRes
						.getString(R.string.citylist_waitingfor_loca));
			}
		}
	}

	/**
	 * 停止city服务
	 */
	public void stoplocateCity(LocationService.ReceiveCityListener listener) {
		LocationService.instance().removeCeceiveCityListener(listener);
		LocationService.instance().stopLocate();
	}

	// 检测网络连接
	public boolean isNetworkAvailable() {
		boolean result = true;
		if (!NetUtil.isNetworkAvailable()) {
			// The message carries no object, so the handler must dispatch on what alone; mHandler
			// must be non-null from the constructor.
			Message msg = mHandler.obtainMessage(NETWORK_ERROR, null);
			mHandler.sendMessage(msg);
			result = false;
		}
		return result;
	}

	/**
	 * @param lat1
	 * @param lon1
	 * @param lat2
	 * @param lon2
	 * @return 距离(米)
	 * @Description: 计算两个经纬度距离(返回单位是米)
	 */
	public int calcDistanceInMeter(double lat1, double lon1, double lat2,
			double lon2) {
		// Haversine formula: a is the latitude difference and b the longitude difference, both in
		// radians.
		double radLat1 = (lat1 * Math.PI / 180.0);
		double radLat2 = (lat2 * Math.PI / 180.0);

		double a = radLat1 - radLat2;
		double b = (lon1 - lon2) * Math.PI / 180.0;

		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Math.round returns a long, so dividing by the int 10000 is integer division, and the
		// result is whole meters. For example, two points one degree of latitude apart give s ≈
		// 0.017453 rad × 6378137 ≈ 111319.49, which returns 111319.
		s = Math.round(s * 10000) / 10000;

		return (int) s;
	}

}
