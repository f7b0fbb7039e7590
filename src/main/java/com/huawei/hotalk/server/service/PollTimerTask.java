/*
 * Timer task that, on each run, posts an empty message with code 1001 to the service's handler.
 */
package com.huawei.hotalk.server.service;

import java.util.TimerTask;

final class PollTimerTask extends TimerTask {

	private SolnoraService service;

	PollTimerTask(SolnoraService solnoraService) {
		service = solnoraService;
	}

	@Override
	public final void run() {
		service.handler.sendEmptyMessage(1001);
	}
}
