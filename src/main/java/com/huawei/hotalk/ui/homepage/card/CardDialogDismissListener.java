/*
 * Negative button of the name dialog. It has an empty onClick, so the nickname is not sent and the
 * preferences are left alone.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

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
