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
        // Key code 84 is KEYCODE_SEARCH. Returning true consumes it, so search neither closes nor
        // covers the dialog.
        if (keyCode == 84) {
            return consumed;
        }
        // Back (4) closes both the dialog and the activity. False leaves the event marked
        // unconsumed.
        if (keyCode == 4) {
            dialogInterface.dismiss();
            this.activity.finish();
        }
        return false;
    }
}
