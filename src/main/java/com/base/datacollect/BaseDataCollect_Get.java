/*
 * Builds the query fragment a request appends from an AbsDataCollectFormat. getParam first calls
 * reSetupDate so the values are current, then writes one URL-encoded "&key=value" pair per key in
 * getKeyList order, or returns an empty string when no format has been set.
 */
package com.base.datacollect;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 以"&key=value"的形式给出采集的数据
 */
public class BaseDataCollect_Get implements IDataCollect {

	private AbsDataCollectFormat iCollectData;

	/**
	 * 采集所需的Context由AbsDataCollectFormat持有
	 */
	public BaseDataCollect_Get(Context aContext) {
	}

	public void setCollectData(AbsDataCollectFormat aCollectData) {
		iCollectData = aCollectData;
	}

	public String getParam() {
		StringBuilder param = new StringBuilder();
		if (iCollectData != null) {
			iCollectData.reSetupDate();
			for (String key : iCollectData.getKeyList()) {
				String value = iCollectData.getValue(key);
				// A null value still sends the key, as "&key=", and URLEncoder turns a space into
				// "+", so "com.base app" goes out as "com.base+app".
				param.append('&').append(encode(key)).append('=').append(encode(value == null ? "" : value));
			}
		}
		return param.toString();
	}

	private static String encode(String aValue) {
		try {
			return URLEncoder.encode(aValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return aValue;
		}
	}
}
