/*
 * Talks to the server for feedback, the app list, one app's details and version checks, with a
 * local cache of app records behind it. One lazily created instance is shared, and init must run
 * before the other public calls, because checkInit throws MessageException while the mobile type
 * or app sign is unset. Each request builds name/value parameters, takes its URL from
 * ServerAPIConstant.getAPIUrl with the service's own sign, and sends it through HttpClientUtil.
 * getAppList and getAppInfo store good results through DataManager and fall back to the stored
 * rows when the network gives nothing usable. getNewVersionFromServer passes its exceptions to the
 * caller instead.
 */
package com.rallefen.framework.business.service;

import com.google.gson.reflect.TypeToken;
import com.rallefen.framework.app.BottomTab;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.business.model.AppInfo;
import com.rallefen.framework.business.model.VersionInfo;
import com.rallefen.framework.business.util.DBUtil;
import com.rallefen.framework.business.util.ServerAPIConstant;
import com.rallefen.framework.orm.DataAccessException;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 应用服务
 * 
 */
public class AppInfoService {

	private static final String TAG = "AppInfoService";
	/**
	 * Created on the first instance() call; values set by init on it are seen by every later
	 * caller.
	 */
	private static AppInfoService INSTANCE;
	/**
	 * Both fields stay null until init runs, which is what checkInit tests.
	 */
	private String mMobileType;
	private String mAppSign;

	private AppInfoService() {
	}

	public static AppInfoService instance() {
		if (INSTANCE == null) {
			INSTANCE = new AppInfoService();
		}
		return INSTANCE;
	}

	/**
	 * 初始化
	 * 
	 * @param mobileType
	 *            MobileType.Android:安卓 MobileType.IPhone:iPhone
	 * @param appSign
	 *            应用sign
	 */
	public void init(String mobileType, String appSign) {
		// Calling init again replaces both values for all later requests.
		this.mMobileType = mobileType;
		this.mAppSign = appSign;
	}

	/**
	 * The mobile type is checked first, so when both values are missing the message names
	 * mobiletype.
	 */
	private void checkInit() throws MessageException {
		if (mMobileType == null) {
			throw new MessageException(
					"please invoke init() to set mobiletype first.");
		} else if (mAppSign == null) {
			throw new MessageException(
					"please invoke init() to set appsign first.");
		}
	}

	/**
	 * 意见反馈，可指定contactInfo
	 * 
	 * @param terminalSign
	 *            终端标识
	 * @param content
	 *            用户自定义内容
	 * @param contactInfo
	 *            联系方式（非必填）
	 * @return 服务器返回结果，失败时为null
	 * @throws MessageException
	 */
	public JsonResult feedback(String terminalSign, String content,
			String contactInfo) throws MessageException {
		checkInit();
		String url = ServerAPIConstant.getAPIUrl(mAppSign, "Sys/RecordFeedback");
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("TerminalSign", terminalSign));
		postParams.add(new BasicNameValuePair("MobileType", mMobileType));
		// ContactInfo is sent only when non-empty; the two-argument overload passes null, so four
		// parameters go out.
		if (contactInfo != null && !contactInfo.equals("")) {
			postParams.add(new BasicNameValuePair("ContactInfo", contactInfo));
		}
		postParams.add(new BasicNameValuePair("Content", content));
		postParams.add(new BasicNameValuePair("AppSign", mAppSign));

