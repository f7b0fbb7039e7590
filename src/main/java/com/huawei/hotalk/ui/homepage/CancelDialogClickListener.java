/*
 * Dialog button listener whose click only dismisses the dialog that was clicked, leaving the
 * launcher and any other dialog as they are.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

/**
 * Cancel Dialog.
 */
final class CancelDialogClickListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    CancelDialogClickListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

    }
}
