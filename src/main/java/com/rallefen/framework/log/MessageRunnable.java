/*
 * Runs one queued message by handing it to a new MessageTransmitter on whatever thread executes
 * it. Each constructor fills only its own payload field, leaving the other null. The type picks
 * the call: "OnlineConfig", "Events" and "Logs" send the single object, and any other type, such
 * as "Pages", sends the list. Exceptions are logged and dropped.
 */
package com.rallefen.framework.log;

import android.content.Context;

import com.rallefen.framework.util.EvtLog;

import java.util.List;

import org.json.JSONObject;

public class MessageRunnable implements Runnable {

	private static final String TAG = "MessageRunnable";
	private Context mContext;
	private List<JSONObject> mJsons;
	private JSONObject mJson;
	private String mType ;
	
	public MessageRunnable(Context context, List<JSONObject> jsons, String type){
		this.mContext = context;
		this.mJsons = jsons;
		this.mType = type;
	}
	
	public MessageRunnable(Context context, JSONObject json, String type){
		this.mContext = context;
		this.mJson = json;
		this.mType = type;
	}

	@Override
	public void run() {
		MessageTransmitter mt = new MessageTransmitter();
		try {
			if(mType=="OnlineConfig"){
				mt.sendOnlineConfig(mContext, mJson);
			}else if(mType=="Events"||mType=="Logs"){
				mt.sendLogsOrEventsInfo(mContext, mJson);
			}else{
				mt.sendResumeInfo(mContext,mJsons);
			}
		} catch (Exception e) {
			EvtLog.d(TAG, "发送数据处理异常");
		}
	}
	
}
