package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.garrato.model.CustomerModel;
import com.garrato.util.DBUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallefen.framework.business.service.BaseDataService;

/** Jobs 5 and 6: the merchants of the current city on the coupon tab, a merchant's coupons and collecting one. */
public class CouponTabTest extends AppTest {

	static final String SHENZHEN = "00040015";

	/** Syncs the base data and stores the city as the current one, as the splash or the city list do. */
	static void storeCity(String areaId) throws Exception {
		BaseDataService.instance().getBaseDataFromServer();
		BaseDataService.instance().setCurrentCity(BaseDataService.instance().getCityFromAreaId(areaId));
	}

	/** The coupon tab, once its merchants have come from the server. */
	static ActivityController<CouponActivity> couponTab(int tiles) throws Exception {
		ActivityController<CouponActivity> tab = Robolectric.buildActivity(CouponActivity.class).setup();
		GridView grid = tab.get().findViewById(R.id.coupon_customer_electronic);
		waitFor(tiles + " merchant tiles", () -> grid.getAdapter().getCount() == tiles);
		return tab;
	}

	/** Taps the merchant's tile and waits for its coupons to be listed. */
	static ListView openMerchant(ActivityController<CouponActivity> tab, int tile, int coupons) throws Exception {
		GridView grid = tab.get().findViewById(R.id.coupon_customer_electronic);
		grid.performItemClick(null, tile, 0);
		ListView list = tab.get().findViewById(R.id.coupon_listview);
		waitFor(coupons + " coupons", () -> list.getAdapter().getCount() == coupons && list.getChildCount() == coupons);
		return list;
	}

	/** The rows of a one-column query, joined as "[a, b]". */
	static String column(String sql) {
		List<String> rs = new ArrayList<String>();
		try (Cursor c = DBUtil.getDataManager().rawQuery(sql)) {
			while (c.moveToNext()) {
				rs.add(c.getString(0));
			}
		}
		return rs.toString();
	}

