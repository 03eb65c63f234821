/*
 * Checks a server for a newer build of the hosting app, downloads the package file and starts its
 * installation. One shared instance from getInstance holds the calling Activity and package data.
 * checkForUpdata builds a query URL and fetches JSON on a worker thread, and the network callbacks
 * post message codes to UPhandler, which picks the dialog or notification to show. The download
 * button in the update dialog calls startDownload, which streams the file to external or
 * app-private storage and updates a progress notification. Most end states clear the static
 * isChecking flag and null the singleton, so the next getInstance call builds a new manager.
 */
package com.base.version;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.base.datacollect.AbsDataCollectFormat;
import com.base.datacollect.BaseDataCollect_Get;
import com.base.log.BaseLog;
import com.base.net.HttpNet;
import com.base.net.INet;
import com.base.net.INetListenser;
import com.base.net.NetConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {
	/**
	 * Message codes that the worker-thread callbacks post to UPhandler; each has its own case in
	 * handleMessage.
	 */
	private static final int MSG_UPDATAINFO = 1;
	private static final int MSG_UPDATA_NODEED = 2;
	private static final int MSG_DOWNLOAD_FINISH = 3;
	private static final int MSG_DOWNLOAD_FAILD = 4;
	private static final int MSG_CHECKING = 5;
	private static final int MSG_CHECK_FAIL = 6;
	/**
	 * Static, so it holds for every instance; it suppresses the checking, no-update and check-fail
	 * dialogs, but the MSG_UPDATAINFO case does not read it, so the update dialog still appears.
	 */
	private static boolean isAutoUpdata = false;// 是否为自动更新，自动更新时不弹出检查相关的提示框
	/**
	 * Static guard for checkForUpdata; it is reset by the handler's end cases, by cancelling the
	 * update dialog, and by the checking dialog's onStop.
	 */
	private static boolean isChecking = false;// 是否正在检查
	/**
	 * Set to null on most end paths, so a later getInstance call creates a new manager bound to
	 * the Activity passed then.
	 */
	private static VersionManager VersionManagerInstance;
	/**
	 * Its value goes unchanged into the auto parameter of the check query.
	 */
	static boolean isManual = false;// 是否为手动检查
	private boolean isFinishWhenSetAPN;
	Activity context;// 调用插件的activity;
	/**
	 * Kept ending in "/" by setService, so the request path can be appended directly.
	 */
	private String ServicURL = "http://app.updates.example:9999/";// 检查更新的服务器路径
	private String URL ="";// 检查更新的URL路径
	String appName="";// 程序的名
	private String PackageName = "";// 程序的包名
	/**
	 * Static and overwritten by every getInstance call, so the latest caller's icon is used for
	 * all three notifications.
	 */
	static int uploadIcon;// 通知栏显示的图标
	/**
	 * Reset to the package name when each check starts; the server version name and ".apk" are
	 * appended once an update is found, and the result names the file in both storage locations.
	 */
	String SaveFileName = "";// 本地下载后的文件名字
	/**
	 * Highest percentage shown so far; the notification is refreshed only when the percentage
	 * rises above it.
	 */
	int downProcess = 0;
	HttpNet downloadNet;
	HttpNet checkNet;
	/**
	 * Progress, finish and failure notifications all share this id, so each replaces the previous
	 * one, and the install receiver cancels it.
	 */
	int notifyID = 91761;
	Intent updateIntent;
	Notification updateNotification;
	NotificationManager updateNotificationManager;
	PendingIntent updatePendingIntent;
	/**
	 * Keys for the data-collection map; typeKey is given "1" for the check request and "2" for the
	 * download request.
	 */
	String typeKey = "a";
	String id      = "id";
	String cpv       = "cpv";
	private boolean isSdUseable = true;
	private static AlertDialog checkFailDialog; // 联网失败的dialog
	private AlertDialog noUpdateDialog; // 无需更新的dialog
	private AlertDialog updateDialog; // 有更新的dialog

	/**
	 * Static and non-null while a download runs; startDownload starts no new thread while it is
	 * set, and every finish or failure path sets it back to null.
	 */
	private static Thread UpdataDownLoadThread;

	VersionInfo vinfo; // 版本信息
	PackageInfo pkgInfo;// 包信息
	ApplicationInfo appInfo;// 应用包信息

	/**
	 * Reads the package info, label and name of the Activity's own package; if the lookup throws,
	 * these fields keep their defaults.
	 */
	private VersionManager(Activity aActivity) {//私有化构造
		BaseLog.print("T卡剩余空间：：：：：：：：：：：：：：：：：：：："+getRemaindSpace());
		isFinishWhenSetAPN = true;
		this.context = aActivity;
		PackageManager manager = context.getPackageManager();
		try {
			pkgInfo = manager.getPackageInfo(context.getPackageName(), 0);
			appInfo = pkgInfo.applicationInfo;
			appName = (String) manager.getApplicationLabel(appInfo);
			PackageName = pkgInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取实例 VersionManagerInstance
	 * 
	 * @param aActivity
	 *            调用插件的activity
	 * @return
	 */

	public synchronized static VersionManager getInstance(Activity aActivity,
			int aUploadIcon, boolean ismanual) {
		// The icon and manual flag are overwritten on every call, but the Activity is only taken
		// when a new instance is built; while the old one lives, a different Activity passed here
		// is ignored.
		uploadIcon = aUploadIcon;
		isManual = ismanual;
		if (VersionManagerInstance == null) {
			BaseLog
					.print("新建一个对象！！！！！！！！！！！！！！！！！！！！！！！！！");
			VersionManagerInstance = new VersionManager(aActivity);
		}
		return VersionManagerInstance;
	}

	/**
	 * 设置默认的Icon
	 * 
	 * @param ID
	 */
	public void setUploadIcon(int ID) {
		uploadIcon = ID;
	}

	/**
	 * 设置版本查询url服务器
	 * 
	 * @param aService
	 */
	public void setService(String aService) {
		// For example "abc" becomes "abc/", while "abc/" is kept as it is.
		if (!aService.endsWith("/")) {
			ServicURL = aService + "/";
		} else {
			ServicURL = aService;
		}
	}
	/**
	 * 检查更新
	 * @param aContext
	 */
	public final void checkForUpdata(Context aContext) {
		// Uses the package info read in the constructor or set last through setPkgInfo.
		checkForUpdata( pkgInfo, aContext);
	}
	/**
	 * 检查更新
	 * @param aPackageInfo
	 * @param aActivity
	 */
	public final void checkForUpdata(final PackageInfo  aPackageInfo,final Context aActivity) {
		// Runs before the guard, so pkgInfo and PackageName change even when a check is already
		// running.
		setPkgInfo(aPackageInfo);
		// When a check is in progress the call returns without doing anything, so repeated taps
		// start only one request.
		if (!isChecking) {// 防止连点
			isChecking = true;
			// Rebuilt from scratch each time, so earlier parameters never pile up; for versionCode
			// 12, package a.b and isManual false the query ends in "vc=12&pkg=a.b&auto=false".
			URL = ServicURL + "versionmanage/GetVersionUpdate?";
			String urlPre = "vc=" + pkgInfo.versionCode + "&pkg="
					+ PackageName + "&auto="
					+ (isManual ? "true" : "false");
			URL += urlPre;
			SaveFileName = aPackageInfo.packageName;
			new Thread(new Runnable() {
				@Override
				public void run() {
				
					
					// Data-collection payload attached to the check request; the type value "1"
					// marks it as a check.
					AbsDataCollectFormat iCollectData = new AbsDataCollectFormat(
							context, "19") {
						@Override
						protected void doSetupDataCollectKey(Map<String, String> aDatas) {
							aDatas.put(typeKey, "1");
							aDatas.put(id, aPackageInfo.packageName);
							aDatas.put(cpv, aPackageInfo.versionName);
						}
					};
					BaseDataCollect_Get iCollectInterface = new BaseDataCollect_Get(context);
					iCollectInterface.setCollectData(iCollectData);
					
					 // Two retries and a 20000 ms timeout; the response body is collected into
					 // baos and read back in ConnectFinish.
					 checkNet = new HttpNet(aActivity);
					checkNet.setMethod("get");
					checkNet.setKeyWord(null);
					checkNet.setRetryTime(2);
					checkNet.setTimeOut(20000); // 连接超时
					checkNet.setDataCollect(iCollectInterface);
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					checkNet.setOutputBuffer(baos);
					checkNet.setURL(URL);
					checkNet.addListenser(new INetListenser() {

						public void uploading(long haveUpload, long needUpload) {

						}

						// 下载进行时
						public void downloading(long haveDown, long needDown,
								byte[] data, int dataSize) {

						}

						public void ConnectStart(long leng) {

						}

						// 下载成功
						public void ConnectFinish(INet net) {
							byte[] data = baos.toByteArray();
							try {
								baos.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							vinfo = new VersionInfo();
							try {
								String dataBuffer = new String(data, "utf-8");
								// 打印server返回的版本信息
								BaseLog
										.print("下载的数据为：：：：：：：：：：：：：：：：；；"
												+ dataBuffer);
								// The response must hold desc, vc, vn and url; if any is missing
								// or the body is not JSON, a JSONException is thrown and handled
								// as "no update".
								JSONObject jsobj = new JSONObject(dataBuffer);
								vinfo.setiDesc(jsobj.getString("desc"));
								vinfo.setiVersionCode(Integer.valueOf(jsobj
										.getString("vc")));
								vinfo.setiVersionName(jsobj.getString("vn"));
								vinfo.setiUrl(jsobj.getString("url"));

								// Only equality of version codes is tested, so any difference,
								// higher or lower, leads to the update dialog.
								if (!compareVersion(aPackageInfo, vinfo)) {
									// 不相等
									BaseLog
                                            .print("版本不同，需要更新！！！！！！！！！！！！！！！！！！！！！！");
									// For example package a.b with server version name 2.1 gives
									// "a.b2.1.apk".
									SaveFileName += vinfo.getiVersionName();
									SaveFileName += ".apk";

									UPhandler.sendEmptyMessage(MSG_UPDATAINFO);
								} else {
									UPhandler.sendEmptyMessage(MSG_UPDATA_NODEED);
								}

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								BaseLog
										.print("无需更新！！！！！！！！！！！！！！！！！！！！！！！！");
								UPhandler.sendEmptyMessage(MSG_UPDATA_NODEED);
							}

						}

						// 连接失败
						public void ConnectFaild(long arg0, int aErrCode) {
							BaseLog
									.print("检查更新时网络错误！！！！！！！！！！！！！");
							UPhandler.sendEmptyMessage(MSG_CHECK_FAIL);
						}
					});
					// Posted before the request starts, so the handler processes it ahead of any
					// result message posted later from the callbacks.
					UPhandler.sendEmptyMessage(MSG_CHECKING);
					checkNet.start();
				}
			}).start();
		}
	}

	/**
	 * 设置包名
	 * 
	 * @param aPackageName
	 */
	public void setPackageName(String aPackageName) {
		this.PackageName = aPackageName;
	}

	/**
	 * 开始下载
	 * 
	 * @param aUrl
	 */
	private int startDownload(final String aUrl) {
		// 弹出下载通知
		downProcess = 0;
		// Shows a 0% notification first; the method returns the notification id whether or not a
		// new download thread is started.
		updateNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		updateIntent = new Intent(context, VersionManager.class);
		updatePendingIntent = PendingIntent.getActivity(context, 0,
				updateIntent, 0);

		updateNotification.icon = uploadIcon;
		updateNotification.tickerText = "开始下载";
		updateNotification.setLatestEventInfo(context, appName, "0%",
				updatePendingIntent);

		updateNotificationManager.notify(notifyID, updateNotification);

		// While a download thread is set, only the notification is refreshed and no second thread
		// starts.
		if (UpdataDownLoadThread == null) {// 防止重复启动下载线程
			UpdataDownLoadThread = new Thread(new Runnable() {
				public void run() {

					// 建立更新文件的路径，T卡空间不足时写入应用私有目录
					try {
						updateDir = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator + "updataTemp");

						// Below 10000000 bytes free on external storage, the file is written to
						// app-private storage, made world-readable so the package installer can
						// open it; isSdUseable records the choice so MSG_DOWNLOAD_FINISH builds
						// the URI from the matching place.
						if (getRemaindSpace() < 10000000) {
							isSdUseable = false;
							fos = context.openFileOutput(SaveFileName,
									Context.MODE_WORLD_READABLE);

						} else {
							isSdUseable = true;
							updateFile = new File(updateDir.getAbsolutePath()
									+ File.separator + SaveFileName);
							if (!updateDir.exists()) {
								updateDir.mkdirs();
							}
							if (!updateFile.exists()) {
								updateFile.createNewFile();
							}
							fos = new FileOutputStream(updateFile);
						}

					} catch (IOException e) {
						e.printStackTrace();
						UpdataDownLoadThread = null;
						UPhandler.sendEmptyMessage(MSG_DOWNLOAD_FAILD);
						return;
					}
					AbsDataCollectFormat iCollectData = new AbsDataCollectFormat(
							context, "19") {
						@Override
						protected void doSetupDataCollectKey(Map<String, String> aDatas) {
							// Type value "2" marks this collection record as a download.
							aDatas.put(typeKey, "2");
							aDatas.put(id, pkgInfo.packageName);
							aDatas.put(cpv, pkgInfo.versionName);
						}
					};
					BaseDataCollect_Get iCollectInterface = new BaseDataCollect_Get(context);
					iCollectInterface.setCollectData(iCollectData);
					// Three retries and a 45000 ms timeout; the bytes are streamed straight into
					// fos.
					downloadNet = new HttpNet(context);
					downloadNet.setMethod("get");
					downloadNet.setKeyWord(null);
					downloadNet.setRetryTime(3);
					downloadNet.setTimeOut(45000); // 连接超时
					downloadNet.setDataCollect(iCollectInterface);
					downloadNet.setOutputBuffer(fos);
					downloadNet.setURL(aUrl + "?xx=1&svc=2");
					downloadNet.addListenser(new INetListenser() {

						public void uploading(long haveUpload, long needUpload) {

						}

						// 下载进行时
						public void downloading(long haveDown, long needDown,
								byte[] data, int dataSize) {
							// Only the latest chunk is kept in fileData; ConnectFinish inspects
							// that last chunk.
							fileData = data;
							havedown = haveDown;
							needdown = needDown;
							// For example 2500000 of 10000000 bytes gives 25; the product is
							// computed in long, so large files do not overflow.
							int nowPro = (int) (100 * haveDown / needDown);
							if (nowPro > downProcess) {
								downProcess = nowPro;
								updateNotification
										.setLatestEventInfo(
												context,
												appName
														+ ":"
														+ "正在下载",
												String
														.valueOf(nowPro)
														+ "%",
												updatePendingIntent);
								updateNotificationManager.notify(
										notifyID, updateNotification);
							}

						}

						public void ConnectStart(long leng) {

						}

						// 下载成功
						public void ConnectFinish(INet net) {
							// The last chunk is read as JSON; a server error body with resultcode
							// "2" means failure, while package bytes throw JSONException, leave
							// resCode empty and fall through to the length check.
							String resCode = "";
							String dataBuffer;
							try {
								dataBuffer = new String(fileData, "utf-8");
								BaseLog
										.print("下载的数据为：：：：：：：：：：：：：：：：；；"
												+ dataBuffer);
								JSONObject jsobj = new JSONObject(dataBuffer);
								resCode = jsobj.getString("resultcode");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								BaseLog.print("json！！！！！！！！！！！！！！！！！！！！！！！！");
							}

							if (resCode.equals("2")) {
								UpdataDownLoadThread = null;
								UPhandler.sendEmptyMessage(MSG_DOWNLOAD_FAILD);
							} else {

								Log.v("test", "needdown:::::::::::::::::::::"
										+ needdown);
								Log.v("test", "havedown:::::::::::::::::::::"
										+ havedown);
								// Success needs the received byte count to equal the expected
								// length; a short transfer is reported as failure.
								if (needdown == havedown) {
									UpdataDownLoadThread = null;
									UPhandler
											.sendEmptyMessage(MSG_DOWNLOAD_FINISH);
								} else {
									BaseLog
											.print("长度不等，报错！！！！！！！！！！！！！！！！！！！！！");
									UpdataDownLoadThread = null;
									UPhandler
											.sendEmptyMessage(MSG_DOWNLOAD_FAILD);
								}
							}
						}

						// 下载失败
						public void ConnectFaild(long arg0, int aErroCode) {
							UpdataDownLoadThread = null;
							UPhandler.sendEmptyMessage(MSG_DOWNLOAD_FAILD);
						}
					});
					downloadNet.start();
				}
			});
			UpdataDownLoadThread.start();
		}
		return notifyID;
	}

	/**
	 * 弹出提示框
	 * 
	 * @param aVersionInfo
	 * @param aContext
	 */
	private void showDialog(final VersionInfo aVersionInfo, Context aContext) {
		// Closes any dialog still open so only the update dialog remains.
		TryCloseDialog();// 关闭对话框
		final AlertDialog.Builder abuilder = new AlertDialog.Builder(aContext);
		BaseLog.print("packageName为：：：：：：：：：：：：：：：：：：：："
                      + pkgInfo.packageName);
		
		// Cancelling with back resets the guard and singleton, like the "later" button does.
		abuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			@Override
			public void onCancel(DialogInterface dialog) {
				isChecking = false;
				VersionManagerInstance = null;
				BaseLog.print("对话框关闭！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！");
			}
		});
		String msg = null;
		// On a WAP access point the message adds advice to switch networks before downloading.
		if(NetConfig.getNetMode(context) == NetConfig.CMWAP) {
			
			msg = "提示: 您当前使用的是wap接入点,由于安装文件较大,为提高下载成功率,请切换到wifi或net接入点后再进行下载!\n"
        			+"更新内容:" + "\n" + aVersionInfo.getiDesc();
		} else {

			msg = "更新内容:" + "\n" + aVersionInfo.getiDesc();
		}
		abuilder.setTitle("发现版本:v" + aVersionInfo.getiVersionName()).setMessage(
				msg).setPositiveButton(
				"立即下载",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
                                  startDownload(aVersionInfo.getiUrl());
					}
				}).setNegativeButton("以后再说",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						isChecking = false;
						VersionManagerInstance = null;
					}
				});
		updateDialog = abuilder.create();
		updateDialog.show();
		// Cleared as soon as the dialog is shown, so a new check may start while it is still open.
		isChecking = false;
	}

	/**
	 * 比对版本
	 * 
	 * @param aVersionInfo
	 * @return true 版本相等 false 不相等
	 */
	private boolean compareVersion(PackageInfo aPackageInfo,
			VersionInfo aVersionInfo) {
		return aPackageInfo.versionCode == aVersionInfo.getiVersionCode();
	}

	/**
	 * 判断是否合适弹窗
	 * @return  true 合适  false 不合适
	 */
	private boolean isCanPopDialog() {
		// True only when the app's package is the top task and the Activity is not finishing.
		boolean aCanPop = false;
		BaseLog.print("判断是否合适弹窗！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！");
		if (isActivityAtTop()) {
			if (!context.isFinishing()) {
				aCanPop = true;
				BaseLog.print("适合弹出窗口！！！！！！！！！！！！！！");
			} else {
				aCanPop = false;
				BaseLog.print("不适合弹出窗口！！！！！！！！！！！！！！");
			}
		} else {
			aCanPop = false;
			BaseLog.print("不适合弹出窗口！！！！！！！！！！！！！！");
		}
		return aCanPop;
	}

	/**
	 * 判断当前activity是否在前台
	 * @return  true 在前台 false 不在前台
	 */
	private boolean isActivityAtTop() {
		BaseLog.print("判断是否前端");
		// Defaults to true, so an empty or null task list counts as foreground; only the top
		// task's package is compared, so any Activity of this package on top passes.
		boolean flag = true;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> TaskList = manager.getRunningTasks(2);
		if (TaskList != null && !TaskList.isEmpty()) {
			ActivityManager.RunningTaskInfo rti = TaskList.get(0);
			String tmp = rti.topActivity.getPackageName();
			String thisPkgName = context.getPackageName();
			BaseLog.print("最前端进程是：：：：：：：：：：：：：：："
                  + tmp);
			BaseLog.print("当前进程是：：：：：：：：：：：：：：："
					+ thisPkgName);
			if (tmp.equals(thisPkgName)) {
				flag = true;
			} else {
				flag = false;
			}
		} 
		return flag;
	}

	/**
	 * 设置是否自动更新
	 * 
	 * @param isAutoUpdata
	 */
	public static void setAutoUpdata(boolean isAutoUpdata) {
		VersionManager.isAutoUpdata = isAutoUpdata;
	}
	
	/**
	 * Registered on the calling Activity after a download finishes, listening for added or
	 * replaced packages.
	 */
	private void regReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REPLACED");
		filter.addDataScheme("package");
		context.registerReceiver(receiver, filter);
	}
	
	private void unRegReceiver(){
		context.unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The data string carries the package name, matched as a substring; on a match the
			// notification is cleared and the receiver unregisters itself, so it acts once.
			if(intent.getDataString().contains( VersionManager.this.pkgInfo.packageName)){
				Toast.makeText(context, "安装完毕", 10000).show();
				VersionManager.this.updateNotificationManager.cancel(VersionManager.this.notifyID);
				unRegReceiver();
			}
		}
	};
	/**
	 * 返回剩余空间
	 * 
	 * @return sdcard可用字节数（已预留4个block）
	 */
	private long getRemaindSpace() {
		// 取得sdcard文件路径
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		File file = new File(sdcard);
		// 取得sdcard的状态信息
		StatFs statFs = new StatFs(file.getPath());
		// 获取block的SIZE
		long blocSize = statFs.getBlockSize();
		// 可使用的Block的数量
		long availableSpare = blocSize * (statFs.getAvailableBlocks() - 4);
		return availableSpare;
	}

	/**
	 * Dismisses whichever of the four dialogs is showing; checkFailDialog is static and shared
	 * across instances.
	 */
	public void TryCloseDialog() {
		if (checkingDialog != null && checkingDialog.isShowing()) {
			checkingDialog.dismiss();
		}
		if (checkFailDialog != null && checkFailDialog.isShowing()) {
			checkFailDialog.dismiss();
		}
		if (noUpdateDialog != null && noUpdateDialog.isShowing()) {
			noUpdateDialog.dismiss();
		}
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}

	}

	/**
	 * Download state written by the download thread's callbacks and read by UPhandler when a
	 * download finishes.
	 */
	private File updateFile;
	private File updateDir;
	byte[] fileData;
	FileOutputStream fos;
	long havedown = 0L;
	long needdown = 0L;

	/**
	 * Holder for the version fields parsed from the check response.
	 */
	private class VersionInfo {
		private String iVersionName;
		private int iVersionCode;
		private String iUrl;
		private String iDesc;

		public String getiVersionName() {
			return iVersionName;
		}

		public void setiVersionName(String iVersionName) {
			this.iVersionName = iVersionName;
		}

		public int getiVersionCode() {
			return iVersionCode;
		}

		public void setiVersionCode(int iVersionCode) {
			this.iVersionCode = iVersionCode;
		}

		public String getiUrl() {
			return iUrl;
		}

		public void setiUrl(String iUrl) {
			this.iUrl = iUrl;
		}

		public String getiDesc() {
			return iDesc;
		}

		public void setiDesc(String iDesc) {
			this.iDesc = iDesc;
		}

	}

	public void setisFinishWhenSetAPN(boolean bool) {
		isFinishWhenSetAPN = bool;
	}

	public PackageInfo getPkgInfo() {
		return pkgInfo;
	}

	/**
	 * Keeps PackageName in step with the package info, since both go into the check query.
	 */
	public void setPkgInfo(PackageInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
		this.PackageName = pkgInfo.packageName;
	}
	public void setAppName(String appname){
		this.appName = appname;
	}
	ProgressDialog checkingDialog;

	/**
	 * Created in a field initializer with no Looper given, so it runs on the thread that built the
	 * instance, where dialogs can be shown.
	 */
	private Handler UPhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 有版本需要更新
			case MSG_UPDATAINFO:
				// Shown even during automatic updates; if the app is not in front, state is reset
				// and no dialog appears.
				TryCloseDialog();// 关闭对话框
				if (isCanPopDialog()) {
					BaseLog
							.print("弹出更新对话框!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					showDialog(vinfo, context);
				} else {
					isChecking = false;
					VersionManagerInstance = null;
				}
				break;

			// 无需更新
			case MSG_UPDATA_NODEED:
				TryCloseDialog();// 关闭对话框
				// The no-update dialog appears only for non-automatic checks, but the state reset
				// below happens in both cases.
				if (isAutoUpdata == false) {
					if (isCanPopDialog()) {
						BaseLog
								.print("弹出无需更新对话框!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						AlertDialog.Builder abuilder = new AlertDialog.Builder(
								context);
						abuilder.setTitle("检查完毕,未找到新版本").setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						noUpdateDialog = abuilder.create();
						noUpdateDialog.show();

					}
				}
				isChecking = false;
				VersionManagerInstance = null;
				break;

			// 下载完毕
			case MSG_DOWNLOAD_FINISH:
				BaseLog
						.print("弹出下载完成通知!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Uri uri;
				// Chooses the file location recorded when the download began.
				if(isSdUseable==true){
					uri =Uri.fromFile(updateFile);
				}else{
					uri = Uri.fromFile(context.getFileStreamPath(SaveFileName));
				}
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(context, 0,
						installIntent, 0);

				Notification finishNotification = new Notification();
				finishNotification.icon = VersionManager.uploadIcon;
				finishNotification.tickerText = "下载完成";
				finishNotification.setLatestEventInfo(context, appName, "下载完成,请点击安装",
						updatePendingIntent);
				updateNotificationManager.notify(notifyID, finishNotification);
				// State is reset and the install receiver registered before the installer starts,
				// so the install event is caught.
				isChecking = false;
				VersionManagerInstance = null;
				regReceiver();
				context.startActivity(installIntent);
				break;

			// 下载失败
			case MSG_DOWNLOAD_FAILD:
				BaseLog
						.print("弹出下载完成通知!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

				// Carries an empty intent; the notification only replaces the progress one under
				// the same id.
				Intent failIntent = new Intent();

				PendingIntent failPendingIntent = PendingIntent.getActivity(context, 0,
						failIntent, 0);

				Notification failNotification = new Notification();
				failNotification.icon = VersionManager.uploadIcon;
				failNotification.tickerText = "下载失败";
				failNotification.setLatestEventInfo(context, "下载失败", "请检查网络或稍后再试",
						failPendingIntent);
				updateNotificationManager.notify(notifyID, failNotification);
				isChecking = false;
				VersionManagerInstance = null;
				break;

			// 检查中
			case MSG_CHECKING:
				TryCloseDialog();// 关闭对话框
				if (!isAutoUpdata && isCanPopDialog()) {

					BaseLog
							.print("弹出检查中的提示框!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					// onStop runs whenever this dialog is dismissed or cancelled, including the
					// TryCloseDialog call on a result; it closes the check connection and resets
					// the guard and singleton.
					checkingDialog = new ProgressDialog(context){
						protected void onStop() {
							checkNet.close();
							isChecking = false;
							VersionManagerInstance = null;	
							super.onStop();
						}
					};
					checkingDialog.setMessage("正在查找新版本,请稍候...");
					checkingDialog.setCancelable(true);
					checkingDialog.show();
				}
				break;

			// 检查失败
			case MSG_CHECK_FAIL:
				BaseLog
						.print("网络错误！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！");
				TryCloseDialog();// 关闭对话框
				// The failure dialog is skipped for automatic checks or when the app is in the
				// background, but state is reset either way.
				if (!isAutoUpdata && isCanPopDialog()) {
					BaseLog
							.print("弹出网络错误的提示框!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					AlertDialog.Builder abuilder = new AlertDialog.Builder(
							context);
					BaseLog
							.print("11111111111111111111111111111111111111111111111111111111");
					abuilder.setTitle("查找更新失败!!!").setMessage("请检查网络或稍后再试").setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					checkFailDialog = abuilder.create();
					checkFailDialog.show();
				}
				isChecking = false;
				VersionManagerInstance = null;
				break;
			}
		}
	};


}
