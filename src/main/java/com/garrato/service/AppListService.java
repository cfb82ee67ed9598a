/*
 * Client for the server's Sys endpoints. Each call builds a form parameter list, sends it through
 * HttpClientUtil and unpacks a named entry of the JsonResult into an AppItem, a list of AppItem or
 * a Version. Instance methods run on a lazily created singleton and catch every exception, log it
 * and return null, so callers must treat null as any failure. getServerVersion is static and
 * passes its checked exceptions to the caller instead. Each request carries a MobileType and an
 * AppSign parameter.
 */
package com.garrato.service;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.NetworkException;
import com.garrato.library.GlobalApplication;
import com.garrato.model.AppItem;
import com.garrato.model.Version;
import com.garrato.util.ServerAPIConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class AppListService {
	private static final String TAG = "AppListService";

	private static AppListService ALIST_SERVICE;
	private Context mContext;
	/**
	 * sendAdvice, getAppList and getServerVersion send this as MobileType, while getAppItem sends
	 * the value its caller passes.
	 */
	public static final String MOBILE_TYPE = "1.1";

	private AppListService(Context context) {
		mContext = context;
	}

	/**
	 * Builds the instance once from GlobalApplication.CONTEXT; every later call returns that same
	 * object.
	 */
	public static AppListService instance() {
		if (ALIST_SERVICE == null) {
			ALIST_SERVICE = new AppListService(GlobalApplication.CONTEXT);
		}
		return ALIST_SERVICE;
	}

	/**
	 * 发送反馈建议
	 * 
	 * @param content
	 *            反馈内容
	 * @param contactInfo
	 *            联系信息
	 * @param feedbackType
	 *            反馈类型
	 **/
	public JsonResult sendAdvice(String teminalSign, String content, String contactInfo, String feedbackType) {
		// Stays null if anything in the try block throws, because the exception is only logged and
		// not rethrown.
		JsonResult jResult = null;
		String url = ServerAPIConstant.getAPIUrl("Sys/RecordFeedback");
		List<NameValuePair> postParams;
		try {
			postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("TerminalSign", teminalSign));
			postParams.add(new BasicNameValuePair("MobileType", MOBILE_TYPE));
			postParams.add(new BasicNameValuePair("Content", content));
			postParams.add(new BasicNameValuePair("ContactInfo", contactInfo));
			postParams.add(new BasicNameValuePair("FeedbackType", feedbackType));
			// The app sign is fixed here, unlike getAppItem, which takes it from the caller.
			postParams.add(new BasicNameValuePair("AppSign", "PYH"));
			jResult = HttpClientUtil.post(url, null, postParams);
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}
		return jResult;
	}
	
	/**
	 * Looks up the app signed PMH by passing fixed values to getAppItem; the mobile type "1.1"
	 * equals MOBILE_TYPE.
	 */
	public AppItem getPMH() {
		String appSign = "PMH";
		String mobileType = "1.1";
		return getAppItem(mobileType, appSign);
	}

	/***
	 * 获取App集合信息
	 */
	public List<AppItem> getAppList() {
		List<AppItem> appList = null;
		String url = ServerAPIConstant.getAPIUrl("Sys/GetAppList");
		List<NameValuePair> postParams;
		try {
			postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("MobileType", MOBILE_TYPE));
			postParams.add(new BasicNameValuePair("AppSign", "PYH"));
			JsonResult jsonResult = HttpClientUtil.get(url, null, postParams);
			// A missing or non-OK result leaves appList null, not an empty list. The anonymous
			// TypeToken subclass keeps the List<AppItem> element type that erasure would otherwise
			// lose.
			if (jsonResult != null && jsonResult.isOK()) {
				appList = jsonResult.getData("AppList", new TypeToken<List<AppItem>>() {
				}.getType());
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}

		return appList;
	}

	/***
	 * 获取某个App信息
	 */
	public AppItem getAppItem(String mobileType, String appSign) {
		AppItem appItem = null;
		// A null argument returns null before any request is made.
		if (mobileType == null || appSign == null) {
			return appItem;
		}
		String url = ServerAPIConstant.getAPIUrl("Sys/GetAppInfo");
		List<NameValuePair> postParams;
		try {
			postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("MobileType", mobileType));
			postParams.add(new BasicNameValuePair("AppSign", appSign));
			JsonResult jsonResult = HttpClientUtil.get(url, null, postParams);
			if (jsonResult != null && jsonResult.isOK()) {
				appItem = jsonResult.getData("AppInfo", AppItem.class);
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}

		return appItem;
	}

	/**
	 * 获取服务版本信息
	 */
	public static Version getServerVersion(int currentVersionCode, String versionNo) throws IOException, JSONException,
			NetworkException, MessageException {
		Version version = null;
		String url = ServerAPIConstant.getAPIUrl("Sys/CheckVersion");
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// The int code is turned into text by concatenation, so 12 is sent as "12".
		postParams.add(new BasicNameValuePair("CurrentVersion", currentVersionCode + ""));
		postParams.add(new BasicNameValuePair("MobileType", MOBILE_TYPE));
		postParams.add(new BasicNameValuePair("VersionNo", versionNo));
		postParams.add(new BasicNameValuePair("AppSign", "PYH"));
		// There is no try/catch here, so network, I/O, JSON and message errors reach the caller,
		// while a null or non-OK result still yields null.
		JsonResult jsonResult = HttpClientUtil.get(url, null, postParams);
		if (jsonResult != null && jsonResult.isOK()) {
			version = jsonResult.getData("VersionInfo", Version.class);
		}
		return version;
	}
}
