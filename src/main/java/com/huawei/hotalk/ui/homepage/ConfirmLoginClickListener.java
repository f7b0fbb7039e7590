/*
 * Confirm button for a dialog gated on launcher.isSecretRead. When the flag is false, a toast asks
 * the user to confirm they have read the text and the dialog stays open. When it is true,
 * secretDialog is dismissed if set, and AccountSmsCodeLoginActivity is started with arguments true
 * and 100 only when CommonUtil reports login state -1.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

import com.solnora.R;
import com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity;
import com.huawei.hotalk.util.CommonUtil;

final class ConfirmLoginClickListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    ConfirmLoginClickListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (launcher.isSecretRead) {
            if (launcher.secretDialog != null) {
                launcher.secretDialog.dismiss();
            }
            boolean login = CommonUtil
                    .getLoginState(launcher.appContext) == -1;
            if (login) {
                launcher.startActivityOf(AccountSmsCodeLoginActivity.class,
                        true, 100);
            }
        } else {
            launcher.showToast(R.string.please_confirm_hadread);

        }
    }
}
