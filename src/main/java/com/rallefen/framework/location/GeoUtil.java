/*
 * Reverse-geocodes coordinates by requesting a CSV answer from a web geocoding service over HTTP
 * and trimming the answer to a short address, and also cuts city names out of address text. The
 * getAddress overloads go from Location to doubles to strings. getResponse then fetches the body,
 * and getAddrFromCsv checks the status prefix, takes the quoted part and passes it to
 * getAddressString. Failures are logged and show up as null, or as untrimmed text in the two
 * string helpers. The HTTP calls block the calling thread until the exchange ends.
 */
package com.rallefen.framework.location;

import android.location.Location;

import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.map.R;
import com.rallefen.framework.util.EvtLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 用于Geo相关转换和查询
 *
 */
public class GeoUtil {

	/**
	 * Google Geo Status
	 */
	static final String STATUS_OK = "200";
	
	static final String TAG = "GeoUtil";
	/**
	 * The two %s slots receive latitude and then longitude, as text and in that order.
	 */
	static String GEO_URL = "http://ditu.google.cn/maps/geo?output=csv&sensor=false&q=%s,%s";
	
	/**
	 * @param latitude
	 * @param longitude
	 * @return 返回经纬度具体地址描述
	 */
	public static String getAddress(String latitude, String longitude) {
		String url = String.format(GEO_URL, latitude, longitude);
		String addrString = getResponse(url);
		return getAddrFromCsv(addrString);
	}
	
	/**
	 * @param latitude
	 * @param longitude
	 * @return 返回经纬度具体地址描述
	 */  
	public static String getAddress(double latitude, double longitude) {
		// Double.toString gives the full value as text, for example 22.5 becomes "22.5".
		String lat = Double.toString(latitude);
		String lng = Double.toString(longitude);
		return getAddress(lat, lng);
	}
	 
	/**
	 * @param loc
	 * @return 返回经纬度具体地址
	 */
	public static String getAddress(Location loc) {
		if (loc == null) {
			return null;
		}
		
		return getAddress(loc.getLatitude(), loc.getLongitude());
	}
	
	/**
	 * @param url
	 * @return call api and get reponse
	 */
	private static String getResponse(String url) {
		String result = null;
		// The body runs once: success breaks inside try, and failure reaches the break after
		// finally, so there is no retry.
		while (true) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// Prepare a request object
				HttpGet httpGet = new HttpGet(url);

				// Execute the request
				HttpResponse response;
				response = httpClient.execute(httpGet);

				// Get the response entity
				HttpEntity entity = response.getEntity();
				// Lines are joined without separators, and the bytes are decoded with the platform
				// default charset.
				BufferedReader br = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				StringBuffer sb = new StringBuffer();
				for (String s = br.readLine(); s != null; s = br.readLine()) {
					sb.append(s);
				}
				br.close();
				result = sb.toString();
				
				break;
			} catch (Exception e) {
				// On any exception result stays null.
				EvtLog.w(TAG, e);
			} finally {
				// Releases the connection on success and on failure.
				httpClient.getConnectionManager().shutdown();
			}
			break;
		}
		return result;
	}

	/**
	 * @param csv
	 * @return 从CSV结果中解析出的地址，失败时返回null
	 */
	private static String getAddrFromCsv(String csv) {
		String addrString = null;
		try {
			// 地理位置抓取成功 Status = 200
			if (csv != null && csv.startsWith(STATUS_OK)) {
				
				// Keeps the text from just after the first quote up to the last character,
				// excluding it. For example, 200,8,"A Road, B City" becomes A Road, B City, while
				// with no quote indexOf gives -1 and only the last character is dropped.
				addrString = csv.substring(csv.indexOf("\"") + 1, csv.length() - 1);
				addrString = getAddressString(addrString);
				
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}

		return addrString;
	}
	
	
	
	/**
	 * @param address
	 * @return 去掉省份、直辖市前缀后的地址
	 */
	public static String getAddressString(String address) {
	    
	    try {
	    	// If neither marker occurs, startIndex stays -1 and substring(0) keeps the whole text.
	    	// For a municipality marker at index 3, the text kept starts at 3 + 2 + 1 = 6.
	    	int startIndex = address.indexOf(PDWApplicationBase.CONTEXT.getResources().getString(R.string.municipality));
			if (startIndex < 0) {
				//非直辖市
				startIndex = address.indexOf(PDWApplicationBase.CONTEXT.getResources().getString(R.string.province));
			} else {
				startIndex += 2;//直辖市前面会有2个省份描述
			}
			
			address = address.substring(startIndex + 1);
			// Only the text before the first space survives.
			address = address.split(" ")[0];
			
		} catch (Exception e) {
			// On failure, for example a null address, the exception is logged and the input is
			// returned as it was.
			EvtLog.w(TAG, e);
		}

		
		return address;
	}
	
	/**
	 * Exclusive bounds, matching BaiduLocationService.isLocationValid's box; null gives false.
	 */
	public static boolean isLocationInChina(Location loc) {
        boolean result=false;
        if (loc != null){
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            if (latitude > 3 && latitude < 54
                    && longitude > 73 && longitude < 136){
                result=true;
            }
        }

        return result;
    }
	
	/**
     * 截取城市名称
     * 
     * @param address
     * @return
     */
    public static String getCityNameFromAddr(String address) {
        if (address == null) {
            return null;
        }
        // Cuts after the first country marker, then after the first province marker, then before
        // the first town marker, skipping one character past each marker's position. With
        // single-character markers X, P and T, "aXbPcTd" becomes "bPcTd", then "cTd", then "c".
        StringBuilder sb = new StringBuilder(address);
        String country = PDWApplicationBase.CONTEXT.getString(R.string.country);
        String province = PDWApplicationBase.CONTEXT.getString(R.string.province);
        String town = PDWApplicationBase.CONTEXT.getString(R.string.town);
        try {
            String tmpStr=null;
            
            if (sb.indexOf(country) != -1) {
                tmpStr = sb.substring(sb.indexOf(country) + 1, sb.length());
                sb.delete(0, sb.length());
                sb.append(tmpStr);
            }
            
            if (sb.indexOf(province) != -1) {
                tmpStr = sb.substring(sb.indexOf(province) + 1, sb.length());
                sb.delete(0, sb.length());
                sb.append(tmpStr);
            }

            if (sb.indexOf(town) != -1) {
                tmpStr = sb.substring(0, sb.indexOf(town));
                sb.delete(0, sb.length());
                sb.append(tmpStr);
            }
        } catch (Exception e) {
            // On failure the text cut so far is returned.
            EvtLog.e(TAG, "fetchCityNameFromAddr failed, addr: " + address, false);
        }
        return sb.toString();
    }
}
