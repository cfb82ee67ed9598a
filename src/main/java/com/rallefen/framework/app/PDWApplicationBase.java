/*
 * Application base class that publishes itself as the global context and installs the crash
 * handler when the app starts.
 */
package com.rallefen.framework.app;

import android.app.Application;
import android.content.Context;

import com.rallefen.framework.util.CrashHandler;

/**
 * 应用基类：保存全局Context，并安装异常处理
 */
public class PDWApplicationBase extends Application {

	/**
	 * 全局Context，在onCreate中设置，子类在super.onCreate()之后即可使用
	 */
	public static Context CONTEXT;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned right after super.onCreate, so CONTEXT is still null for any code that runs
		// before this point.
		CONTEXT = this;

		// 未捕获的异常写入文件，下次启动时发送
		CrashHandler.getInstance().init(this);
	}
}
