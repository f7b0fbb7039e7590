package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

/**
 * Negative button of the signature dialog; onClick does no work of its own.
 */
final class CardDialogNeutralListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	CardDialogNeutralListener(BusinessCardClickListener businesscardclicklistener) {
		this.owner = businesscardclicklistener;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}
}
