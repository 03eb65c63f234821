/*
 * Exercises the test app through its UI, broadcasts, bound service and package lookup, with
 * TestEnv's server and WIFI set up for each test. The download tests learn what happened by
 * reading "BaseLog" lines from ShadowLog, so they depend on the exact text TestDownloadManager and
 * the service log. ShadowWidgetHost sends provider-wide widget updates to each placed widget, so
 * the widget's text can be read back.
 */
package com.base.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Parcel;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.base.R;
import com.base.TestEnv;
import com.base.net.HttpNet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** The test app's jobs, as its user runs them. */
@RunWith(RobolectricTestRunner.class)
public class TestAppTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
		TestEnv.setNetwork(RuntimeEnvironment.getApplication(), "WIFI", null);
	}

	@After
	public void tearDown() {
		TestEnv.stopServer();
	}

	@Test
	public void test1Opens() {
		// setup() runs create, start and resume, so the views exist before findViewById.
		Test1 activity = Robolectric.buildActivity(Test1.class).setup().get();
		assertEquals("http://test.vendor.example:9999/versionmanage/downloadFile?fn=upload%2Fapks%2FApp_PIM_V1.2.5.0.apk?xx=1&svc=2",
				((EditText) activity.findViewById(R.id.edit)).getText().toString());
		assertEquals("下载", ((Button) activity.findViewById(R.id.Button01)).getText().toString());
		assertEquals("取消", ((Button) activity.findViewById(R.id.Button02)).getText().toString());
	}

	@Test
	public void downloadCancelAndResume() throws Exception {
		// The file the 下载 button fetches is served here; 300000 bytes keeps the download running
		// past its first block.
		byte[] apk = TestEnv.serve("upload/apks/App_PIM_V1.2.5.0.apk", 300000);
		Test1 activity = Robolectric.buildActivity(Test1.class).setup().get();
		// holds the download where TestDownloadManager logs its first block, so that 取消 comes during it
		final CountDownLatch inside = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// ShadowLog writes each log line to this stream on the logging thread, so blocking in
		// println pauses the download thread right after its first progress line.
		ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
			@Override
			public void println(String aLine) {
				// Only the first progress line blocks; inside is then at zero, so later lines
				// pass.
				if (aLine.contains("haveDown = ") && inside.getCount() > 0) {
					inside.countDown();
					try {
						// Held until 取消 has been clicked, so the stop comes in the middle of the
						// download.
						release.await();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		};
		try {
			activity.findViewById(R.id.Button01).performClick();
			// Fails if the first block is not logged within 20 s.
			assertTrue(inside.await(20, TimeUnit.SECONDS));
			activity.findViewById(R.id.Button02).performClick();
		} finally {
			// Released in finally so the download thread is never left waiting, and the stream is
			// reset so later tests do not write to it.
			release.countDown();
			ShadowLog.stream = null;
		}
		// WAITTING, START, STOP
		assertEquals("[3, 1, 2]", downloadStates());
		// Test1's manager saves under the external storage root with the URL's file name.
		File file = new File(Environment.getExternalStorageDirectory(), "App_PIM_V1.2.5.0.apk");
		// A partial file shows 取消 stopped the download before it finished.
		assertTrue(file.length() > 0 && file.length() < apk.length);

		activity.findViewById(R.id.Button01).performClick();
		// The second click reuses the stopped task: it adds WAITTING and START (3, 1), then 4 once
		// the file is whole.
		TestEnv.waitFor(() -> downloadStates().equals("[3, 1, 2, 3, 1, 4]"));
		// The resumed part added to the saved one gives back exactly the 300000 served bytes.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Collects, in log order, the number after "download state = " (17 characters) from every
	 * "BaseLog" line so far, e.g. "[3, 1, 2]".
	 */
	private static String downloadStates() {
		List<String> states = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseLog")) {
			if (item.msg.startsWith("download state = ")) {
				states.add(item.msg.substring(17));
			}
		}
		return states.toString();
	}

	/** The system's widget host: an update by provider goes to each of its placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName aProvider, RemoteViews aViews) {
			// Turns an update addressed to a provider into an update of each widget id that
			// provider has placed, which lets getViewFor show the new text.
			updateAppWidget(getAppWidgetIds(aProvider), aViews);
		}
	}

	@Test
	@Config(shadows = ShadowWidgetHost.class)
	public void progressBroadcastShowsOnTest1AndWidget() {
		Application app = RuntimeEnvironment.getApplication();
		Test1 activity = Robolectric.buildActivity(Test1.class).setup().get();
		// Places one TestAppWidget with the appwidget layout; its id is used later to read the
		// widget's view.
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TestAppWidget.class, R.layout.appwidget);
		Intent intent = new Intent(TestDownloadService.ACTION_DOWNLOADSERVICE);
		// A progress broadcast in the shape TestDownloadService sends: haveDown and needDown as
		// longs, name as an int.
		intent.putExtra("haveDown", 2048L).putExtra("needDown", 10240L).putExtra("name", 3);
		app.sendBroadcast(intent);
		// Runs the main looper so the registered receivers handle the broadcast before the
		// asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Test1 and the widget show the same text, "haveDown = 2048,needDown = 10240".
		assertEquals("haveDown = 2048,needDown = 10240", ((TextView) activity.findViewById(R.id.TextView03)).getText().toString());
		TextView widget = (TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.TextView_widget);
		assertEquals("haveDown = 2048,needDown = 10240", widget.getText().toString());
	}

	@Test
	public void downloadServiceSavesThePage() throws Exception {
		StringBuilder page = new StringBuilder();
		while (page.length() < 25000) {
			// Numbering each line by the current length makes every line differ, so a missing or
			// doubled block would show; the page is all ASCII.
			page.append("<p>thread ").append(page.length()).append("</p>\n");
		}
		// The service downloads this page from TestEnv's folder.
		Files.write(new File(TestEnv.folder, "forumdisplay.php").toPath(), page.toString().getBytes("UTF-8"));
		TestDownloadService service = Robolectric.buildService(TestDownloadService.class).create().get();
		Parcel data = Parcel.obtain();
		data.writeInt(7);
		// The service's binder reads one int from the parcel; with 7 the page is saved to 7.txt
		// and broadcasts carry name 7.
		service.onBind(new Intent()).transact(TestDownloadService.ACTIONCODE_DOWNLOAD_START, data, null, 0);
		// the page is logged when done
		TestEnv.waitFor(() -> ShadowLog.getLogsForTag("BaseLog").stream().anyMatch(item -> item.msg.equals(page.toString())));
		assertEquals(page.toString(), new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "7.txt").toPath()), "UTF-8"));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast is checked: by then the progress covers the whole page.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(TestDownloadService.ACTION_DOWNLOADSERVICE, last.getAction());
		assertEquals(7, last.getIntExtra("name", 0));
		// Because the page is all ASCII, its character count equals the bytes counted in haveDown
		// and needDown.
		assertEquals(page.length(), last.getLongExtra("haveDown", 0));
		assertEquals(page.length(), last.getLongExtra("needDown", 0));
	}

	@Test
	public void downloadServiceStopsWithoutNetworkOrAFileToSaveTo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Served so that, with a network, the download itself would succeed and only saving it
		// fails.
		TestEnv.serve("forumdisplay.php", 30000);
		// A folder at 8.txt's path leaves the service no file it can write to.
		new File(Environment.getExternalStorageDirectory(), "8.txt").mkdirs();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Catches exceptions escaping any thread, so a crash on the service's request thread fails
		// the test.
		Thread.setDefaultUncaughtExceptionHandler((aThread, aError) -> crashes.add(aError));
		try {
			TestDownloadService service = Robolectric.buildService(TestDownloadService.class).create().get();
			// First with no network, then with WIFI and the blocked save path.
			for (String network : new String[] {null, "WIFI"}) {
				TestEnv.setNetwork(app, network, null);
				Parcel data = Parcel.obtain();
				data.writeInt(8);
				service.onBind(new Intent()).transact(TestDownloadService.ACTIONCODE_DOWNLOAD_START, data, null, 0);
				// Waits for each HttpNet thread still alive, so both runs finish before the
				// checks.
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread instanceof HttpNet) {
						thread.join(30000);
					}
				}
			}
		} finally {
			// Restores the default handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		// Neither run may crash or send a progress broadcast.
		assertEquals("[]", crashes.toString());
		assertEquals("[]", shadowOf(app).getBroadcastIntents().toString());
	}

	@Test
	public void packageInfoUtilListsThirdPartyAppsByPlace() {
		Application app = RuntimeEnvironment.getApplication();
		// One package per case: under /data/app, under /mnt/asec, a system app, and the app's own
		// package.
		install("com.internal", "/data/app/com.internal.apk", 0);
		install("com.external", "/mnt/asec/com.external/pkg.apk", 0);
		install("com.system", "/data/app/com.system.apk", ApplicationInfo.FLAG_SYSTEM);
		install(app.getPackageName(), "/data/app/com.base.apk", 0);
		// The system app and the app's own package appear in neither list; the source directory
		// decides internal or external.
		assertEquals("[com.internal]", names(Test1.PackageInfoUtil.getInstallPackageFromInternal(app)));
		assertEquals("[com.external]", names(Test1.PackageInfoUtil.getInstallPackageFromExternal(app)));
	}

	/**
	 * Registers the PackageInfo with the shadow package manager so the lookups in
	 * Test1.PackageInfoUtil can find it.
	 */
	private static void install(String aPackage, String aSourceDir, int aFlags) {
		PackageInfo info = new PackageInfo();
		info.packageName = aPackage;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = aPackage;
		info.applicationInfo.sourceDir = aSourceDir;
		info.applicationInfo.flags = aFlags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Package names in list order, as a string such as "[com.internal]".
	 */
	private static String names(List<PackageInfo> aList) {
		List<String> names = new ArrayList<String>();
		for (PackageInfo info : aList) {
			names.add(info.packageName);
		}
		return names.toString();
	}
}
