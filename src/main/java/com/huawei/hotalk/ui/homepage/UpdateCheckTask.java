/*
 * Runs an update check off the main thread. doInBackground builds an "Android <release>" string,
 * reads this package's versionName and asks SettingsImpl.checkAppVersion whether an update exists,
 * then posts codes to launcher.updateHandler. Code 5 is sent when launcher.isPushAgentUpgradable
 * is true. When an app update is reported, code 3 is sent if ServerConfig.defaultSlot is 0, and
 * code 4 otherwise. The lifecycle callbacks add no work.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;

final class UpdateCheckTask extends AsyncTask<Void, Void, Void> {

    private Launcher launcher;

    UpdateCheckTask(Launcher launcher) {
        this.launcher = launcher;
    }

    private Void checkUpdate() {
        boolean result = false;
        // Example: a device on release 4.0.3 yields "Android 4.0.3".
        String mobile = "Android " + Build.VERSION.RELEASE;
        PackageInfo pi;
        try {
            pi = launcher.getPackageManager().getPackageInfo(
                    launcher.appContext.getPackageName(), 0);
            result = SettingsImpl.getInstance().checkAppVersion(mobile,
                    pi.versionName);
            // The push-agent check runs before the version result is used, so 5 can be sent
            // together with 3 or 4.
            if (launcher.isPushAgentUpgradable()) {
                launcher.updateHandler
                        .sendEmptyMessage(5);
            }
            if (result) {
                if (ServerConfig.defaultSlot == 0) {
                    launcher.updateHandler
                            .sendEmptyMessage(3);
                } else {
                    launcher.updateHandler
                            .sendEmptyMessage(4);
                }
            }
        } catch (Exception e) {
            // Any exception is only printed; codes not yet sent are skipped, and the method still
            // reaches publishProgress and returns null.
            e.printStackTrace();
        }
        // publishProgress triggers onProgressUpdate, which does nothing.
        publishProgress((Void[]) null);
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return checkUpdate();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

}
