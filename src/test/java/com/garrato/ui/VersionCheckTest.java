/*
 * Clicks MoreActivity's check-version row against served version data and follows both outcomes: a
 * newer version offered in a dialog, downloaded once external storage is mounted and handed on for
 * install, and the installed version found current. In each test the first click fails, for lack
 * of an SD card or of a network, before a later one succeeds.
 */
package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.garrato.AppTest;
import com.garrato.R;
import com.google.gson.JsonObject;

/** Job 18: the version check from the More tab, the upgrade's download and install, or "up to date". */
public class VersionCheckTest extends AppTest {

	/** The More tab's check-version row, its window focused as on a device. */
	private static View checkRow() {
		// Before the row is looked up, windowFocusChanged(true) sends the window focus that setup
		// does not send.
		return Robolectric.buildActivity(MoreActivity.class).setup().windowFocusChanged(true).get()
				.findViewById(R.id.more_check_version);
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		JsonObject data = sample();
		// "PK" plus 10484 dots makes 10486 bytes; 10486 / 1048576 is about 0.0100002, shown as
		// 0.01M.
		String apk = "PK" + ".".repeat(10484); // the 0.01 M the server gives
		data.getAsJsonObject("files").addProperty("/files/apk/pyh-1.2.apk", apk);
		serve(data);
		checkRow().performClick();
		assertEquals("正在检查新版本...", ShadowToast.getTextOfLatestToast());
		waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("最新版本：1.2", MoreAppsTest.text(dialog, R.id.new_version_id_tv_version_id));
		assertEquals("安装包大小：0.01M", MoreAppsTest.text(dialog, R.id.new_version_tv_version_size));
		assertEquals("离线下载更快；修正收藏排序", MoreAppsTest.text(dialog, R.id.more_check_newversion_dlg_descript));
		dialog.findViewById(R.id.btn_new_version_update_pdw_update).performClick();
		assertEquals("未检测到SD卡，无法下载", ShadowToast.getTextOfLatestToast());

		// With the card mounted, the same button closes the dialog and starts the download.
		// MoreAppsTest.installRequest then collects the download's progress tips and install
		// intent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dialog.findViewById(R.id.btn_new_version_update_pdw_update).performClick();
		assertFalse(dialog.isShowing());
		List<String> tips = new ArrayList<String>();
		Intent install = MoreAppsTest.installRequest(tips);
		assertEquals("下载:100%", tips.get(tips.size() - 1));
		assertEquals(apk, MoreAppsTest.installed(install));
	}

	@Test
	public void theSameVersionIsUpToDate() throws Exception {
		JsonObject data = sample();
		data.getAsJsonArray("versions").remove(1); // only 1.1, the version installed
		serve(data);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The active network is kept in a local, cleared for the first click and restored for the
		// second, so one test sees both the offline toast and a real check.
		shadowOf(cm).setActiveNetworkInfo(null);
		View row = checkRow();
		row.performClick();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		row.performClick();
		assertEquals("正在检查新版本...", ShadowToast.getTextOfLatestToast());
		waitFor("the up-to-date toast", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}
}
