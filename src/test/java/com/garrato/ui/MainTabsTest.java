package com.garrato.ui;

import static com.garrato.ui.CityChoiceTest.stored;
import static com.garrato.ui.StartTest.hearWifi;
import static com.garrato.ui.StartTest.storeCity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.google.gson.JsonObject;

/**
 * Job 4: the main tabs, with the silent version check, the current-city check and the collect star at start;
 * job 19: leaving the app with back on a tab.
 */
public class MainTabsTest extends AppTest {

	/** The server knows no version newer than the app's own. */
	private static void serveNoNewerVersion() {
		JsonObject data = sample();
		data.getAsJsonArray("versions").remove(1);
		serve(data);
	}

	/** Taps a dialog button; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The back key, as the shown tab's window gets it. */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void theTabsStartTheirScreensAndANewerVersionIsOffered() throws Exception {
		storeCity("00040015");
		PYHActivity tabs = Robolectric.buildActivity(PYHActivity.class).setup().get();
		Class<?>[] screens = { CouponActivity.class, CollectActivity.class, DownloadActivity.class, MoreActivity.class };
		for (int i = 0; i < screens.length; i++) {
			tabs.getTabHost().setCurrentTab(i);
			assertEquals(screens[i], tabs.getCurrentActivity().getClass());
		}

		waitFor("the upgrade offer", () -> ShadowDialog.getLatestDialog() != null);
		TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.new_version_id_tv_version_id);
		assertTrue(version.getText().toString().endsWith("1.2"));

		// a coupon collected at (100, 400) sends the star from 80dp above it to the favourite tab
		AbsoluteLayout layer = (AbsoluteLayout) tabs.findViewById(com.rallefen.framework.R.id.mLayout);
		ImageView star = (ImageView) layer.getChildAt(layer.getChildCount() - 1);
		assertEquals(View.GONE, star.getVisibility());
		tabs.sendBroadcast(new Intent("com.garrato.intent.action.animation")
				.putExtra("com.garrato.intent.action.animation_x", 100)
				.putExtra("com.garrato.intent.action.animation_y", 400));
		// the broadcast is handled by the next task of the main looper; later ones run the animation
		for (int i = 0; i < 100 && star.getVisibility() != View.VISIBLE; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, star.getVisibility());
		assertEquals(100, star.getLeft());
		assertEquals(320, star.getTop());
		assertTrue(star.getAnimation() instanceof TranslateAnimation);
		waitFor("the star to land", () -> star.getVisibility() == View.GONE);
	}

	@Test
	public void aLocatedCityOtherThanTheChosenOneIsOffered() throws Exception {
		serveNoNewerVersion();
		storeCity("00040001");
		hearWifi("00:1a:2b:3c:4d:01");
		PYHActivity tabs = Robolectric.buildActivity(PYHActivity.class).setup().get();
		waitFor("the city offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统定位到您在深圳，是否切换到深圳？", shadowOf(offer).getMessage().toString());
		// the version check stays silent when there is nothing new
		assertNull(ShadowToast.getTextOfLatestToast());

		press(offer, DialogInterface.BUTTON_POSITIVE);
		assertEquals("00040015", stored());
		Button city = (Button) tabs.getCurrentActivity().findViewById(R.id.title_with_back_title_btn_right);
		waitFor("the coupon tab to show the new city", () -> "深圳".equals(city.getText().toString()));
	}

	@Test
	public void backOnATabAsksBeforeClosing() throws Exception {
		serveNoNewerVersion();
		storeCity("00040015");
		PYHActivity tabs = Robolectric.buildActivity(PYHActivity.class).setup().get();
		for (int tab = 0; tab < 3; tab++) {
			tabs.getTabHost().setCurrentTab(tab);
			back(tabs.getCurrentActivity());
			assertFalse(tabs.getCurrentActivity().isFinishing());
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(ask.isShowing());
			assertEquals(tabs.getString(R.string.ensure_exit), shadowOf(ask).getMessage().toString());
			press(ask, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(tabs.getCurrentActivity().isFinishing());
		}

		tabs.getTabHost().setCurrentTab(3);
		back(tabs.getCurrentActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(tabs.getString(R.string.ensure_exit), shadowOf(ask).getMessage().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		// the tab finishes; on a device its finish() closes the tab host with it
		assertTrue(tabs.getCurrentActivity().isFinishing());
	}
}
