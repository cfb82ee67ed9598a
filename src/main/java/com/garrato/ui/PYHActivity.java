/*
 * Hosts the app's bottom-tab shell and its app-wide startup and shutdown work. On creation it
 * starts both location services and the ThreadRunService loop, and listens for connectivity
 * changes. When a network is available it also checks for an upgrade and, two seconds later, the
 * current city, before building four tabs. A connectivity broadcast starts the automatic coupon
 * download when wifi is enabled and the setting is on, and a separate animation broadcast flies a
 * star image from a given point toward the favorite tab's icon. On destroy it stops the thread
 * loop, cancels the download notification, closes both database managers and kills the process.
 */
package com.garrato.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallefen.framework.app.BottomTab;
import com.rallefen.framework.business.service.AppSettingService;
import com.rallefen.framework.business.service.LocationService;
import com.rallefen.framework.business.service.PositionLocationService;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.util.UIUtil;
import com.garrato.R;
import com.garrato.service.CheckCurrentCityService;
import com.garrato.service.CheckNewVersionService;
import com.garrato.service.CouponAutoGetService;
import com.garrato.service.ThreadRunService;
import com.garrato.util.DBUtil;

public class PYHActivity extends BottomTab {
	private static final String TAG = "PYHActivity";
	
	/**
	 * Id of the notification that onDestroy cancels.
	 */
	private static final int NOTIFICATION_ID_DOWN = 1000;
	private NotificationManager mNotificationManager;
	private DisplayMetrics mDisplayMetrics;
	/**
	 * Filter for mGlobalReceiver. onCreate adds only the connectivity action to it.
	 */
	protected final IntentFilter mIntentFilter = new IntentFilter();

	private static PYHActivity INSTANCE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both location services begin locating at once, with this activity as context.
		LocationService.instance().startLocateTask(this);
		PositionLocationService.instance().startLocateTask(this);
		
		// KeepGoing is set true before start(). onDestroy sets it back to false, and that is the
		// only stop signal this class gives the service.
		ThreadRunService.instance(this).KeepGoing = true;
		ThreadRunService.instance(this).start();

