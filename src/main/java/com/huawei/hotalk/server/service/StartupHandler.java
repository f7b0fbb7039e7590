/*
 * Handler that acts only while the service's client state is 0. Code 1 schedules a disconnect, and
 * codes 2 and 3 cancel it and connect to the server. When both the stored id and the phone number
 * are empty, it connects only if the service is already active; otherwise it marks the service
 * active first and then connects.
 */
package com.huawei.hotalk.server.service;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.settings.XmppConnectionManager;

final class StartupHandler extends Handler {

	private ScreenReceiver receiver;

	StartupHandler(ScreenReceiver screenReceiver) {
		receiver = screenReceiver;
	}

	@Override
    public final void handleMessage(Message message) {
		super.handleMessage(message);
		if (SolnoraService.getClientState() == 0) {
			switch (message.what) {
				case 1:
					XmppConnectionManager.scheduleDisconnect();
					break;
				case 2:
				case 3:
					String solnoraId = GlobalState.solnoraId;
					String phoneNum = GlobalState.phoneNumber;
					XmppConnectionManager.cancelScheduledDisconnect();
					if (TextUtils.isEmpty(solnoraId) && TextUtils.isEmpty(phoneNum)) {
						if (receiver.service.active) {
							receiver.service.connectToServer();
						}
					} else {
						SolnoraService.markActive(receiver.service);
						receiver.service.connectToServer();
					}
					break;
			}
		}
	}
}
