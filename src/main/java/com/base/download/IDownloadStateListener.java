/*
 * Receives a DownloadTask's state changes and its progress after each block.
 */
package com.base.download;

/**
 * 下载任务的状态监听
 */
public interface IDownloadStateListener {

	/**
	 * @param aState DownloadTask.STATE_*
	 */
	void onStateChange(int aState, DownloadTask aTask);

	void onDownloading(DownloadTask aTask);
}
