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
		manager.createHostHandler();
		manager.startRegister();
		Looper.loop();
	}

}
