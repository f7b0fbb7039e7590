/*
 * Phone state listener that copies the telephony service state into GlobalState.inService and logs
 * each change.
 */
package com.huawei.hotalk.server.service;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;

public final class ServiceStateListener extends PhoneStateListener {

	private SolnoraService service;

	public ServiceStateListener(SolnoraService solnoraService) {
		this.service = solnoraService;
	}

	@Override
	public final void onServiceStateChanged(ServiceState serviceState) {
		switch (serviceState.getState()) {
		case ServiceState.STATE_IN_SERVICE:
			Logger.info("SolnoRaService", "phone is in service");
			GlobalState.inService = true;
			break;
		// Every state other than STATE_IN_SERVICE, such as out of service, emergency only or power
		// off, clears the flag.
		default:
			Logger.info("SolnoRaService", "phone is not  in service");
			GlobalState.inService = false;
			break;
		}
	}
}
