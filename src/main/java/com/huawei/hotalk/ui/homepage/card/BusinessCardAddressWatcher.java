/*
 * Caps the address input at 64 characters. beforeTextChanged records the sequence being edited,
 * and afterTextChanged cuts everything past index 64.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.text.Editable;
import android.text.TextWatcher;

final class BusinessCardAddressWatcher implements TextWatcher
{
	private CharSequence previousText;

	private BusinessCardClickListener owner;

	BusinessCardAddressWatcher(
			BusinessCardClickListener businesscardclicklistener)
	{
		this.owner = businesscardclicklistener;
	}

	@Override
	public final void afterTextChanged(Editable editable)
	{
		// With a recorded length of 70, delete(64, 70) removes the last six characters. At 64 or
		// fewer nothing is cut.
		if (previousText.length() > 64)
		{
			editable.delete(64, previousText.length());
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence charsequence, int start, int count,
			int after)
	{
		previousText = charsequence;
	}

	@Override
	public final void onTextChanged(CharSequence charsequence, int start, int before,
			int count)
	{
	}
}
