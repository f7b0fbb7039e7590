/*
 * Applies ServerConfig.defaultSlot to a button click, as ExitOrDismissClickListener does. A value
 * of 0 dismisses only the dialog and keeps the launcher running; any other value calls
 * launcher.finish without dismissing the dialog.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

import com.huawei.hotalk.config.ServerConfig;

/**
 * Exit Or Dismiss Retry ClickListener.
 */
final class ExitOrDismissRetryClickListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    ExitOrDismissRetryClickListener(Launcher launcher) {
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
