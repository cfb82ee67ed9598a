/*
 * Provides a lazily created single entry point for activity lifecycle, event, error and
 * configuration reporting. Its constructor starts one background HandlerThread and exposes a
 * Handler on that thread's looper through getmHandler. Each reporting call starts a new
 * CustomThread with a mode number: 0 pause, 1 resume, 2 event, 3 error, 4 raw JSON. The log root
 * URL is stored in the setting preferences and read back for every request URL.
 */
package com.rallefen.framework.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.rallefen.framework.util.AppUtil;
import com.rallefen.framework.util.EvtLog;

import org.json.JSONObject;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private final Handler mHandler;
	private static MobclickAgent mMobclickAgent;
	private String mAppRootUrl;
	private MobclickAgent(){
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		mHandler = new Handler(thread.getLooper());
	}
	/**
	 * Synchronized so that concurrent first calls create only one instance, and so only one
	 * HandlerThread.
	 */
	public static synchronized MobclickAgent instance(){
		if(mMobclickAgent ==null)
		{
			mMobclickAgent = new MobclickAgent();
		}
		return mMobclickAgent;
	}
	public void onResume(Context context){
		EvtLog.d(TAG, "onResume");
		new CustomThread(context, 1).start();
	}

	public void reportLog(Context context, final Throwable error, int logPolicy) {
		new CustomThread(context, error, logPolicy, 3).start();		
	}
	
	public void reportLog(Context context, final JSONObject messageJSON){
		new CustomThread(context, messageJSON, 4).start();
	}
	
	public void reportLog(Context context, final Throwable error) {
		// Without an explicit policy, errors are reported with LogPolicy.ERROR.
		this.reportLog(context, error, LogPolicy.ERROR);		
	}
	
	public void onEvent(Context context, String eventID, JSONObject acc) {
		new CustomThread(context, eventID, acc, 2).start();
	}
	
	public void onPause(Context context){
		EvtLog.d(TAG, "onPause");
		new CustomThread(context, 0).start();
	}
	/**
	 * Runs on the caller's thread. A null context and any exception are only logged.
	 */
	public void updateOnlineConfig(Context context){
		try{
			if(context==null)
				EvtLog.e(TAG, "unexpected null context in updateOnlineConfig", false);
			else{
				MessageHandler messageHandler = new MessageHandler();
				messageHandler.saveOnlingConfig(context);
			}			
		}catch(Exception e){
			EvtLog.e(TAG, "exception in updateOnlineConfig", false);
		}
	}
	
	public void setDefaultReportPolicy(Context context,int policy){
		ReportPolicy.setDefaultReportPolicy(context, policy);
	}
	
	public void setDefaultLogPolicy(Context context,int policy){
		LogPolicy.setDefaultLogPolicy(context, policy);
	}
	
	/**
	 * Both setters write static LogConstants fields, so they change behavior for every reader of
	 * those fields.
	 */
	public void setSessionContinueMillis(long milliSecond){
		LogConstants.CONTINUE_SESSION_MILLIS = milliSecond;
	}
	
	public void setMinSendMillis(long milliSecond){
		LogConstants.MIN_SEND_MILLIS = milliSecond;
	}
	
	public Handler getmHandler() {
		return mHandler;
	}
	
	public void setLogRootUrl(String appUrl,Context context){
		mAppRootUrl = appUrl;
		SharedPreferences setting = LogUtil.getSettingSharedPreferences(context);
		SharedPreferences.Editor settingEdit = setting.edit();
		settingEdit.putString("AppRootUrl", appUrl).commit();
	}
	
	/**
	 * The preference value wins over the one set in memory, and the field is refreshed on every
	 * call. AppUtil's "log_root_url" lookup is used only when no URL has been saved.
	 */
	public String getLogRootUrl(Context context) {
		SharedPreferences setting = LogUtil.getSettingSharedPreferences(context);
		mAppRootUrl = setting.getString("AppRootUrl", null);
		if(mAppRootUrl == null){
			mAppRootUrl = AppUtil.getMetaDataByKey(context, "log_root_url");
		}
		return mAppRootUrl;
	}

}
