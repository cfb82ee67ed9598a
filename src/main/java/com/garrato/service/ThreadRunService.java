/*
 * Runs a background loop that, while KeepGoing is true, refreshes base data from the server and
 * removes overdue coupons and cached images. It then sleeps three hours and may start an automatic
 * coupon download on Wi-Fi. The singleton holds the Activity passed on first creation. The inner
 * ChildClass uses that Activity to show a confirm dialog on the UI thread that starts the same
 * download. KeepGoing must be set to true before start(), because run() checks it first.
 */
package com.garrato.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.business.service.AppSettingService;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.PackageUtil;
import com.garrato.R;
import com.garrato.library.GlobalApplication;

import java.util.Date;

/**
 * Service of running thread in background
 * 
 */
public class ThreadRunService extends Thread
{
	public static final String TAG = "ThreadRunService";
	/**
	 * Defaults to false. Setting it to false stops the loop only after the current pass, which may
	 * include the full sleep.
	 */
	public boolean KeepGoing;
	private static ThreadRunService INSTANCE = null;
	/**
	 * 60 * 60 * 3 * 1000 = 10,800,000 ms, that is, three hours between passes.
	 */
	private final static int SLEEP_TIME = 60 * 60 * 3 * 1000;
	private static Context CONTEXT = GlobalApplication.CONTEXT;
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates the
	 * singleton, so instance() must first be called on a thread with a Looper; the Handler is
	 * passed on to CouponAutoGetService.
	 */
	private Handler mHandler = new Handler();
	private Activity mActivity;

	class ChildClass extends Activity
	{

		private void showDialog()
		{
			if (mActivity != null)
			{
				mActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{

						EvtLog.d(TAG, "ThreadRunService: ShowDialog()");

						String mDown_dialog_sure = PackageUtil
								.getString(R.string.download_dialog_down_sure);
						String mDown_dialog_cancel = PackageUtil
								.getString(R.string.download_dialog_down_cancel);
						AlertDialog dialog = new AlertDialog.Builder(mActivity)
								.setMessage(
										PackageUtil
												.getString(R.string.download_dialog_down_msg_confirm))
								.setTitle(
										PackageUtil
												.getString(R.string.download_dialog_down_title))
								.setPositiveButton(mDown_dialog_sure,
										new DialogInterface.OnClickListener()
										{
											// "确定"，启动后台下载线程
											public void onClick(
													DialogInterface dialog, int which)
											{
												// The flag keeps a second download from starting
												// while one is already running.
												if (!CouponAutoGetService.mDownThreadnRun)
												{
													EvtLog.d(TAG,
															"ThreadRunService: run CouponAutoGetService()");
													CouponAutoGetService
															.instance(mHandler)
															.downLoadStart();
												}
												dialog.dismiss();
											}
										})
								.setNegativeButton(mDown_dialog_cancel,
										new DialogInterface.OnClickListener()
										{
											// "取消"，不作任何操作
											public void onClick(
													DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
										}).create();
						dialog.show();
					}
				});
			}
		}
	}

	private ThreadRunService()
	{
		;
	}

	public static ThreadRunService instance(Activity act)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ThreadRunService();
			// The Activity is stored only on the first call; later calls return the existing
			// instance and ignore their argument.
			INSTANCE.mActivity = act;
		}

		return INSTANCE;
	}

	public void run()
	{
		// if KeepGoing, continue run
		while (KeepGoing)
		{
			try
			{
				try
				{
					// fetch base data from the server
					BaseDataService.instance().getBaseDataFromServer();
					EvtLog.d(TAG, "ThreadRunService: run getCityListFromServer()");
					// delete overdue coupons
					CouponService.instance().deleteOverdue();
					EvtLog.d(TAG, "ThreadRunService: run deleteOverdue()");
					// delete overdue cached image files
					Date dateNow = converToDate(BaseDataService.instance().getLastServerTime());
					ImageLoader.instance(CONTEXT).deleteOverdueFileCache(dateNow);
					EvtLog.d(TAG, "ThreadRunService: run deleteOverdueFileCache()");
				}
				catch (MessageException e)
				{
					EvtLog.e(TAG, e);
				}

				// The sleep comes after the cleanup, so the first pass runs at once and the Wi-Fi
				// check happens only after each three-hour wait.
				Thread.sleep(SLEEP_TIME);

				// start auto download when wifi is enabled
				Boolean bStart = AppSettingService.instance().isAutoDownload();
				if (bStart)
				{

					WifiManager wifiManager = (WifiManager) CONTEXT
							.getSystemService(Context.WIFI_SERVICE);

					// Both the auto-download setting and an enabled Wi-Fi state are required
					// before a download starts.
					if ((wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
							&& (!CouponAutoGetService.mDownThreadnRun))
					{
						EvtLog.d(TAG, "ThreadRunService: run CouponAutoGetService()");
						CouponAutoGetService.instance(mHandler).downLoadStart();
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep is logged, and the loop goes on to check KeepGoing again.
				EvtLog.e(TAG, e);

			}

			EvtLog.d(TAG, "HeartThread");
		}
	}

	/**
	 * Parses the leading date of a string shaped like "year-month-day time" and drops everything
	 * after the first space. Date takes a year offset from 1900 and a zero-based month, so month
	 * "05" becomes 4. The result is midnight, local time, of that day.
	 */
	private Date converToDate(String dateString)
	{
		String[] strTemp = dateString.split(" ");
		String[] str = strTemp[0].split("-");

		int year = Integer.parseInt(str[0]);
		int month = Integer.parseInt(str[1]);
		int date = Integer.parseInt(str[2]);
		return new Date(year - 1900, month - 1, date);
	}
}
