/*
 * Dismisses whichever dialog reports the click, whatever the button index.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;

final class LauncherDismissListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    LauncherDismissListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
