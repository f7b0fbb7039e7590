package com.huawei.hotalk.ui.homepage.card;

import android.text.Editable;
import android.text.TextWatcher;

final class ShortTextLimitWatcher16 implements TextWatcher {

	private CardDialogOwner owner;
	private CharSequence text;

	ShortTextLimitWatcher16(CardDialogOwner owner) {
		this.owner = owner;
	}

	/**
	 * Caps the field at 16 characters; pasting 20 keeps the first 16 and deletes indices 16 to 19.
	 */
	public final void afterTextChanged(Editable s) {
		if (text.length() > 16) {
			s.delete(16, text.length());
		}
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		text = s;
	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {

	}

}
