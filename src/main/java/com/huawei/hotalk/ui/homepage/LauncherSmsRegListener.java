/*
 * Reacts to the outcome of a request. onFailure logs and continues the launcher's flow through
 * checkUpdateAndInstallPush2. onError logs and, if the launcher's updateHandler exists, posts
 * message 8 to it after 100 ms.
 */
package com.huawei.hotalk.ui.homepage;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.upsms.RequestListener;

final class LauncherSmsRegListener implements RequestListener {

    private Launcher launcher;

    LauncherSmsRegListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onFailure() {
        Logger.log("Launcher", "onUpSMSRegSuccess");
        launcher.checkUpdateAndInstallPush2();

    }

    @Override
    public final void onError() {
        Logger.log("Launcher", "onUpSMSRegFail");
        if (launcher.updateHandler != null) {
            launcher.updateHandler.sendEmptyMessageDelayed(
                    8, 100);
        }

    }
}
