/*
 * Checks how the city list's locate line turns a heard Wi-Fi access point into a city.
 * StartTest.hearWifi and storeCity set the scene, CityListActivity is built, and each test waits
 * for the line to show a city name, a name with the no-support suffix, or the no-result text.
 * Tapping a served city stores it and finishes the list; unserved or unlocated results leave the
 * stored city as it was. Other tests call PositionLocationService and BaiduLocationService
 * directly. One test inspects live threads by reflection to check that a repeated locate task ends
 * once its screen has finished.
 */
package com.garrato.ui;

import static com.garrato.ui.CityChoiceTest.stored;
import static com.garrato.ui.StartTest.hearWifi;
import static com.garrato.ui.StartTest.storeCity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallefen.framework.business.service.PositionLocationService;
import com.rallefen.framework.location.Address;
import com.rallefen.framework.location.BaiduLocationService;
import com.rallefen.framework.location.OnLocatedListener;

/**
 * Job 2: locating the city (Wi-Fi heard, the location look-ups, reverse geocoding, the city of that name) as the
 * city list's locate line uses it.
 */
public class LocateTest extends AppTest {

	private static CityListActivity openCityList() {
		return Robolectric.buildActivity(CityListActivity.class).setup().get();
	}

	private static TextView locateLine(CityListActivity cities) {
		return (TextView) cities.findViewById(R.id.citylist_tv_locate);
	}

	@Test
	public void theLocatedCityIsChosenByATap() throws Exception {
		storeCity("00040015");
		// Hearing this MAC makes the line show 广州 while the stored city is still SHENZHEN's id.
		// Tapping the line must store 00040001 and finish the list.
		hearWifi("00:1a:2b:3c:4d:03");
		CityListActivity cities = openCityList();
		TextView line = locateLine(cities);
		waitFor("the located city", () -> "广州".equals(line.getText().toString()));
		line.performClick();
		assertEquals("00040001", stored());
		assertTrue(cities.isFinishing());
	}

	@Test
	public void aLocatedCityWithoutCouponsCannotBeChosen() throws Exception {
		JsonObject data = sample();
		JsonArray areas = data.getAsJsonArray("areas");
		areas.remove(4); // 武汉 is not served
		// The copied Wi-Fi record gives a new MAC coordinates that locate to 武汉, a city whose area
		// was just removed from the served list.
		JsonObject wifi = data.getAsJsonArray("wifi").get(0).getAsJsonObject().deepCopy();
		wifi.addProperty("Mac", "00:1a:2b:3c:4d:04");
		wifi.addProperty("Latitude", 30.5800);
		wifi.addProperty("Longitude", 114.2930);
		data.getAsJsonArray("wifi").add(wifi);
		serve(data);
		storeCity("00040015");
		hearWifi("00:1a:2b:3c:4d:04");
		CityListActivity cities = openCityList();
		TextView line = locateLine(cities);
		// The line shows the city name followed by the no-support string in parentheses. A tap
		// must neither finish the list nor change the stored city.
		String unsupported = "武汉(" + cities.getString(R.string.citylist_no_support_current_city) + ")";
		waitFor("the located city", () -> unsupported.equals(line.getText().toString()));
		line.performClick();
		assertFalse(cities.isFinishing());
		assertEquals("00040015", stored());
	}

	@Test
	public void noCityLocatedThenTheNetworkComesBackAndLocatesAgain() throws Exception {
		storeCity("00040015");
		CityListActivity cities = openCityList();
		TextView line = locateLine(cities);
		String none = cities.getString(R.string.citylist_title_no_result);
		waitFor("no result", () -> none.equals(line.getText().toString()));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, tapping the line only shows the network toast and leaves its
		// text unchanged.
		shadowOf(cm).setActiveNetworkInfo(null);
		line.performClick();
		assertEquals(cities.getString(R.string.network_is_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(none, line.getText().toString());

		hearWifi("00:1a:2b:3c:4d:03");
		shadowOf(cm).setActiveNetworkInfo(online);
		// After hearing a Wi-Fi and restoring the network, the test sends the connectivity
		// broadcast by hand and waits for the line to show the located city.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the located city", () -> "广州".equals(line.getText().toString()));
	}

	@Test
	public void aCoarserFixLaterStillGivesThePosition() throws Exception {
		storeCity("00040015");
		hearWifi("00:1a:2b:3c:4d:03");
		TextView line = locateLine(openCityList());
		waitFor("the located city", () -> "广州".equals(line.getText().toString()));
		JsonObject data = sample();
		// The third Wi-Fi record is served with an accuracy of 600. locateCurrentPosition must
		// still deliver a Location, with latitude 23.1291 within 1e-4.
		data.getAsJsonArray("wifi").get(2).getAsJsonObject().addProperty("Accuracy", 600);
		serve(data);
		Location[] heard = new Location[1];
		PositionLocationService.instance().locateCurrentPosition(l -> heard[0] = l);
		waitFor("the position", () -> heard[0] != null);
		assertEquals(23.1291, heard[0].getLatitude(), 1e-4);
	}

	@Test
	public void aBaiduFixReachesItsCaller() throws Exception {
		// The last known GPS location is set on the LocationManager shadow. startLocate must hand
		// that fix to onGetPosition, and the 1e-9 tolerance requires the longitude unchanged.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.1291);
		fix.setLongitude(113.2644);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Location[] heard = new Location[1];
		BaiduLocationService.instance().startLocate(new OnLocatedListener() {
			public void onGetAddress(Address address) {
			}

			public void onGetPosition(Location location) {
				heard[0] = location;
			}
		});
		waitFor("the fix", () -> heard[0] != null);
		// The service is stopped before the assertion, so a failing check does not leave it
		// locating.
		BaiduLocationService.instance().stopLocate();
		assertEquals(113.2644, heard[0].getLongitude(), 1e-9);
	}

	/** The threads of PositionLocationService's repeated locate that run for the screen. */
	private static List<Thread> locateTasks(Activity screen) throws Exception {
		// The nested LocationTask class is found by name, and its mAct field tells which screen a
		// task serves. A thread counts only if it is such a task, is alive and holds that very
		// Activity.
		Field act = Class.forName(PositionLocationService.class.getName() + "$LocationTask").getDeclaredField("mAct");
		act.setAccessible(true);
		List<Thread> rs = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (act.getDeclaringClass().isInstance(t) && t.isAlive() && act.get(t) == screen)
				rs.add(t);
		return rs;
	}

	@Test
	public void theRepeatedLocateOfAFinishedScreenEnds() throws Exception {
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		PositionLocationService.instance().startLocateTask(first);
		first.finish();
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		PositionLocationService.instance().startLocateTask(next);
		// Starting a task for a second screen after finishing the first must let the first
		// screen's thread end, leaving exactly one live task for the new screen.
		waitFor("the finished screen's task to end", () -> locateTasks(first).isEmpty());
		List<Thread> tasks = locateTasks(next);
		assertEquals(1, tasks.size());
		next.finish();
		// Finishing the screen and interrupting its thread ends the last task, so it does not
		// outlive the test.
		tasks.get(0).interrupt();
		PositionLocationService.instance().stopLocate();
	}
}
