/*
 * Drives the coupon detail screen under Robolectric. A coupon row from CouponTabTest's merchant
 * list is tapped, CouponDetailActivity is built from the intent that tap started, and the test
 * waits until the activity's FlingView pager has loaded. One test walks the previous/next buttons,
 * the picture/text toggle and collecting, checking the rows in collect_info. The other presses the
 * mode button while the DataManager is held, so the press comes before any coupon has loaded. Both
 * call storeCity before building the coupon tab, because the tab lists the merchants of the stored
 * city.
 */
package com.garrato.ui;

import static com.garrato.ui.CouponTabTest.SHENZHEN;
import static com.garrato.ui.CouponTabTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.garrato.util.DBUtil;
import com.rallefen.framework.widget.FlingView;

/** Job 7: the coupon detail opened from a merchant's coupons: pager, previous/next, picture or text, collect. */
public class CouponDetailTest extends AppTest {

	/** Taps the coupon in the list and opens the detail the app asked for, once it has its coupons. */
	static CouponDetailActivity openDetail(ListView list, int position) throws Exception {
		// The click only asks the app to start the detail. The intent is taken from the shadow
		// application and the activity is built from it by hand, because Robolectric does not
		// launch started activities itself.
		list.performItemClick(list.getChildAt(position), position, 0);
		CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		FlingView pager = detail.findViewById(R.id.viewflow);
		// The coupons arrive after setup() returns, so the helper waits until the pager's
		// selection equals the tapped row. For example, tapping row 1 of two coupons must leave
		// the pager on index 1.
		waitFor("the detail's coupons", () -> pager.getSelectedItemPosition() == position);
		return detail;
	}

	/**
	 * Casts the view found on the given pager page to TextView, so an id that names any other kind
	 * of view fails with ClassCastException.
	 */
	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void pagerPictureOrTextAndCollect() throws Exception {
		// With this city the sample data gives three tiles, the last of them blank, and two
		// coupons for the first merchant, hence the counts 3, 0 and 2.
		CouponTabTest.storeCity(SHENZHEN);
		ActivityController<CouponActivity> tab = CouponTabTest.couponTab(3);
		CouponDetailActivity detail = openDetail(CouponTabTest.openMerchant(tab, 0, 2), 1);
		FlingView pager = detail.findViewById(R.id.viewflow);
		Button mode = detail.findViewById(R.id.title_with_back_title_btn_right);
		View prev = detail.findViewById(R.id.galleryprev);
		View next = detail.findViewById(R.id.gallerynext);
		Button collect = detail.findViewById(R.id.collectbutton);
		assertEquals("好味餐厅", ((TextView) detail.findViewById(R.id.title_with_back_title_btn_mid)).getText());

		// picture mode by default; the button turns this coupon to text
		View page = pager.getSelectedView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.gallery_image).getVisibility());
		assertEquals("文字模式", mode.getText());
		// The button's label names the mode it switches to, so it always reads the opposite of the
		// mode shown.
		mode.performClick();
		assertEquals(View.GONE, page.findViewById(R.id.gallery_image).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.detail_gallery_text).getVisibility());
		assertEquals("饮品买一送一", text(page, R.id.coupon_name));
		assertEquals("0.0", text(page, R.id.coupon_price));
		assertEquals("限堂食", text(page, R.id.coupon_detail));
		assertEquals("图片模式", mode.getText());

		// the last coupon has no next one
		assertFalse(next.isEnabled());
		next.performClick();
		// The selected coupon is the second and last one, so a click on the disabled next button
		// must leave the position at 1.
		assertEquals(1, pager.getSelectedItemPosition());
		prev.performClick();
		assertEquals(0, pager.getSelectedItemPosition());
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
		// The page is fetched again after moving to index 0. It must be in picture mode, so text
		// mode chosen on the other coupon does not carry over to this one.
		page = pager.getSelectedView();
		assertEquals("午市套餐立减20元", text(page, R.id.coupon_name));
		assertEquals("20.0", text(page, R.id.coupon_price));
		assertEquals(View.VISIBLE, page.findViewById(R.id.gallery_image).getVisibility());
		assertEquals("文字模式", mode.getText());

		// collect, then uncollect
		assertEquals("收藏", collect.getText());
		collect.performClick();
		// column() joins the rows as "[C001]". One click adds the collect row and a second click
		// removes it, leaving "[]".
		assertEquals("[C001]", column("select Coupon_ID from collect_info"));
		assertEquals("已收藏", collect.getText());
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		collect.performClick();
		assertEquals("[]", column("select Coupon_ID from collect_info"));
		assertEquals("收藏", collect.getText());
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());

		// The title's left button finishes the detail activity instead of moving the pager.
		detail.findViewById(R.id.title_with_back_title_btn_left).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void modeTappedBeforeTheCouponsArrive() throws Exception {
		CouponTabTest.storeCity(SHENZHEN);
		ListView list = CouponTabTest.openMerchant(CouponTabTest.couponTab(3), 0, 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CouponDetailActivity detail;
		// the detail's thread reads the coupons only once the database is free
		synchronized (DBUtil.getDataManager()) {
			// Inside the lock the activity is built and the mode button clicked while the pager is
			// still empty. The test then only asks that the screen stays open and gets its page
			// once the lock is released.
			detail = Robolectric.buildActivity(CouponDetailActivity.class, open).setup().get();
			detail.findViewById(R.id.title_with_back_title_btn_right).performClick();
		}
		FlingView pager = detail.findViewById(R.id.viewflow);
		// A non-null selected view shows that the loading thread filled the pager after the early
		// mode press.
		waitFor("the detail's coupons", () -> pager.getSelectedView() != null);
		assertFalse(detail.isFinishing());
	}
}
