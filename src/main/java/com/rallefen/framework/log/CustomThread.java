/*
 * Runs one logging write on a background thread, with the action chosen by an integer tag: 0 saves
 * pause info, 1 saves resume info, 2 saves an event with a key and JSON content, 3 saves a
 * throwable with a level, and 4 saves a JSON log. Each constructor fills only the fields that its
 * tag reads. run() holds a lock shared by all instances, so two of these threads never write at
 * the same time. Any exception is logged and dropped.
 */
package com.rallefen.framework.log;

import android.content.Context;

import com.rallefen.framework.util.EvtLog;

import org.json.JSONObject;

public class CustomThread extends Thread {
	private Context mContext;
	private MessageHandler mHandler = new MessageHandler();

	private static final String TAG = "CustomThread";
	/**
	 * Static, so the lock is shared by every instance and their run() bodies execute one after
	 * another.
	 */
	private static final Object LOCK = new Object();

	private String mCode;
	private JSONObject mContent;
	private Throwable mException;
	private int mLevel;
	private int mTag;

	public CustomThread(Context cxt, int tag) {
		this.mContext = cxt;
		this.mTag = tag;
	}

	public CustomThread(Context cxt, String key, JSONObject data, int tag) {
		this.mContext = cxt;
		this.mTag = tag;
		this.mCode = key;
		this.mContent = data;
	}

	public CustomThread(Context cxt, Throwable exception, int level, int tag) {
		this.mContext = cxt;
		this.mException = exception;
		this.mLevel = level;
		this.mTag = tag;
	}

	public CustomThread(Context cxt, JSONObject data, int tag) {
		this.mContext = cxt;
		this.mContent = data;
		this.mTag = tag;
	}

	public void run() {
		synchronized (LOCK) {
			try {
				if (mContext == null) {
					EvtLog.e("MobclickAgent", "上下文为空", false);
				} else {
					EvtLog.d(TAG, "CustomThread开始运行,mTag:" + mTag
							+ " ,线程ID为:" + currentThread().getId());
					// A tag outside 0 to 4 matches no case, so the thread ends without writing
					// anything.
					switch (mTag) {
					case 0:
						mHandler.savePauseInfo(mContext);
						break;
					case 1:
						mHandler.saveResumeInfo(mContext);
						break;
					case 2:
						mHandler.saveEventsInfo(mContext, mCode, mContent);
						break;
					case 3:
						mHandler.saveLogsInfo(mContext, mException, mLevel);
						break;
					case 4:
						mHandler.saveLogsInfo(mContext, mContent);
						break;
					}
				}

			} catch (Exception e) {
				EvtLog.e(TAG, "线程运行出错", false);
			}

		}
	}
}
