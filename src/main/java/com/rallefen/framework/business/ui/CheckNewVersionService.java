/*
 * Checks a server for a newer app version in the background, reports the result to a listener, and
 * can then show an upgrade dialog that starts a download. checkUpgrade starts a CheckUpgradeTask
 * under mUpgradeLock, and only when no task is running, no version info is held and the downloader
 * is idle. The task stores the server's answer in mVersion and, on the UI thread, calls
 * onNeedUpgrade or onNoNeedUpgrade. doNewVersionUpgrade reads mVersion, so it needs a finished
 * check that found a new version. doAfterUpgradeTask clears the task and version under the lock,
 * which lets the next checkUpgrade call start a new check.
 */
package com.rallefen.framework.business.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.rallefen.framework.app.BottomTab;
import com.rallefen.framework.business.R;
import com.rallefen.framework.business.model.VersionInfo;
import com.rallefen.framework.business.service.AppInfoService;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.PackageUtil;

/**
 * 检查版本升级的对话框
 */
public class CheckNewVersionService {

    private static final String TAG = "CheckNewVersionDlg";
    /**
     * 版本升级信息
     */
    private VersionInfo mVersion;
    /**
     * 弹出升级框
     */
    private Dialog mUpdateDlg;
    private Activity mActivity;
    /**
     * 新版本检查监听给更新好提示用户
     */
    private NewVersionListener mListener;
    private NotificationManager mNotificationManager;
    private Notification mNotification = new Notification();
    private Intent mIntent;
    /**
     * Built in doNewVersionUpgrade from mIntent, a launcher intent that reopens the current
     * activity's class.
     */
    private PendingIntent mPendingIntent;
    private RemoteViews mRemoteViews;
    private double mProgress;
    public static final int ID = 1;
    /**
     * 当前正在检查升级的任务
     */
    private CheckUpgradeTask mUpgradeTask;
    /**
     * Zero-length array used only as the monitor that guards mUpgradeTask and mVersion in
     * checkUpgrade and doAfterUpgradeTask.
     */
    private byte[] mUpgradeLock = new byte[0];
    private static final int mDownloadFile = 1;
    private static final int MAX = 100;
    /**
     * Its isDownloading state blocks new checks, so no check starts while an update download is
     * running.
     */
    private AppDownloader mDownloader;

    /**
     * onNeedUpgrade gets true when the server's VersionRequest is "1", the forced-update case that
     * the dialog and doUpgradeLater also test.
     */
    public interface NewVersionListener {
        void onNeedUpgrade(boolean isMust);

        void onNoNeedUpgrade();
    }

    /**
     * The activity is used for resources, the dialog, the notification service and the downloader,
     * so it must stay alive while checks and dialogs run.
     */
    public CheckNewVersionService(Activity act, NewVersionListener listener) {
        mActivity = act;
        mNotificationManager = (NotificationManager) act.getSystemService(Activity.NOTIFICATION_SERVICE);
        mListener = listener;
        mDownloader = new AppDownloader(mActivity);
    }

    /**
     * 从资源文件中获取字符串
     *
     * @param resId 字符串资源id
     * @return 对应的字符串
     */
    private String getResourceString(int resId) {
        return mActivity.getResources().getString(resId);
    }

    /**
     * 获取当前软件的版本号
     *
     * @return 返回当前软件的版本号，失败返回""(空字符串)
     */
    private String getCurrentVersionName() {
        String currentVersionName = "";
        try {
            // On failure the empty string is still sent to the server as the current version.
            currentVersionName = PackageUtil.getVersionName();
        } catch (PackageManager.NameNotFoundException e) {
            EvtLog.e(TAG, e);
        }
        return currentVersionName;
    }

