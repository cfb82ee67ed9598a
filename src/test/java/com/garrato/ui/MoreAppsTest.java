/*
 * Drives the more-apps flow end to end under Robolectric. The served sample data gets a fake
 * package file, the app list is opened from the More screen, and one app's dialog is checked. Its
 * download button is pressed first with external storage unmounted, then mounted. installRequest
 * pumps the main looper until the app starts an activity, collecting the download notification's
 * progress texts along the way. installed checks that request and reads back the saved file so it
 * can be compared with what was served. A second test reaches the same dialog from the coupon
 * screen's banner.
 */
package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.garrato.model.AppItem;
import com.google.gson.JsonObject;

/** Job 17: the more-apps list, an app's details, its download with progress and the install request; the PMH banner. */
public class MoreAppsTest extends AppTest {

	/**
	 * The cast needs the id to name a text view in the dialog's layout; an id the dialog lacks
	 * gives a NullPointerException, not an assertion failure.
	 */
	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the main looper one message at a time until the app asks to install a package; tips gets each new
	 * text of the download notification (id 1) on the way.
	 */
	static Intent installRequest(List<String> tips) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The counter rises only on idle polls, so time spent running tasks is not counted against
		// the limit.
		for (int waits = 0; waits < 1000;) { // 20 s idle at most
			// getNextStartedActivity takes the intent off the shadow queue, so any activity
			// started earlier in the test and not yet read would be returned here instead of the
			// install request.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				return next;
			// Sleeping while the looper is idle gives the download's worker time to post its next
			// message to the main thread.
			if (looper.isIdle()) {
				Thread.sleep(20);
				waits++;
				continue;
			}
			// One task at a time, so each notification update can be read before a later one
			// replaces it.
			looper.runOneTask();
			Notification n = shadowOf(nm).getNotification(1);
			if (n != null) {
				// The progress text lives only in the notification's custom content view, so that
				// view is inflated to read it.
				String tip = ((TextView) n.contentView.apply(app, null).findViewById(R.id.tip)).getText().toString();
				// Only changes are recorded: a text shown by several updates in a row is stored
				// once, so tips holds distinct successive values.
				if (tips.isEmpty() || !tip.equals(tips.get(tips.size() - 1)))
					tips.add(tip);
			}
		}
		// fail throws, so the following return only satisfies the compiler.
		fail("timed out waiting for the install request");
		return null;
	}

	/** The install request's package, checked to be the downloaded file in the download folder. */
	static String installed(Intent install) throws Exception {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		// The file must sit directly in the external Downloads folder, not in a subfolder of it.
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// By the time installation is requested, the progress notification with id 1 must be gone.
		assertNull(shadowOf(nm).getNotification(1));
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void anAppIsListedShownDownloadedAndInstalled() throws Exception {
		JsonObject data = sample();
		// 2 + 10484 = 10486 bytes, which is 0.01 of 1,048,576 bytes once rounded; the whole
		// content is compared at the end, so the download must arrive intact.
		String apk = "PK" + ".".repeat(10484); // the 0.01 M the list gives
		// The file is added before serve so that the server it starts can hand it out at this
		// path.
		data.getAsJsonObject("files").addProperty("/files/apk/ptc-2.1.apk", apk);
		serve(data);
		Robolectric.buildActivity(MoreActivity.class).setup().get().findViewById(R.id.more_applications).performClick();
		// opened consumes the intent the click started and builds the list screen from it.
		GridView grid = (GridView) MoreTest.opened(MoreApplicationsActivity.class).findViewById(R.id.more_apps_grid);
		// The grid's adapter is set only once the list has arrived, which happens asynchronously.
		waitFor("the app list", () -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("排号助手", ((AppItem) grid.getAdapter().getItem(0)).AppName);
		assertEquals("停车圈", ((AppItem) grid.getAdapter().getItem(1)).AppName);

		grid.performItemClick(null, 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("名称：停车圈", text(dialog, R.id.more_app_dlg_tvname));
		assertEquals("大小：0.01M", text(dialog, R.id.more_app_dlg_tvsize));
		assertEquals("附近停车场与空位", text(dialog, R.id.more_app_dlg_tvdescription));
		dialog.findViewById(R.id.btn_more_app_dlg_download).performClick();
		// External storage is still unmounted here, so the first press is refused with a toast and
		// the dialog stays open for the second press.
		assertEquals("未检测到SD卡，无法下载", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dialog.findViewById(R.id.btn_more_app_dlg_download).performClick();
		// A download that has started closes the dialog.
		assertFalse(dialog.isShowing());
		List<String> tips = new ArrayList<String>();
		Intent install = installRequest(tips);
		// Only the last progress text is checked, as the intermediate percentages depend on
		// timing.
		assertEquals("下载:100%", tips.get(tips.size() - 1));
		assertEquals("下载完成，正在安装...", ShadowToast.getTextOfLatestToast());
		assertEquals(apk, installed(install));
	}

	@Test
	public void thePmhBannerOpensTheAppDialog() throws Exception {
		// The banner sits on the coupon screen, and its click opens the dialog directly, with no
		// list to wait for.
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
		coupons.findViewById(R.id.iv_pmh_advertise).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("名称：排号助手", text(dialog, R.id.more_app_dlg_tvname));
		assertEquals("餐厅排队取号，到号提醒", text(dialog, R.id.more_app_dlg_tvdescription));
	}
}
