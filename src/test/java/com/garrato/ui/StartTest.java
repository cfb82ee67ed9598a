/*
 * Drives LoadingActivity under Robolectric for three users: one whose heard Wi-Fi resolves to a
 * city, one returning with synced base data and a chosen city, and one whose Wi-Fi resolves to
 * nothing. hearWifi and storeCity set the scene before the activity is built. next waits for the
 * screen the start opens. The city state is then read back through BaseDataService and the
 * GlobalApplication statics.
 */
package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.garrato.AppTest;
import com.garrato.library.GlobalApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.SystemItemService;

/** Job 1: the start, from GlobalApplication through LoadingActivity to the main tabs or the city list. */
public class StartTest extends AppTest {

	/**
	 * Gives the shadow WifiManager one scan result per MAC, in order, each with SSID "ap" plus its
	 * index and a level of -50; with no MACs the list is empty. Each test calls it before
	 * LoadingActivity is built.
	 */
	static void hearWifi(String... macs) {
		ScanResult[] rs = new ScanResult[macs.length];
		for (int i = 0; i < macs.length; i++) {
			rs[i] = new ScanResult();
			rs[i].BSSID = macs[i];
			rs[i].SSID = "ap" + i;
			rs[i].level = -50;
		}
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.asList(rs));
	}

	/**
	 * Polls until an activity start is queued and returns its intent; the one-element array lets
	 * the lambda store it. getNextStartedActivity removes what it returns, so a second call waits
	 * for a later start.
	 */
	static Intent next() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor("the next screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return next[0];
	}

	/** A returning user: the base data of an earlier start and the city chosen then are stored. */
	static void storeCity(String areaId) throws Exception {
		assertTrue(BaseDataService.instance().getBaseDataFromServer());
		SystemItem item = new SystemItem();
		// The value is an AreaID, not a name: "00040001" later reads back as 广州.
		item.ItemKey = "KEY_CURRENT_CITY_NAME";
		item.ItemValue = areaId;
		SystemItemService.instance().saveSystemItem(item);
	}

	static List<String> names(List<AreaModel> areas) {
		List<String> rs = new ArrayList<String>();
		for (AreaModel a : areas)
			rs.add(a.AreaName);
		return rs;
	}

	@Test
	public void locatesTheCityThenOpensTheTabs() throws Exception {
		hearWifi("00:1a:2b:3c:4d:01", "00:1a:2b:3c:4d:02");
		Robolectric.buildActivity(LoadingActivity.class).setup();
		assertEquals(PYHActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("深圳", BaseDataService.instance().getCurrentCity(false).AreaName);
		assertEquals("深圳", GlobalApplication.mCurrCity.AreaName);
		assertEquals("深圳市南山区科苑路", GlobalApplication.mAppCoorderAddress);
	}

	@Test
	public void storedCityOpensTheTabsAfterSyncingWhatChangedSince() throws Exception {
		storeCity("00040001");
		JsonObject data = sample();
		JsonArray areas = data.getAsJsonArray("areas");
		// deepCopy leaves the sample's third area untouched while the copy becomes the new area
		// 东莞; the far-future Modified time marks it as changed after the earlier sync.
		JsonObject dongguan = areas.get(2).getAsJsonObject().deepCopy();
		dongguan.addProperty("AreaID", "00040019");
		dongguan.addProperty("AreaName", "东莞");
		dongguan.addProperty("OrderBy", 80);
		dongguan.addProperty("Modified", "2099-01-01 00:00:00");
		areas.add(dongguan);
		JsonObject wuhan = areas.get(4).getAsJsonObject();
		wuhan.addProperty("StatusCode", 0);
		wuhan.addProperty("Modified", "2099-01-01 00:00:00");
		// The altered data is served only after storeCity synced the plain sample, so the start
		// meets these two areas as changes made since.
		serve(data);
		hearWifi("00:1a:2b:3c:4d:01");

		Robolectric.buildActivity(LoadingActivity.class).setup();
		assertEquals(PYHActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(Arrays.asList("深圳", "广州", "东莞"), names(BaseDataService.instance().getHotCity()));
		AreaModel hubei = BaseDataService.instance().getProvinceFromLocal().get(1);
		assertEquals(0, BaseDataService.instance().getProvinceCityFromLocal(hubei).size());
		assertEquals("广州", BaseDataService.instance().getCurrentCity(false).AreaName);
		// the stored city is not located again
		assertEquals(-1000, GlobalApplication.mAppCoorderLatitude, 0);
	}

	@Test
	public void noCityFoundOpensTheCityListToChooseOne() throws Exception {
		hearWifi("00:1a:2b:3c:4d:99"); // an access point no look-up knows
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Intent next = next();
		assertEquals(CityListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("KEY_CITYLIST_INTENT", false));
		assertNull(BaseDataService.instance().getCurrentCity(false));
	}
}
