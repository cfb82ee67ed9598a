package com.garrato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.runner.RunWith;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallefen.framework.business.service.LocationService;
import com.rallefen.framework.orm.DataManager;

import standin.StandInServer;

/**
 * Base of the app's tests: the app as Robolectric starts it from the packaged manifest, against the stand-in
 * server. After each test the app's process-wide singletons are dropped, as a new process would have them.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	public static StandInServer server() {
		return AppTestRunner.server();
	}

	/** A fresh copy of the sample data, for a test to change and serve. */
	protected static JsonObject sample() {
		try {
			return JsonParser.parseString(AppTestRunner.sampleText()).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static void serve(JsonObject data) {
		server().setData(data.toString());
	}

	/**
	 * Lets background threads work and runs the main looper, its clock kept in step with real time, until the
	 * condition holds.
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	@After
	public void dropSingletons() throws Exception {
		serve(sample());
		Path root = Paths.get(System.getProperty("classes.dir"));
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = root.relativize(p).toString();
				if (!name.endsWith(".class") || !(name.startsWith("com/garrato") || name.startsWith("com/rallefen")))
					continue;
				Class<?> c = Class.forName(name.replace(".class", "").replace(File.separatorChar, '.'), false,
						getClass().getClassLoader());
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (!Modifier.isStatic(m) || Modifier.isFinal(m)
							|| (f.getType() != c && f.getType() != DataManager.class))
						continue;
					f.setAccessible(true);
					Object v = f.get(null);
					if (v instanceof DataManager)
						((DataManager) v).lastClose();
					if (v instanceof LocationService) {
						// the screens that wait for a city go with their process: a locate still pending (a timeout of
						// up to 10 s) must not answer them in the next test
						Field waiting = LocationService.class.getDeclaredField("mListeners");
						waiting.setAccessible(true);
						List<?> listeners = (List<?>) waiting.get(v);
						synchronized (listeners) {
							listeners.clear();
						}
					}
					f.set(null, null);
				}
			}
		}
		com.garrato.library.GlobalApplication.mCurrCity = null;
		com.garrato.library.GlobalApplication.mAppCoorderLatitude = -1000;
		com.garrato.library.GlobalApplication.mAppCoorderLongitude = -1000;
		com.garrato.library.GlobalApplication.mAppCoorderAddress = "";
	}
}
