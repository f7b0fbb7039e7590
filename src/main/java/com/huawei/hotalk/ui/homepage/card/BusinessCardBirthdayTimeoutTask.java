/*
 * Timer task tied to a birthday save. It walks owner.owner.activity to the activity's handler and
 * posts message 100, which BusinessCardHandler treats as a timeout.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class BusinessCardBirthdayTimeoutTask extends TimerTask
{
	private BusinessCardBirthdayListener owner;

	BusinessCardBirthdayTimeoutTask(BusinessCardBirthdayListener businesscardbirthdaylistener) {
		this.owner = businesscardbirthdaylistener;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = owner.owner.activity;
		BusinessCardHandler businesscardhandler = businesscardactivity.handler;
		businesscardhandler.sendEmptyMessage(100); // 超时
	}
}
