/*
 * Negative button of the email dialog. It has an empty onClick, so no vCard is submitted and
 * card.email stays as loaded.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

final class CardDialogIgnoreListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	CardDialogIgnoreListener(BusinessCardClickListener businesscardclicklistener)
	{
		this.owner = businesscardclicklistener;
	}

	public final void onClick(DialogInterface dialoginterface, int which)
	{
	}
}
