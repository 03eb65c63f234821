/*
 * Runs one HTTP request on this thread and streams the response body to an output stream and to
 * listeners. runTask drives each attempt through a fixed order: createConnection, initHead,
 * initMethod, responseProcess, validate, then download. Failed attempts loop back until retryTime
 * runs out, the request is cancelled, or three keyword checks fail in a row. The inherited field
 * time is refreshed on each sent or received block so the INet watchdog can detect a stall. close
 * or cancel_connect set state to STATE_FREE, and the read loops check that value so they stop.
 */
package com.base.net;

import android.content.Context;
import android.os.Build;

import com.base.log.BaseLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpNet extends INet {

	private HttpURLConnection		iConnect;
	/**
	 * createConnection compares this value case-sensitively with "get" to decide whether to append
	 * query parameters, while initMethod upper-cases it and compares with "POST".
	 */
	private String					method	 = "get";
	/**
	 * Taken from the URL by createConnection, then sent as the Host header and, in WAP mode, as
	 * X-Online-Host.
	 */
	private String					iHost;													// 单个header传入的主机url
	/**
	 * Values set here replace the defaults only for keys that initHead sends; no other key in this
	 * map is ever read.
	 */
	private Map<String, String>		iHeader	 = new HashMap<String, String>();
	/**
	 * Total size reported to listeners: reset to 0 per run, taken from the Content-Range total on
	 * a 206 response, otherwise from the first length given to download.
	 */
	long							iDownloadSize;											// 需要下载的总大小
	private boolean					isError;												// 是否有错误
	/**
	 * Attempt counter, raised in the runTask loop condition; validate lowers it so keyword
	 * mismatches are limited by reconnectTime instead of retryTime.
	 */
	private int						iStartTimes;											// 重连次数
	private InputStream				dis		 = null;										// 接收服务器的数据inputstream
	private boolean					isRunning = false;										// 线程运行的参数
	public static boolean FIXLENGTHMODEL = true;
	/**
	 * When true, the POST body is also written to the app-private file "post_test".
	 */
	public static boolean		DEBUG = false;
	private boolean isTimeout = false;														// 连接超时

	public HttpNet(Context aContext){
		super( aContext );
	}

	/**
	 * Called by INet.close after the base fields are cleared: it drops the connection, clears the
	 * headers and interrupts this thread; after this, setHeader does nothing.
	 */
	protected void onClose( ){
		closeNet( );
		iConnect = null;
		dis = null;
		method = null;
		iHost = null;
		if (iHeader != null) {
			iHeader.clear();
		}
		iHeader = null;
		try {
			interrupt();
		} catch (Exception e) {
			BaseLog.print("Thread interrupt error=" + e.toString());
		}
	}

	protected void onStart( ){
		runTask();
	}

	public void setMethod(String aMethod){
		method = aMethod;
	}

	/**
	 * Called from the TimeOut thread. Listeners get the current iRangeStart so they can resume
	 * later, and isTimeout stops runTask from reporting a second failure. Closing the connection
	 * makes any blocked read fail.
	 */
	protected void timeOut( ){
		for (int j = 0; j < iListener.size( ) ; j++) {
			iListener.elementAt(j).ConnectFaild(iRangeStart, RESULT_ERR_CONNECT_TIMEOUT);
		}
		BaseLog.print("connection time out=========================");
		isTimeout = true;
		closeNet( );
		isRunning = false;
	}

	private void closeNet( ){
		try {
			if (iConnect != null) {
				iConnect.disconnect( );
			}
			if (dis != null) {
				dis.close( );
			}
		} catch (Exception e) {
			BaseLog.print(e.toString( ) , 2);
			e.printStackTrace( );
		}
	}

	/**
	 * Returns true when no keyword is set. Otherwise the response must have a header named by the
	 * keyword whose value starts with that same keyword. On a mismatch it closes the connection
	 * and gives back one attempt.
	 */
	private boolean validate( ){
		if (iKeyWord != null) {
			if (iConnect == null) {
				return false;
			}
			String str = iConnect.getHeaderField(iKeyWord);
			BaseLog.print(iKeyWord + "=" + str);
			if (str != null && str.startsWith(iKeyWord)) {
				return true;
			}
			BaseLog.print("not my wish connect,will re-connecting........");
			iStartTimes--;
			closeNet( );
			return false;
		}
		return true;
	}

	/**
	 * Reads up to aLength bytes in chunks of at most iWriteBuffSize, e.g. 2500 with a 1024 buffer
	 * gives 1024, 1024, 452. iRangeStart advances once a block is written, so it always holds the
	 * next byte offset. A read returning 0 or -1 ends the loop early without error.
	 */
	private void download(int aLength) throws Exception{
		dis = iConnect.getInputStream( );
		int toRead = aLength;
		int len = iWriteBuffSize;
		byte[ ] ret = new byte[len];
		int r;
		if (iDownloadSize == 0)
			iDownloadSize = aLength;
		BaseLog.print("start downloading ,length = " + aLength);
		int errtime = 0;
		BaseLog.print(iConnect.getHeaderFields( ));
		while (toRead > 0) {
			boolean blockRead = false;
			try {

				if (state == STATE_FREE) {
					throw new IllegalStateException("========connection cancel=======");
				}
				// Refreshing time before each read keeps the watchdog quiet while data is flowing.
				time = System.currentTimeMillis( );
				int rdn = len;
				if (toRead <= len) {
					rdn = toRead;
				}
				if (dis == null) {
					throw new IllegalStateException("========connection cancel=======");
				}
				r = dis.read(ret , 0 , rdn);
				if (r > 0) {
					blockRead = true;
					if (iOutBuffer != null) {
						iOutBuffer.write(ret , 0 , r);
						iOutBuffer.flush( );
					}
					iRangeStart += r;
					toRead -= r;
					if (iListener != null) {
						for (int i = 0 , size = iListener.size( ) ; i < size ; i++) {
							iListener.elementAt(i).downloading(iRangeStart , iDownloadSize , ret , r);
						}
					}
				}
				else {
					break;
				}
			} catch (Exception e) {
				// A failed read is retried on the same stream, up to 31 failures per call;
				// cancellation, too many failures or a block read but not handed on throw to
				// runTask, whose next attempt resumes at iRangeStart.
				e.printStackTrace( );
				if (blockRead) {
					throw e;
				}
				BaseLog.print("errtime=" + errtime);
				if (errtime++ > 30) {
					throw new IllegalStateException("========retry time max=======");
				}
				if (state == STATE_FREE) {
					throw new IllegalStateException("========connection cancel=======");
				}
				continue;
			}
		}
	}

	/**
	 * 200 and 206 go on to the download. For 206 the total after the last '/' is used, e.g. "bytes
	 * 100-199/5000" gives 5000. 302 replaces iURL with Location and returns false, so the next
	 * attempt follows the redirect. Any other code marks an error.
	 */
	private boolean responseProcess(int code) throws IOException{
		boolean result = false;
		BaseLog.print("response code = " + code);
		switch (code) {
			case HttpURLConnection.HTTP_OK :
				result = true;
				break;
			case HttpURLConnection.HTTP_PARTIAL :
				String content = iConnect.getHeaderField("Content-Range");
				BaseLog.print("content=" + content);
				if (content != null) {
					try {
						content = content.substring(content.lastIndexOf('/') + 1);
						BaseLog.print("content============="+content);
						iDownloadSize = Integer.parseInt(content);
					} catch (Exception e) {
						e.printStackTrace( );
					}
				}
				result = true;
				break;
			case HttpURLConnection.HTTP_MOVED_TEMP :
				iURL = iConnect.getHeaderField("Location");
				BaseLog.print("reconnect url=" + iURL);
				result = false;
				break;
			default :
				result = false;
				isError = true;
				break;
		}
		return result;
	}

	/**
	 * A non-empty value from setHeader wins; a missing or empty one falls back to the default
	 * given here.
	 */
	private void setRequestProperty(String aKey , String aValue){
		if (iHeader.get(aKey) != null && !iHeader.get(aKey).equals("")) {
			iConnect.setRequestProperty(aKey , iHeader.get(aKey));
		}
		else {
			iConnect.setRequestProperty(aKey , aValue);
		}

	}

	private void initHead( ){
		setRequestProperty("User-Agent" , UA);
		setRequestProperty("Host" , iHost);
		setRequestProperty("Accept" , "*/*");
		setRequestProperty("Accept-Language" , "zh-CN,en");
		setRequestProperty("Accept-Charset" , "iso-8859-1, utf-8, utf-16");
		if (NetConfig.getNetMode(iContext) != NetConfig.WIFI) {
			setRequestProperty("x-up-bear-type" , "GPRS");
			setRequestProperty("via" , "ZXWAP GateWay,ZTE Technologies");
		}
		setRequestProperty("Connection" , "close");
		// Start 100 with end -1 sends "bytes=100-"; with end 199 it sends "bytes=100-199". Since
		// download advances iRangeStart, a retry resumes after the bytes already received. With no
		// range set, iRangeStart becomes 0 so offsets count from zero.
		if (iRangeStart > -1) {
			setRequestProperty("RANGE" , "bytes=" + iRangeStart + "-" + (iRangeEnd == -1 ? "" : iRangeEnd));
			BaseLog.print("need range=" + iRangeStart + "," + "end=" + iRangeEnd);
		}
		else {
			iRangeStart = 0;
		}
		BaseLog.print(iConnect.getRequestProperties( ));
	}

	/**
	 * For POST, copies iData byte by byte into the body, telling listeners and refreshing time
	 * every 1024 bytes. available() plus the collected values is taken as the full length for
	 * fixed-length streaming on SDK 8 and later.
	 */
	private void initMethod() throws Exception{
		if (method.toUpperCase( ).equals("POST")) {
			iConnect.setDoOutput(true);
			int block = 1024;
			if (iData != null) {
				OutputStream os;
				// Rewinding before and after sending lets each retry resend the body from its
				// start.
				iData.reset( );
				OutputStream temp = null;
				if(DEBUG){
					if(iContext.getFileStreamPath("post_test").exists()){
						iContext.deleteFile("post_test");
					}
					temp = iContext.openFileOutput("post_test", Context.MODE_PRIVATE);
 				}
				int len = iData.available( );
				byte[ ] param = iDataCollect != null ? iDataCollect.getParam( ).getBytes( ) : new byte[0];
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					iConnect.setFixedLengthStreamingMode(len + param.length);
				}
				os = iConnect.getOutputStream( );
				BaseLog.print("POST length = " + len);
				int i = 0;
				for (; i < len ; i++) {
					int c = iData.read( );
					if(DEBUG){
						temp.write(c);
					}
					os.write(c);
					if ((i + 1) % block == 0) {
						os.flush( );
						if(DEBUG){
							temp.flush();
						}
						time = System.currentTimeMillis( );
						for (int j = 0 ; j < iListener.size( ) ; j++) {
							iListener.elementAt(j).uploading(i , len);
						}
						BaseLog.print("POST flushing time = " + (i + 1) / block);
					}
				}
				os.flush( );
				if(DEBUG){
					temp.flush();
					temp.close();
				}
				for (int j = 0 ; j < iListener.size( ) ; j++) {
					iListener.elementAt(j).uploading(i , len);
				}
				iData.reset( );
				BaseLog.print("POST success");
				if (iDataCollect != null) {
					os.write(param);
					os.flush( );
				}
				os.close( );
			}
		}
		else {
			iConnect.setDoOutput(false);
		}
	}

	private boolean createConnection( ) throws IOException{
		int pos = iURL.indexOf("//");
		if (pos <= 0 || pos + 2 > iURL.length( )) {
			return false;
		}
		int begin = pos + 2;
		pos = iURL.indexOf("/" , pos + 2);
		if (pos <= 0) {
			return false;

		}
		iHost = iURL.substring(begin , pos);
		BaseLog.print("host=" + iHost);
		String tmpUrl = iURL.substring(pos + 1);
		String mode = NetConfig.getNetMode(iContext);
		BaseLog.print("net mode="+mode);
		if (mode.equals(NetConfig.CMWAP)) {
			String[ ] proxy = NetConfig.getProxyAndPort(iContext);
			String CMCC_PROXY;
			if (proxy[0] != null && proxy[1] != null) {
				CMCC_PROXY = "http://" + proxy[0] + ":" + proxy[1] + "/";
			}
			else {
				CMCC_PROXY = "http://10.0.0.172:80/";
			}
			URL url;
			if (iDataCollect != null && method.equals("get")) {
				url = new URL(CMCC_PROXY + tmpUrl + iDataCollect.getParam( ));
			}
			else {
				url = new URL(CMCC_PROXY + tmpUrl);
			}
			BaseLog.print("url=" + url);
			iConnect = (HttpURLConnection)url.openConnection( );
			iConnect.setRequestProperty("X-Online-Host" , iHost);
			iConnect.setRequestProperty("http.route.default-proxy" , iHost);
		}
		else if (mode.equals(NetConfig.NONETWORK)) {
			return false;
		}
		else {
			URL url;
			if (iDataCollect != null && method.equals("get")) {
				url = new URL(iURL + iDataCollect.getParam( ));
			}
			else {
				url = new URL(iURL);
			}
			BaseLog.print("url = " + url);
			iConnect = (HttpURLConnection)url.openConnection( );
		}
		iConnect.setDefaultUseCaches(true);
		iConnect.setUseCaches(true);
		return true;
	}

	/**
	 * After the loop, an error while still STATE_CONNECTING sends one ConnectFaild, unless a
	 * timeout was already reported. Success calls close, which frees the state and drops the
	 * listeners.
	 */
	private void runTask( ){
		iStartTimes = 0;
		isError = true;
		iDownloadSize = 0;
		isRunning = true;
		isTimeout = false;
		int reconnectTime = 0;
		int maxReconnectTime = 3;
		time = System.currentTimeMillis( );
		if (!NetConfig.getNetMode(iContext).equals(NetConfig.NONETWORK)) {
			// Stops when attempts reach retryTime, when a timeout or stateChange clears isRunning,
			// or after three keyword failures in a row.
			while ((iStartTimes++) < retryTime && isRunning == true && reconnectTime < maxReconnectTime) {
				try {
					time = System.currentTimeMillis( );
					isError = false;
					isTimeout = false;
					int length;
					if (!createConnection( )) {
						isError = true;
						continue;
					}
					initHead( );
					initMethod( );
					if (!responseProcess(iConnect.getResponseCode( ))) {
						BaseLog.print("reconnect......");
						isError = true;
						closeNet( );
						continue;
					}
					else if (!validate( )) {
						reconnectTime++;
						isError = true;
						continue;
					}
					reconnectTime = 0;
					length = iConnect.getContentLength( );
					BaseLog.print("content-length=" + length);
					// This header replaces Content-Length when larger, e.g. -1 (unknown) with a
					// header of 5000 gives 5000.
					if(iConnect.getHeaderField("aora-Content-Length")!=null){
		                int aora_length = Integer.parseInt(iConnect.getHeaderField("aora-Content-Length"));
		                BaseLog.print("aora-content-length=" + aora_length);
		                if(length < aora_length) {
		                	length = aora_length;
		                }
					}
					if (iListener != null) {
						for (int j = 0 ; j < iListener.size( ) ; j++) {
							iListener.elementAt(j).ConnectStart(length);
						}
					}
					// Listeners have already had ConnectStart, even for a length of zero or less,
					// before this attempt is dropped.
					if (length <= 0) {
						isError = true;
						closeNet( );
						continue;
					}
					download(length);
					// The watchdog is stopped before ConnectFinish, so slow listener work is not
					// reported as a timeout.
					if (iTimeout != null) {
						iTimeout.setActive(false);
					}
					if (iListener != null) {
						for (int j = 0 ; j < iListener.size( ) ; j++) {
							iListener.elementAt(j).ConnectFinish(this);
						}
					}
					BaseLog.print("ConnectFinish=======");
				} catch (Exception e) {
					e.printStackTrace( );
					isError = true;
					closeNet( );
					BaseLog.print("net error=============" + e.toString( ));
					// When the request was cancelled, control falls through to the break, so no
					// further attempt is made.
					if (state != STATE_FREE) {
						continue;
					}
				}
				break;
			}
			if (isError) {
				if (state == STATE_CONNECTING) {
					state = STATE_FREE;
					closeTimeout( );
					closeNet( );
					if (iListener != null && !isTimeout) {
						try {

						for (int j = 0 ; j < iListener.size( ) ; j++) {
							BaseLog.print("=====connect fail=iListener========");
							iListener.elementAt(j).ConnectFaild( iRangeStart ,RESULT_ERR_CONNECT_FIALD );
						}
						} catch (Exception e) {
							BaseLog.print(e.fillInStackTrace());
						}
					}
					BaseLog.print("=====connect fail=========");
				}
			}
			else {
				close( );
				BaseLog.print("====connect finish======isError=" + isError);
			}
		}
		else {
			// With no network, failure is reported at once and no connection is attempted.
			state = STATE_FREE;
			closeTimeout( );
			closeNet( );
			if (iListener != null) {
				BaseLog.print("NONETWORK,listener size = " + iListener.size( ));
				for (int j = 0 ; j < iListener.size( ) ; j++) {
					iListener.elementAt(j).ConnectFaild( iRangeStart ,RESULT_ERR_NO_NETWORK );
				}
			}
			return;
		}
		isRunning = false;
	}

	/**
	 * States 1 and 3 stop the attempt loop and close the request; other values are ignored.
	 */
	public void stateChange(int state){
		switch (state) {
			case 1 :
			case 3 :
				isRunning = false;
				close( );
				break;
		}
	}

	public void setHeader(String aKey , String aValue){
		if (iHeader != null) {
			iHeader.put(aKey , aValue);
		}
	}

	/**
	 * Reads a header of the current response; null before connecting or after close.
	 */
	public String getHeader(String name){
		return iConnect != null ? iConnect.getHeaderField(name) : null;
	}
}
