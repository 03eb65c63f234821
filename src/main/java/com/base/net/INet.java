/*
 * Base thread for one network request: it holds the request settings, the listeners, the resume
 * offset and a watchdog. run sets state to STATE_CONNECTING, starts a TimeOut thread when
 * time_timeout is positive, then calls the subclass onStart on this thread. Setters take effect
 * only if called before start. close and cancel_connect return state to STATE_FREE, clear the
 * settings, stop the watchdog and call onClose.
 */
package com.base.net;

import android.content.Context;

import com.base.datacollect.IDataCollect;
import com.base.log.BaseLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public abstract class INet extends Thread {

	// http
	public static final int	STATE_FREE			= 0;
	public static final int	STATE_CONNECTING	= 1;

	protected String		iURL;
	protected InputStream	iData;
	protected String		UA;
	protected Context iContext;
	protected int			state				= STATE_FREE;		// http线程状态
	public static final int RESULT_SUCCESS_CONNECT	= 202;						//连接成功
	public static final int RESULT_ERR_CONNECT_FIALD = 501;						//连接失败
	public static final int RESULT_ERR_CONNECT_CANCEL = 504;					//连接取消
	public static final int RESULT_ERR_CONNECT_TIMEOUT = 500;					//连接超时
	public static final int RESULT_ERR_NO_NETWORK = 503;						//无网络
	/**
	 * A synchronized vector that grows by one; close sets it to null, so listeners must be added
	 * before that.
	 */
	protected Vector<INetListenser > iListener	= new Vector<INetListenser> (1 , 1);
	protected TimeOut		iTimeout;											// 超时时间
	protected int			time_timeout		= 60000;						// 超时时间
	/**
	 * -1 means no range was requested; the subclass advances it as bytes arrive, so it is the
	 * offset passed to ConnectFaild for resuming.
	 */
	long					iRangeStart			= -1;							// 起始大小
	protected long			iRangeEnd			= -1;							// 结束大小
	protected int			retryTime			= 3;							// 重连次数
	protected String		iKeyWord			= "aoratec";					// 验证关键字
	protected OutputStream	iOutBuffer;											// 服务器返回数据输出流
	protected int			iWriteBuffSize		= 1024;							// 载入数据的缓冲区
	/**
	 * 0 keeps the watchdog waiting; the subclass sets it to the current time on each block of
	 * progress.
	 */
	protected long			time;												// （上一次）载入数据的时间
	protected IDataCollect	iDataCollect;										// 请求参数时

	public INet(Context aContext){
		iContext = aContext;
	}

	public final void setDataCollect(IDataCollect aDataCollect){
		iDataCollect = aDataCollect;
	}

	/**
	 * 载入的服务器数据写到指定的输出流
	 */
	public final void setOutputBuffer(OutputStream aOut){
		iOutBuffer = aOut;
	}

	public final void setKeyWord(String aKeyword){
		iKeyWord = aKeyword;
	}

	/**
	 * 缓冲区大小
	 */
	public final void setWriteBuffSize(int aSize){
		iWriteBuffSize = aSize;
	}

	public final void setRetryTime(int aTime){
		retryTime = aTime;
	}

	public final int getNetState( ){
		return state;
	}

	/**
	 * Any earlier watchdog is stopped first, so each run has at most one active TimeOut thread.
	 */
	public final void run( ){
		state = STATE_CONNECTING;
		time = 0;
		if (iTimeout != null) {
			iTimeout.setActive(false);
		}
		iTimeout = null;
		if (time_timeout > 0) {
			iTimeout = new TimeOut( );
			iTimeout.setTimeout(time_timeout);
			iTimeout.start( );
		}
		onStart( );
	}

	public abstract void setMethod(String paramString);

	protected final void closeTimeout( ){
		if (iTimeout != null) {
			iTimeout.setActive(false);
		}
		iTimeout = null;
	}

	/**
	 * Settings are cleared before onClose runs, and the listener list is dropped last. retryTime
	 * and time_timeout become 0, so a later run makes no attempt and starts no watchdog.
	 */
	public final void close( ){
		state = STATE_FREE;
		iURL = null;
		UA = null;
		if (iData != null) {
			try {
				iData.close( );
			} catch (IOException e) {
				e.printStackTrace( );
			}
		}
		iData = null;
		closeTimeout( );
		time_timeout = 0;
		retryTime = 0;
		onClose( );
		iListener = null;
	}

	/**
	 * Every listener gets ConnectFaild with offset 0 before the list is emptied, so none is
	 * notified again by close.
	 */
	public final void cancel_connect(){
		if (iListener != null) {
			Iterator<INetListenser > iterator = iListener.iterator( );
			while (iterator.hasNext( )) {
				iterator.next( ).ConnectFaild(0 , RESULT_ERR_CONNECT_CANCEL );
			}
			iListener.removeAllElements( );
		}
		close( );
	}

	protected abstract void timeOut( );

	protected abstract void onStart( );

	protected abstract void onClose( );

	/**
	 * 设置提交的服务器地址
	 */
	public void setURL(String aURL){
		iURL = aURL;
	}

	/**
	 * 设置user-agent
	 */
	public void setUA(String aUA){
		UA = aUA;
	}

	/**
	 * 设置提交的信息
	 */
	public void setPostData(InputStream aData){
		iData = aData;
	}

	/**
	 * 设置服务器传回信息的分析
	 */
	public void addListenser(INetListenser aListener){
		if (!iListener.contains(aListener)) {
			iListener.addElement(aListener);
		}
	}

	public void removeListenser(INetListenser aListener){
		iListener.removeElement(aListener);
	}

	/**
	 * 设置连接时间和数据载入时间超时时长 默认为1分钟
	 */
	public void setTimeOut(int aTime){
		time_timeout = aTime;
	}

	/**
	 * 断点续传的起始点
	 */
	public void setRange(long aStart){
		setRange(aStart , -1);
	}

	public void setRange(long aStart , long aEnd){
		iRangeStart = aStart;
		iRangeEnd = aEnd;
	}

	public abstract void setHeader(String name , String value);

	public abstract String getHeader(String name);

	public class TimeOut extends Thread {

		private boolean	isActive	= true;
		private int		timeout		= 60000;

		/**
		 * Checks every 10 seconds and calls timeOut once when time is positive and older than the
		 * limit. A 60000 ms limit therefore fires after 60 to 70 seconds of silence.
		 * setActive(false) ends the loop at the next wake-up.
		 */
		public void run( ){
			try {
				while (isActive) {
					BaseLog.print("nodatatime=" + (System.currentTimeMillis( ) - INet.this.time));
					if (INet.this.time <= 0 || System.currentTimeMillis( ) - INet.this.time <= timeout) {
						sleep(10000);
						continue;
					}
					timeOut( );
					break;
				}
			} catch (Exception e) {
				e.printStackTrace( );
			}
		}

		public void setActive(boolean isActive){
			this.isActive = isActive;
		}

		public void setTimeout(int aTimeout){
			timeout = aTimeout;
		}
	}
}