	static JsonObject row(JsonObject data, String kind, String key, String id) {
		for (JsonElement e : data.getAsJsonArray(kind)) {
			if (e.getAsJsonObject().get(key).getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		throw new IllegalArgumentException(id);
	}

	/** The server withdraws the merchant or coupon from Shenzhen (a change made after any LastTime the app holds). */
	static JsonObject withdraw(JsonObject data, String kind, String key, String id) {
		JsonObject link = row(row(data, kind, key, id), "Areas", "AreaID", SHENZHEN);
		link.addProperty("StatusCode", 0);
		link.addProperty("Modified", "2099-01-01 00:00:00");
		return data;
	}

	private static CustomerModel tile(GridView grid, int i) {
		return (CustomerModel) grid.getAdapter().getItem(i);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void merchantsOfTheCityComeFromTheServer() throws Exception {
		storeCity(SHENZHEN);
		ActivityController<CouponActivity> tab = couponTab(3);
		GridView grid = tab.get().findViewById(R.id.coupon_customer_electronic);
		// the print-coupon merchant M003 is left out; a blank "merchant wanted" tile comes last
		assertEquals("好味餐厅", tile(grid, 0).MerchantName);
		assertEquals("悦读书店", tile(grid, 1).MerchantName);
		assertNull(tile(grid, 2).MerchantID);
		assertEquals("深圳", ((TextView) tab.get().findViewById(R.id.title_with_back_title_btn_right)).getText());
		assertEquals("[M001, M002]", column("select Merchant_ID from relation_for_city_customer order by Merchant_ID"));
		assertEquals("[M001, M002]", column("select Merchant_ID from customer_model order by Merchant_ID"));

		// the user collects a coupon of M002, then the server withdraws M002 from the city
		ListView list = openMerchant(tab, 1, 1);
		list.getChildAt(0).findViewById(R.id.linearlayout_list_item_clickable).performClick();
		assertEquals("[C003]", column("select Coupon_ID from collect_info"));
		tab.get().onBackPressed();
		serve(withdraw(sample(), "merchants", "MerchantID", "M002"));
		// back to the tab after a while (the tab refreshes at most every 3 s of real time)
		long later = System.currentTimeMillis() + 3100;
		waitFor("a while on another tab", () -> System.currentTimeMillis() > later);
		tab.pause().resume();
		waitFor("M002 withdrawn", () -> grid.getAdapter().getCount() == 2);
		assertEquals("好味餐厅", tile(grid, 0).MerchantName);
		assertEquals("[M001]", column("select Merchant_ID from relation_for_city_customer"));
		assertEquals("[M001]", column("select Merchant_ID from customer_model"));
		assertEquals("[]", column("select Coupon_ID from coupon_model where Merchant_ID = 'M002'"));
		assertEquals("[]", column("select Coupon_ID from collect_info"));
	}

	@Test
	public void couponsOfAMerchantAndCollectingOne() throws Exception {
		storeCity(SHENZHEN);
		ActivityController<CouponActivity> tab = couponTab(3);
		ListView list = openMerchant(tab, 0, 2);
		assertEquals("好味餐厅", ((TextView) tab.get().findViewById(R.id.title_with_back_title_btn_mid)).getText());
		View first = list.getChildAt(0);
		assertEquals("午市套餐立减20元", text(first, R.id.tv_list_item_name));
		assertEquals("周一至周五", text(first, R.id.list_item_limit_description));
		assertEquals("20.0", text(first, R.id.list_item_price));
		assertEquals("有效期至：2030-12-31", text(first, R.id.list_item_available_period));
		View second = list.getChildAt(1);
		assertEquals("饮品买一送一", text(second, R.id.tv_list_item_name));
		assertEquals("", text(second, R.id.list_item_price));
		assertEquals("长期有效", text(second, R.id.list_item_available_period));

		// the star collects, and the star flies to the favourites tab
		first.findViewById(R.id.linearlayout_list_item_clickable).performClick();
		assertEquals("[C001]", column("select Coupon_ID from collect_info"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.garrato.intent.action.animation", sent.get(sent.size() - 1).getAction());
		// tapped again, it uncollects
		first.findViewById(R.id.linearlayout_list_item_clickable).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", column("select Coupon_ID from collect_info"));
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());

		// the title's left button goes back to the merchants
		tab.get().findViewById(R.id.title_with_back_title_btn_left).performClick();
		assertNull(tab.get().findViewById(R.id.coupon_listview));
	}

	@Test
	public void offlineExpiredAndWithdrawnCoupons() throws Exception {
		JsonObject data = sample();
		JsonObject expired = row(data, "coupons", "CouponID", "C001").deepCopy();
		expired.addProperty("CouponID", "C006");
		expired.addProperty("EndDate", "2012-06-01 00:00:00");
		data.getAsJsonArray("coupons").add(expired);
		serve(data);
		storeCity(SHENZHEN);
		ActivityController<CouponActivity> tab = couponTab(3);
		GridView grid = tab.get().findViewById(R.id.coupon_customer_electronic);

		// offline, a merchant whose coupons were never loaded: the error box, and no nearby shops
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		grid.performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tab.get().findViewById(R.id.tv_error_box).getVisibility());
		tab.get().findViewById(R.id.title_with_back_title_btn_right).performClick();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// back online, the refresh button loads them
		shadowOf(cm).setActiveNetworkInfo(online);
		tab.get().findViewById(R.id.bt_refresh_coupon_list).performClick();
		ListView list = tab.get().findViewById(R.id.coupon_listview);
		waitFor("the coupon of M002", () -> list.getChildCount() == 1);
		assertEquals(View.GONE, tab.get().findViewById(R.id.tv_error_box).getVisibility());
		list.getChildAt(0).findViewById(R.id.linearlayout_list_item_clickable).performClick();
		tab.get().onBackPressed();

		// an expired coupon is dropped
		openMerchant(tab, 0, 2);
		assertEquals("[C001, C002]", column("select Coupon_ID from coupon_model where Merchant_ID = 'M001' order by Coupon_ID"));
		tab.get().onBackPressed();

		// a coupon withdrawn on the server leaves the list and the favourites
		serve(withdraw(sample(), "coupons", "CouponID", "C003"));
		grid.performItemClick(null, 1, 0);
		TextView none = tab.get().findViewById(R.id.tv_no_data);
		waitFor("no coupon left", () -> none.getVisibility() == View.VISIBLE);
		assertEquals("该商家暂无优惠券", none.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("[]", column("select Coupon_ID from collect_info"));
	}
}
