/*
 * Negative button of the company dialog. Its onClick does nothing, so the organization field and
 * the card stay unchanged.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

final class BusinessCardCompanyCancelListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	BusinessCardCompanyCancelListener(BusinessCardClickListener businesscardclicklistener) {
		this.owner = businesscardclicklistener;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
	}
}
