/*
 * A bound service that downloads over HTTP on request and reports its progress by broadcast.
 * onCreate makes a five-thread ThreadPool, and onBind hands out a single lazily created binder. A
 * transaction with code ACTIONCODE_DOWNLOAD_START reads an int and starts testNet with it. That
 * int names the output file on external storage and is echoed in every progress broadcast, so
 * receivers can tell transfers apart.
 */
package com.base.test;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.base.log.BaseLog;
import com.base.net.HttpNet;
import com.base.net.INet;
import com.base.net.INetListenser;
import com.base.thread.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestDownloadService extends Service
{
	public static final String ACTION_DOWNLOADSERVICE = "com.base.test.DOWNLOAD";
	public static final int    ACTIONCODE_DOWNLOAD_START = 0;
	public static final int    ACTIONCODE_DOWNLOAD_STOP = 1;
	protected static final int MESSAGE_DOWNLOADING = 0;
	protected Handler				iHandlerMain;
	private DownloadServiceBinder	iBinder;
	private ThreadPool              iThreadPool;
	/**
	 * One Bundle is shared by every transfer's listener. Each progress callback holds its lock
	 * while it overwrites its three keys and putExtras copies them into a new Intent.
	 */
	protected Bundle                iBundle = new Bundle();
	@Override
	public void onCreate()
	{
		super.onCreate();
		iThreadPool = new ThreadPool(5);
	}
	
	public ThreadPool getPool()
	{
		return iThreadPool;
	}
	public void setHandler(Handler aHandler)
	{
		iHandlerMain = aHandler;
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Created once and reused, so every bind returns the same binder.
		if (iBinder == null)
		{
			iBinder = new DownloadServiceBinder();
		}
		return iBinder;
	}
	public class DownloadServiceBinder extends Binder
	{
		public TestDownloadService getService()
		{
			return TestDownloadService.this;
		}
		
		@Override
		protected boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			// The first int in the parcel is the transfer number; it stays 0 when data is null.
			int index = 0;
			if (data != null)
				index = data.readInt();
			boolean result;
			switch (code)
			{
			// Only the start code is handled here. ACTIONCODE_DOWNLOAD_STOP and every other code
			// fall to Binder's default handling.
			case ACTIONCODE_DOWNLOAD_START:
				testNet(index);
				result = true;
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}
		
	}
	
	private void testNet(final int name)
	{
		// Builds an HttpNet with a 10240-byte write buffer and a listener. The listener opens
		// <external storage>/<name>.txt on start, appends each chunk as it arrives, and on finish
		// closes the file and logs its whole content. For example, name 2 writes 2.txt. A file that
		// cannot be opened or written cancels the transfer.
		final INet net = new HttpNet(getBaseContext());
		net.setKeyWord(null);
		net.setWriteBuffSize(10240);
		net.setURL("http://csxy.netease.com/forumdisplay.php?fid=2&page=1");
		net.addListenser(new INetListenser()
		{
			private FileOutputStream fos;

			@Override
			public void ConnectFaild(long range, int errCode)
			{
				try
				{
					if (fos != null)
						fos.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void ConnectFinish(INet net)
			{
				try
				{
					fos.close();
					FileInputStream fis = new FileInputStream(
							new File(Environment.getExternalStorageDirectory()+"/"+name+".txt"));
					byte[] data = new byte[fis.available()];
					fis.read(data);
					BaseLog.print(new String(data));
					fis.close();
					data = null;
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void ConnectStart(long contentLength)
			{
				try
				{
					File file = new File(Environment.getExternalStorageDirectory()+"/"+name+".txt");
					// createNewFile runs only when the file is absent; the FileOutputStream then
					// truncates any existing content.
					if (!file.exists())
						file.createNewFile();
					fos = new FileOutputStream(file);
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
					net.cancel_connect();
				} catch (IOException e)
				{
					e.printStackTrace();
					net.cancel_connect();
				}
			}

			@Override
			public void downloading(long havedown, long needdown, byte[] data,
					int dataSize)
			{
				try
				{
					// The broadcast goes out before the chunk is written, so a receiver can see a
					// count that includes bytes not yet on disk.
					synchronized (iBundle)
					{
						iBundle.putLong("haveDown", havedown);
						iBundle.putLong("needDown", needdown);
						iBundle.putInt("name", name);
						Intent intent = new Intent(ACTION_DOWNLOADSERVICE);
						intent.putExtras(iBundle);
						sendBroadcast(intent);
					}
					fos.write(data, 0, dataSize);
				} catch (IOException e)
				{
					e.printStackTrace();
					net.cancel_connect();
				}
			}

			@Override
			public void uploading(long havedown, long needdown)
			{

			}

		});
		// Nothing is transferred until start is called, so the listener must be added before this
		// line.
		net.start();
	}
	
	
}
