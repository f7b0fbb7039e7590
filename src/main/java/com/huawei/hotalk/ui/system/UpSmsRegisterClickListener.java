/*
 * Confirm handler for the verification dialog. While isAgreed is false it only shows a tip toast;
 * otherwise it closes verifyDialog and goes on according to ServerConfig.sslEnabled.
 */
package com.huawei.hotalk.ui.system;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity;
import com.huawei.hotalk.util.SolnoRaPrefs;

final class UpSmsRegisterClickListener implements DialogInterface.OnClickListener {
	private SettingsActivity activity;

	UpSmsRegisterClickListener(final SettingsActivity parent) {
		this.activity = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (activity.isAgreed) {
			if (activity.verifyDialog != null) {
				activity.verifyDialog.dismiss();
			}
			// With the flag off, the service step is skipped and the SMS-code login activity opens
			// directly.
			if (!ServerConfig.sslEnabled) {
				Logger.log("SettingsActivity", "cancel excuteUpSMSRegister, ServerInfo.IS_ENABLE_UPSMS_REGIST:" + ServerConfig.sslEnabled);
				this.activity.launchActivity(AccountSmsCodeLoginActivity.class, null, true, 100, false);
			} else {
				// Otherwise it starts SolnoraService with action "6" and posts code 8, for which
				// SettingsMessageHandler calls sendRequest. It keeps a cancelable wait dialog in
				// checkDialog for UpSmsRegisterCallback to close.
				SolnoRaPrefs.initialized = true;
				final Intent localIntent = new Intent("6");
				localIntent.setClass(activity, SolnoraService.class);
				activity.startService(localIntent);
				activity.mainHandler.sendEmptyMessage(8);
				activity.checkDialog = ProgressDialog.show(activity, null,
						activity.getText(R.string.msg_wait_logging), true, true);
			}
		} else {
			activity.showToast(R.string.text_login_tip4);
		}
	}
}
