/*
 * Compares the city found by location lookup with the city the user has chosen and offers to
 * switch when their names differ. check() starts LocationService's city lookup on the UI thread.
 * The listener saves the found location, reads the chosen city from BaseDataService and, on a name
 * mismatch, shows a dialog whose positive button stores the located city as current. The singleton
 * keeps the Activity from the latest instance() call, and the dialog uses whatever Activity is
 * stored when it runs.
 */
package com.garrato.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.LocationService;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.PackageUtil;
import com.garrato.R;
import com.garrato.library.GlobalApplication;

public class CheckCurrentCityService   {
	private static final String TAG = "CheckCurrentCityService";
	private static CheckCurrentCityService INSTANCE;
	private Activity mActivity;
	
	private CheckCurrentCityService() {
		
	}
	/**
	 * The activity given on each call is the one the check and its dialog use.
	 */
	public static CheckCurrentCityService instance(Activity act) { 
		if (INSTANCE == null) {
			INSTANCE = new CheckCurrentCityService();
		}
		// The Activity is replaced on every call, so a later instance() call with another Activity
		// changes where a pending dialog appears.
		INSTANCE.mActivity = act;
		return INSTANCE;
	}

	public void check()
	{
		// check() uses mActivity without the null test that showDialog has, so instance(act) must
		// have been given a non-null Activity first.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				LocationService.instance().locateCurrentCity(mListener);
			}
		});
		
	}
	
	private LocationService.ReceiveCityListener mListener = new LocationService.ReceiveCityListener() {
		@Override
		public void onReceiveCity(AreaModel areaAct, Address address,
				String msg) {
			// The location is saved on every callback, before the comparison, even when areaAct is
			// null.
			GlobalApplication.saveCurrLocation(areaAct, address);
			// Only AreaName is compared, and a null located city, null chosen city or null located
			// name shows nothing. For example, chosen Beijing and located Shanghai shows the
			// dialog, while equal names do not.
			AreaModel areaSel = BaseDataService.instance().getCurrentCity();
			// 定位城市与当前选择城市不同时提示切换
			if (areaAct != null && areaSel != null
					&& areaAct.AreaName != null
					&& !areaAct.AreaName.equals(areaSel.AreaName)) {
				EvtLog.d(TAG, "select: " + areaSel.AreaName);
				EvtLog.d(TAG, "locate: " + areaAct.AreaName);
				showDialog(areaSel, areaAct);
			}
			
		}

		 
	};
	
	private void showDialog(final AreaModel areaSel, final AreaModel areaAct)
	{
		if (mActivity == null) return;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				String msg = PackageUtil.getString(R.string.not_located_city);
				// String.replace swaps the literal 深圳 in the resource text for the located name;
				// if that text is absent, the message is shown unchanged.
				msg = msg.replace("深圳", areaAct.AreaName);
				new AlertDialog.Builder(mActivity)
						.setTitle(
								PackageUtil.getString(R.string.dialog_title))
						.setMessage(msg)
						.setCancelable(true)
						.setNegativeButton(PackageUtil.getString(R.string.text_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
						.setPositiveButton(
								PackageUtil.getString(R.string.text_change),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
										// The dialog is dismissed before the located city is
										// stored as current, while the cancel button only closes
										// the dialog.
										switchCity(areaAct);
									}
								}).create().show();
			}
		});
	}
	
	private void switchCity(AreaModel city)
	{
		BaseDataService.instance().setCurrentCity(city);
	}

}
