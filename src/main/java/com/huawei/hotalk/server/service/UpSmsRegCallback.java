/*
 * Request listener whose onFailure marks the service active and connects it to the server, while
 * onError only writes a log line.
 */
package com.huawei.hotalk.server.service;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.upsms.RequestListener;

final class UpSmsRegCallback implements RequestListener {

	private SolnoraService service;

	UpSmsRegCallback(SolnoraService solnoraService) {
		service = solnoraService;
	}

	@Override
	public final void onFailure() {
		Logger.info("SolnoRaService", "onUpSMSRegSuccess");
		// The service is marked active before connecting, the same order StartupHandler uses.
		SolnoraService.markActive(service);
		service.connectToServer();
	}

	@Override
	public final void onError() {
		Logger.info("SolnoRaService", "onUpSMSRegFail");
	}
}
