/*
 * Settings screen with two switches, one for automatic coupon download and one for image display
 * mode. Each switch starts from the value stored in AppSettingService and saves every change back
 * to it. Turning auto-download on tries to start the download when wifi is enabled and looks up a
 * city if none is known. Turning it off pauses the automatic download only when no manual download
 * is running. Changing the display mode sends the picture-display broadcast.
 */
package com.garrato.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.AppSettingService;
import com.rallefen.framework.business.service.LocationService;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.widget.SlipButton;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.service.CouponAutoGetService;

public class SystemSettingActivity extends PdwActivityBase {
	private static String TAG = "SystemSettingActivity";
	private SlipButton mWifiSlipBtn;
	/**
	 * Code passed to downStop when the auto-download switch is turned off.
	 */
	private final int DOWN_Pause = 1;
	private SlipButton mShowSlipBtn;
	
	/**
	 * Main-thread handler given to CouponAutoGetService.instance, both for starting and for
	 * stopping.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting);
		findViews();
	}
	
	private void findViews() {

		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.topline_system_setting);
		Button backBtn = (Button) layoutTitle.findViewById(R.id.title_with_back_title_btn_left);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemSettingActivity.this.finish();
			}
		});
		Button rightBtn = (Button) layoutTitle.findViewById(R.id.title_with_back_title_btn_right);
		rightBtn.setVisibility(View.INVISIBLE);
		TextView tvTitle = (TextView) layoutTitle.findViewById(R.id.title_with_back_title_btn_mid);
		tvTitle.setText(getResources().getString(R.string.more_system_setting));

		mWifiSlipBtn = (SlipButton) findViewById(R.id.btn_right_auto_download);
		// The switch shows the saved setting without firing its listener here, since the listener
		// is attached after setCheck.
		boolean isOn = AppSettingService.instance().isAutoDownload();
		mWifiSlipBtn.setCheck(isOn);
		mWifiSlipBtn.setOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void onChanged(boolean CheckState) {
				// The setting is saved before any action, so it persists even when wifi is off and
				// nothing starts.
				AppSettingService.instance().saveAutoDownload(CheckState);
				EvtLog.d(TAG, "CheckState: " + CheckState);
				if (CheckState) {
					EvtLog.d(TAG, "Start to Auto Download...");
					autoDown();
				} else {
					if (CouponAutoGetService.mDownThreadnRun
							&& !DownloadActivity.mDownThreadnRun) {
						// stop the automatic download unless a manual download is running
						EvtLog.d(TAG, "Stop the DownThread...");
						// Both conditions read static flags, so they reflect downloads started
						// from any screen.
						CouponAutoGetService.instance(mHandler).downStop(DOWN_Pause);
					}
				}
			}
		});

		mShowSlipBtn = (SlipButton) findViewById(R.id.btn_right_show_pattern);
		boolean isImg = AppSettingService.instance().isShowImageMode();
		mShowSlipBtn.setCheck(isImg);
		mShowSlipBtn.setOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void onChanged(boolean checkState) {
				// The mode is saved before the broadcast is sent.
				AppSettingService.instance().saveShowMode(checkState);
				sendBroadCastV("SystemSettingActivity.picture-dispaly", null);
			}
		});
		
	}
	
	
	/**
	 * Starts the automatic download only if wifi is enabled and the static running flag is clear,
	 * so turning the switch on again does not make a second start call. With wifi enabled and no
	 * current city in GlobalApplication, it also requests a city lookup and saves the returned
	 * city and coordinates there.
	 */
	private void autoDown() {
		// only download automatically while wifi is enabled
		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			if (!CouponAutoGetService.mDownThreadnRun) {
				EvtLog.d(TAG, "SystemSetting: run CouponAutoGetService()");
				CouponAutoGetService.instance(mHandler).downLoadStart();
			}
			
			// The city lookup is skipped whenever wifi is off, even if mCurrCity is null.
			if(GlobalApplication.mCurrCity == null)
			{
				LocationService.instance().locateCurrentCity(
				        new LocationService.ReceiveCityListener() {
					        @Override
					        public void onReceiveCity(AreaModel city,
					                Address coorder, String cityName) {
					        	GlobalApplication.saveCurrLocation(city, coorder);
					        }
				        });
			}
		}
	}

}
