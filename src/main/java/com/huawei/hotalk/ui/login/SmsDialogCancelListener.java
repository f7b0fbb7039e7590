/*
 * Dialog click listener bound to an AccountSmsCodeLoginActivity; its onClick takes no action for
 * any button.
 */
package com.huawei.hotalk.ui.login;

import android.content.DialogInterface;

final class SmsDialogCancelListener implements DialogInterface.OnClickListener {

    private AccountSmsCodeLoginActivity activity;

    SmsDialogCancelListener(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity) {
        this.activity = accountSmsCodeLoginActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
