/*
 * Checks that Robolectric boots the app from its packaged manifest: the application class and
 * shared context, manifest meta-data read through PackageUtil, and resource names. It also checks
 * that every resource id aapt generates equals the one in the committed R.java.
 */
package com.garrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.garrato.library.GlobalApplication;
import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.util.PackageUtil;

/** The host: Android (Robolectric) starts the app from the packaged manifest and resources. */
public class HostTest extends AppTest {

	@Test
	public void appStartsFromPackagedManifest() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GlobalApplication);
		assertEquals(app, PDWApplicationBase.CONTEXT);
		// These meta-data values are read from the packaged manifest.
		assertEquals("PYH", PackageUtil.getConfigString("AppSign"));
		assertEquals(1, PackageUtil.getConfigInt("status_ok_value"));
		assertEquals("app_name", app.getResources().getResourceEntryName(R.string.app_name));
		assertEquals("com.garrato:layout/loading", app.getResources().getResourceName(R.layout.loading));
	}

	/** Every id that aapt assigns to what res/ defines is the committed R.java's number. */
	@Test
	public void packagedIdsAreTheCommittedOnes() throws Exception {
		Map<String, String> packaged = ids(Paths.get(System.getProperty("aapt.r.dir"), "R.java"));
		Map<String, String> committed = ids(Paths.get("src/main/java/com/garrato/R.java"));
		assertFalse(packaged.isEmpty());
		// Only the ids aapt produced are compared; the entry name serves as the failure message,
		// and an id missing from the committed file fails as null.
		for (Map.Entry<String, String> e : packaged.entrySet())
			assertEquals(e.getKey(), committed.get(e.getKey()), e.getValue());
	}

	private static Map<String, String> ids(Path rJava) throws Exception {
		Map<String, String> ids = new TreeMap<String, String>();
		// Holds the most recent class name seen, so that each field is keyed under its enclosing
		// class.
		String cls = "";
		Matcher m = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)")
				.matcher(new String(Files.readAllBytes(rJava), "UTF-8"));
		while (m.find()) {
			if (m.group(1) != null)
				cls = m.group(1);
			else
				ids.put(cls + "." + m.group(2), m.group(3).toLowerCase());
		}
		return ids;
	}
}
