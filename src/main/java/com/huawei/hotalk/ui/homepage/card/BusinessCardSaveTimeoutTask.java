/*
 * Timeout for an avatar upload started by BusinessCardHandler message 5. When run, it posts
 * message 100 back to the activity's handler.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class BusinessCardSaveTimeoutTask extends TimerTask
{
	private BusinessCardHandler owner;

	BusinessCardSaveTimeoutTask(BusinessCardHandler businesscardhandler) {
		this.owner = businesscardhandler;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = owner.activity;
		BusinessCardHandler businesscardhandler = businesscardactivity.handler;
		businesscardhandler.sendEmptyMessage(100); // 超时
	}
}
