/*
 * Key listener for launcher dialogs: Search is swallowed by returning true, Back dismisses the
 * dialog but still returns false, and other keys pass through untouched.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyListener implements DialogInterface.OnKeyListener {

    private Launcher launcher;

    DialogKeyListener(Launcher launcher) {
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
        }
        return false;
    }
}
