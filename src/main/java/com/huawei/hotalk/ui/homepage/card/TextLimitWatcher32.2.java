package com.huawei.hotalk.ui.homepage.card;

import android.text.Editable;
import android.text.TextWatcher;

final class TextLimitWatcher32 implements TextWatcher {

	private CardDialogOwner owner;
	private CharSequence text;

	TextLimitWatcher32(CardDialogOwner owner) {
		this.owner = owner;
	}

	/**
	 * Caps the field at 32 characters; pasting 40 keeps the first 32 and deletes indices 32 to 39.
	 */
	public final void afterTextChanged(Editable s) {
		if (text.length() > 32) {
			s.delete(32, text.length());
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