		// Because only the connectivity action is registered, mGlobalReceiver runs on every
		// connectivity change, and the wifi test happens inside the receiver.
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mGlobalReceiver, mIntentFilter);

		INSTANCE = this;
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mDisplayMetrics = getResources().getDisplayMetrics();

		// The upgrade and city checks run only if a network is available at creation.
		// mGlobalReceiver does not retry them when the connection appears later.
		if (NetUtil.isNetworkAvailable()) {
			new CheckNewVersionService(this, mNotificationManager)
			        .checkUpgrade(false);
			
			// The task sleeps two seconds off the UI thread, then calls the city check from
			// onPostExecute on the UI thread.
			new CheckCityTask().execute(true);
		}
		
		// The star image is created hidden and added to mALayout, a layout from the base class.
		// AniBroadCast makes it visible only for the length of one animation.
		mIViewStar = new ImageView(this);
		mALayout.addView(mIViewStar, LayoutParams.WRAP_CONTENT);
		mIViewStar.setImageResource(R.drawable.collect_button_normal);
		mIViewStar.setVisibility(View.GONE);
		
		EvtLog.d(TAG, "mIViewStar" + mIViewStar);

		// addTabs must run after the star exists, and mImgCollect is assigned inside it. An
		// animation broadcast handled before this point would find mImgCollect still null.
		addTabs();
		
		// Animation broadcasts carry the start point in the animation_x and animation_y int
		// extras, which default to 0 when absent.
		IntentFilter filter = new IntentFilter("com.garrato.intent.action.animation");
		registerReceiver(new AniBroadCast(), filter);
	}

	@Override
	protected void onDestroy() {
		// Runs in this order: the loop flag is cleared, the notification is cancelled, both data
		// managers are closed, and then super.onDestroy runs. killProcess comes last because
		// nothing after it executes.
		ThreadRunService.instance(this).KeepGoing = false;
		mNotificationManager.cancel(NOTIFICATION_ID_DOWN);
		DBUtil.getDataManager().lastClose();
		com.rallefen.framework.business.util.DBUtil.getDataManager().lastClose();
		super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	
	private String mTagCoupon = "coupon";
	private String mTagFavorite = "favorite";
	private String mTagDownload = "download";
	private String mTagMore = "more";

	/**
	 * Builds the coupon, favorite, download and more tabs in that order. Each one comes from a
	 * freshly inflated tabwidget_custom view with its own icon and label. The favorite icon is
	 * kept in mImgCollect because AniBroadCast reads its window position as the star's target.
	 */
	private void addTabs() {

		setTabsBackground(R.drawable.navigation_tabhost_bk);
		
		View view = getLayoutInflater().inflate(R.layout.tabwidget_custom, null);
		view.setBackgroundResource(R.drawable.navigation_bk);
		ImageView img = (ImageView) view.findViewById(R.id.widget_img);
		img.setBackgroundResource(R.drawable.tab_coupon);
		// Only the coupon icon copies its parent's drawable state, so it alone changes with the
		// tab view's pressed or selected state.
		img.setDuplicateParentStateEnabled(true);
		TextView tv = (TextView) view.findViewById(R.id.widget_tv);
		tv.setText(R.string.navigation_coupon);
		
		addOneTab(mTagCoupon, view, CouponActivity.class);
		
		
		view = getLayoutInflater().inflate(R.layout.tabwidget_custom, null);
		view.setBackgroundResource(R.drawable.navigation_bk);
		mImgCollect = (ImageView) view.findViewById(R.id.widget_img);
		mImgCollect.setBackgroundResource(R.drawable.tab_favorite);
		tv = (TextView) view.findViewById(R.id.widget_tv);
		tv.setText(R.string.navigation_favorite);
		addOneTab(mTagFavorite, view, CollectActivity.class);
		


		view = getLayoutInflater().inflate(R.layout.tabwidget_custom, null);
		view.setBackgroundResource(R.drawable.navigation_bk);
		img = (ImageView) view.findViewById(R.id.widget_img);
		img.setBackgroundResource(R.drawable.tab_download);
		tv = (TextView) view.findViewById(R.id.widget_tv);
		tv.setText(R.string.navigation_download);
		addOneTab(mTagDownload, view, DownloadActivity.class);
		
		
		view = getLayoutInflater().inflate(R.layout.tabwidget_custom, null);
		view.setBackgroundResource(R.drawable.navigation_bk);
		img = (ImageView) view.findViewById(R.id.widget_img);
		img.setBackgroundResource(R.drawable.tab_more);
		tv = (TextView) view.findViewById(R.id.widget_tv);
		tv.setText(R.string.navigation_more);
		addOneTab(mTagMore, view, MoreActivity.class);

		EvtLog.d(TAG, "add tabs end");
	}

	/**
	 * Starts CouponAutoGetService only when three conditions hold: wifi is enabled, the
	 * auto-download setting is on, and the service's static mDownThreadnRun flag shows no download
	 * running. Any exception from starting it is logged and swallowed, so the receiver itself does
	 * not throw.
	 */
	protected BroadcastReceiver mGlobalReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			EvtLog.d(TAG, "Action: " + intent.getAction());

			// start the automatic coupon download when wifi is enabled
			WifiManager wm = (WifiManager) context
			        .getSystemService(Context.WIFI_SERVICE);
			if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				Boolean isAutoDownload = AppSettingService.instance()
				        .isAutoDownload();

				try {
					if (isAutoDownload
							&& !CouponAutoGetService.mDownThreadnRun) {
						EvtLog.d(TAG, "PYHActivity  onReceive: isAutoDownload:"
						        + isAutoDownload + " isThreadRun:"
						        + CouponAutoGetService.mDownThreadnRun);
						CouponAutoGetService.instance(mHandler).downLoadStart();
					}
				} catch (Exception e) {
					EvtLog.w(TAG, e);
				}
			}
		}
	};

	private ImageView mIViewStar;
	private ImageView mImgCollect;
	
	/**
	 * Window position of the favorite icon, recomputed on each animation broadcast.
	 */
	private int mToXDelta;
	private int mToYDelta;
	
	/**
	 * Receives the animation broadcast and plays one star flight per broadcast. It places the star
	 * near the start point, measures where the star and the favorite icon sit in the window, and
	 * then animates between those positions.
	 */
	class AniBroadCast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if("com.garrato.intent.action.animation".equals(action))
			{
				// Cancels any star animation still running, so a new broadcast restarts the flight
				// from the new point.
				mIViewStar.clearAnimation();
				int startX = intent.getIntExtra("com.garrato.intent.action.animation_x",0);
				int startY = intent.getIntExtra("com.garrato.intent.action.animation_y",0);
				
				EvtLog.d(TAG, "startX:"+startX+"startY:"+startY);
				// The left edge sits at the start x and the top edge 80dp above the start y. The
				// right and bottom edges mirror the start point's distance from the screen's right
				// and bottom edges. Example: on a 1080x1920 screen at density 3 (80dp = 240px), a
				// start of (200, 1000) gives layout(200, 760, 880, 920).
				int left = startX;
				int top = startY - UIUtil.dip2px(PYHActivity.this, 80);
				int right  = mDisplayMetrics.widthPixels  - startX;
				int bottom = mDisplayMetrics.heightPixels - startY;
				
				mIViewStar.layout(left, top, right , bottom);
				mIViewStar.setVisibility(View.VISIBLE);
				
				int[] mIViewStarLocation = new int[2];
				// Read after layout() so that it reflects the bounds just set. These coordinates
				// become the animation's starting delta.
				mIViewStar.getLocationInWindow(mIViewStarLocation);
				final int fromXDelta = mIViewStarLocation[0];
				final int fromYDelta = mIViewStarLocation[1];
				
				EvtLog.d(TAG, "fromXDelta:"+fromXDelta+"  fromYDelta:"+fromYDelta);
				
				int[] imgCollectLocation = new int[2];
				mImgCollect.getLocationInWindow(imgCollectLocation); 
				mToXDelta = imgCollectLocation[0];
				mToYDelta = imgCollectLocation[1];
				
				EvtLog.d(TAG, "toXDelta:"+mToXDelta+"  toYDelta:"+mToYDelta);
				// The four values are pixel offsets from the star's laid-out position. x runs from
				// fromXDelta to mToXDelta, and y runs from fromYDelta to the favorite icon's y
				// minus 30dp.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						fromXDelta, mToXDelta, fromYDelta, mToYDelta- UIUtil.dip2px(PYHActivity.this,30)); 
				translateAnimation.setInterpolator(new LinearInterpolator());
				translateAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						EvtLog.d(TAG, "动画开始");
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hides the star again. Since fillAfter is false, the view does not stay
						// drawn at the end position either.
						mIViewStar.setVisibility(View.GONE);
						mIViewStar.clearAnimation();
					}
				});
				
				// One linear flight lasts 800 ms.
				translateAnimation.setDuration(800);
				
				translateAnimation.setFillAfter(false);
				mIViewStar.startAnimation(translateAnimation);
			}
			
		}
		
	}
	
	


	/**
	 * Asks for confirmation before a download. The positive button starts CouponAutoGetService
	 * with mHandler and then dismisses the dialog; the negative button only dismisses it.
	 */
	private void showDialog() {
		String sure = getResources().getString(R.string.download_dialog_down_sure);
		String cancel = getResources().getString(R.string.download_dialog_down_cancel);
		new AlertDialog.Builder(this)
		        .setMessage(
		                getResources().getString(
		                        R.string.download_dialog_down_msg_confirm))
		        .setTitle(
		                getResources().getString(
		                        R.string.download_dialog_down_title))
		        .setPositiveButton(sure, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        CouponAutoGetService.instance(mHandler).downLoadStart();
				        dialog.dismiss();
			        }
		        }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
			        }
		        }).create().show();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it uses the main looper.
	 * This is the handler passed to CouponAutoGetService.instance.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Delays the city check by two seconds. onPostExecute runs the check whatever the Boolean
	 * result is.
	 */
	private class CheckCityTask extends AsyncTask<Boolean, Void, Boolean> {
		@Override
        protected Boolean doInBackground(Boolean... params) {
			try 
			{
				// wait 2s before checking the current city
				Thread.sleep(2000);
			} 
			catch (InterruptedException e) 
			{
				// An interrupted sleep is only logged. The task still returns true and the city
				// check still runs.
				EvtLog.e(TAG, e);
			}
	        return true;
        }
		
		protected void onPostExecute(Boolean result) {
			CheckCurrentCityService.instance(PYHActivity.this).check();
		}
		
	}
	
}
