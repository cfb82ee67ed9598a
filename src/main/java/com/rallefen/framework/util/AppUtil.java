/*
 * Reads one application meta-data entry from the manifest through the package manager and returns
 * it as text, or null when the key is absent.
 */
package com.rallefen.framework.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 应用信息
 */
public class AppUtil {
	private static final String TAG = "AppUtil";

	/**
	 * 读取 AndroidManifest.xml 里 application 的 meta-data
	 * 
	 * @return 值的字符串形式，没有时为null
	 */
	public static String getMetaDataByKey(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// Values of any type become text, so an integer 5 gives "5"; a missing bundle or a
			// missing key gives null.
			if (metaData != null && metaData.get(key) != null) {
				return metaData.get(key).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup uses the app's own package name; this failure is logged and treated as a
			// missing key.
			EvtLog.e(TAG, e);
		}
		return null;
	}
}
