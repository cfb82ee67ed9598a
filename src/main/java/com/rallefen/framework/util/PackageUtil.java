/*
 * Reads app-level facts through the application-wide context: manifest meta-data values, resource
 * strings, the installed package's version, and the device model, OS release and identifier. Every
 * method is static and depends on PDWApplicationBase.CONTEXT already being set.
 */
package com.rallefen.framework.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.log.DeviceInfo;

/**
 * 应用包信息：配置(manifest 的 meta-data)、资源字符串、版本、终端信息
 */
public class PackageUtil {

	/**
	 * 配置项，没有时为null
	 */
	public static String getConfigString(String key) {
		return AppUtil.getMetaDataByKey(PDWApplicationBase.CONTEXT, key);
	}

	/**
	 * 整数配置项(meta-data 里的数字)
	 */
	public static int getConfigInt(String key) {
		// A missing key gives null here, which Integer.parseInt rejects with
		// NumberFormatException, as it does any non-numeric value.
		return Integer.parseInt(getConfigString(key));
	}

	public static String getString(int resId) {
		return PDWApplicationBase.CONTEXT.getString(resId);
	}

	public static String getVersionName() throws PackageManager.NameNotFoundException {
		return getPackageInfo().versionName;
	}

	public static int getVersionCode() throws PackageManager.NameNotFoundException {
		return getPackageInfo().versionCode;
	}

	private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		Context context = PDWApplicationBase.CONTEXT;
		// Looks up the app's own package with no extra flags; NameNotFoundException from
		// PackageManager passes straight on to the version getters.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/**
	 * 终端标识(IMEI，没有时为MAC)
	 */
	public static String getTerminalSign() {
		return DeviceInfo.getDeviceId(PDWApplicationBase.CONTEXT);
	}

	/**
	 * 设备型号
	 */
	public static String getDeviceType() {
		return Build.MODEL;
	}

	/**
	 * 系统版本
	 */
	public static String getSysVersion() {
		return Build.VERSION.RELEASE;
	}
}
