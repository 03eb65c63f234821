/*
 * Writes every message to android.util.Log under the one tag "BaseLog", which the tests read back
 * through ShadowLog. One-argument calls log at DEBUG, and a Throwable is logged as its full stack
 * trace.
 */
package com.base.log;

import android.util.Log;

/**
 * 日志输出,写到android.util.Log
 */
public class BaseLog {

	private static final String TAG = "BaseLog";

	public static void print() {
		print("");
	}

	/**
	 * 字符串、异常(带堆栈)或任意对象(如header的Map)
	 */
	public static void print(Object aMsg) {
		print(aMsg instanceof Throwable ? Log.getStackTraceString((Throwable) aMsg) : String.valueOf(aMsg), Log.DEBUG);
	}

	/**
	 * @param aLevel android.util.Log的级别,如Log.VERBOSE
	 */
	public static void print(String aMsg, int aLevel) {
		// A null aMsg is logged as the text "null" rather than passed on as null.
		Log.println(aLevel, TAG, String.valueOf(aMsg));
	}
}
