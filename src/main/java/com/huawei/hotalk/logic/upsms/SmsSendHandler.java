/*
 * Delivers a register-SMS send outcome to the requester's callback on the handler's thread: 1
 * reports success, while 2 (send failed) and 1018 (the 15-second timer) report failure.
 */
package com.huawei.hotalk.logic.upsms;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;

final class SmsSendHandler extends Handler {

	private UpSmsSendRequester requester;
	
	SmsSendHandler(UpSmsSendRequester requester) {
		this.requester = requester;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				Logger.debug(requester.tag, "UPSMS Regist-send sms success.");
				if (requester.callback != null) {
					requester.callback.onSuccess();
					// Clearing the callback lets only the first outcome through, so a late timeout
					// cannot follow a success.
					requester.callback = null;
				}
				break;
			case 2:
				Logger.debug(requester.tag, "UPSMS Regist-send sms failed directly.");
				if (requester.callback != null) {
					requester.callback.onFailure();
					requester.callback = null;
				}
				break;
			case 1018:// timeout
				Logger.debug(requester.tag, "UPSMS Regist-send sms timout 15s.");
				if (requester.callback != null) {
					requester.callback.onFailure();
					requester.callback = null;
				}
				break;
		}
	}

}
