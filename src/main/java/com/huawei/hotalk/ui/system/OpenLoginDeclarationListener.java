/*
 * Click handler that opens LoginDeclarationActivity through the activity's launchActivity helper,
 * with the fixed arguments null, false, 0 and false.
 */
package com.huawei.hotalk.ui.system;

import android.view.View;

import com.huawei.hotalk.ui.login.LoginDeclarationActivity;

final class OpenLoginDeclarationListener implements View.OnClickListener {
	private SettingsActivity activity;

	OpenLoginDeclarationListener(final SettingsActivity owner) {
		this.activity = owner;
	}

	@Override
	public final void onClick(View v) {
		activity.launchActivity(LoginDeclarationActivity.class, null, false, 0, false);
	}
}
