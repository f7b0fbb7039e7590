package com.huawei.hotalk.logic.upsms;

import android.os.Looper;

final class ManagerLooperRunnable implements Runnable {

	private UpSmsRegisterManager manager;

	ManagerLooperRunnable(UpSmsRegisterManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		Looper.prepare();
		// The handler is bound to this thread's looper; the first step checks whether the device
		// has already passed up-SMS verification.
		manager.handler = new UpSmsManagerHandler(manager);
		UpSmsRegisterManager.markRunning(manager);
		UpSmsRegisterManager.checkUpSmsResult(manager);
		Looper.loop();
	}

}
