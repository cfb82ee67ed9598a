/*
 * Static helpers for the logging code. Four getters open private SharedPreferences files (state,
 * header, setting and event), each named by a fixed prefix plus the package name. getDateTime
 * gives a GMT timestamp. deflate and compress produce zlib and gzip bytes, and
 * convertInputStreamToString reads a whole stream into text.
 */
package com.rallefen.framework.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallefen.framework.util.EvtLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class LogUtil {
	/**
	 * Each deflate call adds its compressed size to this field, so it holds a running total across
	 * calls rather than the last result. It is static and has no synchronization.
	 */
	public static int RESULT_SIZE;
	public static String TAG = "LogUtil";
	
	/**
	 * 获取状态SharedPreferences
	 * 
	 * @param context The calling activity
	 * @return
	 */
	public static SharedPreferences getStateSharedPreferences(Context context) {

		String name = context.getPackageName();

		// For a package com.example.app, the file is named "mobclick_agent_state_com.example.app".
		// The other three getters follow the same pattern with their own prefix.
		return context.getSharedPreferences("mobclick_agent_state_" + name, 
				Context.MODE_PRIVATE);
	}
	
	
	/**
	 * 获取Header SharedPreferences
	 * 
	 * @param context The calling activity
	 * @return
	 */
	public static SharedPreferences getHeadSharedPreferences(Context context) {

		String name = context.getPackageName();

		return context.getSharedPreferences("mobclick_agent_header_" + name, 
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取Setting SharedPreferences
	 * 
	 * @param context The calling activity
	 * @return
	 */
	public static SharedPreferences getSettingSharedPreferences(Context context) {

		String name = context.getPackageName();

		return context.getSharedPreferences("mobclick_agent_setting_" + name,
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取事件SharedPreferences
	 * 
	 * @param context The calling activity
	 * @return
	 */
	public static SharedPreferences getEventSharedPreferences(Context context) {

		String name = context.getPackageName();

		return context.getSharedPreferences("mobclick_agent_event_" + name, 
				Context.MODE_PRIVATE);
	}
	
	/**
	 * 得到当前时间
	 * @return 字符串
	 */
	public static String getDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting in GMT keeps the string independent of the device's time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}
	
	
	/**
	 * Produces zlib-format bytes from the UTF-8 form of temp and logs the full input text at debug
	 * level. The first logged size counts bytes in the default charset, so it can differ from the
	 * bytes actually compressed.
	 */
	public static byte[] deflate(String temp) {
		EvtLog.d(TAG, "压缩前" + temp + ",大小为:" + temp.getBytes().length);
		Deflater compresser = new Deflater();
		try {
			compresser.setInput(temp.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// finish() must come before the loop, or finished() would not become true after all input
		// is consumed.
		compresser.finish();
		byte[] output = new byte[8 * 1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while (!compresser.finished()) {
			// Each pass writes at most 8 KB into output and returns how many bytes it wrote. The
			// loop ends when the compressed stream is complete.
			int i = compresser.deflate(output);
			RESULT_SIZE += i;
			bos.write(output, 0, i);
		}
		// end() frees the Deflater's native memory; the instance cannot be used after this.
		compresser.end();
		byte[] result = bos.toByteArray();

		EvtLog.d(TAG, "压缩后" + temp + ",大小为:" + result.length);
		return result;
	}
	
	/**
	 * Produces gzip-format bytes. It uses the platform default charset, unlike deflate, which uses
	 * UTF-8.
	 */
	public static byte[] compress(String str) {  
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());  
        GZIPOutputStream gzip;  
        try {  
            gzip = new GZIPOutputStream(out);  
            gzip.write(str.getBytes());  
            // Closing the gzip stream writes its trailer, so toByteArray must be called after
            // this. If an IOException occurs, whatever bytes were already written are returned.
            gzip.close();  
            out.close();  
        } catch (IOException e) {  
        	EvtLog.e(TAG, "数据压缩异常",false);
        }  
		return out.toByteArray();   

    }  
	
	
	/*
	 * 
	 * InputStream转化为String的方法
	 */
	public static String convertInputStreamToString(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream), 8 * 1024);
		String line = "";
		StringBuilder total = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				total.append(line + "\n");
			}
		} catch (IOException e) {
			EvtLog.e(TAG, "转换到字符串报错",false);
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				EvtLog.e(TAG, "转换到字符串报错",false);
				return null;
			}
		}
		return total.toString();
	}
}
