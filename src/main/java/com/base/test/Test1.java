/*
 * A test activity for the base library. onCreate loads the main layout, caches its text views and
 * edit box, creates a TestDownloadManager on the base context and wires two buttons that start and
 * stop a download task through it. The other test helpers read installed packages or an apk
 * archive through PackageManager and reflection on AssetManager, and log what they find with
 * BaseLog. DownloadReciver turns progress broadcasts from TestDownloadService into text on one of
 * five text views, chosen by the "name" extra. PackageInfoUtil filters installed packages by
 * system flag, by this app's own package and by source directory prefix.
 */
package com.base.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.base.R;
import com.base.datacollect.BaseDataCollect_Get;
import com.base.log.BaseLog;
import com.base.net.INet;
import com.base.ui.GalleryCover;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Test1 extends Activity
{
	BaseDataCollect_Get dc;
	INet		 net;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// These lookups must come after setContentView, because findViewById searches the layout
		// that call inflates; run earlier, each would return null.
		iMain_Layout = (LinearLayout) findViewById(R.id.main_layout);
		iTextView = (TextView) findViewById(R.id.HelloText);
		iTextView1 = (TextView) findViewById(R.id.TextView01);
		iTextView2 = (TextView) findViewById(R.id.TextView02);
		iTextView3 = (TextView) findViewById(R.id.TextView03);
		iTextView4 = (TextView) findViewById(R.id.TextView04);
		
		// Created before the buttons are wired. The click handlers read this field each time they
		// are clicked.
		iDownloadManager = new TestDownloadManager(getBaseContext());
		iEdit = (EditText) findViewById(R.id.edit);
		// Prefills the edit box with a sample download URL whose query carries an encoded file
		// path.
		iEdit.setText("http://test.vendor.example:9999/versionmanage/downloadFile?fn=upload%2Fapks%2FApp_PIM_V1.2.5.0.apk?xx=1&svc=2");
		testNet();
		iReciver = new DownloadReciver();
		registerReceiver(iReciver, new IntentFilter(TestDownloadService.ACTION_DOWNLOADSERVICE));
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(iReciver);
		super.onDestroy();
	}
	
	private void testGalleryCover()
	{
		// Only constructs a GalleryCover on the base context; the instance is not kept or added to
		// a layout.
		new GalleryCover(getBaseContext());
	}
	
	private void testGetPackageInfo()
	{
		// Logs the label and source directory of third-party apps in two passes: first those under
		// /mnt, then those under /data. An empty BaseLog.print() is logged between the two groups,
		// and null entries are skipped.
		List<PackageInfo> packages = PackageInfoUtil.getInstallPackageFromExternal(getBaseContext());
		BaseLog.print("getInstallPackageFromExternal");
		for (PackageInfo info : packages)
		{
			if (info != null)
			{
				BaseLog.print("app name = " + getPackageManager().getApplicationLabel(info.applicationInfo));
				BaseLog.print("app dir = " + info.applicationInfo.sourceDir);
			}
		}
		BaseLog.print();
		packages = PackageInfoUtil.getInstallPackageFromInternal(getBaseContext());
		BaseLog.print("getInstallPackageFromInternal");
		for (PackageInfo info : packages)
		{
			if (info != null)
			{
				BaseLog.print("app name = " + getPackageManager().getApplicationLabel(info.applicationInfo));
				BaseLog.print("app dir = " + info.applicationInfo.sourceDir);
			}
		}
	}
	
	/**
	 * 获取apk信息
	 */
	private void testGetApkInfo()
	{
		String path = "/sdcard/eWeather.apk";
		PackageManager pm = getPackageManager();
		// getPackageArchiveInfo parses the archive without installing it and returns null when the
		// file is missing or unreadable, which is why everything below is behind the null check.
		PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
		BaseLog.print("pi=" + pi);
		// 获取apk信息
		if (pi != null)
		{
			BaseLog.print("package_name=" + pi.packageName);
			try
			{
				// A bare AssetManager gets the archive added through the hidden addAssetPath
				// method by reflection. Wrapping it in Resources with this activity's display
				// metrics and configuration lets the archive's own resource ids be resolved.
				AssetManager asset = AssetManager.class.newInstance();
				Method method = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
				int cookie = (Integer) method.invoke(asset, path);
				Resources res = new Resources(asset, getResources().getDisplayMetrics(), getResources().getConfiguration());
				
				// labelRes and icon are resource ids inside the archive, so they resolve against
				// res and not against this app's resources.
				CharSequence appname = res.getText(pi.applicationInfo.labelRes);
				BaseLog.print("appname=" + appname);
				ImageView iv = new ImageView(getBaseContext());
				iv.setImageDrawable(res.getDrawable(pi.applicationInfo.icon));
				iMain_Layout.addView(iv);
				
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			
		}
	}
	
	/**
	 * 测试apk安装位置
	 */
	private void testInstall()
	{
		try
		{
			AssetManager asset = AssetManager.class.newInstance();
			Method method = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
			// addAssetPath returns a cookie that identifies the added archive;
			// openXmlResourceParser needs it to read the manifest from that archive rather than
			// from the other loaded assets.
			int cookie = (Integer) method.invoke(asset, "/sdcard/ESTORE_v2.1.5.0_20120105_google_sign.apk");
			BaseLog.print("cookie=" + cookie);
			XmlResourceParser xp = asset.openXmlResourceParser(cookie, "AndroidManifest.xml"); // 获取apk的xml文件
			int event = xp.getEventType();
			while (event != XmlResourceParser.END_DOCUMENT)
			{
				switch (event)
				{
					case XmlResourceParser.START_DOCUMENT:
						break;
					
					case XmlResourceParser.START_TAG:
					{
						
						// Only the root manifest tag is inspected. The first start tag with any
						// other name ends the method, so only the manifest element's own
						// attributes are ever read.
						if (xp.getName().matches("manifest"))
						{
							
							for (int i = 0; i < xp.getAttributeCount(); i++)
							{
								
								// Attribute scanning stops at the first installLocation. Its value
								// is logged and parsed as an int, and a value of 0 also logs an
								// empty line. If parseInt throws, the outer catch ends the method
								// without logging anything.
								if (xp.getAttributeName(i).matches("installLocation"))
								{
									BaseLog.print("install=" + xp.getAttributeValue(i));
									switch (Integer.parseInt(xp.getAttributeValue(i)))
									{
										case 0:
											BaseLog.print();
											break;
									}
									break;
								}
							}
						} else
						{
							return;
						}
					}
						break;
					case XmlResourceParser.END_TAG:
						break;
				}
				// nextToken also reports comment and whitespace events; these match no case and
				// are passed over.
				event = xp.nextToken();
			}
		} catch (Exception e)
		{
			
		}
	}
	
	/**
	 * 测试一些东西
	 */
	private void test()
	{
		try
		{
			// Loads the internal ITelephony interface by name and logs each declared method with
			// the names of its parameter types.
			Class<?> iTelephone = Class.forName("com.android.internal.telephony.ITelephony");
			Method[] methods = iTelephone.getDeclaredMethods();
			for (Method method : methods)
			{
				BaseLog.print("method name=" + method.getName());
				Class[] temp = method.getParameterTypes();
				for (Class c : temp)
				{
					BaseLog.print("param=" + c.getName());
				}
			}
			// 获取PackageManager类
			Class f = Class.forName("android.content.pm.PackageManager");
			Field field = f.getDeclaredField("INSTALL_REPLACE_EXISTING");
			// The field is static, so getInt ignores the object argument; passing the Class object
			// has no effect on the result.
			BaseLog.print("field = " + field.getInt(f));
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}
	
	private void testAccount()
	{
	}
	
	/**
	 * Receives the progress broadcasts sent from TestDownloadService's listener and shows the two
	 * byte counts on the text view chosen by the "name" extra.
	 */
	public class DownloadReciver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (TestDownloadService.ACTION_DOWNLOADSERVICE.equals(intent.getAction()))
			{
				Bundle bundle = intent.getExtras();
				// getLong returns 0 for a missing key, so a broadcast without counts shows zeros.
				long havedown = bundle.getLong("haveDown");
				long needdown = bundle.getLong("needDown");
				BaseLog.print("havedown=" + havedown);
				// Names 1 to 4 map to TextView01 to TextView04. Any other value, including a
				// missing extra (getInt gives 0), leaves HelloText. For example, name 3 with 2048
				// of 10240 bytes shows "haveDown = 2048,needDown = 10240" on iTextView3.
				TextView tv = iTextView;
				switch (bundle.getInt("name"))
				{
					case 1:
						tv = iTextView1;
						break;
					
					case 2:
						tv = iTextView2;
						break;
					case 3:
						tv = iTextView3;
						break;
					case 4:
						tv = iTextView4;
						break;
				}
				tv.setText("haveDown = " + havedown + ",needDown = " + needdown);
			}
		}
		
	}
	
	/**
	 * 测试网络http
	 */
	private void testNet()
	{
		// Button01 adds a download task and Button02 stops it, both on the manager created in
		// onCreate.
		Button buttonDown = (Button) findViewById(R.id.Button01);
		buttonDown.setText("下载");
		buttonDown.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				iDownloadManager.testAddTask();
			}
		});
		Button buttonStop = (Button) findViewById(R.id.Button02);
		buttonStop.setText("取消");
		buttonStop.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				iDownloadManager.testStopTask();
			}
		});
		
	}
	
	private LinearLayout			    iMain_Layout;
	private TextView				    iTextView;
	private TextView                    iTextView1, iTextView2, iTextView3, iTextView4;
	private Handler					    iHandlerMain;
	private TestDownloadService		    iDownloadService;
	private static final int		    MESSAGE_DOWNLOADING	= 256;
	private TestDownloadService.DownloadServiceBinder		iBinder;
	private DownloadReciver			    iReciver;
	/**
	 * On connect, the binder is cast to the service's local binder class, which works only when
	 * the service runs in this process, and the service is handed the main handler.
	 */
	private ServiceConnection		    iServiceConnection	= new ServiceConnection()
	{
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			iBinder = (TestDownloadService.DownloadServiceBinder) service;
			iDownloadService = iBinder.getService();
			iDownloadService.setHandler(iHandlerMain);
			BaseLog.print("bind service");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the binder reference is cleared; iDownloadService keeps the last service
			// instance.
			iBinder = null;
			BaseLog.print("unbind service");
			
		}
	};
	
	private ListView					iListView;
	private TestDownloadManager         iDownloadManager;
	private EditText  					iEdit;
	private int                         index;
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Static filters over every package from getInstalledPackages. Both public methods drop system
	 * apps and this app's own package, then keep only those whose source directory has the wanted
	 * prefix.
	 */
	public static class PackageInfoUtil
	{
		/**
		 * 获取内部安装app.
		 */
		public static final List<PackageInfo> getInstallPackageFromInternal(Context aContext)
		{
			List<PackageInfo> result = new ArrayList<PackageInfo>();
			List<PackageInfo> infoList = getInstallPackage(aContext);
			for (PackageInfo info : infoList)
			{
				if (!checkIsSystemApp(info))
				{
					// 不是系统app
					if (!checkIsSelfApp(info, aContext))
					{
						// 不是自己
						if (checkIsInternalApp(info))
						{
							// 是内部app
							result.add(info);
						}
					}
				}
			}
			return result;
		}
		
		/**
		 * 获取外部安装app.
		 */
		public static final List<PackageInfo> getInstallPackageFromExternal(Context aContext)
		{
			List<PackageInfo> result = new ArrayList<PackageInfo>();
			List<PackageInfo> infoList = getInstallPackage(aContext);
			for (PackageInfo info : infoList)
			{
				if (!checkIsSystemApp(info))
				{
					// 不是系统app
					if (!checkIsSelfApp(info, aContext))
					{
						// 不是自己
						if (checkIsExternalApp(info))
						{
							// 是外部app
							result.add(info);
						}
					}
				}
			}
			return result;
		}
		
		private static final boolean checkIsExternalApp(PackageInfo aInfo)
		{
			// An app counts as external when its apk lies under /mnt. A sourceDir such as
			// /system/app/X.apk matches neither prefix and lands in neither list.
			if (aInfo.applicationInfo.sourceDir.startsWith("/mnt"))
			{
				return true;
			}
			return false;
		}
		
		private static final boolean checkIsInternalApp(PackageInfo aInfo)
		{
			if (aInfo.applicationInfo.sourceDir.startsWith("/data"))
			{
				return true;
			}
			return false;
		}
		
		private static final boolean checkIsSystemApp(PackageInfo aInfo)
		{
			// FLAG_SYSTEM is bit 0, so the masked value is 0 or 1, and comparing it with 1 tests
			// exactly that bit.
			if ((aInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
				return true;
			return false;
		}
		
		private static final boolean checkIsSelfApp(PackageInfo aInfo, Context aContext)
		{
			// True only for the calling context's own package, so neither list ever includes this
			// app.
			if (aContext.getPackageName().equals(aInfo.packageName))
			{
				return true;
			}
			return false;
		}
		
		private static final List<PackageInfo> getInstallPackage(Context aContext)
		{
			// GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled but kept their
			// data.
			return aContext.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		}
	}
}
