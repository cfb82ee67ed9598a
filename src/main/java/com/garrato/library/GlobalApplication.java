/*
 * Holds the app's current location in static fields (coordinates, address, city) and persists each
 * one through SystemItemService under the keys DBLatitude, DBLongitude, DBAddress and DBAreaID.
 * The saveCurrLocation overloads update memory first and then storage. restoreCurrLocation reads
 * the stored values back at startup, and initCoorderFromDB fills them only while both coordinates
 * still hold NULL_POINT. onCreate opens both databases before anything else, configures analytics,
 * sends crash reports on a background task and then restores the location. The save methods are
 * synchronized on the class; the reads and the setCurrCoorder helpers are not.
 */
package com.garrato.library;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.rallefen.framework.analytics.AnalyticsExternalCall;
import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.ExceptionReportsService;
import com.rallefen.framework.business.service.SystemItemService;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.log.LogPolicy;
import com.rallefen.framework.log.ReportPolicy;
import com.rallefen.framework.util.EvtLog;
import com.garrato.util.ConstantSet;
import com.garrato.util.DBUtil;

public class GlobalApplication extends PDWApplicationBase {

	/**
	 * Passed to analytics as the session continuation time: 18000 ms, that is 18 seconds.
	 */
	private long mSessionContinueMillis = 18000L; // Session过期时间

	public static String TAG = "GlobalApplication";

	// 当前定住后城市区域
	public static AreaModel mCurrCity;

	/**
	 * NULL_POINT marks a coordinate that has not been set yet; currCoorderIsNotNull tests against
	 * it.
	 */
	public static double mAppCoorderLatitude = ConstantSet.NULL_POINT;

	public static double mAppCoorderLongitude = ConstantSet.NULL_POINT;

	public static String mAppCoorderAddress = "";

	/**
	 * @Title: setCurrCoorder
	 * @return void
	 */
	private static void setCurrCoorder(double latitude, double longitude,
			String address) {
		EvtLog.d(TAG, "latitude:" + latitude + " longitude:" + longitude);
		mAppCoorderLatitude = latitude;
		mAppCoorderLongitude = longitude;
		mAppCoorderAddress = address;
	}

	private static void setCurrCoorder(String address) {
		mAppCoorderAddress = address;
	}

	private static void setCurrCoorder(double latitude, double longitude) {
		EvtLog.d(TAG, "latitude:" + latitude + " longitude:" + longitude);
		mAppCoorderLatitude = latitude;
		mAppCoorderLongitude = longitude;
	}

	private static void setCurrCoorder(String latitude, String longitude,
			String address) {
		// Double.valueOf throws on a non-numeric or null string, and nothing here catches it.
		setCurrCoorder(Double.valueOf(latitude), Double.valueOf(longitude),
				address);
	}

	public static boolean currCoorderIsNotNull() {
		// Exact double comparison; one coordinate differing from NULL_POINT is enough to count as
		// set.
		return mAppCoorderLatitude != ConstantSet.NULL_POINT || mAppCoorderLongitude != ConstantSet.NULL_POINT;
	}

	/**
	 * @Title: saveCurrLocation
	 * @return void
	 */
	public static synchronized void saveCurrLocation(AreaModel city,
			Address address) {
		// The two steps are independent: a null city or a city without AreaID still lets the
		// address and coordinates be saved.
		saveCurrLocation(city);
		saveCurrLocation(address);
	}

	public static synchronized void saveCurrLocation(AreaModel city) {
		try {
			// A city without AreaID is skipped entirely, leaving mCurrCity unchanged; storage
			// exceptions are swallowed after mCurrCity has already been replaced.
			if (city == null || city.AreaID == null)
				return;

			mCurrCity = city;
			SystemItem itemAreaID = new SystemItem();
			itemAreaID.ItemKey = "DBAreaID";
			itemAreaID.ItemValue = city.AreaID;
			SystemItemService.instance().saveSystemItem(itemAreaID);
		} catch (Exception ex) {
		}
	}

	public static synchronized void saveCurrLocation(Address address) {
		// Address first, then coordinates; the nested synchronized calls re-enter the same class
		// lock.
		if (address != null) {
			saveCurrLocation(address.getAddress());
			saveCurrLocation(address.getLatitude(), address.getLongitude());
		}
	}

	public static synchronized void saveCurrLocation(Location location) {
		if (location != null) {
			saveCurrLocation(location.getLatitude(), location.getLongitude());
		}
	}

