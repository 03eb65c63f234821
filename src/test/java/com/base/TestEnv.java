package com.base;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** The stand-in server of stubs/ on this machine, the device's network, and waiting for the app's threads. */
public final class TestEnv {

	public static File folder;
	public static StubServer server;

	/** Starts the stand-in on a new folder and points the JVM's proxy, so every named host, at it. */
	public static void startServer() throws IOException {
		folder = Files.createTempDirectory("stub").toFile();
		server = new StubServer(0, folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	public static void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** A handler in the test on this machine, for what the stand-in never answers or to see a request. */
	public static HttpServer startHandler(HttpHandler aHandler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", aHandler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Writes aSize random bytes to the stand-in's folder under aPath. */
	public static byte[] serve(String aPath, int aSize) throws IOException {
		byte[] data = new byte[aSize];
		new Random(aSize).nextBytes(data);
		File file = new File(folder, aPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	/** The active network: a type name such as "WIFI" or "MOBILE" with its extra info, or none for null. */
	public static void setNetwork(Context aContext, String aTypeName, String aExtraInfo) {
		NetworkInfo info = null;
		if (aTypeName != null) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, aTypeName.equals("WIFI")
					? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", aTypeName);
			shadowOf(info).setExtraInfo(aExtraInfo);
		}
		shadowOf((ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until aDone holds, for at most 30 s. */
	public static void waitFor(BooleanSupplier aDone) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (aDone.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}
}
