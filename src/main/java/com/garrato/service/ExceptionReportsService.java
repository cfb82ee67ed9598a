/*
 * Uploads saved crash reports to a server endpoint. sendCrashReportsToServer gets the report files
 * from CrashHandler and reads the first one as UTF-8 text. It posts that text with device details
 * through sendRecordInfo, which builds the form and returns the JSON reply or null. Files are
 * deleted as the loop goes, so a later call sees only what was left.
 */
package com.garrato.service;

import android.content.Context;

import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.util.CrashHandler;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.rallefen.framework.util.PackageUtil;
import com.rallefen.framework.util.StringUtil;
import com.garrato.library.GlobalApplication;
import com.garrato.util.ServerAPIConstant;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

/**
 * Service for uploading exception log to the server
 * 
 */
public class ExceptionReportsService
{
	private static final String TAG = "ExceptionReportsService";
	private static ExceptionReportsService INSTANCE = null;
	/**
	 * Taken from GlobalApplication.CONTEXT when the singleton is first built.
	 */
	private Context mContext = null;

	private ExceptionReportsService(Context con)
	{
		mContext = con;
	}

	public static ExceptionReportsService instance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ExceptionReportsService(GlobalApplication.CONTEXT);
		}
		return INSTANCE;
	}

	/**
	 * @param TerminalSign
	 * @param MobileType
	 * @param DeviceType
	 * @param OSVersion
	 * @param Content
	 * @return JSON result
	 */
	private JsonResult sendRecordInfo(String TerminalSign, String MobileType, String DeviceType,
			String OSVersion, String Content)
	{
		// Stays null when the post throws; the caller treats null the same as a failed reply.
		JsonResult jsonResult = null;
		String serviceUrl = ServerAPIConstant.getAPIUrl("Sys/RecordDeviceInfo");

		try
		{
			List<NameValuePair> postForm = new ArrayList<NameValuePair>();
			postForm.add(new BasicNameValuePair("TerminalSign", TerminalSign));
			postForm.add(new BasicNameValuePair("MobileType", MobileType));
			postForm.add(new BasicNameValuePair("DeviceType", DeviceType));
			postForm.add(new BasicNameValuePair("OSVersion", OSVersion));
			// Only Content is HTML-encoded before posting; the other values are sent as given,
			// with AppSign fixed to "PYH".
			postForm.add(new BasicNameValuePair("Content", StringUtil.htmEncode(Content)));
			postForm.add(new BasicNameValuePair("AppSign", "PYH"));

			jsonResult = HttpClientUtil.post(serviceUrl, null, postForm);
			EvtLog.d(TAG, "ExceptionReports JsonResult" + jsonResult);
		}
		catch (Exception e)
		{
			EvtLog.e(TAG, e);
		}

		return jsonResult;
	}

	/**
	 * @param ctx
	 */
	public boolean sendCrashReportsToServer(Context ctx)
	{
		// check and get file list
		File[] crFiles = CrashHandler.getInstance().getCrashReportFiles(ctx);
		// Also returns false when there is nothing to send, so false alone does not tell a failed
		// upload from an empty report list.
		if (crFiles == null || crFiles.length == 0)
		{
			EvtLog.d(TAG, "getCrashReportFiles failed");
			return false;
		}

		EvtLog.d(TAG, "长度==" + crFiles.length);
		boolean result = false;

		// k counts files from 1. Only the first file is read and uploaded; each later file is just
		// deleted and sets the result to true.
		int k = 1;
		for (File file : crFiles)
		{
			// read the contents one by one
			EvtLog.d(TAG, "for file==" + file);
			try
			{
				if (k == 1)
				{
					FileInputStream fis = new FileInputStream(file);
					int length = fis.available();
					byte[] buffer = new byte[length];
					fis.read(buffer);
					fis.close();
					// sendRecordInfo encodes the content for the server.
					String sContent = EncodingUtils.getString(buffer, "UTF-8");
					
					EvtLog.d(TAG, ">异常信息的内容" + sContent + "<");
					// upload content
					JsonResult messageJson = sendRecordInfo(PackageUtil.getTerminalSign(),
							"1.1", PackageUtil.getDeviceType(),
							PackageUtil.getSysVersion(), sContent);

					// On a null or non-OK reply the method returns false at once, leaving this
					// file and all later ones on disk for a later call.
					if (messageJson != null && messageJson.isOK())
					{
						// delete files of uploading
						file.delete();
					}
					else
					{
						return result;
					}
				}
				file.delete();
				result = true;
			}
			catch (Exception e)
			{
				// An exception on one file sets false but the loop continues. A later file that is
				// deleted sets true again, so the result reflects the last file handled.
				result = false;
				EvtLog.e(TAG, e);
			}
			k++;
		} // end of for

		return result;
	}
}
