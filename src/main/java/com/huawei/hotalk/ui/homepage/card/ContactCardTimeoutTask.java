/*
 * Timeout for an email save. It posts message 100 to the activity's handler via the
 * EmailEditConfirmListener that created it.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class ContactCardTimeoutTask extends TimerTask
{
	private EmailEditConfirmListener owner;

	ContactCardTimeoutTask(EmailEditConfirmListener emaileditconfirmlistener) {
		this.owner = emaileditconfirmlistener;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = owner.owner.activity;
		BusinessCardHandler businesscardhandler = businesscardactivity.handler;
		businesscardhandler.sendEmptyMessage(100);
	}
}
