/*
 * Exercises DownloadActivity, which stores chosen merchants' coupons, shops and pictures for
 * offline use, against the served sample data over a simulated Wi-Fi link. Each test picks a city
 * with NearByShopTest.chooseCity, calls onWifi and openTab, ticks merchants with choose and
 * presses the title's right button. That button's label switches between the download and stop
 * captions, and pressing it while running raises a confirm dialog whose negative button continues.
 * Progress is read from the database through rows() and from the static
 * DownloadActivity.mDownThreadnRun flag. ShopModelTemp and CouponModelTemp hold what a stopped
 * download left to be moved.
 */
package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;

import com.garrato.AppTest;
import com.garrato.R;
import com.garrato.model.CouponModel;
import com.garrato.model.CouponModelTemp;
import com.garrato.model.CustomerModel;
import com.garrato.model.ShopModel;
import com.garrato.model.ShopModelTemp;
import com.garrato.service.CouponService;
import com.garrato.service.CustomerService;
import com.garrato.util.DBUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.orm.BaseModel;
import com.rallefen.framework.orm.DataManager;

/** Job 11: offline download of chosen merchants on the download tab, with its stop. */
public class DownloadTest extends AppTest {

	/**
	 * Makes a connected Wi-Fi NetworkInfo the active network and also registers it under
	 * TYPE_WIFI. Code that checks the active network and code that asks for the Wi-Fi entry then
	 * both see Wi-Fi.
	 */
	static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/**
	 * Opens the shared DataManager for a single query and closes it in finally, even when getList
	 * throws. An empty args array is passed as null, so a null where reads every row, and a null
	 * result becomes an empty list, so callers can call size() directly.
	 */
	static <T extends BaseModel> List<T> rows(Class<T> table, String where, String... args) throws Exception {
		DataManager dm = DBUtil.getDataManager();
		dm.open();
		try {
			List<T> list = dm.getList(table, where, args.length == 0 ? null : args);
			return list == null ? new ArrayList<T>() : list;
		} finally {
			dm.close();
		}
	}

	private ActivityController<DownloadActivity> mTab;
	private DownloadActivity mDownload;
	private GridView mGrid;
	private Button mStart;

	/**
	 * Waits until both merchants are in the adapter and also laid out as grid children. choose()
	 * clicks getChildAt(position), which is null before layout.
	 */
	private void openTab() throws Exception {
		mTab = Robolectric.buildActivity(DownloadActivity.class).setup();
		mDownload = mTab.get();
		mGrid = mDownload.findViewById(R.id.coupon_customer_electronic);
		mStart = mDownload.findViewById(R.id.title_with_back_title_btn_right);
		waitFor("the merchants", () -> mGrid.getAdapter().getCount() == 2 && mGrid.getChildCount() == 2);
	}

	/** The first merchant has 20 more coupons, so its pictures take a while. */
	private static void serveManyCoupons() {
		JsonObject data = sample();
		JsonArray coupons = data.getAsJsonArray("coupons");
		// Twenty copies of the first coupon, with ids X0 to X19, raise the first merchant to 22
		// coupons. The continue test checks that count.
		for (int n = 0; n < 20; n++) {
			JsonObject copy = coupons.get(0).getAsJsonObject().deepCopy();
			copy.addProperty("CouponID", "X" + n);
			coupons.add(copy);
		}
		serve(data);
	}

	private void downloadManyCouponsUntilTheFirstPictures() throws Exception {
		serveManyCoupons();
		NearByShopTest.chooseCity("深圳");
		onWifi();
		openTab();
		choose(0);
		mStart.performClick();
		// Returns as soon as any CouponModel row exists, while other pictures are still loading.
		// The stop or the network loss that follows therefore lands in the middle of a download.
		waitFor("the first pictures", () -> rows(CouponModel.class, null).size() > 0);
	}

	private void choose(int position) {
		// The item click toggles whether the merchant is chosen. The position is passed as both
		// the position and the id.
		mGrid.performItemClick(mGrid.getChildAt(position), position, position);
	}

	private void download() throws Exception {
		// The label must switch to the stop caption at once, and the download counts as over only
		// when the download caption returns.
		mStart.performClick();
		assertEquals("停止", mStart.getText().toString());
		waitFor("the end of the download", () -> mStart.getText().toString().equals("下载"));
	}

	@Test
	public void downloadsTheChosenMerchantWithItsPictures() throws Exception {
		NearByShopTest.chooseCity("深圳");
		onWifi();
		openTab();
		// With no merchant chosen, the start button only shows a toast and starts nothing.
		mStart.performClick();
		assertEquals("请先选择要下载的商家", ShadowToast.getTextOfLatestToast());

		choose(0);
		download();
		List<CouponModel> coupons = rows(CouponModel.class, null);
		assertEquals(2, coupons.size());
		ImageLoader images = ImageLoader.instance(RuntimeEnvironment.getApplication());
		for (CouponModel c : coupons) {
			assertEquals("M001", c.MerchantID);
			// Each coupon's thumbnail, requested at 176x176, and its full picture, requested at
			// 0x0, must be in the local image store. Both are looked up with the coupon's EndDate
			// as the first key.
			assertNotNull(images.getBitmapFromLocal(c.EndDate, c.ImageMobileThumb, 176, 176));
			assertNotNull(images.getBitmapFromLocal(c.EndDate, c.ImageMobileSource, 0, 0));
		}
		assertEquals(2, rows(ShopModel.class, "merchant_id = ?", "M001").size());
		// An empty ShopModelTemp shows the shops were moved to ShopModel. Only M001's refresh time
		// leaves the 1970 default, because M002 was not chosen.
		assertEquals(0, rows(ShopModelTemp.class, null).size());
		assertFalse(CouponService.instance().getLastCouponRefreshTime("00040015", "M001").startsWith("1970"));
		assertTrue(CouponService.instance().getLastCouponRefreshTime("00040015", "M002").startsWith("1970"));
	}

