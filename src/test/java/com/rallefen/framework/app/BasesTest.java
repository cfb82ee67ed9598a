/*
 * Checks the framework bases every activity uses, with the main looper run by hand. A paused
 * CouponActivity must still react to a city change and a connectivity broadcast, and stop once
 * destroyed. An EvtPopupWindow shown before its activity is visible must appear later, and dismiss
 * and BottomTab.toast must work from another thread. Each manifest activity must build with its
 * extras and show content. idle flushes queued main-thread work after each step so assertions see
 * its effects.
 */
package com.rallefen.framework.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.garrato.model.CustomerModel;
import com.garrato.model.MapShowDataModel;
import com.garrato.service.CouponService;
import com.garrato.ui.CouponActivity;
import com.garrato.ui.LoadingActivity;
import com.garrato.ui.MoreActivity;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.widget.EvtPopupWindow;

/**
 * The bases every screen stands on: the broadcast hand-on to ProcessBroadReceiver, BottomTab.toast and
 * EvtPopupWindow from any thread, and every screen of the manifest opening through them.
 */
public class BasesTest extends AppTest {

	/**
	 * Runs every task queued on the main looper now; broadcast delivery and work posted from other
	 * threads wait there until this is called.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A city change and a network change reach a screen from its onCreate to its onDestroy, also while paused. */
	@Test
	public void broadcastsReachAnOpenScreenUntilItCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<CouponActivity> c = Robolectric.buildActivity(CouponActivity.class).setup();
		Button city = (Button) c.get().findViewById(R.id.title_with_back_title_btn_right);
		assertEquals("深圳", city.getText().toString());
		c.pause(); // a tab in the background

		AreaModel gz = new AreaModel();
		gz.AreaID = "00040001";
		gz.AreaName = "广州";
		// Setting the current city alone updates the paused screen's title button once the looper
		// idles; the test sends no broadcast of its own for it.
		BaseDataService.instance().setCurrentCity(gz);
		idle();
		assertEquals("广州", city.getText().toString());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(app.getString(R.string.network_is_available), ShadowToast.getTextOfLatestToast());

		// After stop and destroy the same broadcast must show no toast; the count is reset first
		// so the earlier toast does not count.
		c.stop().destroy();
		ShadowToast.reset();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** The text view of the loading popup if one shows. */
	private static TextView popupText() {
		// Searches each window root, popups included, and returns the first tv_popup that is
		// shown; null means none is up.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View v = WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.tv_popup);
			if (v != null && v.isShown())
				return (TextView) v;
		}
		return null;
	}

	/**
	 * join waits for the work to finish, and the idle after it runs whatever it posted to the main
	 * thread, so the caller can assert at once.
	 */
	private static void onAnotherThread(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join();
		idle();
	}

	/** The popup shown from onCreate waits for the window; dismiss and toast work from any thread. */
	@Test
	public void popupAndToastFromAnyThread() throws Exception {
		ActivityController<MoreActivity> c = Robolectric.buildActivity(MoreActivity.class).create();
		final EvtPopupWindow popup = new EvtPopupWindow(c.get());
		// Shown after create but before the activity is visible; its default text is checked only
		// once the window is up and the looper has idled.
		popup.showPopup();
		c.start().resume().visible();
		idle();
		assertEquals("加载中...", popupText().getText().toString());
		popup.showPopup("同步中");
		idle();
		assertEquals("同步中", popupText().getText().toString());
		onAnotherThread(popup::dismiss);
		assertNull(popupText());
		onAnotherThread(popup::dismiss); // nothing shows: no harm

		onAnotherThread(() -> BottomTab.toast("已收藏"));
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
	}

	/** Every activity of the manifest opens with the extras its callers give it (the tabs: MainTabsTest). */
	@Test
	public void everyScreenOfTheManifestOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CustomerModel merchant = new CustomerModel();
		merchant.MerchantID = "M001";
		merchant.MerchantName = "好味餐厅";
		merchant.CouponType = 1;
		// its coupons, as the coupon list fetched them before the detail opens
		assertFalse(CouponService.instance().getCouponListFromServer(BaseDataService.instance().getCurrentCity(),
				merchant).isEmpty());
		MapShowDataModel place = new MapShowDataModel();
		place.ShopName = "好味餐厅(福田店)";
		place.Latitude = 22.54;
		place.Longitude = 114.05;
		// Keyed by the activity's simple class name; screens not in the map open with a bare
		// intent.
		Map<String, Bundle> extras = new HashMap<String, Bundle>();
		extras.put("ProvinceCityActivity", bundle("Area_ID", "0004", "Area_Name", "广东"));
		extras.put("CouponDetailActivity", bundle("couponcustomer", merchant, "couponposition", 0, "list",
				"couponlist", "stringposition", "stringcouponposition"));
		extras.put("NearByShopActivity", bundle("getcustomerfromcouponlist", merchant));
		extras.put("DetailMapActivity", bundle("MapShowData", place));

		ActivityInfo[] screens = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities;
		// Exactly 16 activities are expected, so adding one to the manifest fails here until the
		// count changes.
		assertEquals(16, screens.length);
		for (ActivityInfo info : screens) {
			Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
			Intent intent = new Intent(app, cls);
			Bundle b = extras.get(cls.getSimpleName());
			if (b != null)
				intent.putExtras(b);
			// setup runs create, start and resume; idle then runs anything they posted before the
			// checks.
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			assertFalse(info.name, a.isFinishing() && !(a instanceof LoadingActivity)); // the splash leaves by itself
			assertTrue(info.name, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
		}
	}

	/**
	 * Builds a Bundle from alternating keys and values: Integers as ints, Strings as strings,
	 * anything else as Serializable. An odd argument count reads past the array, and a value that
	 * is none of these fails the cast.
	 */
	private static Bundle bundle(Object... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof Integer)
				b.putInt((String) kv[i], (Integer) kv[i + 1]);
			else if (kv[i + 1] instanceof String)
				b.putString((String) kv[i], (String) kv[i + 1]);
			else
				b.putSerializable((String) kv[i], (Serializable) kv[i + 1]);
		}
		return b;
	}
}
