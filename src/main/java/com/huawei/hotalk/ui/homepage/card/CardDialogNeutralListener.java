/*
 * Negative button of the signature dialog. It has an empty onClick, leaving the signature and any
 * running save timer untouched.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

final class CardDialogNeutralListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	CardDialogNeutralListener(BusinessCardClickListener businesscardclicklistener) {
		this.owner = businesscardclicklistener;
	}

	public final void onClick(DialogInterface dialoginterface, int which)
	{
	}
}
