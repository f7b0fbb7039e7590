/*
 * On any button of the dialog, the dialog is dismissed first and the owning launcher activity is
 * then finished; the which argument is ignored.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

/**
 * Dismisses the dialog and closes the launcher.
 */
final class DismissAndExitClickListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    DismissAndExitClickListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        launcher.finish();
    }
}
