package com.garrato;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServer;

/**
 * Robolectric with the stand-in server of stubs/server running for the whole test JVM on port 80 (the app's
 * location URLs name no port), started before any application is created. The server and Gson are loaded
 * once, outside the sandbox (this class too), so a test and the server share them.
 */
public class AppTestRunner extends RobolectricTestRunner {

	private static StandInServer sServer;

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		server();
	}

	/** The one stand-in server of this JVM, on port 80, serving stubs/server/sample-data.json at first. */
	public static synchronized StandInServer server() {
		if (sServer == null) {
			try {
				sServer = StandInServer.start(80, sampleText(), null);
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server", e);
			}
		}
		return sServer;
	}

	public static String sampleText() throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")), "UTF-8");
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("standin").doNotAcquirePackage("com.google.gson")
				.doNotAcquireClass(AppTestRunner.class).build();
	}
}