	@Test
	public void aCouponWhoseEndDateCannotBeReadIsStillDownloaded() throws Exception {
		JsonObject data = sample();
		// The slash-separated EndDate is not in the dash form the other rows use, yet the coupon
		// must still be saved.
		data.getAsJsonArray("coupons").get(0).getAsJsonObject().addProperty("EndDate", "2030/12/31 00:00:00");
		serve(data);
		NearByShopTest.chooseCity("深圳");
		onWifi();
		openTab();
		choose(0);
		download();
		assertEquals(1, rows(CouponModel.class, "coupon_id = ?", "C001").size());
	}

	@Test
	public void whatAStopLeftIsFinishedByTheNextDownload() throws Exception {
		AreaModel city = NearByShopTest.chooseCity("深圳");
		onWifi();
		openTab();
		// No merchant is ticked with choose() here; the left button is pressed instead, and the
		// rows expected later belong to both merchants. Start is then pressed twice, and the
		// second press raises the stop dialog.
		mDownload.findViewById(R.id.title_with_back_title_btn_left).performClick();
		mStart.performClick();
		mStart.performClick();
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要停止下载吗？", shadowOf(cancel).getMessage().toString());
		// The positive button confirms the stop. Idling the main looper lets the click and the
		// label change run.
		cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("下载", mStart.getText().toString());
		// the request was already on its way: both merchants wait in the temporary tables, nothing is moved
		waitFor("the temporary rows", () -> rows(ShopModelTemp.class, null).size() == 3
				&& !DownloadActivity.mDownThreadnRun);
		// The temporary rows were written, but nothing may reach CouponModel after the stop.
		assertEquals(0, rows(CouponModel.class, null).size());

		// meanwhile the user opens the first merchant's coupons, so the server has nothing newer for it
		CustomerModel first = CustomerService.instance().getCustomerListFromLocal(city, false).get(0);
		// Loading M001's coupons directly gives it a fresh refresh time, so the next download gets
		// nothing newer for it. The download must still empty ShopModelTemp and leave M001 with
		// two shops. M002, which was not chosen again, must end with no shops.
		CouponService.instance().getCouponListFromServer(city, first);
		choose(0);
		download();
		assertEquals(0, rows(ShopModelTemp.class, null).size());
		assertEquals(2, CustomerService.instance().getShopListFromLocal(city, first).size());
		assertEquals(0, rows(ShopModel.class, "merchant_id = ?", "M002").size());
	}

	@Test
	public void continueAfterAStopDuringThePicturesFinishesTheDownload() throws Exception {
		downloadManyCouponsUntilTheFirstPictures();
		mStart.performClick();
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is captured right after the press that raised it. The test then waits for the
		// worker to clear the static running flag.
		waitFor("the stop", () -> !DownloadActivity.mDownThreadnRun);
		assertTrue(rows(CouponModelTemp.class, null).size() > 0);
		assertEquals("继续下载", cancel.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button continues the download. The continued run must empty CouponModelTemp
		// and store all 22 of M001's coupons.
		cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the end of the download", () -> mStart.getText().toString().equals("下载"));
		assertEquals(0, rows(CouponModelTemp.class, null).size());
		assertEquals(22, rows(CouponModel.class, "merchant_id = ?", "M001").size());
	}

	@Test
	public void aDownloadEndedByALostNetworkIsNoLongerRunning() throws Exception {
		downloadManyCouponsUntilTheFirstPictures();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Taking the network away mid-download must end it, restore the download caption and clear
		// the running flag.
		shadowOf(cm).setActiveNetworkInfo(null);
		waitFor("the end of the download", () -> mStart.getText().toString().equals("下载"));
		// so the tab refreshes again when it comes back, and continue works after a stop
		assertFalse(DownloadActivity.mDownThreadnRun);
	}

	@Test
	public void continueAfterTheCityChangedSavesInTheDownloadsCity() throws Exception {
		AreaModel city = NearByShopTest.chooseCity("深圳");
		onWifi();
		openTab();
		choose(0);
		mStart.performClick();
		mStart.performClick();
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		// Two temporary shop rows are expected, because only the first merchant was chosen.
		waitFor("the temporary rows", () -> rows(ShopModelTemp.class, null).size() == 2
				&& !DownloadActivity.mDownThreadnRun);
		// the user chooses another city elsewhere, comes back and continues
		NearByShopTest.chooseCity("广州");
		// The pause and resume after switching city let the tab react to the new current city
		// before continue is pressed.
		mTab.pause().resume();
		cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the end of the download", () -> rows(CouponModelTemp.class, null).isEmpty()
				&& rows(ShopModelTemp.class, null).isEmpty() && !DownloadActivity.mDownThreadnRun);
		// The saved shops and refresh time must belong to the city the download started in, not
		// the city chosen afterwards.
		CustomerModel first = CustomerService.instance().getCustomerListFromLocal(city, false).get(0);
		assertEquals(2, CustomerService.instance().getShopListFromLocal(city, first).size());
		assertFalse(CouponService.instance().getLastCouponRefreshTime("00040015", "M001").startsWith("1970"));
		assertTrue(CouponService.instance().getLastCouponRefreshTime("00040001", "M001").startsWith("1970"));
	}
}
