/*
 * Shows a confirmation dialog for one downloadable app, downloads its APK in the background with a
 * progress notification, and then opens the package installer. The constructor looks up the app
 * item, and doNewApp either shows a toast when none is found or builds the notification views and
 * the dialog. The dialog's download button checks external storage and the network, then calls
 * downFile. downFile runs on a worker thread and updates the shared mProgress, which mHandleBar
 * paints into the notification; it posts a single result message to mHandler. On success, mHandler
 * cancels the notification and starts install after a short pause, using the mFilePath recorded
 * when the download completed. doNewApp must run before downFile, because both handlers use the
 * RemoteViews and PendingIntent it creates.
 */
package com.garrato.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.FileUtil;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.NetUtil;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.model.AppItem;
import com.garrato.service.AppListService;

import java.io.File;

/**
 * 确认Apk下载对话框
 */
public class DownAppDlg {
    private Activity mActivity;
    private AppItem mAppItem;
    private Dialog mDownDlg;
    private NotificationManager mNotificationManager;
    /**
     * A single Notification object is reused for every progress update and is posted under ID.
     */
    private Notification mNotification = new Notification();
    // 下载Apk的状态
    private final static int mDownloadApp = 1;
    public final static int ID = 1;
    /**
     * 应用程序下载进度
     */
    private double mProgress;
    /**
     * ApK下载状态
     */
    private boolean mIsDownloading;
    private String mMobileType;
    private String mAppSign;
    /**
     * Path of the downloaded APK. It is set in onDownloadComplete, read by install, and stays null
     * until a download completes.
     */
    private String mFilePath;
    private final static int MAX = 100;

    private RemoteViews mRemoteViews;
    private Intent mIntent;
    private PendingIntent mPendingIntent;

    private ImageView mAppicon;

    private static String TAG = "DownAppDlg";

    /**
     * Handles messages on the thread that constructed this object. Each download callback sends an
     * empty message here, which repaints the notification's bar and percent text from mProgress.
     */
    private Handler mHandleBar = new Handler() {
        public void handleMessage(Message message) {
            // For example, a computed mProgress of 100.4 is stored and shown as 100.
            if (mProgress > MAX)
                mProgress = MAX;
            mRemoteViews.setProgressBar(R.id.progressBar, MAX, (int) mProgress, false);
            mRemoteViews.setTextViewText(R.id.tip, "下载:" + (int) mProgress + "%");

            mNotification.contentView = mRemoteViews;
            mNotification.contentIntent = mPendingIntent;
            mNotificationManager.notify(ID, mNotification);
            super.handleMessage(message);
        }

    };

    /**
     * Receives the one result message from downFile. Its msg.obj is the Boolean returned by
     * FileUtil.downFile.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case mDownloadApp:
                    boolean downloadOk = (Boolean) msg.obj;
                    if (downloadOk) {
                        mRemoteViews.setProgressBar(R.id.progressBar, MAX, MAX, false);
                        mRemoteViews.setTextViewText(R.id.tip, "Download:" + MAX + "%");
                        // Once the file is complete, the progress notification is removed.
                        mNotificationManager.cancel(ID);
                        Toast.makeText(mActivity,
                                R.string.more_check_version_being_installed, Toast.LENGTH_SHORT).show();

                        // A worker thread waits one second before calling install. If the wait is
                        // interrupted, the interruption is logged and install still runs.
                        new Thread() {
                            public void run() {
                                try {
                                    sleep(1000);
                                }
                                catch (InterruptedException e) {
                                    EvtLog.e(TAG, e);
                                }
                                install();
                            }
                        }.start();
                    }
                    else {
                        Toast.makeText(mActivity,
                                R.string.more_check_version_download_install_app_error,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

    };

    /**
     * Created while this object is constructed, so it posts to that thread's looper. The image
     * listener uses it to set the icon bitmap on that thread.
     */
    Handler h = new Handler();

    CachedImageLoader.GetImageListener listener = new CachedImageLoader.GetImageListener() {

        @Override
        public void onGetImage(final String url, final Bitmap bmp) {
            h.post(new Runnable() {

                @Override
                public void run() {
                    if (null != bmp) {
                        mAppicon.setImageBitmap(bmp);
                    }
                    else {
                        EvtLog.e("ImageLoader", "getView, listener, bmp == null, " + url, false);
                    }
                }
            });

        }
    };

    /**
     * The app item is fetched right away, so doNewApp only has to check it for null. The caller
     * supplies the notification manager.
     */
    public DownAppDlg(Activity con, String mobileType, String appSign, NotificationManager nmManager) {
        mMobileType = mobileType;
        mAppSign = appSign;
        mActivity = con;
        mNotificationManager = nmManager;
        getAppDetail();
    }

    public String getRes(int r) {
        return mActivity.getResources().getString(r);
    }

    /**
     * 获取Apk相应的数据
     */
    public void getAppDetail() {
        // A null result makes doNewApp show a no-response toast instead of the dialog.
        mAppItem = AppListService.instance().getAppItem(mMobileType, mAppSign);
    }

