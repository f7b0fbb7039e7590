/*
 * Closes checkDialog, the wait dialog that UpSmsRegisterClickListener shows, if one exists, then
 * acts on the outcome. onFailure calls loadSettings on the activity, while onError launches
 * AccountSmsCodeLoginActivity with the arguments null, true, 100 and false.
 */
package com.huawei.hotalk.ui.system;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.upsms.RequestListener;
import com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity;

final class UpSmsRegisterCallback implements RequestListener {
    private SettingsActivity activity;

    UpSmsRegisterCallback(final SettingsActivity owner) {
        super();
        this.activity = owner;
    }

    @Override
    public final void onFailure() {
        Logger.log("SettingsActivity", "onUpSMSRegSuccess");
        if (this.activity.checkDialog != null) {
            this.activity.checkDialog.dismiss();
        }
        this.activity.loadSettings();
    }

    @Override
    public final void onError() {
        Logger.log("SettingsActivity", "onUpSMSRegFail");
        if (this.activity.checkDialog != null) {
            this.activity.checkDialog.dismiss();
        }
        activity.launchActivity(AccountSmsCodeLoginActivity.class, null, true, 100, false);
    }
}
