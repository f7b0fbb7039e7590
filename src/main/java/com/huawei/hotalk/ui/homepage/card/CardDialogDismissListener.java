package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

/**
 * Cancel button of the name dialog; onClick does no work of its own.
 */
final class CardDialogDismissListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	CardDialogDismissListener(BusinessCardClickListener businesscardclicklistener)
	{
		this.owner = businesscardclicklistener;
	}

	public final void onClick(
			android.content.DialogInterface dialoginterface, int i)
	{
	}
}
