/*
 * Compares the city the device is located in with the city currently selected in the base data,
 * and when their names differ asks the user in a dialog whether to switch. check() registers a
 * one-shot listener with LocationService. That callback may run off the UI thread, so showDialog
 * posts its work through runOnUiThread on the stored activity. Only the positive button changes
 * state, by storing the located city as the current one.
 */
package com.rallefen.framework.business.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rallefen.framework.business.R;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.PackageUtil;

public class CheckCurrentCityService {
	private static final String TAG = "CheckCurrentCityService";

	private Activity mActivity;
	private static CheckCurrentCityService INSTANCE;
	private CheckCurrentCityService() {
	}

	/**
	 * The activity passed on each call is the one the next check asks on.
	 */
	public static CheckCurrentCityService instance(Activity act) {
		if (INSTANCE == null) {
			INSTANCE = new CheckCurrentCityService();
		}
		// Overwritten on every call, so with the one shared instance a later caller's activity
		// replaces an earlier one's, even while an earlier check is still waiting for its answer.
		INSTANCE.mActivity = act;
		return INSTANCE;
	}

	public void check() {
		LocationService.instance().locateCurrentCity(new LocationService.ReceiveCityListener() {
			@Override
			public void onReceiveCity(AreaModel locatedCity, Address coorder, String cityName) {
				AreaModel currentSelectedCity = BaseDataService.instance().getCurrentCity();
				EvtLog.d(TAG, "select: " + (currentSelectedCity == null ? null : currentSelectedCity.AreaName));
				// No dialog appears when either city is unknown or the located name is null; names
				// are compared exactly, so equal names mean no prompt.
				if (locatedCity != null && currentSelectedCity != null 
						&& locatedCity.AreaName != null) {
					if (!locatedCity.AreaName.equals(currentSelectedCity.AreaName)) {
						EvtLog.d(TAG, "locate: " + locatedCity.AreaName);
						showDialog(currentSelectedCity, locatedCity);
					}
				}
			}
		});
	}

	private void showDialog(final AreaModel selectCity, final AreaModel locateCity) {
		// With no activity set, the mismatch is dropped without any prompt.
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = PackageUtil.getString(R.string.not_located_city);
					// The resource text contains a fixed city name, which is swapped for the
					// located city's name before display.
					msg = msg.replace("深圳", locateCity.AreaName);
					new AlertDialog.Builder(mActivity)
					.setTitle(PackageUtil.getString(R.string.dialog_title))
					.setMessage(msg)
					.setCancelable(true)
					.setNegativeButton(PackageUtil.getString(R.string.text_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton(PackageUtil.getString(R.string.text_change),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									switchCity(locateCity);
								}
							})
					.create().show();
				}
			});
		}
	}

	private void switchCity(AreaModel city) {
		BaseDataService.instance().setCurrentCity(city);
	}
}