	public static synchronized void saveCurrLocation(double latitude, double longitude) {
		try {
			// Memory is updated before storage, so if a save throws (the exception is swallowed)
			// memory keeps the new value and storage may hold the old one, or a new latitude
			// beside an old longitude.
			setCurrCoorder(latitude, longitude);

			SystemItem itemLatitude = new SystemItem();
			SystemItem itemLongitude = new SystemItem();
			itemLatitude.ItemKey = "DBLatitude";
			itemLatitude.ItemValue = String.valueOf(latitude);
			itemLongitude.ItemKey = "DBLongitude";
			itemLongitude.ItemValue = String.valueOf(longitude);
			SystemItemService.instance().saveSystemItem(itemLatitude);
			SystemItemService.instance().saveSystemItem(itemLongitude);
		} catch (Exception ex) {
		}
	}

	public static synchronized void saveCurrLocation(String address) {
		// Null is ignored, but an empty string is stored like any other address.
		if (address != null) {
			try {
				setCurrCoorder(address);

				SystemItem itemAddress = new SystemItem();
				itemAddress.ItemKey = "DBAddress";
				itemAddress.ItemValue = address;
				SystemItemService.instance().saveSystemItem(itemAddress);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Runs the upload off the main thread; the result is only logged.
	 */
	private class SendCrashReportsTask extends AsyncTask<Void, Void, Boolean> {
		protected Boolean doInBackground(Void... params) {
			boolean sendOk = ExceptionReportsService.instance()
					.sendCrashReportsToServer(CONTEXT);
			if (sendOk) {
				EvtLog.d(TAG, "发送成功" + sendOk);
			}
			return sendOk;
		}
	}

	private void restoreCurrLocation() {
		SystemItemService mService = SystemItemService.instance();
		SystemItem item = mService.getSystemItem("DBLatitude");
		// Each key is restored on its own, so a missing latitude keeps NULL_POINT while the
		// longitude may still load; a stored value that is not a number throws from onCreate.
		if (item != null)
			mAppCoorderLatitude = Double.parseDouble(item.ItemValue);

		item = mService.getSystemItem("DBLongitude");
		if (item != null)
			mAppCoorderLongitude = Double.parseDouble(item.ItemValue);

		item = mService.getSystemItem("DBAddress");
		if (item != null)
			mAppCoorderAddress = item.ItemValue;

		item = mService.getSystemItem("DBAreaID");
		if (item != null)
			mCurrCity = BaseDataService.instance().getCityFromAreaId(
					item.ItemValue);
	}

	/**
	 * 如果当前坐标为空则从数据库里重新赋值
	 * 
	 * @Title: initCoorderFromDB
	 * @return void
	 */
	public static void initCoorderFromDB() {
		SystemItemService mService = SystemItemService.instance();

		SystemItem itemLatitude = mService.getSystemItem("DBLatitude");
		SystemItem itemLongitude = mService.getSystemItem("DBLongitude");
		SystemItem itemAddress = mService.getSystemItem("DBAddress");

		// Needs all three stored items and no coordinate in memory, so a value already in memory
		// takes precedence over the stored one.
		if (!currCoorderIsNotNull() && itemLatitude != null
				&& itemLongitude != null && itemAddress != null) {
			mAppCoorderLatitude = Double.valueOf(itemLatitude.ItemValue);
			mAppCoorderLongitude = Double.valueOf(itemLongitude.ItemValue);
			mAppCoorderAddress = itemAddress.ItemValue;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EvtLog.d(TAG, "app onCreate");

		// 打开数据库,只有第一次调用有效,必须首先执行这个方法
		DBUtil.getDataManager().firstOpen();
		// The framework's own database is opened as well, before any service below reads from it.
		com.rallefen.framework.business.util.DBUtil.getDataManager().firstOpen();

		AnalyticsExternalCall mAnalytics = new AnalyticsExternalCall();

		mAnalytics.umSetSessionContinueMillis(mSessionContinueMillis);

		// 设置默认日志发送条件
		mAnalytics.umSetDefaultReportPolicy(this, ReportPolicy.REALTIME);
		mAnalytics.setDefaultLogPolicy(this, LogPolicy.ERROR);

		mAnalytics.umUpdateOnlineConfig(this);

		Log.d(TAG, "Application onCreate");

		// 初始化及发送异常log
		ExceptionReportsService.instance().init("1.1", "PYH");
		// Runs in the background so startup does not wait for the network.
		new SendCrashReportsTask().execute();

		// Must follow the database opening above, since it reads through SystemItemService.
		restoreCurrLocation();

		EvtLog.d(TAG, "app onCreate end");
	}
}
