package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

final class CardDialogCancelListener implements android.content.DialogInterface.OnClickListener {

	private CardDialogOwner owner;

	CardDialogCancelListener(CardDialogOwner owner) {
		this.owner = owner;
	}

	/**
	 * Does nothing; any closing of the dialog is left to the dialog itself.
	 */
	public final void onClick(DialogInterface dialog, int which) {
	}

}
