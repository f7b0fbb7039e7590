/*
 * Dialog button handler whose effect depends on the shared ServerConfig.defaultSlot value: at zero
 * the click only closes the dialog, and otherwise it finishes the settings activity.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

import com.huawei.hotalk.config.ServerConfig;

final class SettingsDismissOrExitAltClickListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;

    SettingsDismissOrExitAltClickListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The static slot value is read when the click happens, so a change made after the dialog
        // was built still decides the branch.
        if (ServerConfig.defaultSlot == 0) {
            dialogInterface.dismiss();
        } else {
            this.activity.finish();
        }
    }
}
