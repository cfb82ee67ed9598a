/*
 * Drives the city lists, the province screen and the city check service through Robolectric.
 * Activities the screens start are not launched for them: next() from StartTest takes each started
 * intent, and the test builds that activity itself, so the flow runs one screen at a time. A
 * screen's result is handed back with receiveResult. The stored choice, read under
 * KEY_CURRENT_CITY_NAME, holds an area id such as "00170001" rather than a name.
 */
package com.garrato.ui;

import static com.garrato.ui.MainTabsTest.press;
import static com.garrato.ui.StartTest.next;
import static com.garrato.ui.StartTest.storeCity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.garrato.AppTest;
import com.garrato.R;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.SystemItemService;

/** Job 3: choosing a city among the hot cities or a province's cities; the choice is stored and the open tabs hear of it. */
public class CityChoiceTest extends AppTest {

	/**
	 * Names are read through the adapter, not the row views, so this works before layout; every
	 * item must be an AreaModel or the cast fails.
	 */
	static List<String> rows(ListView list) {
		List<String> rs = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rs.add(((AreaModel) list.getAdapter().getItem(i)).AreaName);
		return rs;
	}

	/** The city the app stored as chosen. */
	static String stored() {
		// Throws if no city has been stored, since the system item would be missing.
		return SystemItemService.instance().getSystemItem("KEY_CURRENT_CITY_NAME").ItemValue;
	}

	static void click(ListView list, int position) {
		// The row view comes straight from the adapter and the position is passed as both position
		// and id; performItemClick calls the list's listener without the list being laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void choosesAProvincesCityWhenTheSplashFoundNone() throws Exception {
		Intent select = new Intent().putExtra("KEY_CITYLIST_INTENT", true);
		CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, select).setup().get();
		// nothing stored yet: the lists come from the base data the screen fetches itself
		ListView hot = (ListView) cities.findViewById(R.id.citylist_list_hot);
		ListView provinces = (ListView) cities.findViewById(R.id.citylist_list_province);
		// Both lists are filled from base data fetched in the background, so the test waits for
		// both before reading them.
		waitFor("the lists", () -> provinces.getAdapter().getCount() > 0 && hot.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("深圳", "广州"), rows(hot));
		assertEquals(Arrays.asList("广东", "湖北"), rows(provinces));

		// back here would leave the app: it asks first, and "no" stays
		cities.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cities.getString(R.string.ensure_exit), shadowOf(ask).getMessage().toString());
		// Pressing the negative button must leave the screen open; isFinishing() being false shows
		// the exit was not taken.
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(cities.isFinishing());

		click(provinces, 1);
		// Choosing the second province starts its screen with that province's area id, "0017",
		// under Area_ID.
		Intent open = next();
		assertEquals("0017", open.getStringExtra("Area_ID"));
		ProvinceCityActivity province = Robolectric.buildActivity(ProvinceCityActivity.class, open).setup().get();
		ListView inProvince = (ListView) province.findViewById(R.id.citylist_city_in_one_province_lv_city);
		waitFor("the province's cities", () -> inProvince.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("武汉"), rows(inProvince));
		click(inProvince, 0);
		// Choosing a city ends the province screen with RESULT_OK and stores that city's area id.
		assertEquals(Activity.RESULT_OK, shadowOf(province).getResultCode());
		assertTrue(province.isFinishing());
		assertEquals("00170001", stored());

		// The province's result is handed back to the city list, which then starts the main tabs
		// and finishes itself.
		shadowOf(cities).receiveResult(open, Activity.RESULT_OK, null);
		assertEquals(PYHActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(cities.isFinishing());
	}

	@Test
	public void aHotCityChosenFromTheCouponTabReachesTheTab() throws Exception {
		storeCity("00040015");
		PYHActivity tabs = Robolectric.buildActivity(PYHActivity.class).setup().get();
		Activity coupon = tabs.getCurrentActivity();
		// The coupon tab's right title button shows the stored city's name and, when clicked,
		// starts the city list.
		Button city = (Button) coupon.findViewById(R.id.title_with_back_title_btn_right);
		assertEquals("深圳", city.getText().toString());
		city.performClick();

		CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, next()).setup().get();
		ListView hot = (ListView) cities.findViewById(R.id.citylist_list_hot);
		waitFor("the hot cities", () -> hot.getAdapter().getCount() > 0);
		click(hot, 1);
		assertTrue(cities.isFinishing());
		assertEquals("00040001", stored());
		// The tab learns of the new city asynchronously, so the test waits on the button's text
		// rather than reading it at once.
		waitFor("the tab to show the new city", () -> "广州".equals(city.getText().toString()));
	}

	@Test
	public void theLocatedCityIsOfferedOnTheScreenThatChecks() throws Exception {
		storeCity("00040015");
		StartTest.hearWifi("00:1a:2b:3c:4d:03");
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		// The check service is first obtained with an activity that is then finished; the later
		// call with a second activity must show its question on that second one.
		com.rallefen.framework.business.service.CheckCurrentCityService.instance(first);
		first.finish();
		Activity later = Robolectric.buildActivity(Activity.class).setup().get();
		com.rallefen.framework.business.service.CheckCurrentCityService.instance(later).check();
		waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The dialog's context wraps the activity, so its base context is compared with the later
		// activity itself.
		assertSame(later, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
	}
}
