package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK button of the signature dialog. It holds that dialog's input and owns
 * BusinessCardTimeoutTask.
 */
final class SignatureEditConfirmListener implements
		DialogInterface.OnClickListener
{
	private final EditText input;
	final BusinessCardClickListener owner;

	SignatureEditConfirmListener(
			BusinessCardClickListener businesscardclicklistener, EditText edittext)
	{
		this.owner = businesscardclicklistener;
		this.input = edittext;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}
}
