/*
 * Keeps one log level, 0 (VERBOSE) to 4 (ERROR), as an int under LogConstants.LOG_POLICY in the
 * setting SharedPreferences from LogUtil. A level outside that range is logged as an error and not
 * saved. getLogPolicy returns VERBOSE when nothing has been stored.
 */
package com.rallefen.framework.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallefen.framework.util.EvtLog;

/**
 * 日志策略类
 * 
 */
public class LogPolicy {

	private static final String TAG = "LogPolicy";
	public static final int VERBOSE = 0;
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;

	/**
	 * 设置日志策略
	 * 
	 * @param context
	 *            设置策略使用的上下文,推荐传递Application的上下文
	 * @param policy
	 *            日志级别，取值为VERBOSE到ERROR
	 */
	public static void setDefaultLogPolicy(Context context, int policy) {
		if (policy >= VERBOSE && policy <= ERROR) {
			// saveLogPolicy is public and checks the range again itself, so calling it directly is
			// also guarded.
			LogPolicy.saveLogPolicy(context, policy);
		} else {
			EvtLog.e(TAG, "策略不正确",false);
		}
	}
	
	public static void saveLogPolicy(Context context, int policy) {
		if (policy >= VERBOSE && policy <= ERROR) {
			SharedPreferences sp = LogUtil.getSettingSharedPreferences(context);
			// commit writes synchronously, so a later getLogPolicy on any thread sees the new
			// value.
			sp.edit().putInt(LogConstants.LOG_POLICY, policy).commit();
		} else {
			EvtLog.e(TAG, "策略不正确",false);
		}
	}
	
	public static int getLogPolicy(Context context) {
		SharedPreferences sp = LogUtil.getSettingSharedPreferences(context);
		return sp.getInt(LogConstants.LOG_POLICY, VERBOSE);
	}
	
	

}
