/*
 * Dialog button handler that only dismisses the dialog it is attached to; the click never calls
 * into the settings activity it holds.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class SettingsDismissClickListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;

    SettingsDismissClickListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
