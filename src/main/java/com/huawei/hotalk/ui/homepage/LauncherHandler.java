/*
 * Routes launcher messages on the handler's thread. Each code opens a launcher dialog, starts a
 * background task (9 for the update check, 10 for push enabling), or shows the forced-update
 * dialog. Most dialog codes first ask ActivityManager for the top task's top activity and act only
 * when it is this launcher's class. Otherwise the code is added to launcher.pendingMessages and
 * hasPendingMessages is set to true.
 */
package com.huawei.hotalk.ui.homepage;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;

import java.util.List;

final class LauncherHandler extends Handler {

    private Launcher launcher;

    LauncherHandler(Launcher launcher) {
        this.launcher = launcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // ActivityManager is fetched for every message, including codes 9, 10 and 11 that never
        // use it.
        ActivityManager am = (ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE);
        String topActivtiyName;
        List<RunningTaskInfo> runTasks;
        switch (msg.what) {
            case 5:
                // getRunningTasks(1) returns at most the top task, and get(0) expects at least one
                // entry.
                runTasks = am.getRunningTasks(1);
                topActivtiyName = runTasks.get(0).topActivity.getClassName();
                String topActivtiyName1 = launcher.getClass().getName();
                // Code 5 shows dialog 4 only when the launcher is on top; unlike the other checks
                // it neither queues the code nor touches hasPendingMessages, so a 5 arriving in
                // the background is dropped.
                if (topActivtiyName1.equals(topActivtiyName)) {
                    launcher.showDialog(4);
                }
                break;
            // Codes 500, 520, 1001 and 1002 share one path and all open dialog 2; the queued value
            // is msg.what itself, so a background 520 is stored as 520.
            case 500:
            case 520:
            case 1001:
            case 1002:
                runTasks = am.getRunningTasks(1);
                topActivtiyName = runTasks.get(0).topActivity.getClassName();
                String topActivtiyName2 = launcher.getClass().getName();
                if (topActivtiyName2.equals(topActivtiyName)) {
                    launcher.showDialog(2);
                    // Showing a dialog clears hasPendingMessages, but pendingMessages itself is
                    // not emptied here.
                    launcher.hasPendingMessages = false;
                } else {
                    launcher.hasPendingMessages = true;
                    launcher.pendingMessages.add(msg.what);
                }
                break;
            // Code 4 opens dialog 3 and code 3 opens dialog 1, each under the same show-or-queue
            // rule.
            case 4:
                runTasks = am.getRunningTasks(1);
                topActivtiyName = runTasks.get(0).topActivity.getClassName();
                topActivtiyName2 = launcher.getClass().getName();
                if (topActivtiyName2.equals(topActivtiyName)) {
                    launcher.showDialog(3);
                    launcher.hasPendingMessages = false;
                } else {
                    launcher.hasPendingMessages = true;
                    launcher.pendingMessages.add(msg.what);
                }
                break;
            case 3:
                runTasks = am.getRunningTasks(1);
                topActivtiyName = runTasks.get(0).topActivity.getClassName();
                topActivtiyName2 = launcher.getClass().getName();
                if (topActivtiyName2.equals(topActivtiyName)) {
                    launcher.showDialog(1);
                    launcher.hasPendingMessages = false;
                } else {
                    launcher.hasPendingMessages = true;
                    launcher.pendingMessages.add(msg.what);
                }
                break;
            // Codes 9 and 10 start AsyncTasks without any foreground check; UpdateCheckTask posts
            // 3, 4 or 5 to launcher.updateHandler.
            case 9:
                Logger.debug("Launcher", "check_update");
                (new UpdateCheckTask(launcher)).execute((Void[]) null);
                break;
            case 10:
                Logger.debug("Launcher", "check_push");
                (new EnablePushTask(launcher)).execute((Void[]) null);
                break;
            // Code 11 opens dialog 10 unconditionally, even when another activity is on top.
            case 11:
                launcher.showDialog(10);
                break;
            // Code 8 follows the show-or-queue rule but calls showForcedUpdateDialog instead of
            // showDialog.
            case 8:
                runTasks = am.getRunningTasks(1);
                topActivtiyName = runTasks.get(0).topActivity.getClassName();
                topActivtiyName2 = launcher.getClass().getName();
                if (topActivtiyName2.equals(topActivtiyName)) {
                    launcher.showForcedUpdateDialog();
                    launcher.hasPendingMessages = false;
                } else {
                    launcher.hasPendingMessages = true;
                    launcher.pendingMessages.add(msg.what);
                }
                break;
            // Unrecognised codes fall through with no effect.
            default:
        }
    }

}
