/*
 * Shows a download dialog for one app, found by its sign string, and starts that app's download.
 * The constructor looks up the AppInfo through AppInfoService and creates an AppDownloader.
 * downAppInfo then builds the dialog from that info, or shows a toast when the lookup returned
 * null. The icon loads asynchronously and is set on the UI thread. The download button checks
 * storage, network and size before it passes the URL to the downloader.
 */
package com.rallefen.framework.business.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.business.R;
import com.rallefen.framework.business.model.AppInfo;
import com.rallefen.framework.business.service.AppInfoService;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;

/**
 * 根据下载app的信息来显示相应的下载框
 * 如果用户点击确定下载然后就开始进行下载dlg.cancel()
 **/
public class DownAppItemService {
	private Dialog mDownDlg;
	private ImageView appicon;
	private Activity mAct;
	private static final String TAG = "DownAppItemService";
	private AppInfo mAppItem;
	private AppDownloader mDownloader;
	private String mAppSign;

	/**
	 * The lookup runs on the calling thread while the object is being built.
	 */
	public DownAppItemService(Activity act, String appSign) {
		mAct = act;
		mAppSign = appSign;
		getAppDetail(mAppSign);
	}

	/**
	 * Replaces both the app info and the downloader, so calling this again drops the previous
	 * downloader instance.
	 */
	public void getAppDetail(String appSign) {
		mAppItem = AppInfoService.instance().getAppInfo(appSign);
		mDownloader = new AppDownloader(mAct);
	}

	public void downAppInfo() {
		if (mAppItem == null) {
			Toast.makeText(mAct, R.string.more_apps_request_no_response_prompt, Toast.LENGTH_SHORT).show();
		} else {
			mDownDlg = new Dialog(mAct, R.style.custom_dlg_notitle);
			mDownDlg.setContentView(R.layout.down_appdlg);
			mDownDlg.setCancelable(true);
			appicon = (ImageView) mDownDlg.findViewById(R.id.more_app_dlg_img);
			// The placeholder drawable is shown until the image loader returns a bitmap.
			ImageLoader.instance(PDWApplicationBase.CONTEXT).displaySmallImage(0, null, null, mAppItem.AppLogoPath, R.drawable.image_thumb_background,
					"DownappItemService", new CachedImageLoader.GetImageListener() {
						@Override
						public void onGetImage(String url, final Bitmap bmp) {
							// The bitmap is posted to the UI thread before the ImageView is
							// touched, because the callback's thread is not assumed.
							mAct.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A null bitmap, such as from a failed load, leaves the
									// placeholder in place.
									if (null == bmp) {
										appicon.setImageResource(R.drawable.image_thumb_background);
									} else {
										appicon.setImageBitmap(bmp);
									}
								}
							});
						}
					});
			TextView tvname = (TextView) mDownDlg.findViewById(R.id.more_app_dlg_tvname);
			StringBuffer sbname = new StringBuffer();
			Resources res = mAct.getResources();
			sbname.append(res.getString(R.string.more_apps_download_dlg_tv_name));
			sbname.append(mAppItem.AppName);

			tvname.setText(sbname.toString());
			TextView tvsize = (TextView) mDownDlg.findViewById(R.id.more_app_dlg_tvsize);
			StringBuffer sbsize = new StringBuffer();
			sbsize.append(res.getString(R.string.more_apps_download_dlg_tv_size));
			sbsize.append(mAppItem.AppSize);
			// For example, AppSize "3.2" is shown as the size label followed by "3.2M".
			sbsize.append("M");
			tvsize.setText(sbsize.toString());
			EvtLog.d(TAG, sbsize.toString());
			TextView tvDescription = (TextView) mDownDlg.findViewById(R.id.more_app_dlg_tvdescription);
			tvDescription.setText(mAppItem.AppDetails);
			Button btnDown = (Button) mDownDlg.findViewById(R.id.btn_more_app_dlg_download);
			btnDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks run in order: external storage is mounted, the network is available,
					// the size is known. The first failing check shows a toast and leaves the
					// dialog open.
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(mAct, R.string.more_check_version_no_sdcard, Toast.LENGTH_LONG).show();
					} else if (!NetUtil.isNetworkAvailable()) {
						Toast.makeText(mAct, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
					} else if (null != mAppItem.AppSize) {
						if (mDownloader.isDownloading()) {
							// The running download is kept, and the dialog still closes below.
							Toast.makeText(mAct, R.string.more_apps_is_downloading, Toast.LENGTH_SHORT).show();
						} else {
							// AppSize must parse as a number; it becomes the size value passed to
							// the downloader.
							mDownloader.download(mAppItem.AppUrl, Double.parseDouble(mAppItem.AppSize));
						}
						mDownDlg.cancel();
					}

				}
			});
			Button btnCancel = (Button) mDownDlg.findViewById(R.id.btn_more_app_dlg_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDownDlg.cancel();
				}
			});
			mDownDlg.show();
		}
	}
}
