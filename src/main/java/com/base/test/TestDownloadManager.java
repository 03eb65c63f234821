/*
 * A DownloadManager that holds a single task for a fixed URL, saved under the external storage
 * root by file name. testAddTask creates the task and its logging listener only on the first call,
 * then queues and starts that same object on every call. Reusing one DownloadTask is what lets
 * TestAppTest's second 下载 click finish the file it stopped. testStopTask does nothing before the
 * first add.
 */
package com.base.test;

import android.content.Context;
import android.os.Environment;

import com.base.download.DownloadManager;
import com.base.download.DownloadTask;
import com.base.download.IDownloadStateListener;
import com.base.log.BaseLog;

/**
 * Test1的下载管理器:下载Test1编辑框中的示例地址,存到外部存储
 */
public class TestDownloadManager extends DownloadManager {

	private static final String URL = "http://test.vendor.example:9999/versionmanage/downloadFile?fn=upload%2Fapks%2FApp_PIM_V1.2.5.0.apk?xx=1&svc=2";
	private static final String FILE_NAME = "App_PIM_V1.2.5.0.apk";
	private DownloadTask iTask;

	public TestDownloadManager(Context aContext) {
		super(aContext);
	}

	/**
	 * 添加并开始下载,已停止的任务从已下载的位置续传
	 */
	public void testAddTask() {
		if (iTask == null) {
			iTask = new DownloadTask(URL, Environment.getExternalStorageDirectory() + "/" + FILE_NAME);
			iTask.addDownloadStateListener(new IDownloadStateListener() {
				public void onStateChange(int aState, DownloadTask aTask) {
					// TestAppTest parses the number after this exact prefix from the "BaseLog" tag
					// to rebuild the state sequence, so the wording must stay.
					BaseLog.print("download state = " + aState);
				}

				public void onDownloading(DownloadTask aTask) {
					// TestAppTest holds the download thread on the first line containing "haveDown
					// = ".
					BaseLog.print("haveDown = " + aTask.getHaveDownloadLength() + ",needDown = " + aTask.getNeedDownloadLength());
				}
			});
		}
		addTaskAndStart(iTask);
	}

	public void testStopTask() {
		if (iTask != null) {
			stopTask(iTask);
		}
	}
}
