/*
 * Caps the company input at 64 characters, using the sequence recorded in beforeTextChanged to
 * decide how much to cut after each edit.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.text.Editable;
import android.text.TextWatcher;

final class BusinessCardCompanyWatcher implements TextWatcher
{
	private CharSequence previousText;

	private BusinessCardClickListener owner;

	BusinessCardCompanyWatcher(BusinessCardClickListener businesscardclicklistener) {
		this.owner = businesscardclicklistener;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// Example: a recorded length of 66 gives delete(64, 66), leaving 64 characters. Shorter
		// text is left alone.
		if (previousText.length() > 64) {
			editable.delete(64, previousText.length());
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence charsequence, int start, int count,
			int after) {
		previousText = charsequence;
	}

	@Override
	public final void onTextChanged(CharSequence charsequence, int start, int before,
			int count) {
	}
}
