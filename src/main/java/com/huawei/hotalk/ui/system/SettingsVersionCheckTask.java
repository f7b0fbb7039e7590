/*
 * Runs an app version check off the UI thread and reports to the settings activity's timerHandler
 * with message 1017 or 1018. The background step records the app's version name and arms a
 * SettingsVersionTimeoutTask on the shared GlobalState.timer. It then calls
 * SettingsImpl.checkAppVersion and uses the result of cancel to decide whether it still has to
 * send its own message.
 */
package com.huawei.hotalk.ui.system;

import android.os.AsyncTask;
import android.os.Build;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;

final class SettingsVersionCheckTask extends AsyncTask {
    final SettingsActivity activity;

    SettingsVersionCheckTask(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return checkVersion();
    }

    private String checkVersion() {
        String osVersion = "Android " + Build.VERSION.RELEASE;
        SettingsVersionTimeoutTask settingsVersionTimeoutTask = null;
        try {
            // The installed version name is stored in GlobalState.appVersionName as a side effect.
            // It is then sent together with the OS release string prefixed with "Android ".
            GlobalState.appVersionName = this.activity.getPackageManager().getPackageInfo(GlobalState.context.getPackageName(), 0).versionName;
            settingsVersionTimeoutTask = new SettingsVersionTimeoutTask(this);
            // Arms a 10000 ms timeout that posts 1018 while checkAppVersion is still running. If
            // the call returns after the timer fired, only 1018 is posted.
            GlobalState.timer.schedule(settingsVersionTimeoutTask, 10000L);
            SettingsImpl.getInstance().checkAppVersion(osVersion, GlobalState.appVersionName);
            // cancel returns true only while the timer task has not yet run. 1017 therefore goes
            // out only when checkAppVersion returned within the 10 second window.
            if (settingsVersionTimeoutTask.cancel()) {
                this.activity.timerHandler.sendEmptyMessage(1017);
            }
        } catch (Exception e) {
            // A null task means the failure came before the timer was armed, so 1018 is sent here.
            // Otherwise 1018 is sent only if cancel stops a timer that has not fired, so no second
            // 1018 is sent.
            if (settingsVersionTimeoutTask == null || settingsVersionTimeoutTask.cancel()) {
                this.activity.timerHandler.sendEmptyMessage(1018);
            }
        }
        // publishProgress with null values queues onProgressUpdate on the UI thread. The task's
        // result is null on every path.
        publishProgress((Object[]) null);
        return null;
    }
}
