/*
 * Describes one URL-to-file download and tells its listeners about state changes and progress. The
 * bytes already downloaded equal the current size of the target file. The expected total is kept
 * in a side file next to it with a ".len" suffix. That side file is written on the first start,
 * reread when needed, and deleted when the task completes. DownloadManager drives the protected
 * state and length methods.
 */
package com.base.download;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {

	/**
	 * 开始下载
	 */
	public static final int STATE_START = 1;

	/**
	 * 停止下载
	 */
	public static final int STATE_STOP = 2;

	/**
	 * 等待下载,即将要开始下载时的状态
	 */
	public static final int STATE_WAITTING = 3;

	/**
	 * 下载完成
	 */
	public static final int STATE_COMPLETE = 4;
	/**
	 * 下载错误
	 */
	public static final int STATE_ERROR = 5;

	/**
	 * Suffix of the side file that stores the expected total as one 8-byte long.
	 */
	private static final String SUFFIX_LENGTH = ".len";
	private int iState;
	private String iDownloadUrl;
	private String iDownloadPath;
	private List<IDownloadStateListener> iListener;
	private long iNeedDownloadLength;

	public DownloadTask(String aFromUrl, String aToPath) {
		this.iState = STATE_STOP;
		this.iDownloadUrl = aFromUrl;
		this.iDownloadPath = aToPath;

		// Creates the missing parent directories so the manager can later open the target file for
		// appending.
		this.createFilePath(iDownloadPath);
		this.iListener = new ArrayList<IDownloadStateListener>();
	}

	private void createFilePath(String aPath) {
		File file = new File(aPath);
		if (!file.exists()) {
			new File(file.getParent()).mkdirs();
		}
	}

	public void clearDownloadPath() {
		File file = new File(iDownloadPath);
		file.delete();
	}

	public void addDownloadStateListener(IDownloadStateListener aListener) {
		if (!this.iListener.contains(aListener)) {
			this.iListener.add(aListener);
		}
	}

	public void removeDownloadStateListener(IDownloadStateListener aListener) {
		this.iListener.remove(aListener);
	}

	public void removeAllListener() {
		this.iListener.clear();
	}

	public int getState() {
		return iState;
	}

	protected void stateChange(int aState) {
		this.iState = aState;
		switch (iState) {
		case STATE_COMPLETE:
			// The side file is dropped only on completion, so stopped or failed tasks keep their
			// recorded total for resuming.
			File file = new File(iDownloadPath + SUFFIX_LENGTH);
			file.delete();
			break;

		default:
			break;
		}
		this.notifyStateChange();
	}
	
	public long getNeedDownloadLength() {
		// A zero value means it is not yet known, so it is loaded from the side file once. If that
		// read fails, zero stays and is tried again on the next call.
		if(iNeedDownloadLength == 0) {
			try {
				DataInputStream dis = new DataInputStream(new FileInputStream(iDownloadPath + SUFFIX_LENGTH));
				try {
					iNeedDownloadLength = dis.readLong();
				} finally {
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return iNeedDownloadLength;
	}
	
	public long getHaveDownloadLength() {
		long length = 0;
		File file = new File(iDownloadPath);
		if(file.exists()) {
			length = file.length();
		}
		return length;
	}

	public String getSaveFilePath() {
		return iDownloadPath;
	}

	public String getDownloadUrl() {
		return iDownloadUrl;
	}
	
	protected void setNeedDownloadLength(long aLength) {
		try {
			File file = new File(iDownloadPath + SUFFIX_LENGTH);
			// Once the side file exists, later starts do not overwrite it. The total recorded on
			// the first start persists across resumed starts.
			if(!file.exists()) {
				iNeedDownloadLength = aLength;
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
				dos.writeLong(iNeedDownloadLength);
				dos.flush();
				dos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	protected void notifyDownloading() {
		// Listeners run on the calling thread, which for progress and network events is the
		// download job's thread.
		for (IDownloadStateListener listener : this.iListener) {
			listener.onDownloading(this);
		}
	}

	private void notifyStateChange() {
		for (IDownloadStateListener listener : this.iListener) {
			listener.onStateChange(iState, this);
		}
	}

}
