package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

/**
 * Cancel button of the school dialog; onClick does no work of its own.
 */
final class CardDialogCancelListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	CardDialogCancelListener(BusinessCardClickListener businesscardclicklistener) {
		this.owner = businesscardclicklistener;
	}

	public final void onClick(
			android.content.DialogInterface dialoginterface, int i) {

	}
}
