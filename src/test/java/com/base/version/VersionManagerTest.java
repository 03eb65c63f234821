package com.base.version;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.base.R;
import com.base.TestEnv;
import com.base.test.Test1;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** VersionManager from an Activity's code, against the stand-in's update server. */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

	private Test1 activity;
	private String service;

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
		activity = Robolectric.buildActivity(Test1.class).setup().get();
		TestEnv.setNetwork(activity.getApplication(), "WIFI", null);
		service = "http://127.0.0.1:" + TestEnv.server.getPort();
	}

	@After
	public void tearDown() {
		VersionManager.setAutoUpdata(false);
		TestEnv.stopServer();
	}

	/** A release of this app in the stand-in's folder; its file is served when aSize is positive. */
	private byte[] release(int aVc, int aSize) throws Exception {
		File props = new File(TestEnv.folder, "versionmanage/com.base.properties");
		props.getParentFile().mkdirs();
		Files.write(props.toPath(), ("vc=" + aVc + "\nvn=1.1\ndesc=新功能\nfile=upload/apks/base_1.1.apk\n").getBytes(StandardCharsets.UTF_8));
		return aSize > 0 ? TestEnv.serve("upload/apks/base_1.1.apk", aSize) : null;
	}

	private void check(String aService) {
		VersionManager manager = VersionManager.getInstance(activity, R.drawable.icon, true);
		manager.setService(aService);
		manager.checkForUpdata(activity);
	}

	/** The texts that every dialog shown so far holds. */
	private static String dialogTexts() {
		List<String> texts = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts.toString();
	}

	private static void collect(View aView, List<String> aTexts) {
		if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) {
			aTexts.add(((TextView) aView).getText().toString());
		}
		for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
			collect(((ViewGroup) aView).getChildAt(i), aTexts);
		}
	}

	/** Checks aService for an update and waits for the dialog that offers it. */
	private AlertDialog offered(String aService) throws Exception {
		ShadowDialog.reset();
		check(aService);
		TestEnv.waitFor(() -> dialogTexts().contains("立即下载"));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static boolean logged(String aPrefix) {
		return ShadowLog.getLogsForTag("BaseLog").stream().anyMatch(item -> item.msg.startsWith(aPrefix));
	}

	private Notification notification() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(91761);
	}

	@Test
	public void aNewerVersionIsOffered() throws Exception {
		release(2, 1000);
		offered(service);
		String texts = dialogTexts();
		assertTrue(texts, texts.contains("正在查找新版本,请稍候..."));
		assertTrue(texts, texts.contains("发现版本:v1.1"));
		assertTrue(texts, texts.contains("更新内容:\n新功能"));
	}

	@Test
	public void theUpdateIsDownloadedInstalledAndSeenInstalled() throws Exception {
		byte[] apk = release(2, 150000);
		offered(service).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("开始下载", notification().tickerText.toString());
		TestEnv.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals("下载完成,请点击安装", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.base"));
		activity.sendBroadcast(added);
		TestEnv.waitFor(() -> "安装完毕".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(notification());
		// the receiver has let itself go
		activity.sendBroadcast(added);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void noUpdateOrAFailedCheckIsShownUnlessUpdatingAutomatically() throws Exception {
		release(1, 0);
		check(service);
		TestEnv.waitFor(() -> dialogTexts().contains("检查完毕,未找到新版本"));
		// a server that answers with the installed version itself
		HttpServer handler = TestEnv.startHandler(exchange -> {
			byte[] body = "{\"desc\":\"d\",\"vc\":\"1\",\"vn\":\"1.0\",\"url\":\"u\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			ShadowDialog.reset();
			check("http://127.0.0.1:" + handler.getAddress().getPort());
			TestEnv.waitFor(() -> dialogTexts().contains("检查完毕,未找到新版本"));
		} finally {
			handler.stop(0);
		}

		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		check("http://127.0.0.1:" + port);
		TestEnv.waitFor(() -> dialogTexts().contains("查找更新失败!!!"));

		ShadowDialog.reset();
		ShadowLog.clear();
		VersionManager.setAutoUpdata(true);
		check(service);
		TestEnv.waitFor(() -> logged("无需更新"));
		check("http://127.0.0.1:" + port);
		TestEnv.waitFor(() -> logged("检查更新时网络错误"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", dialogTexts());
	}

	@Test
	public void aDownloadAnsweredWithResultcode2CutShortOrFailingShowsDownloadFailed() throws Exception {
		release(2, 0);
		offered(service).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor(() -> "下载失败".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE))));

		// responses that the stand-in never gives: a file shorter than its length, and a server error
		HttpServer handler = TestEnv.startHandler(exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("{\"desc\":\"d\",\"vc\":\"9\",\"vn\":\"9\",\"url\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
					+ path.replace("versionmanage/GetVersionUpdate", "file") + "\"}").getBytes(StandardCharsets.UTF_8);
			if (path.contains("GetVersionUpdate")) {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(path.startsWith("/short") ? 200 : 500, 1000);
				exchange.getResponseBody().write(new byte[10]);
			}
			exchange.close();
		});
		try {
			for (String kind : new String[] {"short", "error"}) {
				activity.getSystemService(NotificationManager.class).cancelAll();
				offered("http://127.0.0.1:" + handler.getAddress().getPort() + "/" + kind).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				TestEnv.waitFor(() -> notification() != null && "下载失败".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE))));
			}
		} finally {
			handler.stop(0);
		}
	}
}
