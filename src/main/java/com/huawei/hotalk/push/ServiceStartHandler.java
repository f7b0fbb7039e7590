/*
 * Runs delayed work for DeviceTokenReceiver on the handler's thread, using that receiver's latest
 * context: message 1 starts SolnoraService with action "7", and message 2 re-broadcasts the token
 * intent carried in obj.
 */
package com.huawei.hotalk.push;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.server.service.SolnoraService;

final class ServiceStartHandler extends Handler {

	private DeviceTokenReceiver m;

	ServiceStartHandler(DeviceTokenReceiver receiver) {
		m = receiver;

	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			Intent iM = new Intent("7");
			iM.setClass(m.context, SolnoraService.class);
			m.context.startService(iM);
			Logger.debug(m.tag, "start solnora service");
			break;
		case 2:
			// the token is offered again once the service has had a second to load
			m.context.sendBroadcast((Intent) msg.obj);
			break;
		// Any other message code is ignored.
		default:
			break;
		}
	}
}
