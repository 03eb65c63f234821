/*
 * Gathers device and app details into a string map that data-collection records read by key. The
 * constructor fills the map through setupDataCollectKey, which reads the model, channel, version
 * name, network mode and operator, then calls the subclass hook doSetupDataCollectKey, and finally
 * stores the item id. The IMEI and IMSI entries are added only when reSetupDate is called. After
 * that, setValue can replace existing entries but cannot add new ones.
 */
package com.base.datacollect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.base.adapter.ITelephoneManager;
import com.base.adapter.Machine_OP_Util;
import com.base.adapter.TelephoneManagerFactor;
import com.base.log.BaseLog;
import com.base.net.NetConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsDataCollectFormat {

	public static final String KEY_IMSI = "imsi";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_USERID = "uid";
	public static final String KEY_CHANNEL = "";
	public static final String KEY_ITEMID = "";
	public static final String KEY_VERSION = "";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_NETWORKTYPE = "nettype";
	public static final String KEY_MOBILETYPE = "";
	public static final String KEY_OP = "";
	
	
	/**
	 * Holds every collected value; getValue returns null for any key not yet put here.
	 */
	private Map<String, String> iValue;
	protected Context iContext;

	public AbsDataCollectFormat(Context aContext,String aItemId) {

		iContext = aContext;

		iValue = new HashMap<String, String>();

		// This runs from the superclass constructor, so a subclass override of
		// doSetupDataCollectKey runs before the subclass's own field initialisers.
		this.setupDataCollectKey();
		this.iValue.put(KEY_ITEMID, aItemId);
	}

	void setupDataCollectKey() {
		this.iValue.put(KEY_MOBILETYPE, Build.MODEL);
		this.iValue.put(KEY_USERID, "0");
		this.iValue.put(KEY_CHANNEL, getChannel());
		this.iValue.put(KEY_VERSION, getVersionName(iContext));
		this.iValue.put(KEY_SOURCE, "2");
		this.iValue.put(KEY_NETWORKTYPE, NetConfig.getNetMode(iContext));
		this.iValue.put(KEY_OP, String.valueOf(Machine_OP_Util
				.getMachineOP()));
		
		// Subclasses may add or overwrite entries here, and those keys then become writable
		// through setValue.
		doSetupDataCollectKey(iValue);
	}

	public void reSetupDate() {
		// Until this is called, getValue for imei or imsi returns null and setValue ignores those
		// keys.
		ITelephoneManager tm = TelephoneManagerFactor.getInstance(iContext).create();

		iValue.put(KEY_IMEI, tm.getDeviceId());
		iValue.put(KEY_IMSI, tm.getSubscriberId());
	}

	abstract protected void doSetupDataCollectKey(
			Map<String, String> aValues);

	private String getChannel() {
		// Falls back to "0" when the channel.ini asset is missing or unreadable.
		String channel = "0";
		try {
			String channel_ini = "channel.ini";
			AssetManager am = iContext.getAssets();
			InputStream is = am.open(channel_ini);
			// Reads the whole asset in one call and decodes it with the platform default charset,
			// so any trailing newline in the file stays in the channel value.
			byte[] data = new byte[is.available()];
			is.read(data);
			is.close();
			channel = new String(data);
		} catch (Exception e) {
			BaseLog.print(e.fillInStackTrace());
		}
		return channel;
	}

	private String getVersionName(Context context) {

		PackageManager pm = context.getPackageManager();

		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			if (info != null) {
				return info.versionName;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// An empty version is stored when the package lookup fails.
		return "";
	}

	public String getValue(String aKey) {
		return iValue.get(aKey);
	}
	
	public void setValue(String aKey, String aValue){
		// Only keys already in the map are updated, so this can never grow the key set.
		if(iValue.containsKey(aKey)) {
			iValue.put(aKey, aValue);
		}
	}

	public String[] getKeyList() {
		String[] result = {} ;
		return iValue.keySet().toArray(result);
	}
	
}
