/*
 * Caps the signature input at 64 characters by trimming the text after index 64 after each change.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.text.Editable;
import android.text.TextWatcher;

final class TextLimitWatcher64 implements TextWatcher
{
	private CharSequence text;
	private BusinessCardClickListener owner;

	TextLimitWatcher64(BusinessCardClickListener businesscardclicklistener)
	{
		this.owner = businesscardclicklistener;
	}

	public final void afterTextChanged(Editable editable)
	{
		// Example: a recorded length of 64 leaves the text as is, while 65 gives delete(64, 65).
		if (text.length() > 64)
		{
			editable.delete(64, text.length());
		}
	}

	public final void beforeTextChanged(CharSequence charsequence, int start, int count,
			int after)
	{
		text = charsequence;
	}

	public final void onTextChanged(CharSequence charsequence, int start, int before,
			int count)
	{
	}
}
