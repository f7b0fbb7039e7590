/*
 * Caps the email input at 32 characters by cutting the text after index 32 in afterTextChanged.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.text.Editable;
import android.text.TextWatcher;

final class TextLimitWatcher32 implements TextWatcher
{
	private CharSequence text;

	private BusinessCardClickListener owner;

	TextLimitWatcher32(
			BusinessCardClickListener businesscardclicklistener)
	{
		this.owner = businesscardclicklistener;
	}

	public final void afterTextChanged(Editable editable)
	{
		// Example: a recorded length of 40 gives delete(32, 40), dropping eight characters. Text
		// of 32 or fewer is left unchanged.
		if (text.length() > 32)
		{
			editable.delete(32, text.length());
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