    /**
     * 绘制UI界面
     */
    public void doNewApp() {
        if (null == mAppItem) {
            Toast.makeText(
                    mActivity,
                    R.string.more_apps_request_no_response_prompt, Toast.LENGTH_SHORT).show();
        }
        else {
            mRemoteViews = new RemoteViews(mActivity.getPackageName(), R.layout.app_download);
            mRemoteViews.setTextViewText(R.id.app_download_title, mAppItem.AppName + "下载中...");
            mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification relaunches the class of the owning activity as a launcher
            // intent, with NEW_TASK and RESET_TASK_IF_NEEDED flags.
            mIntent.setClass(mActivity, mActivity.getClass());
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mPendingIntent = PendingIntent.getActivity(mActivity, 0, mIntent, 0);

            // 创建对话框
            mDownDlg = new Dialog(mActivity, R.style.custom_dlg_notitle);
            mDownDlg.setContentView(R.layout.down_appdlg);
            mDownDlg.setCancelable(true);

            mAppicon = (ImageView) mDownDlg.findViewById(R.id.more_app_dlg_img);
            // When offline, the placeholder image is set directly. When online, the loader uses
            // the same placeholder and calls listener with the fetched bitmap, or with null.
            if (!NetUtil.isNetworkAvailable()) {
                mAppicon.setImageResource(R.drawable.image_thumb_background);
            }
            else {
                ImageLoader.instance(GlobalApplication.CONTEXT).displaySmallImage(0, mAppicon, null, mAppItem.AppLogoPath, R.drawable.image_thumb_background, "downAppDlg", listener);
            }
            // 应用名
            TextView tvname = (TextView) mDownDlg.findViewById(R.id.more_app_dlg_tvname);
            StringBuffer sbname = new StringBuffer();
            Resources res = mActivity.getResources();
            sbname.append(res.getString(R.string.more_apps_download_dlg_tv_name));
            sbname.append(mAppItem.AppName);
            tvname.setText(sbname.toString());
            // 应用尺寸
            TextView tvsize = (TextView) mDownDlg.findViewById(R.id.more_app_dlg_tvsize);
            StringBuffer sbsize = new StringBuffer();
            sbsize.append(res.getString(R.string.more_apps_download_dlg_tv_size));
            sbsize.append(mAppItem.AppSize);
            // AppSize is shown in megabytes, and downFile parses the same string to compute the
            // total byte count.
            sbsize.append("M");
            tvsize.setText(sbsize.toString());

            // 应用简述
            TextView tvDescription = (TextView) mDownDlg.findViewById(R.id.more_app_dlg_tvdescription);
            tvDescription.setText(mAppItem.AppDescription);

            // 下载按钮，激活下载
            Button btnDown = (Button) mDownDlg.findViewById(R.id.btn_more_app_dlg_download);
            btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 开始下载

                    // Two checks must pass before downloading: external storage mounted, then a
                    // network available. If either fails, a toast explains why and the dialog
                    // stays open.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // 没有SDCARD
                        Toast.makeText(mActivity, R.string.more_check_version_no_sdcard, Toast.LENGTH_LONG).show();
                    }
                    else if (!NetUtil.isNetworkAvailable()) {
                        Toast.makeText(mActivity, R.string.network_is_available, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The icon must be set before mHandleBar first posts this Notification.
                        mNotification.icon = R.drawable.loading;
                        downFile(mAppItem);
                        // The dialog closes at once, and progress continues in the notification.
                        mDownDlg.cancel();
                    }
                }
            });

            // 取消按钮，取消弹框
            Button btnCancel = (Button) mDownDlg.findViewById(R.id.btn_more_app_dlg_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDownDlg.cancel();
                }
            });
            // 显示对话框
            mDownDlg.show();
        }
    }

    /**
     * 下载文件
     */
    void downFile(final AppItem aItem) {
        // A request made while mIsDownloading is true only shows a toast.
        if (mIsDownloading) {
            Toast.makeText(mActivity.getBaseContext(), R.string.more_apps_is_downloading, Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {

                    // 文件缓存
                    File cacheDir = FileUtil.getDownloadDir();
                    // Set on the worker thread. It is cleared in onDownloadComplete or when a
                    // MessageException is caught.
                    mIsDownloading = true;
                    mProgress = 0;
                    // The download directory is passed as its parent path plus its own name. The
                    // Boolean this call returns is then sent to mHandler.
                    boolean result = FileUtil.downFile(aItem.AppUrl, cacheDir.getParent(), cacheDir.getName(),
                            new FileUtil.OnDownloadingListener() {

                                @Override
                                public void onDownloading(int progressInByte) {
                                    // Each callback adds progressInByte as a share of AppSize
                                    // megabytes. With AppSize "2", totalSize is 2,097,152 bytes,
                                    // so a callback of 104,858 adds about 5 to mProgress.
                                    Double totalSize = Double.parseDouble(mAppItem.AppSize) * 1024 * 1024;
                                    mProgress = ((progressInByte / totalSize) * 100 + mProgress);
                                    EvtLog.d(TAG, "mProgress:" + mProgress);
                                    Message message = new Message();
                                    mHandleBar.sendMessage(message);
                                }

                                @Override
                                public void onDownloadComplete(String filePath) {
                                    mFilePath = filePath;
                                    mIsDownloading = false;
                                }
                            });

                    Message message = new Message();
                    message.what = mDownloadApp;
                    message.obj = result;
                    mHandler.sendMessage(message);
                }
                catch (MessageException e) {
                    final String message = getRes(R.string.more_check_version_download_file_error) + e.getMessage();
                    mIsDownloading = false;
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mActivity.getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 安装APK
     */
    private void install() {
        try {
            // mFilePath comes from onDownloadComplete. If it is still null, new File throws and
            // the catch below logs the exception.
            File cacheDir = new File(mFilePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            EvtLog.d(TAG, "apk path: " + cacheDir.getPath());

            // 设置intent的file与MimeType
            intent.setDataAndType(Uri.fromFile(cacheDir), "application/vnd.android.package-archive");
            mActivity.startActivity(intent);
        }
        catch (Exception e) {
            EvtLog.e(TAG, e);
        }
    }
}
