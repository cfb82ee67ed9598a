/*
 * Thin wrappers over android.util.Log. The string variants pass messages through String.valueOf,
 * so a null message is logged as "null" instead of failing, and one error variant can also report
 * the message to the log server.
 */
package com.rallefen.framework.util;

import android.util.Log;

import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.log.MobclickAgent;

/**
 * 日志输出，对 android.util.Log 的简单封装，任何线程都可以调用
 */
public class EvtLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, Throwable tr) {
		Log.w(tag, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable tr) {
		// The throwable's toString is used as the message, followed by its stack trace.
		Log.e(tag, String.valueOf(tr), tr);
	}

	/**
	 * @param report 是否同时上报到日志服务器
	 */
	public static void e(String tag, String msg, boolean report) {
		Log.e(tag, String.valueOf(msg));
		if (report) {
			// Wraps the message in a new Exception and reports it with the application context
			// from PDWApplicationBase.
			MobclickAgent.instance().reportLog(PDWApplicationBase.CONTEXT, new Exception(msg));
		}
	}
}
