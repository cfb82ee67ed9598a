/*
 * Sends GET and form POST requests and turns a 200 reply into a JsonResult. get and post only
 * build the request and hand it to execute. execute makes a fresh DefaultHttpClient per call,
 * copies the connect and read timeouts from the caller's params, and reads the body as text.
 * Non-200 replies raise MessageException and transport failures raise NetworkException;
 * JSONException is declared for the body parse in JsonResult.
 */
package com.rallefen.framework.util;

import com.rallefen.framework.app.JsonResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * 访问服务器接口，返回的json解析为JsonResult
 */
public class HttpClientUtil {
	private static final String TAG = "HttpClientUtil";

	/**
	 * GET请求，参数拼在url后面
	 * 
	 * @param params 连接参数(超时)，为null时用默认值
	 */
	public static JsonResult get(String url, HttpParams params, List<NameValuePair> getParams)
			throws NetworkException, MessageException, JSONException {
		return execute(new HttpGet(buildUrl(url, getParams)), params);
	}

	/**
	 * POST请求，参数以UTF-8表单提交
	 * 
	 * @param params 连接参数(超时)，为null时用默认值
	 */
	public static JsonResult post(String url, HttpParams params, List<NameValuePair> postParams)
			throws NetworkException, MessageException, JSONException {
		HttpPost request = new HttpPost(url);
		try {
			// An UnsupportedEncodingException here could only come from the charset name, so it is
			// reported as MessageException rather than as a network failure.
			request.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			throw new MessageException(e.getMessage());
		}
		return execute(request, params);
	}

	/**
	 * url?key1=value1&key2=value2，值按UTF-8编码
	 */
	public static String buildUrl(String url, List<NameValuePair> params) {
		// A null or empty list returns the URL unchanged, with no trailing "?".
		if (params == null || params.isEmpty()) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, HTTP.UTF_8);
	}

	private static JsonResult execute(HttpUriRequest request, HttpParams params)
			throws NetworkException, MessageException, JSONException {
		EvtLog.d(TAG, request.getMethod() + " " + request.getURI());
		DefaultHttpClient client = new DefaultHttpClient();
		// Only the connection and socket timeouts are taken from params; any other settings there
		// are ignored, and null keeps the client's defaults.
		if (params != null) {
			HttpConnectionParams.setConnectionTimeout(client.getParams(),
					HttpConnectionParams.getConnectionTimeout(params));
			HttpConnectionParams.setSoTimeout(client.getParams(), HttpConnectionParams.getSoTimeout(params));
		}
		String body;
		try {
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				// Status errors are MessageException, so callers can tell a server reply apart
				// from an unreachable host, which arrives as NetworkException.
				throw new MessageException("HTTP " + code + ": " + request.getURI());
			}
			// UTF-8 applies only when the entity states no charset of its own.
			body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		} catch (IOException e) {
			throw new NetworkException(e.toString());
		} finally {
			// Shuts the per-call client down on every path, after the body has been fully read
			// into a string.
			client.getConnectionManager().shutdown();
		}
		return new JsonResult(body);
	}
}
