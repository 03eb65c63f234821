/*
 * Every callback has an empty body and the class holds no fields, so a subclass that overrides
 * only one callback still satisfies INetListenser.
 */
package com.base.net;

/**
 * INetListenser的空实现,子类只需覆盖关心的回调
 */
public class NetListenerAdapter implements INetListenser {

	public void ConnectStart(long aContentLength) {
	}

	public void downloading(long haveDown, long AllLength, byte[] buff, int buffLen) {
	}

	public void uploading(long haveUpload, long needUpload) {
	}

	public void ConnectFinish(INet aNet) {
	}

	public void ConnectFaild(long aRange, int aErrCode) {
	}
}
