/*
 * Checks what the log agent and the crash reporter post to the server that AppTest's server()
 * exposes: session launches and ends with their pages, error logs with stack traces, and
 * device-info posts built from crash report files. logs() polls the posted app-log bodies until
 * enough of one kind appear, then drains the agent's handler looper so later steps see the agent's
 * saved state. paused() and state() watch that saved state in the agent's preferences to learn
 * when a pause or resume has been stored. Every count is taken against a "before" snapshot, so
 * posts already on the server do not affect the checks.
 */
package com.garrato.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.garrato.AppTest;
import com.garrato.ui.MoreActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallefen.framework.business.service.ExceptionReportsService;
import com.rallefen.framework.log.LogConstants;
import com.rallefen.framework.log.MobclickAgent;
import com.rallefen.framework.util.CrashHandler;

/** Job 20: session logs reach the log server; a crash report file is uploaded, logged and removed. */
public class ReportsTest extends AppTest {

	/** The app-log posts whose body holds the kind ("Launch", "Logs"), once the agent has handled the replies. */
	private static List<JsonObject> logs(String kind, int count) throws Exception {
		// The list is filled inside the polled condition, so each poll clears it first; otherwise
		// a retry would add the same posts twice.
		List<JsonObject> logs = new ArrayList<JsonObject>();
		waitFor(count + " " + kind + " logs", () -> {
			logs.clear();
			// A post counts for a kind when its Body has that key, so one post that holds both
			// Launch and Terminate is counted under "Launch".
			for (JsonObject post : server().posted("Common/Log/RecrodAppLogs")) {
				if (post.getAsJsonObject("content").getAsJsonObject("Body").has(kind))
					logs.add(post.getAsJsonObject("content"));
			}
			// With count 0 this holds on the first poll, so logs(kind, 0) returns the posts
			// already there and serves as the "before" snapshot.
			return logs.size() >= count;
		});
		// The agent handles replies on its handler's own looper; idling it runs what is queued
		// there, so a following read of the agent's state does not see values from before the
		// reply.
		shadowOf(MobclickAgent.instance().getmHandler().getLooper()).idle();
		return logs;
	}

	/**
	 * Takes element 0 of the Body's array for the kind; a missing or empty array fails here with
	 * an exception rather than an assertion.
	 */
	private static JsonObject first(JsonObject log, String kind) {
		return log.getAsJsonObject("Body").getAsJsonArray(kind).get(0).getAsJsonObject();
	}

