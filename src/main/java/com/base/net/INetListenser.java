/*
 * Callbacks an INet request makes as it runs: upload progress, then connection start, received
 * blocks, and in the end a single finish or failure.
 */
package com.base.net;

/**
 * 网络请求的回调
 */
public interface INetListenser {

	/**
	 * 连接成功,开始接收数据
	 */
	void ConnectStart(long aContentLength);

	/**
	 * 接收数据中,buff的前buffLen个字节为本次收到的数据
	 */
	void downloading(long haveDown, long AllLength, byte[] buff, int buffLen);

	/**
	 * 提交数据中
	 */
	void uploading(long haveUpload, long needUpload);

	/**
	 * NetTest reads response headers such as Content-Range from aNet here, once the whole body has
	 * been received.
	 */
	void ConnectFinish(INet aNet);

	/**
	 * @param aRange 已接收到的位置,用于断点续传
	 */
	void ConnectFaild(long aRange, int aErrCode);
}
