/*
 * Timeout for a gender change. It reaches the activity through GenderChoiceListener.owner and
 * posts message 100, which cancels the wait and reloads the card.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class BusinessCardSexTimeoutTask extends TimerTask
{
	private GenderChoiceListener owner;

	BusinessCardSexTimeoutTask(GenderChoiceListener genderchoicelistener) {
		this.owner = genderchoicelistener;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = owner.owner.activity;
		BusinessCardHandler businesscardhandler = businesscardactivity.handler;
		businesscardhandler.sendEmptyMessage(100); // 超时
	}
}