	/**
	 * The agent's preferences file; the tests read its "Pages" and "StartMillis" entries.
	 */
	private static SharedPreferences state() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mobclick_agent_state_com.garrato",
				Context.MODE_PRIVATE);
	}

	/** Waits until the agent has saved the pause, with that many pages kept for the next send. */
	private static void paused(ActivityController<MoreActivity> screen, int pages) throws Exception {
		screen.pause();
		// n kept pages mean n occurrences of "PageName" in the saved string, which split into n +
		// 1 pieces: for pages = 1 the wait ends at 2 pieces, while an empty string splits into 1
		// piece, meaning none.
		waitFor(pages + " pages kept", () -> state().getString("Pages", "").split("PageName").length == pages + 1);
	}

	@Test
	public void aSessionsPagesReachTheLogServer() throws Exception {
		int before = logs("Launch", 0).size();
		// setup() resumes the screen, which starts a session and sends a Launch post.
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		JsonObject launch = logs("Launch", before + 1).get(before);
		assertEquals("PYH", launch.getAsJsonObject("Header").get("AppSign").getAsString());
		assertEquals("com.garrato", launch.getAsJsonObject("Header").get("Package").getAsString());
		String session = first(launch, "Launch").get("SessionId").getAsString();

		// back within the 10 s between sends: nothing sent, the page kept
		paused(more, 1);
		more.resume();
		// The resume is known to be stored once StartMillis is set; the unchanged Launch count
		// then proves nothing was sent.
		waitFor("the resume saved", () -> state().getLong("StartMillis", -1) != -1);
		long back = System.currentTimeMillis();
		assertEquals(before + 1, logs("Launch", 0).size());

		// Real time is waited, so this test runs for over ten seconds; the send after the next
		// pause is then due.
		waitFor("10 s more on the screen", () -> System.currentTimeMillis() - back > 10000);
		paused(more, 2);
		more.resume();
		// The resume sends one post holding a Launch for the same session and a Terminate for it,
		// with a duration of at least 10 s because more than 10000 ms passed on screen, and both
		// kept pages.
		List<JsonObject> launches = logs("Launch", before + 2);
		assertEquals(before + 2, launches.size());
		JsonObject next = launches.get(before + 1);
		assertEquals(session, first(next, "Launch").get("SessionId").getAsString());
		JsonObject terminate = first(next, "Terminate");
		assertEquals(session, terminate.get("SessionId").getAsString());
		assertTrue(terminate.get("Duration").getAsInt() >= 10);
		JsonArray pages = terminate.getAsJsonArray("Pages");
		assertEquals(2, pages.size());
		assertEquals(MoreActivity.class.getName(), pages.get(1).getAsJsonObject().get("PageName").getAsString());
	}

	@Test
	public void crashReportsAreUploadedLoggedAndRemoved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the app's own send at start waits on AsyncTask's serial executor, maybe behind an earlier test's task
		CountDownLatch startSendDone = new CountDownLatch(1);
		// A task queued last on the serial executor runs only after every task queued before it,
		// so once it counts down the app's start send has finished and cannot pick up the reports
		// written below.
		AsyncTask.SERIAL_EXECUTOR.execute(startSendDone::countDown);
		assertTrue(startSendDone.await(20, TimeUnit.SECONDS));
		for (String what : new String[] { "first <crash>", "second crash" }) {
			// The uncaught exception reaches the app's crash handler, which writes one report
			// file; join() waits until that thread has ended.
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException(what);
			});
			crashing.start();
			crashing.join();
			long saved = System.currentTimeMillis();
			// Waiting for the clock to move gives the two files different names, so both are there
			// for the count of 2 below.
			waitFor("another report name", () -> System.currentTimeMillis() > saved); // named by the time
		}
		assertEquals(2, CrashHandler.getInstance().getCrashReportFiles(app).length);

		int devices = server().posted("Sys/RecordDeviceInfo").size();
		int before = logs("Logs", 0).size();
		// as GlobalApplication sends them at start
		assertTrue(ExceptionReportsService.instance().sendCrashReportsToServer(app));
		// The reports go out in one device-info post; either report may be its content, and the
		// "<" and ">" in the message arrive as "&lt;" and "&gt;".
		List<JsonObject> posted = server().posted("Sys/RecordDeviceInfo");
		assertEquals(devices + 1, posted.size());
		JsonObject p = posted.get(devices).getAsJsonObject("params");
		assertEquals("PYH", p.get("AppSign").getAsString());
		assertEquals("1.1", p.get("MobileType").getAsString());
		String content = p.get("Content").getAsString();
		assertTrue(content, content.contains("IllegalStateException: first &lt;crash&gt;")
				|| content.contains("IllegalStateException: second crash"));
		assertEquals(0, CrashHandler.getInstance().getCrashReportFiles(app).length);

		JsonElement log = first(logs("Logs", before + 1).get(before), "Logs").get("Message");
		// The log message is sent unescaped, so it is escaped the same way before being looked for
		// in the posted content.
		assertTrue(content.contains(log.getAsString().replace("<", "&lt;").replace(">", "&gt;")));
	}

	/** Back after the session has timed out, before the next send is due: the old session is sent with its pages. */
	@Test
	public void aSessionThatTimedOutIsSentWithItsPages() throws Exception {
		int before = logs("Launch", 0).size();
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		String session = first(logs("Launch", before + 1).get(before), "Launch").get("SessionId").getAsString();
		paused(more, 1);
		long continueMillis = LogConstants.CONTINUE_SESSION_MILLIS;
		// A continue time of 0 ends the session after any gap; the finally block puts the saved
		// value back so later tests get the normal length.
		MobclickAgent.instance().setSessionContinueMillis(0);
		try {
			// back after the session's end, within the 10 s between sends
			long paused = System.currentTimeMillis();
			// The clock must move past the pause so the gap is above zero and the session counts
			// as over.
			waitFor("the session over", () -> System.currentTimeMillis() > paused);
			more.resume();
			JsonObject terminate = first(logs("Launch", before + 2).get(before + 1), "Terminate");
			assertEquals(session, terminate.get("SessionId").getAsString());
			assertEquals(1, terminate.getAsJsonArray("Pages").size());
		} finally {
			MobclickAgent.instance().setSessionContinueMillis(continueMillis);
		}
	}

	/** An error log, from a device without Wi-Fi on a mobile network. */
	@Test
	public void anErrorLogReachesTheLogServerWithItsStackTrace() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Setting no network info for Wi-Fi makes the agent report the mobile network, which the
		// header shows as "2G/3G".
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		int before = logs("Logs", 0).size();
		MobclickAgent.instance().reportLog(app, new IllegalStateException("no picture"));
		JsonObject log = logs("Logs", before + 1).get(before);
		String stack = first(log, "Logs").get("StackTrace").getAsString();
		assertTrue(stack, stack.contains("IllegalStateException: no picture"));
		assertEquals("2G/3G", log.getAsJsonObject("Header").get("Access").getAsString());
	}
}
