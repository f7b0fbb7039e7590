/*
 * Timer task armed by SettingsVersionCheckTask that, if it runs, posts message 1018 to the
 * settings activity's timerHandler through its owner's activity.
 */
package com.huawei.hotalk.ui.system;

import java.util.TimerTask;

final class SettingsVersionTimeoutTask extends TimerTask {
    private SettingsVersionCheckTask owner;

    SettingsVersionTimeoutTask(SettingsVersionCheckTask settingsVersionCheckTask) {
        this.owner = settingsVersionCheckTask;
    }

    @Override
    public final void run() {
        this.owner.activity.timerHandler.sendEmptyMessage(1018);
    }
}
