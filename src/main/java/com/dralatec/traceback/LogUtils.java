package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {

	public static boolean logDebug = false;

	public static void LogDebug(String tag, String msg) {
		if (logDebug) {
			Log.d(tag, msg);
		}
	}

	public static void LogWarning(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void LogError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogError(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void ExtLogError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
