/*
 * Dialog click listener bound to an AccountLoginSuperActivity; its onClick takes no action for any
 * button.
 */
package com.huawei.hotalk.ui.login;

import android.content.DialogInterface;

final class LoginDialogListener implements DialogInterface.OnClickListener {

    private AccountLoginSuperActivity activity;

    LoginDialogListener(AccountLoginSuperActivity accountLoginSuperActivity) {
        this.activity = accountLoginSuperActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
