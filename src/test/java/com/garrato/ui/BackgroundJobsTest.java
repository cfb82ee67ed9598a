package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.garrato.AppTest;
import com.garrato.model.CouponModel;
import com.garrato.model.CouponModelTemp;
import com.garrato.model.CustomerModel;
import com.garrato.robo.PostedNoticesShadow;
import com.garrato.service.CouponAutoGetService;
import com.garrato.service.CouponService;
import com.garrato.service.CustomerService;
import com.garrato.service.ThreadRunService;
import com.google.gson.JsonObject;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.AppSettingService;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.SystemItemService;

/**
 * Jobs 12 and 13, the work the main tabs start in the background: the automatic download when Wi-Fi comes
 * and the setting is on, and the maintenance pass (base data, expired coupons and their picture folders).
 */
public class BackgroundJobsTest extends AppTest {

	private ThreadRunService mMaintenance;

	/** The sample data plus a coupon of M001 that ended in 2012. */
	private static JsonObject withExpiredCoupon() {
		JsonObject data = sample();
		JsonObject old = data.getAsJsonArray("coupons").get(0).getAsJsonObject().deepCopy();
		old.addProperty("CouponID", "C009");
		old.addProperty("EndDate", "2012-06-30 00:00:00");
		old.addProperty("ImageMobileThumb", "http://localhost/files/img/c009-thumb.png");
		data.getAsJsonArray("coupons").add(old);
		data.getAsJsonObject("files").addProperty("/files/img/c009-thumb.png", "#123456");
		return data;
	}

	private void openMainTabs() {
		Robolectric.buildActivity(PYHActivity.class).setup();
		mMaintenance = ThreadRunService.instance(null);
	}

	@After
	public void endMaintenance() {
		// the loop sleeps 3 h between passes; the app ends it only with its process
		if (mMaintenance != null) {
			mMaintenance.KeepGoing = false;
			mMaintenance.interrupt();
		}
	}

	/** The first notice that ends an automatic download. */
	private static String endNotice() throws Exception {
		List<String> ends = Arrays.asList("优惠券下载完成", "优惠券已是最新");
		waitFor("the end notice", () -> PostedNoticesShadow.TEXTS.stream().anyMatch(ends::contains));
		return PostedNoticesShadow.TEXTS.stream().filter(ends::contains).findFirst().get();
	}

	@Test
	@Config(shadows = PostedNoticesShadow.class)
	public void wifiComingDownloadsTheCityWhenTheSettingIsOn() throws Exception {
		PostedNoticesShadow.TEXTS.clear();
		serve(withExpiredCoupon());
		AreaModel city = NearByShopTest.chooseCity("深圳");
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		AppSettingService.instance().saveAutoDownload(true);
		openMainTabs();

		wifi.setWifiEnabled(true);
		DownloadTest.onWifi();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the automatic download", () -> SystemItemService.instance()
				.getSystemItem("DOWN_DATA_DATE_" + city.AreaID) != null && !CouponAutoGetService.mDownThreadnRun);
		// every coupon of the city still valid, with its pictures; the expired one is dropped
		ImageLoader images = ImageLoader.instance(app);
		assertEquals(4, DownloadTest.rows(CouponModel.class, null).size());
		for (CouponModel c : DownloadTest.rows(CouponModel.class, null))
			assertNotNull(c.CouponID, images.getBitmapFromLocal(c.EndDate, c.ImageMobileThumb, 176, 176));
		assertEquals(0, DownloadTest.rows(CouponModelTemp.class, null).size());
		assertEquals(3, DownloadTest.rows(CustomerModel.class, null).size());
		assertEquals("0", SystemItemService.instance().getSystemItem("KEY_DOWN_DATE_SUM").ItemValue);
		assertEquals("优惠券下载完成", endNotice());

		// Wi-Fi comes again, and the server has nothing newer
		PostedNoticesShadow.TEXTS.clear();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("优惠券已是最新", endNotice());

		// and again, with a new coupon whose end date is written with slashes
		JsonObject data = withExpiredCoupon();
		JsonObject slashed = data.getAsJsonArray("coupons").get(0).getAsJsonObject().deepCopy();
		slashed.addProperty("CouponID", "C010");
		slashed.addProperty("EndDate", "2030/12/31 00:00:00");
		slashed.addProperty("Modified", "2099-01-01 00:00:00");
		data.getAsJsonArray("coupons").add(slashed);
		serve(data);
		PostedNoticesShadow.TEXTS.clear();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("优惠券下载完成", endNotice());
		assertEquals(1, DownloadTest.rows(CouponModel.class, "coupon_id = ?", "C010").size());
	}

	@Test
	public void maintenanceRefreshesBaseDataAndDropsExpiredCoupons() throws Exception {
		JsonObject data = withExpiredCoupon();
		serve(data);
		AreaModel city = NearByShopTest.chooseCity("深圳");
		// an earlier day stored M001's coupons and their pictures, one of them has expired since
		CustomerModel m001 = CustomerService.instance().getCustomerListFromServer(city).get(0);
		ImageLoader images = ImageLoader.instance(RuntimeEnvironment.getApplication());
		for (CouponModel c : CouponService.instance().getCouponListFromServer(city, m001))
			assertTrue(images.downLoadImage(c.EndDate, c.ImageMobileThumb, 176, 176));
		assertEquals(3, DownloadTest.rows(CouponModel.class, "merchant_id = ?", "M001").size());
		// and a city was added on the server after that
		JsonObject zhuhai = data.getAsJsonArray("areas").get(1).getAsJsonObject().deepCopy();
		zhuhai.addProperty("AreaID", "00040004");
		zhuhai.addProperty("AreaName", "珠海");
		zhuhai.addProperty("Modified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		data.getAsJsonArray("areas").add(zhuhai);
		serve(data);

		openMainTabs();
		waitFor("the expired pictures removed", () -> images.getBitmapFromLocal("2012-06-30",
				"http://localhost/files/img/c009-thumb.png", 176, 176) == null);
		assertNotNull(BaseDataService.instance().getCityFromAreaId("00040004"));
		assertEquals(0, DownloadTest.rows(CouponModel.class, "coupon_id = ?", "C009").size());
		assertEquals(2, DownloadTest.rows(CouponModel.class, "merchant_id = ?", "M001").size());
		for (CouponModel c : DownloadTest.rows(CouponModel.class, null))
			assertNotNull(images.getBitmapFromLocal(c.EndDate, c.ImageMobileThumb, 176, 176));
	}
}
