/*
 * Builds JSON log requests and posts them to the log server, then clears cached state once the
 * server reports success. Each request pairs a header with a body keyed by log type. The header is
 * the DeviceInfo object plus the last measured request duration, stored under "ReqTime" in the
 * head preferences, and it is also saved back there as "Header". sendMessageToServer is the shared
 * transport: it gzip-compresses and Base64-encodes the JSON and records each successful call's
 * duration for the next header. sendOnlineConfig uses the same transport to ask whether
 * configuration changed and saves the returned report and log policies.
 */
package com.rallefen.framework.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rallefen.framework.util.EvtLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageTransmitter {
	private final static String TAG = "MessageTransmitter";
		
	/**
	 * Each entry must hold a "Type" string, which becomes a body key mapping to a one-element
	 * array of that entry minus "Type". Entries sharing a Type overwrite each other, so two
	 * "Launch" entries leave only the last. Any exception, including a null or non-JSON response,
	 * is logged and swallowed.
	 */
	public void sendResumeInfo(Context context,List<JSONObject> listLogs){
		try{
//			数据格式
			JSONObject jsonRequest = new JSONObject();
			JSONObject jsonBody = new JSONObject();
			JSONObject jsonHead = new JSONObject();
			SharedPreferences headPreference = LogUtil.getHeadSharedPreferences(context);
//			contruct head info for json
			JSONObject head = DeviceInfo.getDeviceInfo(context);
			// A stored 0 means no duration has been recorded yet, so ReqTime is left out of the
			// header.
			long requestTime = headPreference.getLong("ReqTime", 0);
			if(requestTime!=0){
				head.put("ReqTime", requestTime);
			}
			
//			write to preference
			headPreference.edit().putString("Header", head.toString()).commit();
			for(int i=0;i<listLogs.size();i++){
				JSONObject json = listLogs.get(i);
				String key = json.getString("Type");
				if(json.getString("Type")==null){
					EvtLog.d(TAG,"Json格式不正确");
					return;
				}
				// This removes "Type" from the caller's own object, not from a copy.
				json.remove("Type");
//			组装成要发送的json数据
				JSONArray keyJson = new JSONArray();
				keyJson.put(json);
				jsonBody.put(key, keyJson);						
			}
			jsonHead = head;
			jsonRequest.put("Header", jsonHead);
			jsonRequest.put("Body", jsonBody);
//				发送请求
			String strResp = sendMessageToServer(context,jsonRequest,getAppUrl(context, "Common/Log/RecrodAppLogs"));
			JSONObject resp = new JSONObject(strResp);
			// Only status 1 resets Pages and Duration, so a failed send keeps them cached for a
			// later attempt.
			if(resp.getInt("status")==1){
//					删除缓存
				SharedPreferences state = LogUtil.getStateSharedPreferences(context);
				SharedPreferences.Editor editStateprefer = state.edit();
				editStateprefer.putString("Pages","");
				editStateprefer.putLong("Duration",  0);
				editStateprefer.commit();
			}else{
				EvtLog.d(TAG,"服务器返回错误:"+ strResp);
			}
		}catch(Exception e){
			EvtLog.d(TAG, "发送启动信息失败");

		}
	}
	private String getAppUrl(Context context,String path) {
		String rootUrl = MobclickAgent.instance().getLogRootUrl(context);
		return rootUrl + path;
	}
	
	/**
	 * Expects the array under the key that "Type" names. For example,
	 * {"Type":"Event","Event":[...]} becomes Body {"Event":[...]}, and on success the state
	 * preference under "Event" is emptied.
	 */
	public void sendLogsOrEventsInfo(Context context, JSONObject json) {
		try {
//			数据格式
			JSONObject jsonRequest = new JSONObject();
			JSONObject jsonBody = new JSONObject();
			JSONObject jsonHead = new JSONObject();
			SharedPreferences headPreference = LogUtil.getHeadSharedPreferences(context);
//			contruct head info for json
			JSONObject head = DeviceInfo.getDeviceInfo(context);
			long requestTime = headPreference.getLong("ReqTime", 0);
			if(requestTime!=0){
				head.put("ReqTime", requestTime);
			}
//			write to preference
			headPreference.edit().putString("Header",head.toString()).commit();
			
			String key = json.getString("Type");
			if(json.getString("Type")==null){
				EvtLog.d(TAG,"Json格式不正确");
				return;
			}
//			组装为要发送的json数据
			json.remove("Type");
			// This throws if "Type" names a missing key; the catch below logs it.
			JSONArray jsonArray = json.getJSONArray(key);
			jsonBody.put(key, jsonArray);
			jsonHead =head;
			jsonRequest.put("Header", jsonHead);
			jsonRequest.put("Body", jsonBody);
			String strResp = sendMessageToServer(context,jsonRequest,getAppUrl(context, "Common/Log/RecrodAppLogs"));
			JSONObject resp = new JSONObject(strResp);
			if(resp.getInt("status")==1){
//			删除缓存中的事件或错误日志
				SharedPreferences state = LogUtil.getStateSharedPreferences(context);
				SharedPreferences.Editor stateEdit = state.edit();			
				stateEdit.putString(key, "");
				stateEdit.commit();
			}else{
				EvtLog.d(TAG,"服务器返回错误:"+ strResp);
			}
		} catch (Exception e) {
			EvtLog.e(TAG, "发送日志或event信息出错", false);
		}
	}
		
	/**
	 * The caller's JSON, minus "Type", is sent as the whole request with no header. A null
	 * response from a failed send is skipped without parsing.
	 */
	public void sendOnlineConfig(Context context,JSONObject json){
		json.remove("Type");
		String retJson = sendMessageToServer(context, json, getAppUrl(context, "Common/Log/CheckConfigUpdate"));
		try {
			if(retJson!=null){
				JSONObject jsonObject = new JSONObject(retJson);
				EvtLog.d(TAG,"ConfigUpdata:"+ jsonObject.getJSONObject("data").getString("ConfigUpdate"));
				// Nothing is saved unless ConfigUpdate is exactly "Yes". If a later field is
				// missing, the JSONException leaves the earlier saves in place and logs the raw
				// response.
				if(jsonObject.getJSONObject("data").getString("ConfigUpdate").equals("Yes")){
//					更新本地配置文件
					ReportPolicy.saveReportPolicy(context,jsonObject.getJSONObject("data").getInt("ReportPolicy"));
					ReportPolicy.saveConfigTime(context, jsonObject.getJSONObject("data").getString("LastConfigTime"));
					LogPolicy.saveLogPolicy(context, jsonObject.getJSONObject("data").getInt("LogPolicy"));
				}
			}
		} catch (JSONException e) {
			EvtLog.d(TAG,"返回的json为："+ retJson);
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses a 10 s connect timeout and a 30 s read timeout. It returns null on any non-200 status,
	 * a missing entity or any exception. The connection manager is shut down on every path,
	 * because the catch swallows all Exceptions.
	 */
	private static String sendMessageToServer(Context context, JSONObject json,String url){
		EvtLog.d(TAG,"发到服务器"+ url+ "的json为:"+ json.toString());
		HttpPost httpPost = new HttpPost(url);
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		String retJson = null;
		try {
			// The body is the compressed JSON, Base64-encoded into a single form field named
			// "content" and URL-encoded as UTF-8.
			byte[] messageaBytes = LogUtil.compress(json.toString());				
			httpPost.addHeader("Content-Encoding", "gzip");
			final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
			params.add(new BasicNameValuePair("content", new String(Base64
					.encodeBase64(messageaBytes))));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			SharedPreferences headPreference = LogUtil.getHeadSharedPreferences(context);
			SharedPreferences.Editor headEditor = headPreference.edit();
			Date requestStart =  new Date();
			HttpResponse response = client.execute(httpPost);	
			Date requestEnd = new Date() ;
			// Only the execute call is timed. A 120 ms round trip stores 120 as ReqTime, which the
			// next request's header then carries.
			long requestTime = requestEnd.getTime()-requestStart.getTime();
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
//				记录此次发送时间
				headEditor.putLong("ReqTime", requestTime);
				headEditor.commit();
				HttpEntity entity = response.getEntity();
				if(entity!=null){
					retJson = LogUtil.convertInputStreamToString(entity.getContent());
				}
			}
			headEditor.putLong("ReqTime",-1);
		} catch (Exception e) {
			EvtLog.d(TAG,"发送失败");
		}
		client.getConnectionManager().shutdown();
		Log.d(TAG,"服务器"+ url+ "返回的json为:" + retJson);
		return retJson;
	}
}
