/*
 * Timeout for a signature change. It walks from the SignatureEditConfirmListener to the activity's
 * handler and posts message 100.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class BusinessCardTimeoutTask extends TimerTask
{
	private SignatureEditConfirmListener owner;

	BusinessCardTimeoutTask(SignatureEditConfirmListener signatureeditconfirmlistener) {
		this.owner = signatureeditconfirmlistener;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = owner.owner.activity;
		BusinessCardHandler businesscardhandler = businesscardactivity.handler;
		businesscardhandler.sendEmptyMessage(100); // 超时
	}
}
