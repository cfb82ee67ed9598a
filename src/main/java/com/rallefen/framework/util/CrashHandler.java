/*
 * Installs itself as the process-wide default handler for uncaught exceptions and keeps the
 * handler that was installed before. When a thread dies it writes one JSON crash report, holding
 * the time, message, stack trace and error level, to a private file. It then passes the exception
 * on to the previous handler, so normal crash handling still happens. getCrashReportFiles lists
 * the saved reports by extension, and init must run first because the context and previous handler
 * are set only there.
 */
package com.rallefen.framework.util;

import android.content.Context;
import android.util.Log;

import com.rallefen.framework.log.LogPolicy;
import com.rallefen.framework.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 未捕获异常的处理：每次崩溃写一个报告文件(下次启动时由ExceptionReportsService发送)，
 * 再交给系统原来的处理器
 * 
 * 文件内容：{"Body":{"Logs":[{"DateTime","Message","StackTrace","Level"}]}}
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";

	/** 报告文件的扩展名 */
	private static final String CRASH_REPORTER_EXTENSION = ".cr";

	private static CrashHandler INSTANCE;

	private Context mContext;
	/**
	 * The handler that was installed before init; when it is null, nothing runs after the report
	 * is saved.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	/**
	 * 设为默认的未捕获异常处理器，在Application.onCreate里调用
	 */
	public void init(Context context) {
		mContext = context;
		// Saved before being replaced, so the exception can still be handed on afterwards.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is written first, while the process is still running; the previous handler
		// usually ends the process.
		saveCrashInfoToFile(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfoToFile(Throwable ex) {
		try {
			JSONObject log = new JSONObject();
			log.put("DateTime", LogUtil.getDateTime());
			log.put("Message", ex.toString());
			log.put("StackTrace", Log.getStackTraceString(ex));
			log.put("Level", LogPolicy.ERROR);
			JSONObject body = new JSONObject();
			body.put("Logs", new JSONArray().put(log));
			JSONObject report = new JSONObject();
			report.put("Body", body);

			// The millisecond timestamp in the name gives each crash its own file.
			String fileName = "crash-" + System.currentTimeMillis() + CRASH_REPORTER_EXTENSION;
			// A private file in the app's files directory, which is where getCrashReportFiles
			// looks.
			FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(report.toString().getBytes("UTF-8"));
			fos.close();
			EvtLog.d(TAG, "crash report saved: " + fileName);
		} catch (Exception e) {
			// A failure while saving is only logged, so the exception still reaches the previous
			// handler.
			EvtLog.e(TAG, e);
		}
	}

	/**
	 * 已保存的崩溃报告文件
	 */
	public File[] getCrashReportFiles(Context ctx) {
		// listFiles returns null if the files directory cannot be read, so callers should check
		// for null.
		return ctx.getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(CRASH_REPORTER_EXTENSION);
			}
		});
	}
}
