package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.garrato.AppTest;
import com.rallefen.framework.business.service.BaseDataService;

/** Job 1: the start, from GlobalApplication through LoadingActivity to the main tabs or the city list. */
public class StartTest extends AppTest {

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

	private static Intent next() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor("the next screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void locatesTheCityThenOpensTheTabs() throws Exception {
		hearWifi("00:1a:2b:3c:4d:01", "00:1a:2b:3c:4d:02");
		Robolectric.buildActivity(LoadingActivity.class).setup();
		assertEquals(PYHActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("深圳", BaseDataService.instance().getCurrentCity(false).AreaName);
	}
}
