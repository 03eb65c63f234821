/*
 * Puts the system TelephonyManager behind ITelephoneManager. getInstance keeps the Context, and
 * create looks the service up once from it. The returned object passes each getDeviceId and
 * getSubscriberId call on to that service, so values are read when asked for, not when created.
 */
package com.base.adapter;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 创建本机的ITelephoneManager,基于系统的TelephonyManager
 */
public class TelephoneManagerFactor {

	private Context iContext;

	private TelephoneManagerFactor(Context aContext) {
		iContext = aContext;
	}

	public static TelephoneManagerFactor getInstance(Context aContext) {
		return new TelephoneManagerFactor(aContext);
	}

	public ITelephoneManager create() {
		final TelephonyManager tm = (TelephonyManager) iContext.getSystemService(Context.TELEPHONY_SERVICE);
		return new ITelephoneManager() {
			public String getDeviceId() {
				return tm.getDeviceId();
			}

			public String getSubscriberId() {
				return tm.getSubscriberId();
			}
		};
	}
}
