/*
 * Reports the device maker as the platform's Build.MANUFACTURER value.
 */
package com.base.adapter;

import android.os.Build;

/**
 * 机型的厂商
 */
public class Machine_OP_Util {

	public static String getMachineOP() {
		return Build.MANUFACTURER;
	}
}
