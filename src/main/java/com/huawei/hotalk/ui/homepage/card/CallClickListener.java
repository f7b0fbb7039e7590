/*
 * Click listener that places a direct call to the stored number by appending it to "tel:", so
 * 12345 becomes tel:12345. ACTION_CALL dials at once and needs the CALL_PHONE permission.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class CallClickListener implements View.OnClickListener {

	private final String phoneNumber;
	private ContactCardActivity activity;

	CallClickListener(ContactCardActivity activity, final String phoneNumberInput) {
		this.activity = activity;
		phoneNumber = phoneNumberInput;
	}

	@Override
	public final void onClick(View view) {
		Uri uri = Uri.parse((new StringBuilder("tel:")).append(phoneNumber).toString());
		Intent intent = new Intent("android.intent.action.CALL", uri);
		activity.startActivity(intent);
	}
}
