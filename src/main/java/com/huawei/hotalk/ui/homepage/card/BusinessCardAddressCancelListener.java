/*
 * Negative button of the address dialog. Its onClick does nothing, so no vCard request is sent and
 * the stored address stays as it was.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

final class BusinessCardAddressCancelListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	BusinessCardAddressCancelListener(BusinessCardClickListener businesscardclicklistener) {
		this.owner = businesscardclicklistener;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
	}
}
