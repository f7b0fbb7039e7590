/*
 * On any button, dismisses the dialog when ServerConfig.defaultSlot is 0; for any other value it
 * finishes the launcher activity instead.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

import com.huawei.hotalk.config.ServerConfig;

final class LauncherExitDialogListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    LauncherExitDialogListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (ServerConfig.defaultSlot == 0) {
            dialog.dismiss();
        } else {
            launcher.finish();
        }
    }

}
