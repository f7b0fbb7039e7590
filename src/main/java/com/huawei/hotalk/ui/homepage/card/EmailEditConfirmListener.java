package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK button of the email dialog. It holds that dialog's input and owns ContactCardTimeoutTask.
 */
final class EmailEditConfirmListener implements DialogInterface.OnClickListener
{
	private final EditText input;

	final BusinessCardClickListener owner;

	EmailEditConfirmListener(
			BusinessCardClickListener businesscardclicklistener, EditText edittext)
	{
		this.owner = businesscardclicklistener;
		this.input = edittext;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}
}
