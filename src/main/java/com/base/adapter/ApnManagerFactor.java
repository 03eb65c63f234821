/*
 * Gives out an IApnManager whose APN URI is always the platform's preferred-APN content URI;
 * getInstance ignores its Context and builds a new factory each call.
 */
package com.base.adapter;

import android.content.Context;

/**
 * 创建本机的IApnManager
 */
public class ApnManagerFactor {

	private static final String PREFER_APN_URI = "content://telephony/carriers/preferapn";

	public static ApnManagerFactor getInstance(Context aContext) {
		return new ApnManagerFactor();
	}

	public IApnManager create() {
		return new IApnManager() {
			public String getApnURI() {
				return PREFER_APN_URI;
			}
		};
	}
}
