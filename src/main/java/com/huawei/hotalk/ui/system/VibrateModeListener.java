/*
 * Applies a vibrate choice from a single-choice dialog. Tapping the current choice just closes the
 * dialog. A new choice is stored in vibrateScene, saved as "vibrate_sence", shown in the label and
 * passed to RemindMessageManager before the dialog closes.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

import com.huawei.hotalk.logic.notification.RemindMessageManager;

final class VibrateModeListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;

    VibrateModeListener(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (activity.vibrateScene == which) {
            dialog.dismiss();
        } else {
            activity.vibrateScene = which;
            activity.prefs.edit()
                    .putInt("vibrate_sence", activity.vibrateScene).commit();
            activity.showVibrateLabel(activity.vibrateScene);
            RemindMessageManager.getInstance(this.activity)
                    .setVibrateSetting(activity.vibrateScene);
            dialog.dismiss();
        }
    }
}
