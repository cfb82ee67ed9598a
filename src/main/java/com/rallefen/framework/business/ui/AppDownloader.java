/*
 * Downloads an app package on a worker thread, shows its progress in a notification and then opens
 * the system package installer. download prepares the notification views and starts the thread.
 * The thread sends progress and the final result as messages to mHandler, which updates or cancels
 * the notification on its own thread. After a successful download the handler waits one second and
 * calls install with the path recorded by the completion callback. A static flag shared by all
 * instances marks a download as running from the call to download until the result message is
 * handled.
 */
package com.rallefen.framework.business.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.rallefen.framework.business.R;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.FileUtil;
import com.rallefen.framework.util.MessageException;

import java.io.File;

/**
 * 下载apk并安装，通知栏显示下载进度；同一时间只下载一个
 */
public class AppDownloader {
	private static final String TAG = "AppDownloader";

	/**
	 * One notification id is used both for the progress updates and for the cancel at the end.
	 */
	public static final int ID = 1;
	private static final int MAX = 100;

	private static final int MSG_PROGRESS = 1;
	private static final int MSG_DOWNLOAD_FILE = 2;

	/** 是否有下载在进行(所有实例共用) */
	private static boolean sIsDownloading = false;

	private Activity mActivity;
	private NotificationManager mNotificationManager;
	private Notification mNotification = new Notification();
	private RemoteViews mRemoteViews;
	private PendingIntent mPendingIntent;
	private double mProgress;
	private String mFilePath;

	/**
	 * Bound to the looper of the thread that builds the downloader, so it must be built on a
	 * looper thread such as the main thread; all notification and toast work runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// Clamped to 100 because the summed chunk shares can pass 100 when the real file
				// is larger than sizeInMB.
				if (mProgress > MAX) {
					mProgress = MAX;
				}
				mRemoteViews.setProgressBar(R.id.progressBar, MAX, (int) mProgress, false);
				mRemoteViews.setTextViewText(R.id.tip, "下载:" + (int) mProgress + "%");
				mNotification.contentView = mRemoteViews;
				mNotification.contentIntent = mPendingIntent;
				mNotificationManager.notify(ID, mNotification);
				break;
			case MSG_DOWNLOAD_FILE:
				// Cleared here on the handler thread whether the download worked or not.
				sIsDownloading = false;
				mNotificationManager.cancel(ID);
				// msg.obj is the worker's Boolean result; true means the file was saved.
				if ((Boolean) msg.obj) {
					Toast.makeText(mActivity, R.string.more_check_version_being_installed, Toast.LENGTH_SHORT).show();
					// install runs one second after the toast is shown.
					postDelayed(new Runnable() {
						public void run() {
							install();
						}
					}, 1000);
				} else {
					Toast.makeText(mActivity, R.string.more_check_version_download_install_app_error,
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	public AppDownloader(Activity act) {
		mActivity = act;
		mNotificationManager = (NotificationManager) act.getSystemService(Activity.NOTIFICATION_SERVICE);
	}

	public boolean isDownloading() {
		return sIsDownloading;
	}

	/**
	 * 后台下载，完成后安装
	 * 
	 * @param sizeInMB 文件大小(M)，用来算进度
	 */
	public void download(final String url, final double sizeInMB) {
		// Set before the thread starts, so isDownloading reports true right away.
		sIsDownloading = true;
		mProgress = 0;
		mRemoteViews = new RemoteViews(mActivity.getPackageName(), R.layout.notification);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(mActivity, mActivity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Tapping the notification brings the calling activity's task to the front, as the
		// launcher would.
		mPendingIntent = PendingIntent.getActivity(mActivity, 0, intent, 0);
		mNotification.icon = R.drawable.loading;

		new Thread() {
			public void run() {
				// Turns the declared size into bytes; for example, 2 MB is 2097152.
				final double totalSize = sizeInMB * 1024 * 1024;
				boolean result = false;
				try {
					File cacheDir = FileUtil.getDownloadDir();
					result = FileUtil.downFile(url, cacheDir.getParent(), cacheDir.getName(),
							new FileUtil.OnDownloadingListener() {
								@Override
								public void onDownloading(int downloadedSize) {
									// Adds downloadedSize as a share of totalSize; with totalSize
									// 2097152, a value of 524288 adds 25 points.
									mProgress += downloadedSize / totalSize * 100;
									mHandler.sendEmptyMessage(MSG_PROGRESS);
								}

								@Override
								public void onDownloadComplete(String filePath) {
									// Written on the worker thread and read later by install on
									// the handler thread.
									mFilePath = filePath;
								}
							});
				} catch (MessageException e) {
					// A MessageException is logged and result stays false, so the failure toast is
					// shown.
					EvtLog.e(TAG, mActivity.getString(R.string.more_check_version_download_file_error) + e.getMessage());
				}
				// Sent after both success and a MessageException, so the flag and the notification
				// get reset in both cases.
				mHandler.obtainMessage(MSG_DOWNLOAD_FILE, result).sendToTarget();
			}
		}.start();
	}

	/**
	 * 安装下载的apk
	 */
	private void install() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the saved file with the package-archive MIME type so the system installer
			// handles it.
			intent.setDataAndType(Uri.fromFile(new File(mFilePath)), "application/vnd.android.package-archive");
			mActivity.startActivity(intent);
		} catch (Exception e) {
			EvtLog.w(TAG, e);
		}
	}
}
