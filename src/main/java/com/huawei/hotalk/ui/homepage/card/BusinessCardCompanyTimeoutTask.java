/*
 * Timeout for a company save: it posts message 100 to the activity's BusinessCardHandler through
 * the owning OK listener.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class BusinessCardCompanyTimeoutTask extends TimerTask
{

	private BusinessCardCompanyOkListener owner;

	BusinessCardCompanyTimeoutTask(BusinessCardCompanyOkListener businesscardcompanyoklistener)
	{
		owner = businesscardcompanyoklistener;
	}

	@Override
	public final void run()
	{
		owner.owner.activity.handler.sendEmptyMessage(100);
	}
}
