package com.lorvitro.android.util.log;

import android.util.Log;

import com.huawei.hotalk.config.ServerConfig;

/**
 * Static log facade: every call takes a tag and a message. Output goes to android.util.Log while
 * the switch ServerConfig.mmsReportEnabled is on; refresh() reads the switch again after it changes.
 */
public final class Logger {

	private static boolean enabled = false;

	static {
		refresh();
	}

	private Logger() {
	}

	public static void refresh() {
		enabled = ServerConfig.mmsReportEnabled;
	}

	public static void log(String tag, String msg) {
		if (enabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void verbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void info(String tag, String msg) {
		if (enabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void warn(String tag, String msg) {
		if (enabled) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		error(tag, msg);
	}
}
