/*
 * Dialog button handler whose onClick has an empty body, so pressing that button runs no code of
 * its own and leaves the settings activity untouched.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class SettingsNoOpClickListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;

    SettingsNoOpClickListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
