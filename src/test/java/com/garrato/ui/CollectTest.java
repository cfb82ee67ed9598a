/*
 * Fills the local store with a city's merchants and coupons from the server, marks three coupons
 * as favourites through CouponService, then drives CollectActivity. The tests check the
 * favourites' order and merchant headers, opening one in the detail, removing one with the star,
 * and clearing all behind a confirm dialog. The collect_info table is queried directly with
 * column() to see what each action stored.
 */
package com.garrato.ui;

import static com.garrato.ui.CouponTabTest.SHENZHEN;
import static com.garrato.ui.CouponTabTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.garrato.model.CollectInfo;
import com.garrato.model.CustomerModel;
import com.garrato.service.CouponService;
import com.garrato.service.CustomerService;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.widget.FlingView;

/** Job 10: the favourites tab: grouped by merchant, uncollect, clear all after confirming, open a detail. */
public class CollectTest extends AppTest {

	/**
	 * Only the coupon id is set; the order of these calls is the order checked as oldest to
	 * newest.
	 */
	private static void collect(String couponId) {
		CollectInfo info = new CollectInfo();
		info.CouponID = couponId;
		CouponService.instance().saveCollectInfo(info);
	}

	/**
	 * The view under the id must be a TextView, or the cast fails.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void favouritesGroupedByMerchant() throws Exception {
		// the city's merchants and coupons were loaded, and three coupons collected, the newest last
		CouponTabTest.storeCity(SHENZHEN);
		AreaModel city = BaseDataService.instance().getCurrentCity();
		CustomerService.instance().getCustomerListFromServer(city);
		// Coupons are fetched for each merchant so every collected coupon has its coupon and
		// merchant rows stored locally for the list to show.
		for (CustomerModel merchant : CustomerService.instance().getCustomerListFromLocal(city, false)) {
			CouponService.instance().getCouponListFromServer(city, merchant);
		}
		collect("C001");
		collect("C003");
		collect("C002");

		ActivityController<CollectActivity> tab = Robolectric.buildActivity(CollectActivity.class).setup();
		ListView list = tab.get().findViewById(R.id.collect_list);
		// Waiting on child views rather than the adapter ensures the three rows are laid out
		// before they are read.
		waitFor("the favourites", () -> list.getChildCount() == 3);
		// newest first, the merchant's other favourite pulled up under its name
		assertEquals("饮品买一送一", text(list.getChildAt(0), R.id.tv_list_item_name));
		assertEquals("午市套餐立减20元", text(list.getChildAt(1), R.id.tv_list_item_name));
		assertEquals("满100减15", text(list.getChildAt(2), R.id.tv_list_item_name));
		assertEquals("好味餐厅", text(list.getChildAt(0), R.id.tv_customer_name_head));
		// The merchant header is shown only on the first row of each merchant's group: row 1
		// shares row 0's merchant, so its header is gone, while row 2 starts a new one.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_customer_name_head).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.tv_customer_name_head).getVisibility());
		assertEquals("悦读书店", text(list.getChildAt(2), R.id.tv_customer_name_head));

		// a favourite opens in the detail, among the favourites
		CouponDetailActivity detail = CouponDetailTest.openDetail(list, 2);
		assertEquals("悦读书店", text(detail.getWindow().getDecorView(), R.id.title_with_back_title_btn_mid));
		assertEquals("满100减15",
				text(((FlingView) detail.findViewById(R.id.viewflow)).getSelectedView(), R.id.coupon_name));
		assertEquals("已收藏", text(detail.getWindow().getDecorView(), R.id.collectbutton));
		detail.finish();

		// the star uncollects; the list drops it when the tab comes back
		list.getChildAt(0).findViewById(R.id.linearlayout_list_item_clickable).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals("[C001, C003]", column("select Coupon_ID from collect_info order by Coupon_ID"));
		// The list is reloaded only when the tab resumes, so pausing and resuming is what drops
		// the removed row.
		tab.pause().resume();
		waitFor("two favourites", () -> list.getAdapter().getCount() == 2);

		// clear all, once confirmed
		View clear = tab.get().findViewById(R.id.title_with_back_title_btn_right);
		clear.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要清空全部收藏吗？", shadowOf(confirm).getMessage());
		// Confirming empties the table, the adapter and the list, and shows the empty-favourites
		// tip.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", column("select Coupon_ID from collect_info"));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, tab.get().findViewById(R.id.no_collect_tips).getVisibility());
		// with nothing left, clear asks nothing
		clear.performClick();
		// With nothing left no new dialog appears, so the latest dialog is still the earlier
		// confirm.
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
	}
}
