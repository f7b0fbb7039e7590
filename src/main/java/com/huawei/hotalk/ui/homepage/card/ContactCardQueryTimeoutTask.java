/*
 * Timeout for a nickname save. It posts message 100 through
 * NameEditConfirmListener.owner.activity.handler.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class ContactCardQueryTimeoutTask extends TimerTask
{
	private NameEditConfirmListener owner;

	ContactCardQueryTimeoutTask(NameEditConfirmListener nameeditconfirmlistener) {
		this.owner = nameeditconfirmlistener;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = owner.owner.activity;
		BusinessCardHandler businesscardhandler = businesscardactivity.handler;
		businesscardhandler.sendEmptyMessage(100);
	}
}
