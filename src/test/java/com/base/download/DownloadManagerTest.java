/*
 * Checks DownloadManager against the file server TestEnv starts. The tests cover the order of a
 * task's states, the length file kept beside the save file while it downloads, when a finished or
 * failed task may start again, and that removing or recycling empties the queue. Each test gets a
 * new temporary folder and WIFI as the active network. tearDown stops the server and recycles the
 * manager.
 */
package com.base.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.base.TestEnv;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final DownloadManager manager = new DownloadManager(app);
	private File dir;

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
		TestEnv.setNetwork(app, "WIFI", null);
		dir = Files.createTempDirectory("download").toFile();
	}

	@After
	public void tearDown() {
		TestEnv.stopServer();
		// recycle empties the manager's queue, which the last test asserts directly.
		manager.recycle();
	}

	/** Records the states a task goes through, and at each block whether the .len file holds the needed length. */
	static class States implements IDownloadStateListener {
		/**
		 * Synchronized because the states arrive from the download thread while the test thread
		 * reads the list.
		 */
		final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
		/**
		 * -1 means onDownloading never ran; -2 means the length file could not be read at that
		 * block; otherwise it is the last value read.
		 */
		volatile long lenFile = -1;

		public void onStateChange(int aState, DownloadTask aTask) {
			states.add(aState);
		}

		public void onDownloading(DownloadTask aTask) {
			// The length file is the save path plus ".len", read as one long with DataInputStream.
			try (DataInputStream in = new DataInputStream(new FileInputStream(aTask.getSaveFilePath() + ".len"))) {
				lenFile = in.readLong();
			} catch (Exception e) {
				lenFile = -2;
			}
		}
	}

	@Test
	public void taskKeepsTheNeededLengthUntilComplete() throws Exception {
		// The JVM proxy sends the request for files.example to TestEnv's server, which answers
		// /apk/app.apk with these bytes.
		byte[] data = TestEnv.serve("apk/app.apk", 200000);
		// The sub folder does not exist yet, so a complete download shows that missing parent
		// folders are created.
		File file = new File(dir, "sub/app.apk");
		DownloadTask task = new DownloadTask("http://files.example/apk/app.apk", file.getPath());
		States states = new States();
		task.addDownloadStateListener(states);
		manager.addTaskAndStart(task);
		TestEnv.waitFor(() -> task.getState() == DownloadTask.STATE_COMPLETE);
		// A successful task reports exactly these three states, each once and in this order.
		assertEquals(Arrays.asList(DownloadTask.STATE_WAITTING, DownloadTask.STATE_START, DownloadTask.STATE_COMPLETE), states.states);
		// kept while downloading, gone once complete
		assertEquals(200000, states.lenFile);
		assertFalse(new File(file.getPath() + ".len").exists());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		// The downloaded length ends at the full size, 200000.
		assertEquals(200000, task.getHaveDownloadLength());
		// A completed task is not started again: startTask returns false.
		assertFalse(manager.startTask(task));
	}

	@Test
	public void aFailedTaskEndsInErrorAndMayStartAgain() throws Exception {
		// Nothing is served at missing.apk, so every attempt fails.
		DownloadTask task = new DownloadTask("http://files.example/missing.apk", new File(dir, "missing.apk").getPath());
		States states = new States();
		task.addDownloadStateListener(states);
		// startTask returns true when it queues the task and false while that same task is still
		// queued or running.
		assertTrue(manager.startTask(task));
		assertFalse(manager.startTask(task));
		TestEnv.waitFor(() -> task.getState() == DownloadTask.STATE_ERROR);
		// After ERROR the same task may be started again.
		assertTrue(manager.startTask(task));
		// Waits on the count, not the state: the state is already ERROR from the first run and
		// would end the wait at once.
		TestEnv.waitFor(() -> states.states.size() == 4);
		// A failed task reports WAITTING then ERROR, with no START, on each run.
		assertEquals(Arrays.asList(DownloadTask.STATE_WAITTING, DownloadTask.STATE_ERROR, DownloadTask.STATE_WAITTING,
				DownloadTask.STATE_ERROR), states.states);
	}

	@Test
	public void removeAllTaskStopsTheRunningOnesAndRecycleEmpties() throws Exception {
		// The handler blocks until hold is released, so the first task stays connected and running
		// while the queue is changed.
		final CountDownLatch hold = new CountDownLatch(1);
		HttpServer silent = TestEnv.startHandler(exchange -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.close();
		});
		try {
			DownloadTask running = new DownloadTask("http://127.0.0.1:" + silent.getAddress().getPort() + "/a.apk", new File(dir, "a.apk").getPath());
			DownloadTask waiting = new DownloadTask("http://files.example/b.apk", new File(dir, "b.apk").getPath());
			manager.addTaskAndStart(running);
			manager.addTask(waiting);
			// Adding the same task again keeps a single entry, so the count below is 2, not 3.
			manager.addTask(waiting);
			assertEquals(2, manager.getTaskCount());
			manager.removeAllTask();
			assertEquals(0, manager.getTaskCount());
			// removeAllTask has already stopped the running task when it returns; no wait is
			// needed before checking STOP.
			assertEquals(DownloadTask.STATE_STOP, running.getState());
			manager.addTask(waiting);
			manager.recycle();
			// recycle also drops a task added after removeAllTask.
			assertEquals(0, manager.getTaskCount());
		} finally {
			// Released first so the handler's thread does not stay blocked on hold once the server
			// stops.
			hold.countDown();
			silent.stop(0);
		}
	}
}
