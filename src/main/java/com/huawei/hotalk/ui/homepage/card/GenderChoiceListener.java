package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

/**
 * Single-choice listener of the gender dialog; i is the picked item index.
 */
final class GenderChoiceListener implements DialogInterface.OnClickListener
{ // 更改性别
	final BusinessCardClickListener owner;

	GenderChoiceListener(BusinessCardClickListener businesscardclicklistener) {
		this.owner = businesscardclicklistener;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
	}
}
