package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SettingsExitKeyListener implements DialogInterface.OnKeyListener {
    private SettingsActivity activity;

    SettingsExitKeyListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        boolean consumed = true;
        // Returning true consumes search, so it neither closes nor covers the dialog.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return consumed;
        }
        // Back closes both the dialog and the activity. False leaves the event marked
        // unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogInterface.dismiss();
            this.activity.finish();
        }
        return false;
    }
}
