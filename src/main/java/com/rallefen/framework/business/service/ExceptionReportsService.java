/*
 * Uploads stored crash reports to the server and forwards each sent report's JSON Body to the
 * logging agent. init must be called first: the app sign picks the API URL, and it and the mobile
 * type go into each post, so without init they stay null. sendCrashReportsToServer gets report
 * files from CrashHandler and posts the first one through the form-post overload. On success it
 * deletes that file and passes its parsed content to the JSON overload.
 */
package com.rallefen.framework.business.service;

import android.content.Context;

import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.business.util.ServerAPIConstant;
import com.rallefen.framework.log.MobclickAgent;
import com.rallefen.framework.util.CrashHandler;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.rallefen.framework.util.PackageUtil;
import com.rallefen.framework.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionReportsService {
	private static final String TAG = "ExceptionReportsService";
	
	private String mAppSign ;
	private String mMobileType ;

	private Context mContext = null;
	private static ExceptionReportsService INSTANCE;
	
	private ExceptionReportsService(Context con) {
		mContext = con;
	}

	/**
	 * Sets the values that every later report post uses.
	 */
	public void init(String mobileType, String appSign) {
		mMobileType = mobileType;
		mAppSign = appSign;
	}
	
	/**
	 * Created lazily with the application context, so PDWApplicationBase.CONTEXT must already be
	 * set on first use.
	 */
	public static ExceptionReportsService instance() {
		if (INSTANCE == null) {
			INSTANCE = new ExceptionReportsService(PDWApplicationBase.CONTEXT);
		}
		return INSTANCE;
	}
	
	/**
	 * Builds the form fields for the device-info endpoint, HTML-encoding only the report content.
	 * Returns the server's result, or null when building or posting throws.
	 */
	private JsonResult sendRecordInfo(String terminalSign, String mobileType, String deviceType,
			String osVersion, String content, String appSign) {
		
		JsonResult jsonResult = null;
		String url = ServerAPIConstant.getAPIUrl(mAppSign, "Sys/RecordDeviceInfo");
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("TerminalSign", terminalSign));
			postParams.add(new BasicNameValuePair("MobileType", mobileType));
			postParams.add(new BasicNameValuePair("DeviceType", deviceType));
			postParams.add(new BasicNameValuePair("OSVersion", osVersion));
			postParams.add(new BasicNameValuePair("Content", StringUtil.htmEncode(content)));
			postParams.add(new BasicNameValuePair("AppSign", appSign));
			
			jsonResult = HttpClientUtil.post(url, null, postParams);
			EvtLog.d(TAG, "ExceptionReports JsonResult" + jsonResult);
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}
		return jsonResult;
	}
	
	/**
	 * 统计日志接口
	 */
	private void sendRecordInfo(JSONObject content) {
		try {
			// Throws JSONException, caught below, when the report has no Body object; only the
			// Body reaches the agent.
			JSONObject body = content.getJSONObject("Body");
			MobclickAgent.instance().reportLog(mContext, body);
		} catch (JSONException e) {
			EvtLog.e(TAG, "log json错误");
			e.printStackTrace();
		}
	}

	/**
	 * 发送异常信息
	 * 
	 * @param ctx 上下文(如：Application.this)
	 * @return true：表示无异常
	 */
	public boolean sendCrashReportsToServer(Context ctx) {
		EvtLog.d(TAG, "sendCrashReportsToServer开始");
		boolean isSendOK = false;
		File[] crFiles = CrashHandler.getInstance().getCrashReportFiles(ctx);
		if (crFiles != null && crFiles.length > 0) {
			// Counts the file's position: only the file with i equal to 1 is read and posted, and
			// each later file is deleted unsent.
			int i = 1;
			EvtLog.d(TAG, "长度==" + crFiles.length);
			for (File file : crFiles) {
				EvtLog.d(TAG, "for file==" + file);
				try {
					if (i == 1) {
						FileInputStream fis = new FileInputStream(file);
						byte[] buffer;
						try {
							// available() is taken as the whole file size, and a single read fills
							// the buffer.
							int length = fis.available();
							buffer = new byte[length];
							fis.read(buffer);
						} finally {
							fis.close();
						}
						String tmp = EncodingUtils.getString(buffer, "UTF-8");
						EvtLog.d(TAG, ">异常信息的内容" + tmp + "<");
						JsonResult jsonResult = sendRecordInfo(PackageUtil.getTerminalSign(), mMobileType, PackageUtil.getDeviceType(), PackageUtil.getSysVersion(), tmp, mAppSign);

						if (jsonResult != null && jsonResult.isOK()) {
							EvtLog.d(TAG, "错误信息发送状态：" + jsonResult.Status + jsonResult.isOK());
							file.delete();
							
							// 报告错误
							JSONObject crashContent = new JSONObject(tmp);
							sendRecordInfo(crashContent);   //统计日志
						} else {
							// A missing or failed result leaves the first file and all later ones
							// in place and ends the loop with false.
							isSendOK = false;
							break;
						}
					}
					// Reached for the sent first file, whose delete has already run, and for every
					// later file, each marking the run successful.
					file.delete();
					isSendOK = true;
				} catch (Exception e) {
					EvtLog.e(TAG, e);
					// Content that is not JSON after a successful post, or any other exception,
					// marks failure, but the loop goes on and a later file sets true again.
					// Example: with three files and the first posted fine, the result is true and
					// all three files are deleted.
					isSendOK = false;
				}
				i = i + 1;
			}
		} else {
			// Having no report files counts as success.
			isSendOK = true;
			EvtLog.d(TAG, "get 0 crash report files");
		}
		return isSendOK;
	}
}
