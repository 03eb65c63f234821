/*
 * Classifies the active connection as WIFI, NET, WAP or NONETWORK, and reads the current APN's
 * proxy and port for WAP routing. For mobile networks the connection's extra info is checked for
 * "WAP". When that info is missing, the "apn" column of the first row from the APN content
 * provider decides instead. No active network, or no APN row, gives NONETWORK.
 */
package com.base.net;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.base.adapter.ApnManagerFactor;
import com.base.adapter.IApnManager;
import com.base.log.BaseLog;

public class NetConfig {

	public static final String	WIFI		= "WIFI";
	public static final String	CMNET		= "NET";
	public static final String	CMWAP		= "WAP";
	public static final String	NONETWORK	= "NONETWORK";
	/**
	 * Holds the last result of getNetMode, shared by all callers and overwritten on every call.
	 */
	private static String		GATEWAY		= CMWAP;

	public static final void showSetNetMode(Context aContext){
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aContext.startActivity(intent);
	}

	public static final String getNetMode(Context aContext){
		ConnectivityManager cm = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo( );
		if (info != null) {
			if (info.getTypeName( ).toUpperCase( ).equals("WIFI")) {
				GATEWAY = WIFI;
			}
			else {
				BaseLog.print("extrainfo=" + info.getExtraInfo( ));
				if (info.getExtraInfo( ) != null) {
					if (info.getExtraInfo( ).toUpperCase( ).indexOf("WAP") != -1) {
						GATEWAY = CMWAP;
					}
					else {
						GATEWAY = CMNET;
					}
				}
				else {
					// Used only for mobile connections that report no extra info.
					Cursor cr = getApnCursor(aContext);
					String apninfo = null;
					if (cr != null) {
						if (cr.moveToFirst( )) {
							apninfo = cr.getString(cr.getColumnIndex("apn"));
						}
						cr.close( );
						cr = null;
					}
					if (apninfo != null) {

						if (apninfo.toUpperCase( ).indexOf("WAP") != -1) {
							GATEWAY = CMWAP;
						}
						else {
							GATEWAY = CMNET;
						}
					}
					else {
						GATEWAY = NONETWORK;
					}
				}
			}
		}
		else {
			GATEWAY = NONETWORK;
		}
		BaseLog.print("Gateway=" + GATEWAY);
		return GATEWAY;
	}

	public static final boolean isNetworkActive(Context aContext){

		return !getNetMode(aContext).equals(NONETWORK);
	}

	/**
	 * Returns a two-element array whose entries stay null when there is no APN row; HttpNet uses
	 * the proxy only when both are set.
	 */
	public static final String[ ] getProxyAndPort(Context aContext){
		String[ ] result = new String[2];
		Cursor mCursor = getApnCursor(aContext);
		if (mCursor != null) {

			if (mCursor.moveToFirst( )) {
				result[0] = mCursor.getString(mCursor.getColumnIndex("proxy"));
				result[1] = mCursor.getString(mCursor.getColumnIndex("port"));
				BaseLog.print("proxyStr=" + result[0] + ",port=" + result[1] + ",name=" + mCursor.getString(mCursor.getColumnIndex("apn")));
			}
			mCursor.close( );
		}
		return result;
	}

	/**
	 * Returns null when the adapter gives no APN URI; otherwise the caller must close the cursor.
	 */
	private static final Cursor getApnCursor(Context aContext){
		Cursor mCursor = null;
		IApnManager adapter = ApnManagerFactor.getInstance(aContext).create( );
		if (adapter.getApnURI( ) != null) {
			Uri uri = Uri.parse(adapter.getApnURI( ));
			ContentResolver cr = aContext.getContentResolver( );
			mCursor = cr.query(uri , null , null , null , null);
		}
		return mCursor;
	}
}
