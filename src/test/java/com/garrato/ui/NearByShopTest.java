/*
 * Checks a merchant's branch-shop screen and the map screen it leads to. Each test first syncs
 * base data and picks a city with chooseCity, then sets the Wi-Fi access points in range with
 * StartTest.hearWifi. The shop screen is reached either by clicking through the coupon screen or
 * from an intent built by shopsOf out of the server's merchant list. waitForShops then waits for
 * the shop rows. setOnline swaps the active network of the shadow connectivity manager to drive
 * the offline refresh path. tap sends a down/up pair to the map view.
 */
package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.model.CustomerModel;
import com.garrato.model.MapShowDataModel;
import com.garrato.service.CustomerService;
import com.garrato.util.TipItemizedOverlay;
import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.MapView;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;

/**
 * Jobs 8 and 9: the branch shops of a merchant with their distances from the user, the phone/address dialog,
 * and a shop on the map with the user's own marker.
 */
public class NearByShopTest extends AppTest {

	/** Syncs the base data and stores the city, as the splash and the city list do. */
	static AreaModel chooseCity(String name) throws Exception {
		// Base data must be fetched first, or the city lookup by name has nothing to search.
		BaseDataService.instance().getBaseDataFromServer();
		AreaModel city = BaseDataService.instance().getCityFromCityName(name);
		// The stored current city is what shopsOf and the screens read.
		BaseDataService.instance().setCurrentCity(city);
		return city;
	}

	private static Intent shopsOf(String merchantId) {
		CustomerModel merchant = null;
		// Every merchant is checked and the last match is kept; with no match, merchant stays null
		// and the intent carries a null extra.
		for (CustomerModel m : CustomerService.instance().getCustomerListFromServer(
				BaseDataService.instance().getCurrentCity()))
			if (m.MerchantID.equals(merchantId))
				merchant = m;
		return new Intent(RuntimeEnvironment.getApplication(), NearByShopActivity.class)
				.putExtra(NearByShopActivity.KEY_CUSTOMER_FROM_COUPON_LIST, merchant);
	}

