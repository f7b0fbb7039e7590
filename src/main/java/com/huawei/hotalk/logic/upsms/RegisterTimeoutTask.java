package com.huawei.hotalk.logic.upsms;

import java.util.TimerTask;

final class RegisterTimeoutTask extends TimerTask {

	private UpSmsRegisterManager manager;
	
	RegisterTimeoutTask(UpSmsRegisterManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		manager.quetySPNumList();
		manager.handler.sendEmptyMessage(8);
	}

}
