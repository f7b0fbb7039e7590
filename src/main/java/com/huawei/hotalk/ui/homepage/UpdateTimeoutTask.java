/*
 * Posts message 500 to the launcher's smsHandler when it fires. LauncherUpdateHandler schedules it
 * 5 s after each progress report and cancels it on the next one.
 */
package com.huawei.hotalk.ui.homepage;

import java.util.TimerTask;

final class UpdateTimeoutTask extends TimerTask {
	
	private LauncherUpdateHandler handler;
	
	UpdateTimeoutTask(LauncherUpdateHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		handler.launcher.smsHandler.sendMessage(handler.launcher.smsHandler
				.obtainMessage(500));
	}
	
}
