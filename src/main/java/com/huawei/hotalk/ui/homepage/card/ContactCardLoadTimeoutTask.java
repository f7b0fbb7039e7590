/*
 * Timeout for a school save. It posts message 100 to BusinessCardHandler through the
 * BusinessCardSchoolOkListener that scheduled it.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class ContactCardLoadTimeoutTask extends TimerTask
{
	private BusinessCardSchoolOkListener owner;

	ContactCardLoadTimeoutTask(BusinessCardSchoolOkListener businesscardschooloklistener) {
		this.owner = businesscardschooloklistener;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = owner.owner.activity;
		BusinessCardHandler businesscardhandler = businesscardactivity.handler;
		businesscardhandler.sendEmptyMessage(100);
	}
}
