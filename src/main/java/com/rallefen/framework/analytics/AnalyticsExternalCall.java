/*
 * Forwards analytics calls to the shared MobclickAgent instance: online config, report and log
 * policies, session timeout, resume and pause, and events with JSON attributes; umOnError and the
 * int and label event overloads have empty bodies and send nothing.
 */
package com.rallefen.framework.analytics;

import android.content.Context;

import com.rallefen.framework.log.MobclickAgent;

import org.json.JSONObject;

public class AnalyticsExternalCall {

	private final String TAG = "AnalyticsExternalCall";

	public AnalyticsExternalCall() {
	}

	/** 空实现 */
	public void umOnError(Context ctx) {
	}
	
	public void umUpdateOnlineConfig(Context context){
		MobclickAgent.instance().updateOnlineConfig(context);
	}
	
	public void umSetDefaultReportPolicy(Context context, int reportPolicy) {
		MobclickAgent.instance().setDefaultReportPolicy(context, reportPolicy);
	}
	
	public void setDefaultLogPolicy(Context context, int logPolicy) {
		MobclickAgent.instance().setDefaultLogPolicy(context, logPolicy);
	}
	
	/**
	 * 设置会话持续时间（毫秒）
	 * 
	 * @param time
	 */
	public void umSetSessionContinueMillis(long time){
		// The value goes to the agent unchanged, so 30000 means thirty seconds.
		MobclickAgent.instance().setSessionContinueMillis(time);
	}
	
	
	public void analyticsOnResume(Context context) {
		MobclickAgent.instance().onResume(context);
	}

	
	public void analyticsOnPause(Context context) {
		MobclickAgent.instance().onPause(context);
	}
	
	
	public void analyticsOnEvent(Context context, String eventId){
		// Hands an empty label to the three-argument overload, whose body is empty, so this call
		// sends nothing either.
		analyticsOnEvent(context, eventId, "");
	}
	
	
	/** 空实现 */
	public void analyticsOnEvent(Context ctx, String eventId, int acc){
	}
	
	
	/** 空实现 */
	public void analyticsOnEvent(Context ctx, String eventId, String label, int acc) {
	}
	
	
	/** 空实现 */
	public void analyticsOnEvent(Context ctx, String eventId, String label) {
	}
	
	/**
	 * The attributes object goes to the agent as given; this is the only event overload here that
	 * calls the agent.
	 */
	public void analyticsOnEvent(Context ctx, String eventId, JSONObject attributes) {
		MobclickAgent.instance().onEvent(ctx, eventId, attributes);
	}	
}