    public void checkUpgrade(){
        EvtLog.d(TAG,"checkUpgrade");
        synchronized (mUpgradeLock){
            EvtLog.d(TAG,("task" + mUpgradeTask +", mVersion" + mVersion + ", mDowloader" +mDownloader.isDownloading()));
            // All three must hold. For example, after onNeedUpgrade mVersion stays set, so
            // repeated calls do nothing until a dialog button or the back key resets it.
            if(null == mUpgradeTask && null == mVersion && !mDownloader.isDownloading()){
                mUpgradeTask = new CheckUpgradeTask();
                mUpgradeTask.execute();
                EvtLog.d(TAG, "checkUpgrade task");
            }
        }
        // This runs outside the lock, so the logged values may already have changed.
        EvtLog.d(TAG,"checkUpgrade end, " +(null==mUpgradeTask)+ ", " + (null==mVersion)+ ", " + (!mDownloader.isDownloading()));
    }

    private boolean isNeedToUpgrade(){
        // A null result or an empty VersionNo counts as "no upgrade". Only a non-empty version
        // number counts as a newer version.
        if(null != mVersion && null != mVersion.VersionNo && !"".equals(mVersion.VersionNo))
        {
            return true;
        }
        return false;
    }

    /**
     * 弹出新版本升级对话框
     */
    public void doNewVersionUpgrade() {
        EvtLog.d(TAG, "doNewVersionUpgrade");

        mUpdateDlg = new Dialog(mActivity, R.style.custom_dlg_notitle);
        mUpdateDlg.setContentView(R.layout.new_version);
        mUpdateDlg.setCancelable(true);
        TextView tvMessage = (TextView) mUpdateDlg.findViewById(R.id.new_version_id_tv_version_id);
        TextView tvTitle =(TextView)mUpdateDlg.findViewById(R.id.dlg_title_text);
        StringBuffer sb = new StringBuffer();
        sb.append(getResourceString(R.string.more_check_newversion_dlg_newest_version));
        if(null != mVersion && null !=  mVersion.VersionNo){
        }else{
            EvtLog.d(TAG,"doNewVersionUpgrade, " +(null==mVersion));
        }

        sb.append(mVersion.VersionNo);
        tvMessage.setText(sb.toString());
        TextView tvSize = (TextView) mUpdateDlg.findViewById(R.id.new_version_tv_version_size);
        StringBuffer sbSize = new StringBuffer();
        sbSize.append(getResourceString(R.string.more_check_newversion_dlg_version_size));
        // The size is shown as the server text plus a unit. For example, AppSize "12.5" displays
        // the size label followed by "12.5M".
        sbSize.append(mVersion.AppSize);
        tvSize.setText(sbSize.toString());
        tvSize.append("M");
        TextView tvDescript = (TextView)mUpdateDlg.findViewById(R.id.more_check_newversion_dlg_descript);
        String detailVerSion = mVersion.Details;
        tvDescript.setText(detailVerSion);

        Button btnUpdate = (Button) mUpdateDlg.findViewById(R.id.btn_new_version_update_pdw_update);
        Button btnUpdateLater = (Button) mUpdateDlg.findViewById(R.id.btn_new_version_update_pdw_update_later);

        // A VersionRequest of "1" marks a forced update. Only the labels and title change here;
        // the forced behaviour itself is in doUpgradeLater.
        if( mVersion.VersionRequest.equals("1")){
            //强制更新
            btnUpdate.setText(getResourceString(R.string.more_check_newversion_btn_must_update));
            btnUpdateLater.setText(getResourceString(R.string.more_check_newversion_btn_must_update_later));
            tvTitle.setText(getResourceString(R.string.more_check_newversion_must_update_dlg_title));
        }
        //创建通知
        mRemoteViews = new RemoteViews(mActivity.getPackageName(), R.layout.notification);
        //创建PendingIntent
        mIntent = new Intent(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntent.setClass(mActivity, mActivity.getClass());
        // NEW_TASK is needed because the PendingIntent may be fired from outside an activity
        // context. RESET_TASK_IF_NEEDED brings back the app's existing task.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mPendingIntent = PendingIntent.getActivity(mActivity, 0,
                mIntent, 0);

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, then the download starts or the state is reset.
                mUpdateDlg.cancel();
                doUpgradeNow();
            }
        });

        btnUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdateDlg.cancel();
                //之后更新
                doUpgradeLater();
            }
        });
        // Back is handled like "later", so in a forced update pressing back also ends the process.
        mUpdateDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mUpdateDlg.cancel();
                    doUpgradeLater();
                }
                // Returning false lets the dialog still handle the key in its usual way.
                return false;
            }
        });
        mUpdateDlg.show();
   }

    /**
     * 现在升级
     */
    private void doUpgradeNow() {
        EvtLog.d(TAG, "doUpgradeNow");
        if (null == mVersion) {
            //如果没有版本信息,直接重置
            doAfterUpgradeTask();
        } else {
            // AppSize must be a numeric string such as "12.5", because Double.parseDouble throws
            // on other text.
            mDownloader.download(mVersion.DownloadUrl, Double.parseDouble(mVersion.AppSize));
            EvtLog.d(TAG,"downloading");
            // State is reset as soon as the download starts. Later checks are then held off by the
            // downloader's isDownloading instead of by mVersion.
            doAfterUpgradeTask();
        }
    }

    /**
     * 之后升级
     */
    private void doUpgradeLater() {

        // Without version info or a request flag, it returns without resetting any state.
        if(null == mVersion || null == mVersion.VersionRequest){
            return;
        }
        // When a forced update is declined, the process is killed, so the reset below is never
        // reached in that case.
        if(mVersion.VersionRequest.equals("1")){
            //强制更新但用户选择不更新，结束进程
            android.os.Process.killProcess(android.os.Process.myPid()); 

        }

        EvtLog.d(TAG, "doUpgradeLater");
        doAfterUpgradeTask();
    }

    /**
     * 升级任务完成,重置变量数据
     */
    private void doAfterUpgradeTask() {
        EvtLog.d(TAG, "doAfterUpgradeTask");
        synchronized (mUpgradeLock) {
            mUpgradeTask = null;
            mVersion=null;
        }
    }

    /**
     * 从服务器检查新版本的异步任务
     */
    private class CheckUpgradeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * 到服务器获取最新的版本信息
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isGetVersionOk=true;
            try {
                EvtLog.d(TAG, "取数据");
               // The result is written from the background thread and read later in onPostExecute
               // on the UI thread.
               mVersion=AppInfoService.instance().getNewVersionFromServer(getCurrentVersionName());   
            } catch (Exception e) {
                EvtLog.e(TAG, e);
                //CMCC的网络下是否异常信息
                EvtLog.d(TAG,"CMCC网络下是否异常信息");
                // Clearing mVersion together with returning false makes onPostExecute take the
                // network-error branch.
                mVersion=null;
                isGetVersionOk=false;
            }
            return isGetVersionOk;
        }

        @Override
        protected void onPostExecute(Boolean result) {            
            EvtLog.d(TAG,("mVersion :"+(mVersion == null?"get version null":mVersion.VersionNo)));
            if(result)
            {
                if(isNeedToUpgrade())
                {
                    // mVersion is left set so doNewVersionUpgrade can read it; it is cleared only
                    // after the user answers the dialog.
                    mListener.onNeedUpgrade(mVersion.VersionRequest.equals("1"));
                }
                else
                {
                    mListener.onNoNeedUpgrade();
                    // With no upgrade there is nothing left to show, so the state is reset at
                    // once.
                    doAfterUpgradeTask();
                }
            }   
            else 
            {
                    EvtLog.d(TAG, "弹出提示");
                    //提示用户网络不可用
                    BottomTab.toast(mActivity.getString(R.string.network_is_not_available));
                    // After a failed check the state is reset, so the next checkUpgrade call can
                    // try again.
                    doAfterUpgradeTask();
            }
        }
    }
}
