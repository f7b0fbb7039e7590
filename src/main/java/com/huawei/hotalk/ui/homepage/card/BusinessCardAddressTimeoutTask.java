/*
 * Timer task owned by the address dialog's SaveFieldListener. When it fires, it reaches the
 * activity through owner.owner and posts message 100, the timeout code that BusinessCardHandler
 * handles.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class BusinessCardAddressTimeoutTask extends TimerTask
{

	private SaveFieldListener owner;

	BusinessCardAddressTimeoutTask(SaveFieldListener savefieldlistener) {
		this.owner = savefieldlistener;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = owner.owner.activity;
		BusinessCardHandler businesscardhandler = businesscardactivity.handler;
		businesscardhandler.sendEmptyMessage(100); // 超时
	}
}
