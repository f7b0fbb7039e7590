/*
 * Runnable that performs the requester's register-SMS send on whichever thread runs it.
 */
package com.huawei.hotalk.logic.upsms;

final class SmsSendRunnable implements Runnable {

	private UpSmsSendRequester requester;
	
	SmsSendRunnable(UpSmsSendRequester requester) {
		this.requester = requester;
	}

	@Override
	public void run() {
		requester.sendRegisterSms();
	}

}
