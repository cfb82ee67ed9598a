/*
 * Checks a server for a newer build of the app, offers it in a dialog, downloads the package with
 * progress shown in a notification, then opens the system installer on the file. checkUpgrade
 * starts a background task that fills mVersion, and its UI-thread step opens the dialog when the
 * server's VersionInnerID beats the installed code. The dialog also builds the RemoteViews and
 * PendingIntent that the download later needs. downFile works on a worker thread: mHandleBar
 * redraws the notification from mProgress, and mHandler receives the final result and starts
 * install.
 */
package com.garrato.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.FileUtil;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.util.PackageUtil;
import com.garrato.R;
import com.garrato.model.Version;
import com.garrato.ui.MoreActivity;

import java.io.File;

/**
 * 软件升级
 * 
 */
public class CheckNewVersionService {

	/**
	 * id
	 */
	public static final int ID = 1;

	/**
	 * 进度条最大值
	 */
	private static final int MAX = 100;

	/**
	 * 日志用
	 */
	private static final String TAG = "CheckNewVersionDlg";

	/**
	 * 下载文件用
	 */
	private static final int mDownloadFile = 1;

	/**
	 * Activity
	 */
	private Activity mActivity;

	/**
	 * Dialog
	 */
	private Dialog mUpdateDlg;

	/**
	 * Version
	 */
	private Version mVersion;

	/**
	 * 下载进度
	 */
	private double mProgress;

	/**
	 * Intent
	 */
	private Intent mIntent;

	/**
	 * NotificationManager
	 */
	private NotificationManager mNotificationManager;

	/**
	 * PendingIntent
	 */
	private PendingIntent mPendingIntent;

	/**
	 * RemoteView
	 */
	private RemoteViews mRemoteViews;

	/**
	 * 文件路径
	 */
	private String mFilePath;

	/**
	 * Notification
	 */
	private Notification mNotification = new Notification();

	/**
	 * 处理进度条控制
	 */
	private Handler mHandleBar = new Handler() {
		// Clamps mProgress so the bar and text never pass 100, e.g. an accumulated 101.3 shows as
		// 100%. Every post re-notifies under the same ID, so each update replaces the previous
		// notification.
		public void handleMessage(Message msg) {
			if (mProgress > MAX) {
				mProgress = MAX;
			}
			mRemoteViews.setProgressBar(R.id.progressBar, MAX, (int) mProgress, false);
			mRemoteViews.setTextViewText(R.id.tip, "下载:" + (int) mProgress + "%");
			mNotification.contentView = mRemoteViews;
			mNotification.contentIntent = mPendingIntent;
			mNotificationManager.notify(ID, mNotification);
			EvtLog.d(TAG, mProgress + "");
			super.handleMessage(msg);
		}
	};

	/**
	 * 处理下载文件
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case mDownloadFile:
				// msg.obj carries the Boolean result posted by downFile; true clears the progress
				// notification and announces installation.
				boolean result = (Boolean) msg.obj;
				if (result) {
					mRemoteViews.setProgressBar(R.id.progressBar, MAX, MAX, false);
					mNotificationManager.cancel(ID);

					Toast
							.makeText(mActivity, R.string.more_check_version_being_installed,
									Toast.LENGTH_SHORT).show();
					// The one-second pause runs on its own thread so the UI thread is not blocked;
					// install then reads mFilePath, which onDownloadComplete set during the
					// download.
					new Thread() {
						public void run() {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								EvtLog.e(TAG, e);
							}
							install();
						}
					}.start();
				} else {
					Toast.makeText(mActivity,
							R.string.more_check_version_download_install_app_error,
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * get local resource
	 * 
	 * @param resId
	 */
	public String getRes(int resId) {
		// Resolves through the Activity passed to the constructor, so it needs that Activity to be
		// set.
		return mActivity.getResources().getString(resId);
	}

