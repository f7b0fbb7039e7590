/*
 * Button listener that closes only the clicked dialog; which is ignored, so every button it is
 * bound to behaves the same.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

/**
 * Dismiss Dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    DismissClickListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
