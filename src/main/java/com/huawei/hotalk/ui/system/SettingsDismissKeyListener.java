package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SettingsDismissKeyListener implements DialogInterface.OnKeyListener {
    private SettingsActivity activity;

    SettingsDismissKeyListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        boolean consumed = true;
        // Search is consumed. Back dismisses only the dialog and keeps the activity. All
        // other keys pass through unconsumed.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return consumed;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogInterface.dismiss();
        }
        return false;
    }
}
