/*
 * Records activity resume and pause in a state SharedPreferences store and turns that state into
 * launch, terminate, event, log and online-config JSON messages, each posted as a MessageRunnable
 * to the agent's handler for sending. saveResumeInfo decides from EndMillis whether the stored
 * session has timed out and, depending on the report policy, starts a new session id and queues a
 * launch for it and a terminate for the old one. savePauseInfo closes the open page, appends it to
 * Pages and adds the elapsed time to Duration, so resume is expected before pause. The public
 * methods are synchronized on the instance, so read-modify-write of the stored JSON arrays does
 * not interleave across threads that share one handler.
 */
package com.rallefen.framework.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.rallefen.framework.util.EvtLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {

	private static final String TAG = "MessageHandler";
	
	/**
	 * activity生命周期，onResume所保存的信息
	 * 
	 * 判断session是否超时，并且上传launch和terminate的数据
	 * 
	 * 记录session启动时间
	 * 
	 * @param context
	 */
	public synchronized void saveResumeInfo(Context context)
	{
		// Keys used below: SessionId, StartMillis, EndMillis, Duration, Pages, CurrentPage,
		// FirstStartTime, Events, Logs, Trup and Trdn.
		EvtLog.d(TAG, context.getClass().getName() + " saveResumeInfo");
		
		SharedPreferences sp = LogUtil.getStateSharedPreferences(context);
		if(sp!=null){
			EvtLog.d(TAG, "当前侧路:"+ReportPolicy.getReportPolicy(context)+",日志策略:"+LogPolicy.getLogPolicy(context));
			
			String lastId = sp.getString("SessionId", null);
			SharedPreferences.Editor editor = sp.edit();
			
			long currentTime = System.currentTimeMillis();
			//取得上次的session id，如果没有则创建session id，并存储
			if(lastId==null){
				lastId = UUID.randomUUID().toString();
				// setTimeoutData only writes to the editor, so reads from sp further down still
				// see the stored values until the commit at the end.
				setTimeoutData(context, lastId, editor);
			}
			
			String curSessionId = lastId;
			ArrayList<JSONObject> resumeJSONObjects = new ArrayList<JSONObject>();
			
			String curPages = null;
			// If no pause was ever stored, EndMillis is -1, so now minus -1 is larger than the
			// timeout and checkTimeout reports a timeout. Policies other than SESSION_TIMEOUT and
			// REALTIME skip both branches and only store times and the current page.
			if(ReportPolicy.getReportPolicy(context)==ReportPolicy.SESSION_TIMEOUT
					&&checkTimeout(sp)){
				//设置当前的session id
				curSessionId = UUID.randomUUID().toString();
				if(ReportPolicy.getReportPolicy(context)
						==ReportPolicy.SESSION_TIMEOUT){
					//如果超时，构建launch和terminate信息并发送，再发送已保存的event
					JSONObject launchJson = this.buildLaunchInfo(context, sp, curSessionId);
					// The terminate still reads the previous session's Pages and Duration, because
					// the resets queued for the new id are not committed yet.
					JSONObject terminateJson = this.buildTerminateInfo(context, sp, lastId);
					resumeJSONObjects.add(launchJson);
					// An id made just above for a first resume was never launched: nothing to end.
					if (sp.contains("SessionId"))
						resumeJSONObjects.add(terminateJson);
					MobclickAgent.instance().getmHandler().post(new MessageRunnable(context, resumeJSONObjects, "Pages"));
					
					// Passing null only wraps the events already stored; the result is null when
					// nothing is stored, so nothing is posted.
					JSONObject eventJson = this.getEventsJson(sp, null);
					if(eventJson!=null)
						MobclickAgent.instance().getmHandler().post(new MessageRunnable(context, eventJson, "Events"));
				}

				// Storing the new id also clears Pages and sets Duration to 0, so the new session
				// starts empty.
				setTimeoutData(context, curSessionId, editor);
			//策略为0时，超时则更换session id，超出最短的发送时间则发送数据
			}else if(ReportPolicy.getReportPolicy(context)==ReportPolicy.REALTIME){
				if(checkTimeout(sp)){
					curSessionId = UUID.randomUUID().toString();
					setTimeoutData(context, curSessionId, editor);
					Log.d(TAG, "超时 新的session id:"+curSessionId);
				}else{
					Log.d(TAG, "没有超时 新的session id:"+curSessionId);
				}
				
				// With no stored value, -1 makes checkMinSendTime return true, so the first resume
				// under REALTIME sends.
				long firstStartTime = sp.getLong("FirstStartTime", -1);
				// A session that timed out is sent at once, as its pages and duration are cleared.
				boolean isSend = checkMinSendTime(firstStartTime) || !curSessionId.equals(lastId);
				Log.d(TAG, "是否发送:"+isSend);
				if(isSend){
					JSONObject launchJson = this.buildLaunchInfo(context, sp, curSessionId);
					JSONObject terminateJson = this.buildTerminateInfo(context, sp, lastId);
					resumeJSONObjects.add(launchJson);
					// As under policy 1, an id made for a first resume was never launched.
					if (sp.contains("SessionId"))
						resumeJSONObjects.add(terminateJson);
					MobclickAgent.instance().getmHandler().post(new MessageRunnable(context, resumeJSONObjects, "Pages"));
					
					// Restarts the minimum send window from this send.
					editor.putLong("FirstStartTime",currentTime);
				}
			}

			// Both times are set to now, so a later resume with no pause in between measures its
			// timeout from this resume.
			editor.putLong("StartMillis", currentTime);
			editor.putLong("EndMillis", currentTime);
			EvtLog.d(TAG, "saveResumeInfo startMillis:"+currentTime);
			EvtLog.d(TAG, "saveResumeInfo endMillis:"+currentTime);
			
			//取得当前page信息
			JSONObject pageJson = buildCurrentPageInfo(context);
			curPages = pageJson.toString();
			// savePauseInfo reads this back to close the page.
			editor.putString("CurrentPage", curPages);
			
			editor.commit();
		}
	}
	
	
	/**
	 * StartTime and EndTime both start as the resume time; savePauseInfo overwrites EndTime when
	 * the page closes.
	 */
	private JSONObject buildCurrentPageInfo(Context context){
		//取得当前page信息
		JSONObject pageJson = new JSONObject();
		try {
			pageJson.put("PageName", context.getClass().getName());
			pageJson.put("StartTime", LogUtil.getDateTime());
			pageJson.put("EndTime", LogUtil.getDateTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pageJson;
	}
    
    /**
     * Begins a fresh session under the given id: Pages becomes an empty string and Duration 0 in
     * the editor, which the caller must commit.
     */
    private void setTimeoutData(Context context, String curSessionId, SharedPreferences.Editor editor){
		editor.putString("SessionId", curSessionId);
		editor.putString("AppSign",  DeviceInfo.getAppSign(context));
		editor.putString("Pages", "");
		editor.putLong("Duration", 0);
    }
	
	
	/**
	 * activity生命周期，onPause所保存的信息
	 * 
	 * 结束计时器，保存时间戳，计算本次duration
	 * 
	 * 超时时间更新
	 * 
	 * @param context
	 */
	public synchronized void savePauseInfo(Context context)
	{
		EvtLog.d(TAG, context.getClass().getName() + " savePauseInfo");
		
		SharedPreferences sp = LogUtil.getStateSharedPreferences(context);
		if(sp!=null){
			long startMillis = sp.getLong("StartMillis", -1);
			// StartMillis is -1 after a pause, so a second pause without a resume in between is
			// rejected here and adds no time.
			if (startMillis==-1) { 
				EvtLog.e(TAG, "onEndSession called before onStartSession", false); 
				return; 
			} 
			long curTime = System.currentTimeMillis();
			// Elapsed time is added to what the session already holds, e.g. visits of 30000 and
			// 45000 ms give a Duration of 75000.
			long duration = curTime - startMillis;
			
			long lastDuration = sp.getLong("Duration", 0);
			
			SharedPreferences.Editor editor = sp.edit();
			
			String lastPages = sp.getString("Pages", "");
			EvtLog.d(TAG, "savePauseInfo last pages:"+lastPages);
			
			
			JSONArray pageJsonArray = new JSONArray();
			JSONObject pageJsonObject ;
			try {
				if(!"".equals(lastPages))
				{
					pageJsonArray = new JSONArray(lastPages);
				}
				// A missing CurrentPage gives an empty string, which fails to parse, so no page is
				// appended and the stored pages are written back unchanged.
				pageJsonObject = new JSONObject(sp.getString("CurrentPage", ""));
				pageJsonObject.put("EndTime", LogUtil.getDateTime());
				pageJsonArray.put(pageJsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.remove("Pages");
			editor.putString("Pages", pageJsonArray.toString());
			EvtLog.d(TAG, "savePauseInfo this pages:"+pageJsonArray.toString());
			
			// Marks that no page is open until the next resume.
			editor.putLong("StartMillis", -1);
			EvtLog.d(TAG, "savePauseInfo startMillis:-1");
			// checkTimeout measures from this pause time.
			editor.putLong("EndMillis", curTime);
			EvtLog.d(TAG, "savePauseInfo endMillis:"+curTime);
			
			editor.putLong("Duration", lastDuration+duration);
			editor.commit();
		}
		
	}
	
	
	public synchronized void saveOnlingConfig(Context context){
		
		// build api request paramaters
        JSONObject json = new JSONObject();
        try {
        	json.put("Type", "OnlineConfig");
        	// Any exception here, including a failed package lookup, aborts before anything is
        	// posted.
        	json.put("AppSign", DeviceInfo.getAppSign(context));
        	json.put("OS", "Android");
        	int versionCode = context.getPackageManager().getPackageInfo(
        			context.getPackageName(), 0).versionCode;
        	String pkg = context.getPackageName();

        	json.put("VersionCode", versionCode);
        	json.put("Package", pkg);
        	String deviceId = DeviceInfo.getDeviceId(context);
        	deviceId = DeviceInfo.encryptInfo(deviceId, true);
        	json.put("IDMd5", deviceId);
        	json.put("ReportPolicy", ReportPolicy.getReportPolicy(context));
        	json.put("LogPolicy", LogPolicy.getLogPolicy(context));
        	json.put("LastConfigTime", ReportPolicy.getConfigTime(context));
        	json.put("DeviceModel", Build.MODEL);
		} catch (Exception e) {
        	EvtLog.e(TAG, "exception in onlineConfigInternal",false);
        	return;
		}
		
		MobclickAgent.instance().getmHandler().post(new MessageRunnable(context, json, "OnlineConfig"));
	}
	
	
	/**
	 * 保存简单的Event
	 * 保存simpleevent和传递过来的json对象
	 * 
	 * @param context
	 * @param eventId
	 * @param jsonObject
	 */
	public synchronized void saveEventsInfo(Context context,String eventId, JSONObject jsonObject){
		
		SharedPreferences sp = LogUtil.getStateSharedPreferences(context);
		if(sp!=null){
			// Events logged before any resume carry an empty session id.
			String sessionId = sp.getString("SessionId", "");
			
			String curTime = LogUtil.getDateTime();
			JSONObject eventJson = new JSONObject();
			try {
				eventJson.put("SessionId",sessionId);
				eventJson.put("DateTime", curTime);
				eventJson.put("Code", eventId);
				eventJson.put("Data", jsonObject);
			} catch (JSONException e) {
				EvtLog.i(TAG, "json error in saveEventsInfo");
				e.printStackTrace();
				return;
			}
			
			// The new event is appended to all stored events, and the whole array is written back.
			JSONObject eventsObject = getEventsJson(sp, eventJson);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove("Events");
			try {
				editor.putString("Events", eventsObject.getJSONArray("Events").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.commit();
			
			// Under REALTIME the full stored array is posted, not only the new event.
			if(ReportPolicy.getReportPolicy(context)==ReportPolicy.REALTIME){
				MobclickAgent.instance().getmHandler().post(new MessageRunnable(context, eventsObject, "Events"));
			}
		}
	}
	
	
	private JSONObject getEventsJson(SharedPreferences sp, JSONObject eventJson){
		String lastEvents = sp.getString("Events", "");
    
		JSONArray eventJsonArray = null;
		JSONObject eventsObject = null;
		try {
			if(!"".equals(lastEvents))
				eventJsonArray = new JSONArray(lastEvents);

    		if(eventJson!=null){
    			if(eventJsonArray==null)
    				eventJsonArray = new JSONArray();
    			eventJsonArray.put(eventJson);
    		}
    		
    		if(eventJsonArray!=null){
    			eventsObject = new JSONObject();
    			eventsObject.put("Type", "Events");
    			eventsObject.put("Events", eventJsonArray);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return eventsObject;
	}
	
	public synchronized void saveLogsInfo(Context context, JSONObject logsObject){
		if(logsObject!=null)
		{
			try {
				// The Type is set only when an object is given; the post happens either way.
				logsObject.put("Type", "Logs");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		MobclickAgent.instance().getmHandler().post(new MessageRunnable(context, logsObject, "Logs"));
	}
	
	/**
	 * 保存错误信息
	 * 根据设置，传递最后的end时间和错误信息
	 * 
	 * @param context
	 * @param e
	 */
	public synchronized void saveLogsInfo(Context context, Throwable e, int level)
	{
		SharedPreferences sp = LogUtil.getStateSharedPreferences(context);
		
		String curTime = LogUtil.getDateTime();
		JSONObject detailJson = new JSONObject();
		JSONObject logJson = new JSONObject();
		try {
			detailJson.put("DateTime", curTime);
			detailJson.put("Message", e.getMessage());
			detailJson.put("StackTrace", Log.getStackTraceString(e));
			detailJson.put("Level", level);
		} catch (JSONException e1) {
			Log.i(TAG, "解析json出错");
			return;
		}
		
		// The new entry is appended to the stored Logs array. If the stored text fails to parse,
		// the array stays empty and the store is overwritten with an empty array.
		String lastLogs = sp.getString("Logs", "");
		
		JSONArray logsArray = new JSONArray();
		try {
			if(!"".equals(lastLogs))
				logsArray = new JSONArray(lastLogs);
			logsArray.put(detailJson);
			logJson.put("Type", "Logs");
			logJson.put("Logs", logsArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		SharedPreferences.Editor editor = sp.edit();
		editor.remove("Logs");
		editor.putString("Logs", logsArray.toString());
		
		editor.commit();
		
		// Posts every stored log entry, not only this one.
		MobclickAgent.instance().getmHandler().post(new MessageRunnable(context, logJson, "Logs"));
	}

	
	private void buildResumeInfo(Context context, SharedPreferences sp, String curSessionId ){
		ArrayList<JSONObject> resumeJSONObjects = new ArrayList<JSONObject>();
		JSONObject launchJSONObject = buildLaunchInfo(context, sp, curSessionId);
		resumeJSONObjects.add(launchJSONObject);
		JSONObject terminateJSONObject = this.buildTerminateInfo(context, sp, curSessionId);
		resumeJSONObjects.add(terminateJSONObject);
		MobclickAgent.instance().getmHandler().post(new MessageRunnable(context, resumeJSONObjects, "Pages"));
	}
	
	
	private JSONObject buildTerminateInfo(Context context, SharedPreferences sp, String lastId){
		// A missing or non-positive Duration is sent as 0; milliseconds become whole seconds, e.g.
		// 90500 ms gives "90".
		Long duration = sp.getLong("Duration", -1);
    	if(duration<=0)
    		duration = Long.valueOf(0);

    	String curTime = LogUtil.getDateTime();
    	JSONObject terminateJSONObject = new JSONObject();
    	try {
    		terminateJSONObject.put("Type", "Terminate");
    		terminateJSONObject.put("SessionId", lastId);
    		terminateJSONObject.put("DateTime", curTime);
    		terminateJSONObject.put("Duration", String.valueOf(duration/1000));
    		
    		//获取page运行情况
    		String pages = sp.getString("Pages", "");
    		
    		// Pages is attached only when the session recorded at least one closed page.
    		if (!"".equals(pages)) {
    			terminateJSONObject.put("Pages", new JSONArray(pages));
    		}
    		
    		long traffics[] = getTraffics(context, sp);
    		// Traffic is attached only when getTraffics has a positive delta since its last call.
    		if (traffics!=null) {
    			terminateJSONObject.put("Trup", traffics[1]);
    			terminateJSONObject.put("Trdn", traffics[0]);
    		}
		} catch (JSONException e) {
			EvtLog.e(TAG, "JSON 出错", false);
		}
		return terminateJSONObject;
	}
	
	
	private JSONObject buildLaunchInfo(Context context, SharedPreferences sp, String curSessionId){
		String launchTime = LogUtil.getDateTime();
    	JSONObject jsonObject = new JSONObject();
    	try {
			jsonObject.put("Type", "Launch");
			jsonObject.put("SessionId", curSessionId);
			jsonObject.put("DateTime", launchTime);
    	} catch (JSONException e) {
    		EvtLog.e(TAG, "JSON 出错", false);
		}
		return jsonObject;
	}
	
	/**
	 * Index 0 holds received (download) bytes and index 1 sent (upload) bytes for the app's uid,
	 * read through reflection so a missing TrafficStats class lands in the catch and gives null.
	 */
	private long[] getTraffics(Context context, SharedPreferences sp){
		long totalTraffic[] = null;
		Class<?> trafficStatsClass = null;
		try {
			trafficStatsClass = Class.forName("android.net.TrafficStats");
			Method getUidRxMethod = trafficStatsClass.getMethod("getUidRxBytes", (Class<?>[])new Class[] { int.class });
			
			Method getUidTxMethod = trafficStatsClass.getMethod("getUidTxBytes", (Class<?>[])new Class[] { int.class });
			int uid = context.getApplicationInfo().uid;
			if (uid == -1) {
            	return null;
            }
			
			totalTraffic = new long[] { ((Long)getUidRxMethod.invoke(null, new Object[] { uid })).longValue(),
					((Long)getUidTxMethod.invoke(null, new Object[] { uid })).longValue() };
			if (totalTraffic[0] <= 0 || totalTraffic[1] <= 0) {
				return null;
			} else {
				long totalUploadTraffic = sp.getLong("Trup", -1);
				long totalDownloadTraffic = sp.getLong("Trdn", -1);
				// The current totals are stored before the delta is taken, so each call moves the
				// baseline forward. The first call has no baseline and returns null.
				sp.edit().putLong("Trup", totalTraffic[1]).putLong("Trdn",totalTraffic[0]).commit();
				
				if (totalUploadTraffic <= 0 || totalDownloadTraffic <= 0) {
					return null;
				} else {
					// Example: stored Trdn 1000 and current received 5000 give a download delta of
					// 4000; a zero or negative delta, as after a counter reset, gives null.
					totalTraffic[0] -= totalDownloadTraffic;
					totalTraffic[1] -= totalUploadTraffic;
					
					if (totalTraffic[0] <= 0 || totalTraffic[1] <= 0) {
						return null;
					}else{
						return totalTraffic;
					}
				}
			}
		} catch (Exception e) {
			EvtLog.d(TAG, "2.2版本以下没有traffic");
		}
		return null;
	}
	
	private boolean checkTimeout(SharedPreferences sp){
		long endMillis = sp.getLong("EndMillis", -1);
		long curTime = System.currentTimeMillis();
		EvtLog.d(TAG, "checkTimeout currentMillis:"+curTime+",endMillis:"+endMillis+",currentMillis - endMillis="+(curTime - endMillis));
		// True when more than CONTINUE_SESSION_MILLIS have passed since the last stored pause or
		// resume.
		if (curTime - endMillis > LogConstants.CONTINUE_SESSION_MILLIS) {
			return true;
		}else{
			return false;
		}
	}
	
	private boolean checkMinSendTime(long firstStartTime){
		long curTime = System.currentTimeMillis();
		EvtLog.d(TAG, "checkMinSendTime currentMillis:"+curTime+",firstStartMillis:"+firstStartTime+",currentMillis - firstStartMillis="+(curTime - firstStartTime));
		// True when more than MIN_SEND_MILLIS have passed since the last REALTIME send.
		if (curTime - firstStartTime > LogConstants.MIN_SEND_MILLIS) {
			return true;
		}else{
			return false;
		}
	}
	
}
