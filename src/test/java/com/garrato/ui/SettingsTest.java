/*
 * Checks that the settings screen's two switches flip values kept by AppSettingService, and that
 * those values survive the screen being closed and reopened. A coupon list is opened first and
 * kept open. Switching picture mode off must then hide its item image without reopening the list,
 * and switching it back must show the image again. Wi-Fi is turned off before automatic download
 * is switched on.
 */
package com.garrato.ui;

import static com.garrato.ui.CouponTabTest.SHENZHEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.garrato.AppTest;
import com.garrato.R;
import com.rallefen.framework.business.service.AppSettingService;

/** Job 14: the settings' two switches persist, and the picture mode reaches the open coupon list. */
public class SettingsTest extends AppTest {

	@Test
	public void switchesPersistAndPictureModeReachesTheCouponList() throws Exception {
		CouponTabTest.storeCity(SHENZHEN);
		ListView list = CouponTabTest.openMerchant(CouponTabTest.couponTab(3), 0, 2);
		View picture = list.getChildAt(0).findViewById(R.id.list_item_image);
		// Pictures show at the start, the state the first tap turns off.
		assertEquals(View.VISIBLE, picture.getVisibility());
		// Wi-Fi is off, so switching the automatic download on starts none now
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setWifiEnabled(false);

		ActivityController<SystemSettingActivity> settings = Robolectric.buildActivity(SystemSettingActivity.class)
				.setup();
		settings.get().findViewById(R.id.btn_right_show_pattern).performClick();
		settings.get().findViewById(R.id.btn_right_auto_download).performClick();
		// Each tap flipped one switch: picture mode off, automatic download on.
		assertFalse(AppSettingService.instance().isShowImageMode());
		assertTrue(AppSettingService.instance().isAutoDownload());
		// The already open list is updated asynchronously, hence the wait.
		waitFor("the coupon list in text mode",
				() -> list.getChildAt(0).findViewById(R.id.list_item_image).getVisibility() == View.GONE);
		settings.get().findViewById(R.id.title_with_back_title_btn_left).performClick();
		assertTrue(settings.get().isFinishing());
		// The finished screen is fully destroyed, so the next instance must read the switches from
		// storage.
		settings.pause().stop().destroy();

		// opened again, each switch starts from its saved state: one tap turns it back
		settings = Robolectric.buildActivity(SystemSettingActivity.class).setup();
		settings.get().findViewById(R.id.btn_right_show_pattern).performClick();
		settings.get().findViewById(R.id.btn_right_auto_download).performClick();
		// Had the new screen started from the first state instead of the saved one, these taps
		// would give the opposite values.
		assertTrue(AppSettingService.instance().isShowImageMode());
		assertFalse(AppSettingService.instance().isAutoDownload());
		waitFor("the coupon list with pictures",
				() -> list.getChildAt(0).findViewById(R.id.list_item_image).getVisibility() == View.VISIBLE);
	}
}
