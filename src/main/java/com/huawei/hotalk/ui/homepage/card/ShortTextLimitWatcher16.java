/*
 * Caps the nickname input at 16 characters. The sequence recorded before each edit decides where
 * afterTextChanged cuts.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.text.Editable;
import android.text.TextWatcher;

final class ShortTextLimitWatcher16 implements TextWatcher
{
	private CharSequence text;

	private BusinessCardClickListener owner;

	ShortTextLimitWatcher16(BusinessCardClickListener businesscardclick)
	{
		this.owner = businesscardclick;
	}

	public final void afterTextChanged(Editable editable)
	{
		// Example: a recorded length of 20 gives delete(16, 20), removing four characters. Text of
		// 16 or fewer is kept whole.
		if (text.length() > 16)
		{
			editable.delete(16, text.length());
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