	private static ViewGroup waitForShops(NearByShopActivity shops, int count) throws Exception {
		ViewGroup rows = shops.findViewById(R.id.ll_chain_shop_detail_info);
		// A row count alone is not enough: the first row must also have its shop-name view before
		// the rows are read.
		waitFor("the shops", () -> rows.getChildCount() == count
				&& rows.getChildAt(0).findViewById(R.id.tv_chain_shop_name) != null);
		return rows;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection; a connected, available mobile
		// network makes it see one.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void branchShopsNearestFirstThenCallOrMap() throws Exception {
		chooseCity("深圳");
		StartTest.hearWifi("00:1a:2b:3c:4d:01", "00:1a:2b:3c:4d:02");
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
		GridView grid = coupons.findViewById(R.id.coupon_customer_electronic);
		// The Shenzhen sample has three merchants; all must be in the grid before the first is
		// chosen.
		waitFor("the merchants", () -> grid.getAdapter().getCount() == 3);
		grid.performItemClick(null, 0, 0);
		// With the first merchant chosen, the title bar's right button opens its branch shops;
		// StartTest.next hands over the intent that started.
		coupons.findViewById(R.id.title_with_back_title_btn_right).performClick();

		NearByShopActivity shops = Robolectric.buildActivity(NearByShopActivity.class, StartTest.next()).setup().get();
		ViewGroup rows = waitForShops(shops, 2);
		assertEquals("附近分店(2)", text(shops.getWindow().getDecorView(), R.id.tv_coupon_supply_shop));
		// the user stands about 100 m from the first shop and 12 km from the second
		assertEquals("好味餐厅科技园店", text(rows.getChildAt(0), R.id.tv_chain_shop_name));
		// The pattern allows two or three digits of metres for the first shop, and the next check
		// allows any 12.x km for the second.
		assertTrue(text(rows.getChildAt(0), R.id.tv_distance_mk).matches("\\d{2,3}米"));
		assertEquals("好味餐厅福田店", text(rows.getChildAt(1), R.id.tv_chain_shop_name));
		assertTrue(text(rows.getChildAt(1), R.id.tv_distance_mk).matches("12\\.\\d公里"));

		// A shop with a phone opens a choice dialog rather than the map.
		rows.getChildAt(0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView choices = dialog.findViewById(R.id.telephone_number_lv);
		// Three choices: the map at position 0, and position 2 yields the call checked below.
		assertEquals(3, choices.getAdapter().getCount());
		assertEquals("在地图上查看位置", choices.getAdapter().getItem(0));
		choices.performItemClick(null, 2, 2);
		Intent call = StartTest.next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// trim allows spaces around the number in the call's URI.
		assertEquals("0755-26000002", call.getData().getSchemeSpecificPart().trim());

		rows.getChildAt(0).performClick();
		choices.performItemClick(null, 0, 0);
		// The map intent carries the shop under "MapShowData"; the 1e-9 tolerances below mean the
		// coordinates pass through unchanged.
		MapShowDataModel shown = (MapShowDataModel) StartTest.next().getSerializableExtra("MapShowData");
		assertEquals("S001", shown.ShopID);
		assertEquals("好味餐厅科技园店", shown.ShopName);
		assertEquals(22.5405, shown.Latitude, 1e-9);
		assertEquals(113.9348, shown.Longitude, 1e-9);
	}

	@Test
	public void withoutNetworkTheRefreshWaitsForIt() throws Exception {
		chooseCity("深圳");
		StartTest.hearWifi("00:1a:2b:3c:4d:01", "00:1a:2b:3c:4d:02");
		Intent intent = shopsOf("M002");
		// Going offline before the screen is built makes its first load find no network.
		setOnline(false);
		NearByShopActivity shops = Robolectric.buildActivity(NearByShopActivity.class, intent).setup().get();
		View errorBox = shops.findViewById(R.id.tv_error_box);
		// The no-network box appears asynchronously, hence the wait.
		waitFor("the no-network box", () -> errorBox.getVisibility() == View.VISIBLE);
		shops.findViewById(R.id.bt_refresh_coupon_list).performClick();
		// A refresh while still offline keeps the merchant's info hidden.
		assertEquals(View.GONE, shops.findViewById(R.id.ll_customer_info).getVisibility());

		setOnline(true);
		// Once online, the same refresh button loads the shops.
		shops.findViewById(R.id.bt_refresh_coupon_list).performClick();
		ViewGroup rows = waitForShops(shops, 1);
		assertEquals(View.VISIBLE, shops.findViewById(R.id.ll_customer_info).getVisibility());
		assertEquals("悦读书店海岸城店", text(rows.getChildAt(0), R.id.tv_chain_shop_name));
		// This merchant's one shop has no phone, so its phone row is hidden.
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.relative_tel).getVisibility());
	}

	@Test
	public void shopOnTheMapWithTheUsersMarker() throws Exception {
		chooseCity("深圳");
		StartTest.hearWifi("00:1a:2b:3c:4d:01", "00:1a:2b:3c:4d:02");
		NearByShopActivity shops = Robolectric.buildActivity(NearByShopActivity.class, shopsOf("M002")).setup().get();
		// a shop without a phone opens the map at once
		waitForShops(shops, 1).getChildAt(0).performClick();
		// No dialog has been shown in this test, so the latest dialog is null.
		assertNull(ShadowDialog.getLatestDialog());
		DetailMapActivity map = Robolectric.buildActivity(DetailMapActivity.class, StartTest.next()).setup().get();

		MapView mapView = map.findViewById(R.id.mapViewDemo);
		// GeoPoint takes microdegrees: 22517600 and 113936500 are 22.5176° and 113.9365°.
		GeoPoint shop = new GeoPoint(22517600, 113936500);
		// Two overlays at first; the user's marker is added later as a third.
		assertEquals(2, mapView.getOverlays().size());
		// The map opens centred on the shop, within 10000 microdegrees, or 0.01°.
		assertEquals(shop.getLatitudeE6(), mapView.getProjection().fromPixels(mapView.getWidth() / 2,
				mapView.getHeight() / 2).getLatitudeE6(), 10000);
		// a tap on the shop's marker shows its bubble
		TipItemizedOverlay tip = (TipItemizedOverlay) mapView.getOverlays().get(1);
		tap(mapView, shop);
		// One item in the tip overlay means the shop's bubble is shown.
		assertEquals(1, tip.size());

		// The user's marker is added asynchronously.
		waitFor("the user's marker", () -> mapView.getOverlays().size() == 3);
		assertEquals("深圳", GlobalApplication.mCurrCity.AreaName);
		// The title bar's right button centres the map on the user, checked against
		// GlobalApplication's coordinates converted to microdegrees.
		map.findViewById(R.id.title_with_back_title_btn_right).performClick();
		GeoPoint centre = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
		assertEquals(GlobalApplication.mAppCoorderLatitude * 1E6, centre.getLatitudeE6(), 10000);
		assertEquals(GlobalApplication.mAppCoorderLongitude * 1E6, centre.getLongitudeE6(), 10000);
		// a tap on the user's own marker only closes the bubble
		tap(mapView, centre);
		// An empty tip overlay means the bubble was closed.
		assertEquals(0, tip.size());
	}

	/** A finger tap just above the point, where its marker stands. */
	private static void tap(MapView mapView, GeoPoint p) {
		// Passing null makes the projection return a new Point.
		android.graphics.Point px = mapView.getProjection().toPixels(p, null);
		// The press lands 2 px above the point, where the marker is drawn.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px.x, px.y - 2, 0));
		// Down at 0 ms and up at 10 ms in the same spot make a tap, not a drag.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, px.x, px.y - 2, 0));
	}
}
