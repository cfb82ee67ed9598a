/*
 * Exercises the framework utilities against the test server at localhost: HttpClientUtil replies
 * read through JsonResult and the three exceptions its failures raise, meta-data through AppUtil
 * and PackageUtil, AppSettingService values across a rebuilt process, FileUtil's download with its
 * listener, and LocationUtil reporting a last known fix. server().posted shows what a request
 * delivered, so parameter encoding is checked from the server's side.
 */
package com.rallefen.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.garrato.AppTest;
import com.garrato.model.CustomerModel;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.business.model.AppInfo;
import com.rallefen.framework.business.service.AppSettingService;

/**
 * The utilities every job that talks to the server or keeps a setting rests on: the reply envelope,
 * HttpClientUtil's requests and its three error kinds, the meta-data configuration, settings across a restart,
 * and FileUtil's download. (Crash files: com.garrato.library.ReportsTest.)
 */
public class UtilRulesTest extends AppTest {

	private static final String API = "http://localhost/api/";

	private static List<NameValuePair> pairs(String... kv) {
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2)
			ps.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return ps;
	}

	@Test
	public void envelopeAndRequestsAsTheServerSeesThem() throws Exception {
		// LastTime limits the reply to merchants changed since then, so only two names come back.
		JsonResult ok = HttpClientUtil.get(API + "Merchant/GetList", null,
				pairs("AreaID", "00040015", "LastTime", "2012-05-11 00:00:00", "AppSign", "PYH"));
		assertTrue(ok.isOK());
		List<CustomerModel> ms = ok.getData("MerchantList", new TypeToken<List<CustomerModel>>() {
		}.getType());
		List<String> names = new ArrayList<String>();
		for (CustomerModel m : ms)
			names.add(m.MerchantName);
		assertEquals(Arrays.asList("悦读书店", "快印社"), names); // only those changed since the time sent
		// The server time keeps the yyyy-MM-dd HH:mm:ss form that LastTime is sent in.
		assertTrue(ok.getDataString("ServerCurrentTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("排号助手", HttpClientUtil.get(API + "Sys/GetAppInfo", null, pairs("AppSign", "PMH"))
				.<AppInfo> getData("AppInfo", AppInfo.class).AppName);

		// A failed reply still parses: Status 0 makes isOK false, Message carries the reason, and
		// getData on the absent object gives null rather than throwing.
		JsonResult failed = HttpClientUtil.get(API + "Sys/GetAppInfo", null, pairs("AppSign", "NONE"));
		assertFalse(failed.isOK());
		assertEquals(0, failed.Status);
		assertEquals("unknown AppSign", failed.Message);
		assertNull(failed.getData("AppInfo", AppInfo.class));

		// Holds &, =, %, ? and spaces, with a + in the contact, all of which form encoding must
		// escape; the server must record exactly the text sent.
		String text = "好吃 & 实惠 = 100% ?";
		assertTrue(HttpClientUtil.post(API + "Sys/RecordFeedback", null,
				pairs("Content", text, "ContactInfo", "a+b@c.cn")).isOK());
		JsonObject seen = server().posted("Sys/RecordFeedback").get(0).getAsJsonObject("params");
		assertEquals(text, seen.get("Content").getAsString());
		assertEquals("a+b@c.cn", seen.get("ContactInfo").getAsString());
	}

	@Test
	public void threeErrorKinds() throws Exception {
		try {
			// Nothing listens on port 1, so the request fails before any reply: NetworkException.
			HttpClientUtil.get("http://localhost:1/api/Sys/GetAppList", null, pairs("AppSign", "PYH"));
			fail("no server");
		} catch (NetworkException expected) {
		}
		try {
			// A reply comes back with status 404: MessageException.
			HttpClientUtil.post(API + "Sys/NoSuchMethod", null, pairs("AppSign", "PYH"));
			fail("404");
		} catch (MessageException expected) {
		}
		try {
			// A successful reply whose body is a package file, not JSON, fails in parsing:
			// JSONException.
			HttpClientUtil.get("http://localhost/files/apk/pmh-1.0.apk", null, null);
			fail("not JSON");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void metaDataReads() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("http://localhost/log/", AppUtil.getMetaDataByKey(app, "log_root_url"));
		// getMetaDataByKey returns db_version as the string "1" while getConfigInt reads it as 1.
		assertEquals("1", AppUtil.getMetaDataByKey(app, "db_version")); // an Integer in the bundle
		assertEquals(1, PackageUtil.getConfigInt("db_version"));
		assertNull(AppUtil.getMetaDataByKey(app, "no_such_key"));
		assertNull(PackageUtil.getConfigString("no_such_key"));
	}

	@Test
	public void settingsSurviveRestart() throws Exception {
		AppSettingService s = AppSettingService.instance();
		assertFalse(s.isAutoDownload());
		assertTrue(s.isShowImageMode());
		s.saveAutoDownload(true);
		s.saveShowMode(true);
		// The later save wins, so image mode ends off.
		s.saveShowMode(false);

		dropSingletons(); // a new process over the same files
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(AppSettingService.instance().isAutoDownload());
		assertFalse(AppSettingService.instance().isShowImageMode());
	}

	@Test
	public void downloadReportsEachChunkThenTheFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = FileUtil.getDownloadDir();
		assertTrue(dir.isDirectory());
		final List<Integer> chunks = new ArrayList<Integer>();
		final List<String> done = new ArrayList<String>();
		FileUtil.OnDownloadingListener l = new FileUtil.OnDownloadingListener() {
			public void onDownloading(int size) {
				// A chunk reported after onDownloadComplete fails the test, so every chunk must
				// come first.
				assertTrue(done.isEmpty());
				chunks.add(size);
			}

			public void onDownloadComplete(String path) {
				done.add(path);
			}
		};
		// The file lands in an apk subfolder of the download directory under the URL's last path
		// part, and onDownloadComplete gets its absolute path.
		assertTrue(FileUtil.downFile("http://localhost/files/apk/pyh-1.2.apk", dir.getPath(), "apk", l));
		File apk = new File(new File(dir, "apk"), "pyh-1.2.apk");
		assertEquals(Arrays.asList(apk.getAbsolutePath()), done);
		byte[] expected = "PK stand-in package PYH 1.2".getBytes("UTF-8");
		assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
		int sum = 0;
		for (int c : chunks)
			sum += c;
		// The reported sizes add up to the file's length, so each one is a chunk's own byte count,
		// not a running total.
		assertEquals(expected.length, sum);

		try {
			FileUtil.downFile("http://localhost/files/apk/none.apk", dir.getPath(), "apk", l);
			fail("404");
		} catch (MessageException expected404) {
		}
		// The failed download never reached onDownloadComplete.
		assertEquals(1, done.size());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		try {
			FileUtil.getDownloadDir();
			fail("no SD card");
		} catch (MessageException expectedNoCard) {
		}
	}

	@Test
	public void aLastKnownFixIsHeardWhenNoLookUpBeatsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5405);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Location[] heard = new Location[1];
		// With a GPS fix stored, the listener must hear it; stopLocate ends updates before the
		// check.
		LocationUtil.instance(app).startLocation(l -> heard[0] = l);
		waitFor("the fix", () -> heard[0] != null);
		LocationUtil.instance(app).stopLocate();
		assertEquals(22.5405, heard[0].getLatitude(), 1e-9);
	}
}
