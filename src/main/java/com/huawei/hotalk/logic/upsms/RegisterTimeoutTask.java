/*
 * On the timer thread, marks the manager timed out, then posts message 8 so the handler uses local
 * carrier numbers.
 */
package com.huawei.hotalk.logic.upsms;

import java.util.TimerTask;

final class RegisterTimeoutTask extends TimerTask {

	private UpSmsRegisterManager manager;
	
	RegisterTimeoutTask(UpSmsRegisterManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		UpSmsRegisterManager.markTimedOut(manager);
		manager.handler.sendEmptyMessage(8);
	}

}
