/*
 * Fires on the Timer thread after 15 seconds and posts message 1018, reporting the send as failed.
 */
package com.huawei.hotalk.logic.upsms;

import java.util.TimerTask;

final class SmsTimeoutTask extends TimerTask {

	private UpSmsSendRequester requester;
	
	SmsTimeoutTask(UpSmsSendRequester requester) {
		this.requester = requester;
	}

	@Override
	public void run() {
		requester.handler.sendEmptyMessage(1018);
	}

}
