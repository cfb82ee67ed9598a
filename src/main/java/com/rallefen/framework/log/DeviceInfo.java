/*
 * Builds a JSON header that describes the device and the app. getDeviceInfo draws on the other
 * static helpers: getDeviceId (IMEI, or the Wi-Fi MAC as a fallback), encryptInfo (MD5 hex),
 * getAppSign (manifest metadata), getNetwork, getCupInfo and LocationInfo. The whole header is
 * null when the device id or the app sign is missing, or when an exception escapes the inner
 * handlers. A single field that cannot be read gets "Unknown" or a fixed default instead.
 * checkPermission is also used by LocationInfo.
 */
package com.rallefen.framework.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.rallefen.framework.util.AppUtil;
import com.rallefen.framework.util.EvtLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 获取终端信息
 * 
 */
public class DeviceInfo {
	private static final String TAG = "DeviceInfo";

	/**
	 * 获取当前终端的通用信息
	 * 
	 * @param context
	 *            父类上下文
	 * @return JSONObject Header
	 */
	public static JSONObject getDeviceInfo(Context context) {
		JSONObject header = new JSONObject();
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The id is read twice, here for the hash and again for the raw value. With true,
			// encryptInfo writes no leading zeros, so a byte of 0x0c becomes "c" and the hash can
			// be shorter than 32 characters. encryptInfo returns "" for a null id, and the check
			// below treats that as no device id.
			String tempId = DeviceInfo.encryptInfo(
					DeviceInfo.getDeviceId(context), true);
			// 检查设备Id
			if (tempId == null || tempId.equals("")) {
				EvtLog.e(TAG, "No device id", false);
				return null;
			}

			header.put("DeviceId", DeviceInfo.getDeviceId(context)); // 设备ID
			header.put("IDMd5", tempId); // 设备ID的加密结果
			header.put("DeviceModel", Build.MODEL);// 设备型号

			// A missing AppSign stops the build and returns null, even though the earlier fields
			// are already filled.
			String appSign = DeviceInfo.getAppSign(context);
			if (appSign == null) {
				EvtLog.e(TAG, "没有app sign", false);
				header = null;
				return null;
			} else {
				header.put("AppSign", appSign); // AppSign
			}

			// app的版本号
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				int versionCode = pi.versionCode;

				header.put("VersionCode", versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				header.put("VersionCode", "unknown");
			}

			header.put("OS", "Android");
			header.put("OSVersion", Build.VERSION.RELEASE);// 系统版本

			// cf is never null after new, so the else branch runs only when the system
			// configuration has no locale.
			Configuration cf = new Configuration();
			Settings.System.getConfiguration(context.getContentResolver(), cf);
			if (cf != null && cf.locale != null) {

				header.put("Country", cf.locale.getCountry());
				header.put("Language", cf.locale.toString());
				Calendar cal = Calendar.getInstance(cf.locale);
				if (cal != null) {
					TimeZone tz = cal.getTimeZone();
					if (tz != null) {
						// getRawOffset is in milliseconds, and integer division turns it into
						// whole hours truncated toward zero. For example, UTC+5:30 gives 19800000
						// / 3600000 = 5. Daylight saving is not included, and 8 is used when no
						// zone is available.
						header.put("TimeZone", tz.getRawOffset() / 3600000);
					} else {
						header.put("TimeZone", 8);
					}
				} else {
					header.put("TimeZone", 8);
				}
			} else {// 读取locale为空时的处理方式
				Locale local = Locale.getDefault();
				String country = local.getCountry();
				if (!TextUtils.isEmpty(country)) {
					header.put("Country", country);
				} else {
					header.put("Country", "Unknown");
				}
				String language = local.getLanguage();
				if (!TextUtils.isEmpty(language)) {
					header.put("Language", language);
				} else {
					header.put("Language", "Unknown");
				}

				Calendar cal = Calendar.getInstance(local);
				if (cal != null) {
					TimeZone tz = cal.getTimeZone();
					if (tz != null) {
						header.put("TimeZone", tz.getRawOffset() / 3600000);
					} else {
						header.put("TimeZone", 8);
					}
				} else {
					header.put("TimeZone", 8);
				}
			}
			try {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				// Formats the resolution as width*height, for example "1080*1920".
				String resolution = new StringBuilder(String.valueOf(String.valueOf(width))).append("*").append(String.valueOf(height)).toString();
				header.put("Resolution", resolution);
			} catch (Exception e) {
				EvtLog.e(TAG, "read resolution fail", false);
				header.put("Resolution", "Unknown");
			}

			try {
				String[] network = getNetwork(context);
				header.put("Access", network[0]);
				// AccessSubtype is added only for a mobile connection, because that is the only
				// case where getNetwork fills the second element.
				if (network[0].equals("2G/3G")) {
					header.put("AccessSubtype", network[1]);
				}
			} catch (Exception e) {
				EvtLog.i(TAG, "read access fail");
				header.put("Access", "Unknown");
			}

			try {
				// If tm is null, the call throws, and the catch stores "Unknown".
				header.put("Carrier", tm.getNetworkOperatorName());
			} catch (Exception e) {
				EvtLog.i(TAG, "read carrier fail");
				header.put("Carrier", "Unknown");
			}
			// 位置
			Location location = new LocationInfo(context).getLocationInfo();
			if (location != null) {
				header.put("Lat", location.getLatitude());
				header.put("Lng", location.getLongitude());
			} else {
				// 0.0 for both coordinates marks that no location is known.
				header.put("Lat", 0.0);
				header.put("Lng", 0.0);
			}
			// Cpu
			String cpuStr = getCupInfo();
			// getCupInfo can return null. org.json's put with a null value removes the key, so Cpu
			// is then missing from the header.
			header.put("Cpu", cpuStr);

			// 包名
			String packageStr = context.getPackageName();
			header.put("Package", packageStr);

		} catch (Exception e) {
			// Any exception not caught by the inner handlers throws away the whole header.
			EvtLog.e(TAG, "读取设备信息异常", false);
			header = null;
		}
		return header;
	}

	/**
	 * 返回cpu的信息
	 * 
	 * @return String
	 */
	public static String getCupInfo() {

		// Returns only the first line of /proc/cpuinfo, trimmed. It returns null when the file
		// cannot be opened or the read fails.
		String str = null;

		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			if (fr != null) {
				BufferedReader br = new BufferedReader(fr, 1024);

				try {
					str = br.readLine();
					br.close();
					fr.close();
				} catch (IOException e) {
				}
				EvtLog.d(TAG, "读CPU信息失败");
			}
		} catch (FileNotFoundException e) {
			EvtLog.d(TAG, "读CPU信息失败");
		}

		return str != null ? str.trim() : null;

	}

	/**
	 * 获取网络信息
	 * 
	 * @param context
	 *            获取正在连接的网络
	 * @return 两个元素的数组，返回元素中的内容包含下面几种情况： 第一个元素代表当前连接: Unknown, Wi-Fi, 2G/3G
	 *         第二个元素代表当前2G/3G的网络子类型名称，未知时为Unknown
	 */
	public static String[] getNetwork(Context context) {
		// Starts as Unknown/Unknown. Wi-Fi is checked before mobile, so Wi-Fi is reported when
		// both are connected.
		String network[] = { "Unknown", "Unknown" };
		PackageManager pm = context.getPackageManager();

		// 没有ACCESS_NETWORK_STATE的权限，无法使用ConnectivityManager，直接返回
		if (pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE,
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			network[0] = "Unknown";
			return network;
		}

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 从ConnectivityManager获取连接信息失败，直接返回
		if (cm == null) {
			network[0] = "Unknown";
			return network;
		}

		// 检查wifi是否连接
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
			network[0] = "Wi-Fi";
			return network;
		}

		// 检查移动网络是否连接
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
			network[0] = "2G/3G";
			// The subtype name comes straight from NetworkInfo and is stored only for mobile.
			network[1] = ni.getSubtypeName();
			return network;
		}
		return network;
	}

	/**
	 * 从元数据中读取AppSign
	 * 
	 * @param context
	 * @return AppSign，没有时为null
	 */
	public static String getAppSign(Context context) {
		// Reads the AppSign entry from the manifest metadata. It returns null when the entry is
		// absent, which getDeviceInfo treats as fatal.
		return AppUtil.getMetaDataByKey(context, "AppSign");

	}

	/**
	 * 获取任务设备标识 优先获取IMEI，其次获取MAC
	 * 
	 * @param context
	 * @return 终端标识Id
	 */
	public static String getDeviceId(Context context) {
		// The IMEI is read only when READ_PHONE_STATE is granted. An empty or failed read falls
		// back to the Wi-Fi MAC, and the result can still be null.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmpString = "";
		// 检查是否获取手机状态的权限
		try {
			if (checkPermission(context, "android.permission.READ_PHONE_STATE")) {
				tmpString = tm.getDeviceId();
			}
		} catch (Exception e) {
			EvtLog.w(TAG, "No IMEI.");
		}

		if (TextUtils.isEmpty(tmpString)) {
			EvtLog.w(TAG, "No IMEI.");

			tmpString = getMacAddress(context);
			if (tmpString == null) {
				EvtLog.w(TAG, "Failed to take mac as IMEI.");						
			}	
		}
		return tmpString;
	}

	/**
	 * 获取本机Mac地址
	 * 
	 * @param context
	 * @return Mac地址，读取失败时为null
	 */
	private static String getMacAddress(Context context) {
		// Any failure, such as a null WifiManager or a null WifiInfo, is caught, and null is
		// returned.
		String macAddress = null;
		try {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			macAddress = wi.getMacAddress();
		} catch (Exception e) {
			EvtLog.d(TAG, "不能读mac地址");
		}
		return macAddress;
	}

	/**
	 * 加密device的信息.MD5算法.
	 * 
	 * @param id
	 *            设备Id
	 * @param excludeZeroInAscii
	 *            md5后转16进制时，如果结果不足2位，如：'c',需要在小于0x10时在前面加0 如：0C excludeZeroInAscii
	 *            true，为不加0
	 * @return 加密后的信息
	 */
	public static String encryptInfo(String id, boolean excludeZeroInAscii) {
		// Hex-encodes each MD5 byte. For example, 0x0a becomes "a" when excludeZeroInAscii is true
		// and "0a" when it is false. The result is "" when id is null or MD5 fails. id.getBytes
		// uses the platform default charset.
		StringBuffer hex = new StringBuffer();
		if (id != null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(id.getBytes());
				byte[] tmp = messageDigest.digest();
				for (int i = 0, l = tmp.length; i < l; i++) {
					int ad = tmp[i] & 0xff;
					if (ad < 0x10 && !excludeZeroInAscii) {
						hex.append("0");
					}
					hex.append(Integer.toHexString(ad));
				}
			} catch (Exception ex) {
				EvtLog.d(TAG, "getMD5 error");
			}
		}
		return hex.toString();
	}

	/**
	 * 监测某个权限是否启用
	 * 
	 * @param context
	 * @param permission
	 *            权限名
	 * @return
	 */
	public static boolean checkPermission(Context context, String permission) {
		// Checks the permission for this app's own package name, not for the caller's process.
		boolean result = false;
		PackageManager localPackageManager = context.getPackageManager();
		if (localPackageManager.checkPermission(permission,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			result = true;
		}
		return result;
	}
	

}
