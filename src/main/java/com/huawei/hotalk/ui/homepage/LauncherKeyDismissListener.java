/*
 * Swallows the search and back keys on a dialog by returning true for both, on key down and key up
 * alike. As a result, neither key cancels the dialog, while every other key gets default handling.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class LauncherKeyDismissListener implements DialogInterface.OnKeyListener {

    private Launcher launcher;

    LauncherKeyDismissListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

}
