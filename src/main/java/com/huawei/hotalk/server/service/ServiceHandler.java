/*
 * Handler that, on code 1001, releases the service's resources and then exits the process; every
 * message then reaches the base handler.
 */
package com.huawei.hotalk.server.service;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler {

	private SolnoraService service;

	ServiceHandler(SolnoraService solnoraService) {
		service = solnoraService;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 1001:
			service.releaseResources();
			service.exitProcess();
			break;
		}
		super.handleMessage(message);
	}
}
