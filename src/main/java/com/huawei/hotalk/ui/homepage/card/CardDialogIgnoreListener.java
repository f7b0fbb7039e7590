package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

/**
 * Cancel button of the email dialog; onClick does no work of its own.
 */
final class CardDialogIgnoreListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	CardDialogIgnoreListener(BusinessCardClickListener businesscardclicklistener)
	{
		this.owner = businesscardclicklistener;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}
}
