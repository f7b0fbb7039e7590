/*
 * Button listener whose effect depends on ServerConfig.defaultSlot. At 0 the dialog is only
 * dismissed and the launcher stays open; any other value finishes the launcher without dismissing
 * the dialog.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

import com.huawei.hotalk.config.ServerConfig;

/**
 * Class Exit Or DismissClickListener.
 */
final class ExitOrDismissClickListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    ExitOrDismissClickListener(Launcher launcher) {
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
