/*
 * Drives HttpNet end to end against TestEnv's server and a per-test HttpServer handler. Events
 * records what listeners are told, and requests records what the handler received. Each test
 * builds an HttpNet with net(), runs it as a thread with run(), then checks the callback order,
 * the bytes in the output stream and the server side. ApnProvider answers the preferred-APN query
 * under the "telephony" authority, so a test can steer NetConfig between WIFI, CMNET, CMWAP and
 * NONETWORK. setUp clears its row, and tearDown stops both servers.
 */
package com.base.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.base.TestEnv;
import com.base.datacollect.AbsDataCollectFormat;
import com.base.datacollect.BaseDataCollect_Get;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpNet, NetConfig and data collection, called as an app's code calls them. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the handler in the test was sent: request line, then headers and body as asked. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Set only by tests that start their own handler; tearDown stops it only when present.
	 */
	private HttpServer handler;

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
		TestEnv.setNetwork(app, "WIFI", null);
		// The row is static, so it is cleared before each test to keep one test's APN out of the
		// next.
		ApnProvider.row = null;
		// Registered under the "telephony" authority, the one in ApnManagerFactor's preferred-APN
		// URI, so content queries to that authority reach this provider.
		Robolectric.setupContentProvider(ApnProvider.class, "telephony");
	}

	@After
	public void tearDown() {
		TestEnv.stopServer();
		if (handler != null) {
			handler.stop(0);
		}
	}

	/** The device's preferred APN: one row of apn, proxy and port, or none. */
	public static class ApnProvider extends ContentProvider {
		/**
		 * Static so a test can set it before NetConfig queries the provider instance Robolectric
		 * created; null means no preferred APN.
		 */
		static String[] row;

		@Override
		public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aOrder) {
			// Ignores the URI, projection and selection: every query returns these three columns
			// with one row or none.
			MatrixCursor cursor = new MatrixCursor(new String[] {"apn", "proxy", "port"});
			if (row != null) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Only query is used; the rest fill ContentProvider's abstract methods and change nothing.
		 */
		@Override
		public String getType(Uri aUri) {
			return null;
		}

		@Override
		public Uri insert(Uri aUri, ContentValues aValues) {
			return null;
		}

		@Override
		public int delete(Uri aUri, String aSelection, String[] aArgs) {
			return 0;
		}

		@Override
		public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) {
			return 0;
		}
	}

	/** Records what a request tells its listeners. */
	static class Events implements INetListenser {
		/**
		 * Lists start, upload, finish and failure events in order; downloading is left out of the
		 * list because it fires once per block.
		 */
		final List<String> list = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Only the latest totals are kept, so after a run they hold the values of the final block.
		 */
		volatile long haveDown;
		volatile long allLength;
		/**
		 * Captured in ConnectFinish, the callback where the test reads response headers.
		 */
		volatile String contentRange;

		public void ConnectStart(long aContentLength) {
			list.add("start " + aContentLength);
		}

		public void downloading(long aHaveDown, long aAllLength, byte[] aBuff, int aBuffLen) {
			haveDown = aHaveDown;
			allLength = aAllLength;
		}

		public void uploading(long aHaveUpload, long aNeedUpload) {
			list.add("upload " + aHaveUpload + "/" + aNeedUpload);
		}

		public void ConnectFinish(INet aNet) {
			contentRange = aNet.getHeader("Content-Range");
			list.add("finish");
		}

		public void ConnectFaild(long aRange, int aErrCode) {
			list.add("faild " + aErrCode);
		}
	}

	/**
	 * The keyword is cleared; keywordHeaderIsCheckedAndRetried sets one to show a response must
	 * then carry a matching header.
	 */
	private HttpNet net(String aUrl, Events aEvents, OutputStream aOut) {
		HttpNet net = new HttpNet(app);
		net.setURL(aUrl);
		net.setKeyWord(null);
		net.setOutputBuffer(aOut);
		net.addListenser(aEvents);
		return net;
	}

	/**
	 * HttpNet is a Thread: start runs the request on its own thread, and join waits at most 30 s
	 * so a hung request ends the wait rather than the whole run.
	 */
	private static void run(HttpNet aNet) throws InterruptedException {
		aNet.start();
		aNet.join(30000);
	}

	/** Answers each request with aStatus and aBody, recording its request line, the named headers and the body. */
	private String startHandler(int aStatus, String aBody, String... aHeaders) throws Exception {
		handler = TestEnv.startHandler(exchange -> {
			// Each record is "METHOD URI|Name=value|...|body", the format every requests assert
			// compares against.
			StringBuilder request = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			for (String name : aHeaders) {
				request.append('|').append(name).append('=').append(exchange.getRequestHeaders().getFirst(name));
			}
			byte[] body = new byte[8192];
			// A single read into 8192 bytes holds the short bodies posted here; a GET's empty body
			// reads as -1 and records nothing after the last '|'.
			int len = exchange.getRequestBody().read(body);
			requests.add(request.append('|').append(len > 0 ? new String(body, 0, len, "UTF-8") : "").toString());
			byte[] answer = aBody.getBytes("UTF-8");
			if (aStatus == 302) {
				// The redirect target is on a named host, so following it goes through the proxy
				// to TestEnv's server.
				exchange.getResponseHeaders().set("Location", "http://files.example/file.bin");
			}
			// Every answer carries this header; keywordHeaderIsCheckedAndRetried passes with its
			// name as the keyword and fails with another.
			exchange.getResponseHeaders().set("aoratec", "aoratec-ok");
			// Sends the exact body length, which HttpNet passes to ConnectStart, e.g. "start 4"
			// for "body".
			exchange.sendResponseHeaders(aStatus, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		return "http://127.0.0.1:" + handler.getAddress().getPort();
	}

	@Test
	public void getStreamsTheBodyToTheOutputAndListeners() throws Exception {
		byte[] data = TestEnv.serve("file.bin", 50000);
		Events events = new Events();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run(net("http://files.example/file.bin", events, out));
		// A plain GET reports ConnectStart with the full length, then finish; there is no upload
		// event because nothing is posted.
		assertEquals("[start 50000, finish]", events.list.toString());
		// After the last block both totals equal the file size, 50000.
		assertEquals(50000, events.haveDown);
		assertEquals(50000, events.allLength);
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void postSendsItsBodyThenTheCollectedValues() throws Exception {
		String url = startHandler(200, "ok", "User-Agent");
		Events events = new Events();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpNet net = net(url + "/post", events, out);
		// The lower-case method name is sent as POST, as the request record shows.
		net.setMethod("post");
		net.setPostData(new ByteArrayInputStream("name=base".getBytes()));
		// An IDataCollect as a lambda; its "&k=v" is written right after the post data, giving the
		// body name=base&k=v.
		net.setDataCollect(() -> "&k=v");
		// User-Agent is one of the headers startHandler records, so the custom value can be seen
		// arriving.
		net.setHeader("User-Agent", "base-test");
		run(net);
		assertEquals("[POST /post|User-Agent=base-test|name=base&k=v]", requests.toString());
		// Upload progress counts only the 9 bytes of "name=base", not the 4 of "&k=v"; then the
		// 2-byte answer "ok" starts.
		assertEquals("[upload 9/9, start 2, finish]", events.list.toString());
		assertEquals("ok", out.toString());
	}

	@Test
	public void rangeResumesAndA206ReportsTheTotal() throws Exception {
		byte[] data = TestEnv.serve("file.bin", 5000);
		Events events = new Events();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpNet net = net("http://files.example/file.bin", events, out);
		// Asks for the file from byte offset 1000 on.
		net.setRange(1000);
		run(net);
		// ConnectStart gets only what remains: 5000 - 1000 = 4000.
		assertEquals("[start 4000, finish]", events.list.toString());
		// TestEnv's server answers the range with this Content-Range, read in ConnectFinish.
		assertEquals("bytes 1000-4999/5000", events.contentRange);
		// downloading counts from the range start, so haveDown ends at 1000 + 4000 = 5000 and
		// AllLength is the whole file, not the 4000 received.
		assertEquals(5000, events.haveDown);
		assertEquals(5000, events.allLength);
		// Only bytes 1000 to 4999 reach the output, never the start of the file.
		assertArrayEquals(Arrays.copyOfRange(data, 1000, 5000), out.toByteArray());
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		byte[] data = TestEnv.serve("file.bin", 3000);
		// The handler answers 302 with an empty body and a Location on a named host.
		String url = startHandler(302, "");
		Events events = new Events();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run(net(url + "/old", events, out));
		// The URL connection follows the redirect itself, so the listener sees only the 3000-byte
		// file.
		assertEquals("[start 3000, finish]", events.list.toString());
		assertArrayEquals(data, out.toByteArray());

		// HttpNet's own redirect branch, met on the last try
		HttpURLConnection.setFollowRedirects(false);
		try {
			events = new Events();
			HttpNet net = net(url + "/old", events, new ByteArrayOutputStream());
			// A single attempt; the listener then hears one failure and no ConnectStart.
			net.setRetryTime(1);
			run(net);
			assertEquals("[faild " + INet.RESULT_ERR_CONNECT_FIALD + "]", events.list.toString());
		} finally {
			// setFollowRedirects is static for the whole JVM, so it is restored in finally to keep
			// later tests following redirects.
			HttpURLConnection.setFollowRedirects(true);
		}
	}

	@Test
	public void aBlockThatCannotBeWrittenIsFetchedAgain() throws Exception {
		byte[] data = TestEnv.serve("file.bin", 3000);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Throws on the first block write only, as a full disk would, and passes each later write
		// through to out.
		OutputStream failingOnce = new OutputStream() {
			boolean failed;

			// Single-byte writes go straight to out and never fail.
			public void write(int aByte) {
				out.write(aByte);
			}

			@Override
			public void write(byte[] aBuff, int aOff, int aLen) throws IOException {
				if (!failed) {
					failed = true;
					throw new IOException("disk full");
				}
				out.write(aBuff, aOff, aLen);
			}
		};
		Events events = new Events();
		run(net("http://files.example/file.bin", events, failingOnce));
		// The failed block makes HttpNet fetch the file again from the start, so ConnectStart
		// comes twice with 3000, yet out holds a single copy because the failed block never
		// reached it.
		assertEquals("[start 3000, start 3000, finish]", events.list.toString());
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void keywordHeaderIsCheckedAndRetried() throws Exception {
		String url = startHandler(200, "body");
		Events events = new Events();
		HttpNet net = net(url + "/k", events, new ByteArrayOutputStream());
		// With the keyword set to the header name the handler sends, the request succeeds on the
		// first try.
		net.setKeyWord("aoratec");
		run(net);
		assertEquals("[start 4, finish]", events.list.toString());

		// the handler's header does not start with this keyword: three tries, then a failure
		requests.clear();
		// requests was cleared just before this, so only the second request's tries are counted.
		events = new Events();
		net = net(url + "/k", events, new ByteArrayOutputStream());
		net.setKeyWord("other");
		run(net);
		assertEquals("[faild " + INet.RESULT_ERR_CONNECT_FIALD + "]", events.list.toString());
		// Counted at the handler: each retry is a new request, yet the listener hears just one
		// failure for all three.
		assertEquals(3, requests.size());
	}

	@Test
	public void noNetworkFailsWithoutARequest() throws Exception {
		String url = startHandler(200, "body");
		// Clears the active network after the handler starts; HttpNet checks it before connecting.
		TestEnv.setNetwork(app, null, null);
		Events events = new Events();
		run(net(url + "/n", events, new ByteArrayOutputStream()));
		assertEquals("[faild " + INet.RESULT_ERR_NO_NETWORK + "]", events.list.toString());
		// The handler recorded nothing: the failure comes before any connection is made.
		assertTrue(requests.isEmpty());
	}

	@Test
	public void cancelAndTimeoutEachFailOnce() throws Exception {
		TestEnv.serve("file.bin", 100000);
		// A one-element array lets the anonymous listener reach the HttpNet that is created after
		// it.
		final HttpNet[] cancelled = new HttpNet[1];
		Events events = new Events() {
			@Override
			public void downloading(long aHaveDown, long aAllLength, byte[] aBuff, int aBuffLen) {
				// Cancels from inside the first downloading callback, on the request's own thread.
				cancelled[0].cancel_connect();
			}
		};
		cancelled[0] = net("http://files.example/file.bin", events, new ByteArrayOutputStream());
		run(cancelled[0]);
		// A cancel gives exactly one failure, RESULT_ERR_CONNECT_CANCEL, after ConnectStart and
		// with no finish.
		assertEquals("[start 100000, faild " + INet.RESULT_ERR_CONNECT_CANCEL + "]", events.list.toString());

		// a server that never answers: the watchdog wakes every 10 s and fails the request once
		final CountDownLatch hold = new CountDownLatch(1);
		// Holds each exchange open without answering until hold is released.
		handler = TestEnv.startHandler(exchange -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.close();
		});
		Events silent = new Events();
		HttpNet net = net("http://127.0.0.1:" + handler.getAddress().getPort() + "/silent", silent, new ByteArrayOutputStream());
		// 1000 is well below the watchdog's wake interval, so the watchdog decides when the
		// failure comes, still inside waitFor's 30 s.
		net.setTimeOut(1000);
		net.start();
		try {
			// waitFor also idles the main looper while polling for the first event.
			TestEnv.waitFor(() -> !silent.list.isEmpty());
		} finally {
			// Released so the blocked exchange can close and the handler can stop in tearDown.
			hold.countDown();
		}
		net.join(30000);
		// After the exchange closes and the thread ends, the list still holds just the timeout
		// failure, so closing adds no second event.
		assertEquals("[faild " + INet.RESULT_ERR_CONNECT_TIMEOUT + "]", silent.list.toString());
	}

	@Test
	public void netModeFromTheNetworkItsExtraInfoOrTheApnRow() {
		TestEnv.setNetwork(app, "WIFI", null);
		// A WIFI network is reported as WIFI with no extra info and no APN row.
		assertEquals(NetConfig.WIFI, NetConfig.getNetMode(app));
		TestEnv.setNetwork(app, "MOBILE", "cmnet");
		// On MOBILE, the network's extra info decides the mode when it is set.
		assertEquals(NetConfig.CMNET, NetConfig.getNetMode(app));
		TestEnv.setNetwork(app, "MOBILE", "cmwap");
		assertEquals(NetConfig.CMWAP, NetConfig.getNetMode(app));
		TestEnv.setNetwork(app, "MOBILE", null);
		ApnProvider.row = new String[] {"cmwap", "127.0.0.1", "80"};
		// With no extra info the preferred-APN row decides: an apn of cmwap with a proxy and port
		// gives CMWAP.
		assertEquals(NetConfig.CMWAP, NetConfig.getNetMode(app));
		ApnProvider.row = new String[] {"cmnet", null, null};
		// A row with no proxy and port gives CMNET, and the network counts as active.
		assertEquals(NetConfig.CMNET, NetConfig.getNetMode(app));
		assertTrue(NetConfig.isNetworkActive(app));
		ApnProvider.row = null;
		// MOBILE with no extra info and no APN row is reported as NONETWORK, though a network is
		// connected.
		assertEquals(NetConfig.NONETWORK, NetConfig.getNetMode(app));
		TestEnv.setNetwork(app, null, null);
		// With no active network at all the mode is NONETWORK and isNetworkActive is false.
		assertEquals(NetConfig.NONETWORK, NetConfig.getNetMode(app));
		assertTrue(!NetConfig.isNetworkActive(app));
	}

	@Test
	public void wapGoesThroughTheApnProxy() throws Exception {
		// Records X-Online-Host so the test can see which host the request was meant for.
		String url = startHandler(200, "wap page", "X-Online-Host");
		String port = url.substring(url.lastIndexOf(':') + 1);
		// The APN row's proxy is the handler itself, so the CMWAP request goes there and not to
		// the named host.
		ApnProvider.row = new String[] {"cmwap", "127.0.0.1", port};
		TestEnv.setNetwork(app, "MOBILE", "cmwap");
		// getProxyAndPort returns the row's proxy and port as a two-element array.
		assertEquals("[127.0.0.1, " + port + "]", Arrays.toString(NetConfig.getProxyAndPort(app)));
		Events events = new Events();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run(net("http://wap.example/page?id=1", events, out));
		// The handler sees only path and query in the request line, with the original host
		// wap.example in X-Online-Host and no body.
		assertEquals("[GET /page?id=1|X-Online-Host=wap.example|]", requests.toString());
		assertEquals("wap page", out.toString());
	}

	@Test
	public void showSetNetModeOpensTheWirelessSettings() {
		NetConfig.showSetNetMode(app);
		// showSetNetMode starts an activity with the wireless-settings action, seen as the
		// Application's next started activity.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void dataCollectionAddsTheCollectedValuesToTheQuery() throws Exception {
		String url = startHandler(200, "ok");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		// Set on the shadow TelephonyManager; the same values must come back as imei and imsi in
		// the query.
		shadowOf(tm).setSubscriberId("460001234567890");
		// The subclass adds only a and id; imei, imsi, nettype, uid and source come from
		// AbsDataCollectFormat itself, as the loop below expects.
		AbsDataCollectFormat format = new AbsDataCollectFormat(app, "19") {
			@Override
			protected void doSetupDataCollectKey(Map<String, String> aValues) {
				aValues.put("a", "1");
				// The space checks the encoding: it is sent encoded, and the decode below turns it
				// back.
				aValues.put("id", "com.base app");
			}
		};
		BaseDataCollect_Get collect = new BaseDataCollect_Get(app);
		collect.setCollectData(format);
		Events events = new Events();
		// The URL already has a query, so the collected "&..." pairs follow "v=1" directly.
		HttpNet net = net(url + "/c?v=1", events, new ByteArrayOutputStream());
		net.setDataCollect(collect);
		run(net);
		// requests.get(0) is "GET /c?v=1&...|", decoded so the pairs compare as plain text.
		String query = URLDecoder.decode(requests.get(0), "UTF-8");
		for (String pair : new String[] {"/c?v=1&", "&a=1", "&id=com.base app", "&imei=860000000000001",
				"&imsi=460001234567890", "&nettype=WIFI", "&uid=0", "&source=2"}) {
			// Each pair is checked with contains, so the order of the format's keys does not
			// matter.
			assertTrue(query + " lacks " + pair, query.contains(pair));
		}
	}
}