		// Stays null when post throws: a NetworkException logs only its message, and any other
		// exception logs in full, so the caller just sees null.
		JsonResult jResult = null;
		try {
			jResult = HttpClientUtil.post(url, null, postParams);
		} catch (NetworkException e) {
			EvtLog.e(TAG, e.getMessage());
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}
		return jResult;
	}

	/**
	 * 意见反馈
	 * 
	 * @param terminalSign
	 *            终端标识
	 * @param content
	 *            用户自定义内容
	 * 
	 * @return 服务器返回结果，失败时为null
	 * @throws MessageException
	 */
	public JsonResult feedback(String terminalSign, String content)
			throws MessageException {
		return feedback(terminalSign, content, null);
	}

	/**
	 * 获取应用列表
	 * 
	 * @return 应用基本信息，appsign，名称，logo地址
	 * @throws MessageException
	 */
	public List<AppInfo> getAppList() throws MessageException {
		checkInit();
		String url = ServerAPIConstant.getAPIUrl(mAppSign, "Sys/GetAppList");
		List<AppInfo> appList = null;
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("MobileType", mMobileType));
			postParams.add(new BasicNameValuePair("AppSign", mAppSign));

			JsonResult jsonResult = HttpClientUtil.get(url, null, postParams);
			if (jsonResult != null && jsonResult.isOK()) {
				// A TypeToken is needed because List<AppInfo> loses its element type at runtime,
				// and Gson needs it to build AppInfo items.
				appList = jsonResult.getData("AppList",
						new TypeToken<List<AppInfo>>() {
						}.getType());
			}
		} catch (MessageException e) {
			EvtLog.e(TAG, e);
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}
		// appList==null执行历史查询
		if (appList == null) {
			appList = this.getAppListHistory();
		} else {
			// The old cache is deleted before saving; if the server returns an empty list,
			// saveAppListForHistory logs and returns, so the cache stays empty.
			deleteAppListHistory();
			saveAppListForHistory(appList);
		}
		return appList;
	}

	/**
	 * 保存获取到的applist
	 * 
	 * @param list
	 */
	private void saveAppListForHistory(List<AppInfo> list) {
		if (list == null || list.size() == 0) {
			EvtLog.e(TAG, "保存一个非完整appinfo list到本地时，list为空，返回", false);
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			// Each item opens and closes its own DataManager through saveAppInfoToLocal.
			saveAppInfoToLocal(list.get(i));
		}
	}

	/**
	 * 保存app信息到本地（非完整信息）
	 * 
	 * @param appinfo
	 */
	private void saveAppInfoToLocal(AppInfo appinfo) {
		if (appinfo == null) {
			EvtLog.e(TAG, "保存一个非完整appinfo到本地时，appinfo为空，返回", false);
			return;
		}
		DataManager dataManager = DBUtil.getDataManager();
		dataManager.open();
		try {
			dataManager.save(appinfo);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			// Closing in finally keeps the manager closed even when save throws
			// DataAccessException.
			dataManager.close();
		}
	}

	/**
	 * 删除历史数据
	 */
	private void deleteAppListHistory() {
		DataManager dataManager = DBUtil.getDataManager();
		dataManager.open();
		dataManager.delete(AppInfo.class, null, null);
		dataManager.close();
	}

	/**
	 * 读取本地保存的applist
	 * 
	 * @return
	 */
	private List<AppInfo> getAppListHistory() {
		DataManager dataManager = DBUtil.getDataManager();
		dataManager.open();
		List<AppInfo> appInfoList = null;
		try {
			// Any exception is logged and yields null, which getAppList passes straight to its
			// caller.
			appInfoList = dataManager.getList(AppInfo.class, null, null);
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		} finally {
			dataManager.close();
		}
		return appInfoList;

	}

	/**
	 * 获取app详细信息
	 * 
	 * @param appSign
	 *            app的sign码
	 * @return app信息
	 */
	public AppInfo getAppInfo(String appSign) {
		AppInfo appItem = null;
		try {
			checkInit();
			String url = ServerAPIConstant.getAPIUrl(mAppSign,
					"Sys/GetAppInfo");
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("MobileType", mMobileType));
			// Sends the requested app's sign here, while the URL is still built from this
			// service's own sign.
			postParams.add(new BasicNameValuePair("AppSign", appSign));

			JsonResult jsonResult = HttpClientUtil.get(url, null, postParams);
			if (jsonResult != null && jsonResult.isOK()) {
				appItem = jsonResult.getData("AppInfo", AppInfo.class);
			}
		} catch (MessageException e) {
			// A MessageException, including the one checkInit throws before init, is shown to the
			// user as a toast instead of being logged.
			BottomTab.toast(e.getMessage());
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}
		// 保存app信息
		saveAppInfo(appItem);
		// 如果为空，读取本地保存的数据
		if (appItem == null) {
			// saveAppInfo has already returned early for a null item, so only fresh server data is
			// written before this fallback.
			appItem = getAppInfoHistory(appSign);

		}
		return appItem;
	}

	/**
	 * 保存操作
	 * 
	 * @param appinfo
	 */
	private void saveAppInfo(AppInfo appinfo) {
		if (appinfo == null) {
			EvtLog.e(TAG, "保存完整appinfo时，appinfo为空返回", false);
			return;
		}
		DataManager dataManager = DBUtil.getDataManager();
		dataManager.open();
		try {
			// Uses updateByClause matched on app_sign rather than save, so the detailed record is
			// written against the row for that app's sign.
			dataManager.updateByClause(AppInfo.class, appinfo,
					"app_sign=?", new String[] { appinfo.AppSign });
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dataManager.close();
		}
	}

	/**
	 * 加载历史数据
	 * 
	 * @param appSign
	 * @return
	 */
	private AppInfo getAppInfoHistory(String appSign) {
		DataManager dataManager = DBUtil.getDataManager();
		dataManager.open();
		AppInfo appInfo = null;
		try {
			appInfo = dataManager.get(AppInfo.class, "app_sign=?",
					new String[] { appSign });
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		}
		// 判断有效性
		if (appInfo != null
				&& (isAppDetailNull(appInfo.AppDetails) || isAppDetailNull(appInfo.AppSize))) {

			// A cached row missing AppDetails or AppSize counts as not cached; for example
			// AppDetails set but AppSize "" gives null to the caller.
			EvtLog.e(TAG, "未缓存当前应用" + appInfo.AppDetails + "   :" + appInfo.AppSize, false);
			// 视为没有缓存appinfo
			appInfo = null;
		}
		return appInfo;
	}

	/**
	 * 判断当前app detail是否为空
	 * 
	 * @param detail
	 * @return
	 */
	private boolean isAppDetailNull(Object detail) {
		// Only null and the exact empty string count as empty, so a value of " " counts as
		// present.
		if (detail == null || detail.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * 从服务器获取版本信息
	 * 
	 * @param currentVerName
	 *            当前版本号
	 * @return 当前最新版本信息
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NetworkException
	 * @throws MessageException
	 */
	public VersionInfo getNewVersionFromServer(String currentVerName)
			throws ClientProtocolException, JSONException, IOException,
			NetworkException, MessageException {
		// Unlike getAppInfo, an uninitialised service throws MessageException here to the caller.
		checkInit();
		String url = ServerAPIConstant.getAPIUrl(mAppSign,
				"Sys/CheckVersion");
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("VersionNo", currentVerName));
		postParams.add(new BasicNameValuePair("MobileType", mMobileType));
		postParams.add(new BasicNameValuePair("AppSign", mAppSign));

		// Exceptions from get reach the caller; a null or non-OK result makes the method return
		// null.
		JsonResult jsonResult = HttpClientUtil.get(url, null, postParams);
		VersionInfo version = null;
		if (jsonResult != null && jsonResult.isOK()) {
			version = jsonResult.getData("VersionInfo", VersionInfo.class);
		}
		return version;
	}
}
