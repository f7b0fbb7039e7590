/*
 * Dialog button handler that first dismisses the dialog and then finishes the settings activity,
 * so one click leaves the settings screen entirely.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class SettingsExitClickListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;

    SettingsExitClickListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        this.activity.finish();
    }
}
