package com.lorvitro.core;

import android.content.Context;

import com.lorvitro.android.util.log.Logger;

/**
 * Starts the framework once the service has loaded its settings.
 */
public final class Bootstrap {

	private Bootstrap() {
	}

	/**
	 * Reads again the settings the framework follows: the log switch.
	 */
	public static void initialize(Context context) {
		Logger.refresh();
	}
}
