package com.huawei.hotalk.ui.homepage.card;

import android.text.Editable;
import android.text.TextWatcher;

final class TextLimitWatcher64 implements TextWatcher {

	private CardDialogOwner owner;
	private CharSequence text;

	TextLimitWatcher64(CardDialogOwner owner) {
		this.owner = owner;
	}

	/**
	 * Caps the field at 64 characters; pasting 70 keeps the first 64 and deletes indices 64 to 69.
	 */
	public final void afterTextChanged(Editable s) {
		if (text.length() > 64) {
			s.delete(64, text.length());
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
