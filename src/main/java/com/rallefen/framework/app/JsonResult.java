/*
 * Parses a server response envelope made of a Status code, a Message and a Data object. The
 * constructor splits the envelope, isOK compares the status with the framework's success value,
 * and getData and getDataString read single entries out of Data, with objects and lists converted
 * by one shared Gson.
 */
package com.rallefen.framework.app;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rallefen.framework.business.util.ConstantSet;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器接口的返回：{"Status":1,"Message":"","Data":{...}}
 */
public class JsonResult {

	/**
	 * The shared Gson reads date fields in the "yyyy-MM-dd HH:mm:ss" pattern.
	 */
	private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	public int Status;
	public String Message;
	private JSONObject mData;

	/**
	 * @throws JSONException 不是上面格式的json
	 */
	public JsonResult(String json) throws JSONException {
		JSONObject result = new JSONObject(json);
		// Status is required, and getInt throws if it is missing or not numeric; Message falls
		// back to "" and Data to null when they are absent.
		Status = result.getInt("Status");
		Message = result.optString("Message");
		mData = result.optJSONObject("Data");
	}

	public boolean isOK() {
		return Status == ConstantSet.STATUS_OK_VALUE;
	}

	/**
	 * Data里key对应的对象或列表，用Gson按type(Class或TypeToken的Type)转换；没有时为null
	 */
	public <T> T getData(String key, Type type) {
		Object value = (mData == null) ? null : mData.opt(key);
		// A key whose value is JSON null counts as missing, so it returns null instead of being
		// passed to Gson.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// The value is turned back into JSON text and parsed again by Gson into the requested
		// type.
		return GSON.fromJson(value.toString(), type);
	}

	/**
	 * Data里key对应的字符串；没有时为null
	 */
	public String getDataString(String key) {
		// With a null fallback, a missing key gives null; a value that is not a string comes back
		// as its text.
		return (mData == null) ? null : mData.optString(key, null);
	}

	@Override
	public String toString() {
		return "Status=" + Status + ", Message=" + Message;
	}
}
