/*
 * Saves the log report policy and the time of the last online config in the log settings
 * SharedPreferences. setDefaultReportPolicy and saveReportPolicy accept only REALTIME or
 * SESSION_TIMEOUT and just log any other value; getReportPolicy returns REALTIME when nothing has
 * been saved.
 */
package com.rallefen.framework.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallefen.framework.util.EvtLog;

/**
 * 发送策略类
 * 
 */
public class ReportPolicy {

	private static final String TAG = "ReportPolicy";
	/**
	 * 0：每次启动(onResume)时发送，最短间隔MIN_SEND_MILLIS；1：会话超时后发送
	 */
	public static final int REALTIME = 0;
	public static final int SESSION_TIMEOUT = 1;

	/**
	 * 设置发送策略
	 * 
	 * @param context
	 *            设置策略使用的上下文,推荐传递Application的上下文
	 * @param policy
	 *            发送策略，取值为REALTIME或SESSION_TIMEOUT
	 */
	public static void setDefaultReportPolicy(Context context, int policy) {
		// A range check against the two constants, so a value such as 2 or -1 is rejected and only
		// logged, and the stored policy stays as it was.
		if (policy >= REALTIME && policy <= SESSION_TIMEOUT) {
			ReportPolicy.saveReportPolicy(context, policy);
		} else {
			EvtLog.e(TAG, "策略不正确", false);
		}
	}

	public static void saveReportPolicy(Context context, int policy) {
		if (policy >= REALTIME && policy <= SESSION_TIMEOUT) {
			SharedPreferences sp = LogUtil.getSettingSharedPreferences(context);
			// commit writes synchronously, so the call blocks until the preferences file is saved.
			sp.edit().putInt(LogConstants.REPORT_POLICY, policy).commit();
		} else {
			EvtLog.e(TAG, "策略不正确", false);
		}
	}

	public static int getReportPolicy(Context context) {
		SharedPreferences sp = LogUtil.getSettingSharedPreferences(context);
		return sp.getInt(LogConstants.REPORT_POLICY, REALTIME);
	}

	/**
	 * 保存在线配置的更新时间
	 */
	public static void saveConfigTime(Context context, String time) {
		SharedPreferences sp = LogUtil.getSettingSharedPreferences(context);
		// Stored as given, without parsing or checking the format.
		sp.edit().putString(LogConstants.LAST_CONFIG_TIME, time).commit();
	}

	/**
	 * 在线配置的更新时间，没有时为""
	 */
	public static String getConfigTime(Context context) {
		SharedPreferences sp = LogUtil.getSettingSharedPreferences(context);
		// An empty string means that no config time has been saved yet.
		return sp.getString(LogConstants.LAST_CONFIG_TIME, "");
	}
}
