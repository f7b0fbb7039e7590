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
        // Search (84) is consumed. Back (4) dismisses only the dialog and keeps the activity. All
        // other keys pass through unconsumed.
        if (keyCode == 84) {
            return consumed;
        }
        if (keyCode == 4) {
            dialogInterface.dismiss();
        }
        return false;
    }
}
