/*
 * Collects helpers for coarse positioning: choosing the better of two Android Location fixes,
 * asking remote services for a position from nearby cell towers or Wi-Fi access points, and
 * computing great-circle distance. Each lookup reads scan data from a system service and builds a
 * JSON body or query list through a private builder. It then sends that over Apache HttpClient and
 * parses the JSON reply into a Location tagged with one of the provider constants and stamped with
 * the current time. Exceptions along that path are logged and give a null result. The provider
 * tags feed isBetterLocation, which ranks "aliyun" fixes above "google" or "network" ones.
 */
package com.rallefen.framework.location;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocateUtil {
	
	private static final String TAG = "LocateUtil";
	
	/**
	 * 判定为较新位置需要的时间差
	 */
	private static final int NEWER_TIME_DELTA_IN_MS = 1 * 60 * 1000; // 1 minute
	
	/**
	 * 判定为较新位置需要的精度差
	 */
	private static final int NEWER_ACCURACY_DELTA_IN_METER = 100;
	/**
	 * Google获取位置信息的URL
	 */
	private static final String GOOGLE_LOCATE_URL = "http://www.google.com/loc/json";

	/**
	 * 阿里云获取位置信息的URL
	 */
	private static final String ALI_LOCATE_URL = "http://loc1.ditu.aliyun.com/getlocation.html";
	
	/**
	 * 地球半径（单位：米）
	 */
	private static final double EARTH_RADIUS = 6378137;
	
	private static final double radian_180 = 180.0;
	
	/**
	 * 距离计算精确到小数点后4位
	 */
	private static final int calculateRatio = 10000;
	
	/**
	 * 用于标记wifi信号定位数据
	 */
	private static final String PROVIDER_WIFI_GOOGLE = "wifi_google";
	
	/**
	 * Contains "aliyun", so isBetterLocation prefers fixes carrying this tag over google or
	 * network fixes whose times are within one minute of it.
	 */
	private static final String PROVIDER_WIFI_ALIYUN = "wifi_aliyun";
	
	private static final String PROVIDER_BSS_GOOGLE = "bss_google";
	
	/**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
	
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
    	// A null candidate never replaces anything, while a null current fix is replaced by any
    	// non-null candidate.
    	if(location == null) {
    		EvtLog.w(TAG, "isBetterLocation, location is null");
    		return false;
    	}
    	
        if (currentBestLocation == null) {
            // A new location is always better than no location
        	EvtLog.w(TAG, "isBetterLocation, currentBestLocation is null");
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // timeDelta is positive when the candidate is newer; a candidate 90 s newer is
        // significantly newer, while one 30 s newer falls through to the provider and accuracy
        // checks.
        boolean isSignificantlyNewer = timeDelta > NEWER_TIME_DELTA_IN_MS;
        boolean isSignificantlyOlder = timeDelta < -NEWER_TIME_DELTA_IN_MS;
        boolean isNewer = timeDelta > 0;

        // If it's been more than one minute since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
        	EvtLog.d(TAG, "isBetterLocation, isSignificantlyNewer");
            return true;
        // If the new location is more than one minute older, it must be worse
        } else if (isSignificantlyOlder) {
        	EvtLog.d(TAG, "isBetterLocation, isSignificantlyOlder");
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > NEWER_ACCURACY_DELTA_IN_METER;

        // Check if the old and new location are from the same provider
        boolean isSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());
        
        // Reached only when the two times are within one minute. Providers are matched
        // case-insensitively by substring, so "wifi_aliyun" beats "bss_google" or "network" in
        // either position whatever the accuracy; other mixed pairs fall through.
        if(!isSameProvider && location.getProvider() != null && currentBestLocation.getProvider() != null) {
            // 如果location和currentBestLocation分别来自于google、network和aliyun的某一个，则aliyun比其它认为定位结果要好
            if((location.getProvider().toLowerCase().contains("google") || location.getProvider().toLowerCase().contains("network")) && currentBestLocation.getProvider().toLowerCase().contains("aliyun")) {
            	EvtLog.d(TAG, "isBetterLocation, google and network is worse then aliyun");
            	return false;
            } else if(location.getProvider().toLowerCase().contains("aliyun") && (currentBestLocation.getProvider().toLowerCase().contains("google") || currentBestLocation.getProvider().toLowerCase().contains("network"))) {
            	EvtLog.d(TAG, "isBetterLocation, aliyun is better then google and network");
            	return true;
            }
        }

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
        	EvtLog.d(TAG, "isBetterLocation, isMoreAccurate");
            return true;
        } else if (isNewer && !isLessAccurate) {
        	EvtLog.d(TAG, "isBetterLocation, isNewer && !isLessAccurate");
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isSameProvider) {
        	EvtLog.d(TAG, "isBetterLocation, isNewer && !isSignificantlyLessAccurate && isFromSameProvider");
            return true;
        }
        EvtLog.d(TAG, "isBetterLocation, last state, return false");
        return false;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    
    /**
     * Google根据附近的基站信息进行定位
     * @param context
     * @return
     */
    public static Location getBSSLocationFromGoogle(Context context) {
    	EvtLog.d(TAG, "getBSSLocationFromGoogle");
    	// Any exception before the return, such as a malformed operator code, a failed request or
    	// a reply without the expected fields, is caught below and yields null.
    	try {
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		if(tm == null) {
    			EvtLog.w(TAG, "getBSSLocationFromGoogle, cannot get TelephonyManager");
    			return null;
    		}
    		// The request lists only the cells in this neighbouring-cell list.
    		List<NeighboringCellInfo> cellInfos = tm.getNeighboringCellInfo();
    		if(cellInfos == null || cellInfos.size() == 0) {
    			EvtLog.w(TAG, "getBSSLocationFromGoogle, cannot get GsmCellLocation");
    			return null;
    		}

    		//现在开始组织Post命令
    		JSONObject holder = buildGoogleBBSPostParameters(tm, cellInfos);

    		String response = downloadByPost(holder.toString(), GOOGLE_LOCATE_URL);

    		JSONObject jsonObject = new JSONObject(response);
    		// The "location" member is read as a string and parsed again as an object; a reply
    		// without it throws JSONException and ends in null.
    		JSONObject loc_object = new JSONObject(jsonObject.getString("location"));

    		Location location = new Location(PROVIDER_BSS_GOOGLE);
    		location.setLatitude(Double.parseDouble(loc_object.getString("latitude")));
    		location.setLongitude(Double.parseDouble(loc_object.getString("longitude")));
    		location.setAccuracy(Float.parseFloat(loc_object.getString("accuracy")));
    		// The time is when the reply arrived, not when the position was measured, so
    		// isBetterLocation compares fetch times.
    		location.setTime(System.currentTimeMillis());
    		
    		printLocation(location);
    		return location;
    	} catch (Exception e) {
    		EvtLog.e(TAG, e);
    	}
    	
    	return null;
    }
    
    private static JSONObject buildGoogleBBSPostParameters(TelephonyManager tm, List<NeighboringCellInfo> cellInfos) throws JSONException {
    	// The operator string begins with a three-digit country code followed by the network code,
    	// so "31026" gives mcc 310 and mnc 26; a string shorter than five characters or with
    	// non-digits throws, and the caller catches it.
    	int mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3));
    	int mnc = Integer.valueOf(tm.getNetworkOperator().substring(3, 5));
    	//现在开始组织Post命令
    	JSONObject holder = new JSONObject();
    	holder.put("version", "1.1.0");
    	holder.put("host", "maps.google.com");
    	holder.put("address_language", "en_GB");
    	holder.put("request_address", false);
    	JSONArray array = new JSONArray();
    	// Each neighbouring cell becomes one entry with its own cell id and area code plus the
    	// shared country and network codes.
    	for(int i = 0;i < cellInfos.size();i++){
    		JSONObject data = new JSONObject();
    		data.put("cell_id",cellInfos.get(i).getCid());
    		data.put("location_area_code",cellInfos.get(i).getLac());
    		data.put("mobile_country_code", mcc);
    		data.put("mobile_network_code", mnc);
    		array.put(data);
    	}
    	holder.put("cell_towers", array);
    	EvtLog.d(TAG, "bss info: " + array.toString());
    	return holder;
    }
    
    /**
     * 以POST方式提交内容并读取服务器返回的文本
     * @param postContent 提交的内容
     * @param url 请求地址
     * @return 服务器返回的内容
     * @throws IOException
     */
    private static String downloadByPost(String postContent, String url) throws IOException {
    	// A new client is created per call; the body is read line by line and joined without
    	// separators, which keeps a JSON reply intact. An IOException propagates to the caller,
    	// which catches it.
    	DefaultHttpClient client = new DefaultHttpClient();
    	HttpPost post = new HttpPost(url);
    	StringEntity se = new StringEntity(postContent);
    	post.setEntity(se);
    	HttpResponse response = client.execute(post);

    	HttpEntity entity = response.getEntity();
    	BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
    	StringBuffer strBuf = new StringBuffer();

    	String result = reader.readLine();
    	while (result != null) {
    		strBuf.append(result);
    		result = reader.readLine();
    	}
    	EvtLog.d(TAG, "bss google server response: " + strBuf.toString());
    	return strBuf.toString();
    }
    
    /**
     * Google根据附近的wifi信息进行定位
     * @param context
     * @return
     */
    public static Location getWifiLocationFromGoogle(Context context) {
    	EvtLog.d(TAG, "getWifiLocationFromGoogle");
    	try {
    		// Uses the results of the last Wi-Fi scan held by the system; no scan is started here,
    		// so an empty list gives null.
    		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    		if(wm == null) {
    			EvtLog.w(TAG, "getWifiLocationFromGoogle, cannot get WifiManager");
    			return null;
    		}
    		List<ScanResult> scanResult = wm.getScanResults();
    		if(scanResult == null || scanResult.size() == 0) {
    			EvtLog.w(TAG, "getWifiLocationFromGoogle, cannot get ScanResults");
    			return null;
    		}

    		//现在开始组织Post命令
    		JSONObject holder = buildGoogleWifiPostParameters(scanResult);

    		String response = downloadByPost(holder.toString(), GOOGLE_LOCATE_URL);

    		JSONObject jsonObject = new JSONObject(response);
    		// Parsing mirrors the cell-tower path; only the provider tag differs.
    		JSONObject loc_object = new JSONObject(jsonObject.getString("location"));

    		Location location = new Location(PROVIDER_WIFI_GOOGLE);
    		location.setLatitude(Double.parseDouble(loc_object.getString("latitude")));
    		location.setLongitude(Double.parseDouble(loc_object.getString("longitude")));
    		location.setAccuracy(Float.parseFloat(loc_object.getString("accuracy")));
    		location.setTime(System.currentTimeMillis());
    		
    		printLocation(location);
    		return location;
    	} catch (Exception e) {
    		EvtLog.e(TAG, e);
    	}
    	
    	return null;
    }
    
    private static JSONObject buildGoogleWifiPostParameters(List<ScanResult> scanResult) throws JSONException {
    	//现在开始组织Post命令
    	JSONObject holder = new JSONObject();
    	holder.put("version", "1.1.0");
    	holder.put("host", "maps.google.com");
    	holder.put("address_language", "en_GB");
    	holder.put("request_address", false);
    	JSONArray array = new JSONArray();
    	// Each access point is sent as its BSSID and signal level in dBm.
    	for(int i = 0;i < scanResult.size();i++){
    		JSONObject data = new JSONObject();
    		data.put("mac_address",scanResult.get(i).BSSID);
    		data.put("signal_strength",scanResult.get(i).level);
    		array.put(data);
    	}
    	holder.put("wifi_towers", array);
    	EvtLog.d(TAG, "wifi info: " + array.toString());
    	return holder;
    }
    
    /**
     * 阿里云根据附近的wifi信息进行定位
     * @param context
     * @return
     */
    public static Location getWifiLocationFromAliyun(Context context) {
		EvtLog.d(TAG, "getWifiLocationFromAliyun");
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm == null) {
				EvtLog.w(TAG, "getWifiLocationFromAliyun, cannot get WifiManager");
				return null;
			}
			List<ScanResult> scanResult = wm.getScanResults();
			if (scanResult == null || scanResult.size() == 0) {
				EvtLog.w(TAG, "getWifiLocationFromAliyun, cannot get ScanResults");
				return null;
			}

			// 现在开始组织Get命令
			List<NameValuePair> getParams = buildAliWifiGetParameters(scanResult);

			// The parameters travel as a query string built by HttpClientUtil.buildUrl, so unlike
			// the Google paths there is no request body.
			String url = HttpClientUtil.buildUrl(ALI_LOCATE_URL, getParams);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);

			HttpEntity entity = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			StringBuffer strBuf = new StringBuffer();

			String result = reader.readLine();
			while (result != null) {
				strBuf.append(result);
				result = reader.readLine();
			}
			EvtLog.d(TAG, "wifi aliyun server response: " + strBuf.toString());
			
			JSONObject jsonObject = new JSONObject(strBuf.toString());
			// A result other than "ok" returns null without logging; a reply lacking "result"
			// throws and is logged below.
			if(!jsonObject.getString("result").equals("ok")) {
				return null;
			}

			Location location = new Location(PROVIDER_WIFI_ALIYUN);
			// offsetPosy is taken as latitude and offsetPosx as longitude, y for north-south and x
			// for east-west.
			location.setLatitude(Double.parseDouble(jsonObject.getString("offsetPosy")));
			location.setLongitude(Double.parseDouble(jsonObject.getString("offsetPosx")));
			location.setAccuracy(Float.parseFloat(jsonObject.getString("accuracy")));
			location.setTime(System.currentTimeMillis());
			printLocation(location);
			return location;
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}

		return null;
	}
    
    private static List<NameValuePair> buildAliWifiGetParameters(List<ScanResult> scanResult) {
		// Each access point is appended as "BSSID,level;", so three points give three
		// semicolon-terminated pairs in one string.
		StringBuilder macInfos = new StringBuilder();
		for (int i = 0; i < scanResult.size(); i++) {
			macInfos.append(scanResult.get(i).BSSID).append(",").append(scanResult.get(i).level).append(";");
		}
		EvtLog.d(TAG, "wifi info: " + macInfos.toString());
		
		// Every parameter but macInfos is a fixed string, so only the scanned access points change
		// between calls.
		List<NameValuePair> getParams = new ArrayList<NameValuePair>();
		getParams.add(new BasicNameValuePair("client_platform", "android"));
		getParams.add(new BasicNameValuePair("imei", "null"));
		getParams.add(new BasicNameValuePair("ua", "HTC Desire;2.3.2;android_sdk_9"));
		getParams.add(new BasicNameValuePair("digest", "null"));
		getParams.add(new BasicNameValuePair("client_appName", "com.taobao.taobao"));
		getParams.add(new BasicNameValuePair("imsi", "null"));
		getParams.add(new BasicNameValuePair("api_version", "1.0"));
		getParams.add(new BasicNameValuePair("client_version", "3.1.1"));
		getParams.add(new BasicNameValuePair("macInfos", macInfos.toString()));
		getParams.add(new BasicNameValuePair("action", "getLocation"));
		return getParams;
	}
    
    /**
     * Tolerates null, though each caller passes a freshly built Location.
     */
    private static void printLocation(Location loc) {
		if (loc != null) {
			EvtLog.d(TAG, loc.toString());
		}
	}
    
    /**
     * 
     * @param beginLatitude 开始坐标维度
     * @param beginLongtitude 开始坐标经度
     * @param endLatitude 结束坐标维度
     * @param endLongtitude 结束坐标经度
     * @return 距离（单位米）
     */
    public static int calcDistanceInMeter(double beginLatitude, double beginLongtitude, double endLatitude, double endLongtitude) {
        // Haversine formula on a sphere of EARTH_RADIUS: a is the latitude difference and b the
        // longitude difference, both in radians.
        double radLat1 = Math.PI * beginLatitude / 180;
        double radLat2 = Math.PI * endLatitude / 180;
        
        double a = radLat1 - radLat2;
        double b = (beginLongtitude - endLongtitude) * Math.PI / 180;
        
        // Worked example: from (0, 0) to (0, 1), a is 0 and b is about 0.0174533, so s equals b;
        // multiplied by 6378137 that is about 111319.49, returned as 111319.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1) * Math.cos(radLat2)* Math.pow(Math.sin(b/2),2)));
        
        s = s * EARTH_RADIUS;
        s = Math.round(s * calculateRatio) / calculateRatio;
        return (int)s;
    }
}