	/**
	 * check app version
	 * 
	 */
	private class CheckUpgradeTask extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			try {
				AppListService.instance();
				// A null reply is replaced by a Version with VersionInnerID -1, which never beats
				// a real version code; mVersion keeps its previous value only if this call throws.
				mVersion = AppListService.getServerVersion(getCurrentVersionCode(),
						getCurrentVersionName());
				if (mVersion == null) {
					mVersion = new Version();
					mVersion.VersionInnerID = -1;
				}
			} catch (Exception e) {
				EvtLog.e(TAG, e);
			}
			// Passes the showToast flag through unchanged so onPostExecute knows whether to
			// announce that the app is already current.
			return params[0];
		}

		@Override
		protected void onPostExecute(Boolean result) {
			EvtLog.d(TAG, "mVersion :" + ((mVersion == null) ? "get version null" : mVersion.MobileVersionID));
			// Three outcomes: null resets MoreActivity's click state; a higher VersionInnerID,
			// e.g. 12 against installed 11, opens the update dialog; anything else, including the
			// -1 placeholder, shows a toast only when requested.
			if (mVersion == null) {
				MoreActivity.setClickStateChange(false);
			} else if (mVersion.VersionInnerID > getCurrentVersionCode()) {

				doNewVersionUpdate(); // 更新新版本
			} else {
				if (result) {
					Toast.makeText(mActivity, R.string.more_check_newversion_done_prompt,
							Toast.LENGTH_SHORT).show();
					MoreActivity.waiting();
				}
			}
		}
	}

	/**
	 * 检查升级版本
	 * 
	 * @param showToast
	 *            已是最新版本时是否提示
	 */
	public void checkUpgrade(boolean showToast) {
		new CheckUpgradeTask().execute(showToast);
	}

	/**
	 * 获取应用当前版本号
	 */
	private int getCurrentVersionCode() {
		// Falls back to 0 when the package lookup fails, so any server VersionInnerID above 0 then
		// counts as newer.
		int currentVersionCode = 0;
		try {
			currentVersionCode = PackageUtil.getVersionCode();
		} catch (PackageManager.NameNotFoundException e) {
			EvtLog.e(TAG, e);
		}
		return currentVersionCode;
	}

	/**
	 * 获取应用当前版本名
	 */
	private String getCurrentVersionName() {
		// Falls back to an empty name, which is passed to the server query as is.
		String currentVersionName = "";
		try {
			currentVersionName = PackageUtil.getVersionName();
		} catch (PackageManager.NameNotFoundException e) {
			EvtLog.e(TAG, e);
		}
		return currentVersionName;
	}

	/**
	 * 有新版本进行更新的对话框
	 */
	private void doNewVersionUpdate() {
		mUpdateDlg = new Dialog(mActivity, R.style.custom_dlg_notitle);

		mUpdateDlg.setContentView(R.layout.new_version);

		mUpdateDlg.setCancelable(true);
		TextView tvMessage = (TextView) mUpdateDlg.findViewById(R.id.new_version_id_tv_version_id);

		StringBuffer sb = new StringBuffer();
		sb.append(getRes(R.string.more_check_newversion_dlg_newest_version));
		sb.append(mVersion.MobileVersionID);
		tvMessage.setText(sb.toString());
		TextView tvSize = (TextView) mUpdateDlg.findViewById(R.id.new_version_tv_version_size);
		StringBuffer sbSize = new StringBuffer();
		sbSize.append(getRes(R.string.more_check_newversion_dlg_version_size));
		sbSize.append(mVersion.AppSize);
		tvSize.setText(sbSize.toString());
		// AppSize is a string in megabytes; downFile parses the same value to estimate the byte
		// total.
		tvSize.append("M");

		TextView tvDescript = (TextView) mUpdateDlg
				.findViewById(R.id.more_check_newversion_dlg_descript);

		tvDescript.setText(mVersion.Description);

		Button btnUpdate = (Button) mUpdateDlg
				.findViewById(R.id.btn_new_version_update_pdw_update);
		Button btnUpdateLater = (Button) mUpdateDlg
				.findViewById(R.id.btn_new_version_update_pdw_update_later);

		// Prepared before any download starts because mHandleBar reads mRemoteViews and
		// mPendingIntent on every progress update.
		mRemoteViews = new RemoteViews(mActivity.getPackageName(), R.layout.app_download);

		mRemoteViews.setTextViewText(R.id.app_download_title, new StringBuilder().append(
				mVersion.MobileVersionID).append(" 新版本下载中...").toString());

		mIntent = new Intent(Intent.ACTION_MAIN);
		mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mIntent.setClass(mActivity, mActivity.getClass());
		// Targets the current activity class with NEW_TASK and RESET_TASK_IF_NEEDED, so tapping
		// the notification brings the app's task to the front.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mPendingIntent = PendingIntent.getActivity(mActivity, 0, mIntent, 0);

		// 下载并更新
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast toast;
				// The download starts only with mounted external storage and an available network;
				// otherwise a toast appears and the dialog stays open.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					toast = Toast.makeText(mActivity, R.string.more_check_version_no_sdcard,
							Toast.LENGTH_SHORT);
					toast.show();
				} else if (false == NetUtil.isNetworkAvailable()) {
					toast = Toast.makeText(mActivity, R.string.network_is_available,
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					// The icon is set before downFile, because the first progress post already
					// calls notify.
					mNotification.icon = R.drawable.loading;
					downFile(mVersion);
					mUpdateDlg.cancel();
				}
			}
		});
		// 以后更新
		btnUpdateLater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mVersion.VersionRequest == 1) {
					mUpdateDlg.cancel();
				} else {
					mUpdateDlg.cancel();
				}
			}
		});

		mUpdateDlg.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back resets MoreActivity's click state; returning false leaves the key to the
				// dialog, which is cancelable and closes.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					MoreActivity.setClickStateChange(false);
				}
				return false;
			}
		});
		mUpdateDlg.show();
		MoreActivity.waiting();
	}

	/**
	 * 下载新版本文件
	 * 
	 * @param version
	 *            要下载的版本
	 */
	void downFile(final Version version) {
		// Resets the shared counter so a repeated download starts again from zero.
		mProgress = 0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Converts megabytes to bytes, e.g. "5" gives 5242880.0, the denominator for every
				// progress step.
				final Double totalSize = Double.parseDouble(version.AppSize) * 1024 * 1024;
				try {
					File cacheDir = FileUtil.getDownloadDir();

					boolean result = FileUtil.downFile(version.DownloadUrl, cacheDir
							.getParent(), cacheDir.getName(), new FileUtil.OnDownloadingListener() {
						public void onDownloading(int downloadedSize) {
							// Treats downloadedSize as an increment and adds it as a percentage of
							// the total: 52428 bytes of a 5 MB file adds about 1.0.
							mProgress += downloadedSize / (totalSize) * 100;
							EvtLog.d(TAG, "mProgress:" + mProgress);
							Message message = new Message();
							mHandleBar.sendMessage(message);
						}

						@Override
						public void onDownloadComplete(String filePath) {
							mFilePath = filePath;
						}
					});
					// Posts the result to mHandler only after FileUtil.downFile returns, so the
					// outcome is handled off the worker thread.
					Message message = new Message();
					message.what = mDownloadFile;
					message.obj = result;
					mHandler.sendMessage(message);
				} catch (MessageException e) {
					// A MessageException clears the notification and reports failure through the
					// same handler path as a false result.
					String message = getRes(R.string.more_check_version_download_file_error)
							+ e.getMessage();
					EvtLog.e(TAG, message);
					mNotificationManager.cancel(ID);
					mHandler.obtainMessage(mDownloadFile, false).sendToTarget();
				}
			}
		}).start();

	}

	/**
	 * 安装下载的apk
	 * 
	 */
	private void install() {
		try {
			// mFilePath comes from onDownloadComplete; if it was never set, the exception handler
			// below logs the failure instead of letting it escape.
			File apkFile = new File(mFilePath);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			EvtLog.d(TAG, "apk path: " + apkFile.getPath());
			// A file Uri with the package-archive MIME type makes the system hand the file to the
			// package installer.
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			mActivity.startActivity(intent);
		} catch (Exception e) {
			EvtLog.w(TAG, e);
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param con
	 *            上下文
	 * @param nm
	 *            NotificationManager
	 */
	public CheckNewVersionService(Activity con, NotificationManager nm) {
		// Both references live as long as this object; the NotificationManager must be non-null
		// before any download posts progress.
		this.mActivity = con;
		this.mNotificationManager = nm;
	}
}
