/*
 * On the register-later button, secretDialog is dismissed when set, the msg_regist_later toast is
 * shown, and launcher.checkUpdateAndInstallPush2 is then called.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

import com.solnora.R;

final class RegisterLaterClickListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    RegisterLaterClickListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (launcher.secretDialog != null) {
            launcher.secretDialog.dismiss();

        }
        launcher.showToast(R.string.msg_regist_later);
        launcher.checkUpdateAndInstallPush2();

    }
}
