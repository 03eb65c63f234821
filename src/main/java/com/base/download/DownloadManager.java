/*
 * Keeps a list of download tasks and runs the started ones on a fixed thread pool, one HttpNet job
 * per task. startTask builds a job that appends to the task's file from its current size, records
 * it in iRunningTask and marks the task waiting. The job's DownloadListener reports start,
 * progress, completion and failure back to the task, and removes the finished or failed task from
 * iRunningTask under the manager lock. stopTask closes the job and marks the task stopped. A
 * stopped or failed task can be started again and resumes where its file ends.
 */
package com.base.download;

import android.content.Context;

import com.base.log.BaseLog;
import com.base.net.HttpNet;
import com.base.net.INet;
import com.base.net.NetListenerAdapter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件下载管理器
 * 
 * <p>
 * 管理文件的下载队列
 * </p>
 * 
 * 
 */
public class DownloadManager {

	private ExecutorService iExecutor;
	private List<DownloadTask> iTaskList;
	/**
	 * Maps each started task to its network job; presence here is what counts as running.
	 */
	private Map<DownloadTask, INet> iRunningTask;
	private Context iContext;

	public DownloadManager(Context aContext, int aMaxDownloadTask) {
		iContext = aContext;
		// At most aMaxDownloadTask downloads run at once; further submitted jobs queue inside the
		// executor.
		iExecutor = Executors.newFixedThreadPool(aMaxDownloadTask);
		iTaskList = new ArrayList<DownloadTask>();
		iRunningTask = new HashMap<DownloadTask, INet>();
	}

	public DownloadManager(Context aContext) {
		this(aContext, 2);
	}

	/**
	 * 添加一个下载任务
	 */
	public void addTask(DownloadTask aTask) {
		// Duplicates are judged by DownloadTask.equals, so adding the same task twice keeps one
		// entry.
		if (!isTaskExist(aTask)) {
			this.iTaskList.add(aTask);
		} else {
			BaseLog.print("");
		}
	}

	/**
	 * 删除一个下载任务
	 */
	public void removeTask(DownloadTask aTask) {
		this.stopTask(aTask);
		this.iTaskList.remove(aTask);
	}

	private boolean isTaskExist(DownloadTask aTask) {
		return this.iTaskList.contains(aTask);
	}

	public List<DownloadTask> getAllTask() {
		// Returns the live list, so callers' changes affect the manager directly.
		return this.iTaskList;
	}

	/**
	 * 开始下载一个任务
	 * 
	 * @param aTask
	 * @return 返回任务状态，如果下载任务已经在运行或者状态不对，返回false
	 */
	public synchronized boolean startTask(DownloadTask aTask) {
		boolean result = false;
		// A task that is waiting, started or complete is refused, as is any task already in
		// iRunningTask.
		if (!isTaskRunning(aTask)
				&& (aTask.getState() == DownloadTask.STATE_ERROR || aTask
						.getState() == DownloadTask.STATE_STOP)) {
			INet net = createRunningTask(aTask);
			if (net == null) {
				return false;
			}
			iRunningTask.put(aTask, net);
			this.iExecutor.submit(net);
			aTask.stateChange(DownloadTask.STATE_WAITTING);
			result = true;
		} else {
			BaseLog
					.print("DownloadManager#startTask : Task state is not Stop or Error,can't start , task state = "
							+ aTask.getState());
		}
		return result;
	}

	private INet createRunningTask(DownloadTask aTask) {
		INet net = new HttpNet(iContext);
		net.setURL(aTask.getDownloadUrl());
		// Write buffer of 40 KB, 1024 × 40 = 40960 bytes.
		net.setWriteBuffSize(1024 * 40);
		net.setKeyWord(null);
		try {
			// Opening in append mode lets a resumed download continue the bytes already on disk.
			net.setOutputBuffer(new FileOutputStream(aTask.getSaveFilePath(),
					true));
		} catch (Exception e) {
			e.printStackTrace();
			// A null result makes startTask return false without changing the task's state.
			return null;
		}
		net.addListenser(new DownloadListener(aTask));
		// Requests the remainder from the current file size, e.g. a 3000-byte partial file asks
		// from offset 3000.
		net.setRange(aTask.getHaveDownloadLength());
		return net;
	}

	/**
	 * 停止下载一个任务
	 */
	public synchronized boolean stopTask(DownloadTask aTask) {
		boolean result = false;
		if (this.isTaskRunning(aTask)) {
			INet net = iRunningTask.get(aTask);
			if (net != null) {
				net.close();
			}
			iRunningTask.remove(aTask);
			// The state changes only for a task that was running; stopping an idle task leaves its
			// state alone.
			aTask.stateChange(DownloadTask.STATE_STOP);
			result = true;
		} else {
			BaseLog.print("");
		}
		return result;
	}

	/**
	 * 添加一个任务并启动
	 */
	public void addTaskAndStart(DownloadTask aTask) {
		this.addTask(aTask);
		this.startTask(aTask);
	}

	/**
	 * 内容回收
	 */
	public void recycle() {
		this.removeAllTask();
		// After recycle the lists are null, so only getTaskCount and the running checks still
		// tolerate calls.
		iTaskList = null;
		iRunningTask = null;
		if (iExecutor != null) {
			this.iExecutor.shutdown();
		}
		iExecutor = null;
		iContext = null;
	}

	public void removeAllTask() {
		if (iTaskList != null) {
			// iterate over a copy, removeTask modifies iTaskList
			for (DownloadTask task : new ArrayList<DownloadTask>(iTaskList)) {
				this.removeTask(task);
			}
		}
	}

	public int getTaskCount() {
		return iTaskList != null ? iTaskList.size() : 0;
	}

	private boolean isTaskRunning(DownloadTask aTask) {
		return iRunningTask != null ? iRunningTask.containsKey(aTask) : false;
	}

	private class DownloadListener extends NetListenerAdapter {

		private DownloadTask iTask;

		public DownloadListener(DownloadTask aTask) {
			this.iTask = aTask;
		}

		@Override
		public void ConnectFinish(INet aNet) {
			// The lock matches startTask and stopTask, which also change iRunningTask from other
			// threads.
			synchronized (DownloadManager.this) {
				iRunningTask.remove(this.iTask);
			}
			this.iTask.stateChange(DownloadTask.STATE_COMPLETE);
		}

		@Override
		public void ConnectFaild(long aRange, int aErrCode) {
			synchronized (DownloadManager.this) {
				iRunningTask.remove(this.iTask);
			}
			this.iTask.stateChange(DownloadTask.STATE_ERROR);
		}

		@Override
		public void ConnectStart(long aContentLength) {
			// The total length is recorded before the state change, so listeners see it when the
			// start is announced.
			iTask.setNeedDownloadLength(aContentLength);
			iTask.stateChange(DownloadTask.STATE_START);
		}

		@Override
		public void downloading(long haveDown, long AllLength, byte[] buff,
				int buffLen) {
			this.iTask.notifyDownloading();
		}
	}

}
