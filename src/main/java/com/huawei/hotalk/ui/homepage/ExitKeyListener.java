/*
 * Key listener for dialogs that must close the launcher: Search is consumed by returning true,
 * Back dismisses the dialog and finishes the launcher, and every other path returns false.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitKeyListener implements DialogInterface.OnKeyListener {

    private Launcher launcher;

    ExitKeyListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            launcher.finish();
        }
        return false;
    }
}
