/*
 * Drives the update download dialog from message codes. Codes 5, 500 and 520 end the download with
 * a failure toast, and 1 reports progress. Code 2 installs the finished apk named by
 * GlobalState.apkName. Codes 1014 and 1016 close the dialog and show dialog 6 or 5. Each progress
 * message replaces launcher.updateTask with a new MessageTimerTask scheduled 5 seconds out on the
 * shared GlobalState.timer. Every terminal code cancels that pending task.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.model.TransferTask;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;

import java.util.Timer;

final class LauncherUpdateHandlerB extends Handler {

    final Launcher launcher;

    LauncherUpdateHandlerB(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 5:
        case 500:
        case 520:
            // The dialog is closed and the pending task dropped before the toast, so nothing
            // scheduled earlier is left to fire.
            if (launcher.progressDialog != null) {
                launcher.progressDialog.dismiss();

            }
            if (launcher.updateTask != null) {
                launcher.updateTask.cancel();
                launcher.updateTask = null;
            }
            launcher.showToast(R.string.down_fail);
            break;
        case 1:

            TransferTask task = (TransferTask) msg.obj;
            // The product is computed in long arithmetic, and integer division truncates; for
            // example, 3 of 8 units gives 300 / 8 = 37 percent.
            int percent = (int) (task.size * 100L / task.total);
            if (launcher.progressDialog != null) {
                launcher.progressDialog.setMessage(launcher.getResources()
                        .getText(R.string.update_updating).toString()
                        + percent + "%");

            }
            // The earlier task is cancelled before a new one is scheduled, keeping at most one
            // pending and restarting the 5000 ms window on each report.
            if (launcher.updateTask != null) {
                launcher.updateTask.cancel();
                launcher.updateTask = null;
            }
            launcher.updateTask = new MessageTimerTask(this);
            if (GlobalState.timer == null) {
                GlobalState.timer = new Timer();
            }
            GlobalState.timer.schedule(launcher.updateTask, 5000);
            break;
        case 2:

            if (launcher.progressDialog != null) {
                launcher.progressDialog.dismiss();
            }
            if (launcher.updateTask != null) {
                launcher.updateTask.cancel();
                launcher.updateTask = null;
            }

            final PackageManager pm = GlobalState.context
                    .getPackageManager();
            // The chosen directory is kept in launcher.lastTabId, and the archive check and
            // install intent both build the file path from it.
            if (CommonUtil.isExternalStorageMounted()) {
                launcher.lastTabId = "/sdcard/solnora/update/";

            } else {
                launcher.lastTabId = "/data/data/com.solnora/update/";

                // For internal storage, the directory gets mode 755 and the apk 644, so the
                // installer, running outside this app, can read the file.
                CommonUtil.execCommand(new String[] {"chmod", "755",
                        "/data/data/com.solnora/update/"});

                CommonUtil.execCommand(new String[] {"chmod", "644",
                        "/data/data/com.solnora/update/" + GlobalState.apkName});
            }
            PackageInfo pinfo = pm.getPackageArchiveInfo(launcher.lastTabId
                    + GlobalState.apkName, PackageManager.GET_ACTIVITIES);
            // An unparseable archive shows dialog 8 and stops before the install intent.
            if (pinfo == null) {
                launcher.showDialog(8);
                break;
            }
            final Intent i = new Intent(Intent.ACTION_VIEW);

            i.setDataAndType(Uri.parse("file://" + launcher.lastTabId
                    + GlobalState.apkName), "application/vnd.android.package-archive");
            launcher.startActivity(i);
            // With defaultSlot 1, the app also disconnects, clears its state and closes all
            // activities once the installer is started.
            if (ServerConfig.defaultSlot == 1) {

                XmppConnectionManager.getInstance().onDisconnected();
                CommonUtil.disconnectAndClear(false);
                CommonUtil.finishAllActivities();
            }

            break;

        case 1014:

            if (launcher.progressDialog != null) {
                launcher.progressDialog.dismiss();
            }
            launcher.showDialog(6);
            break;

        case 1016:

            if (launcher.progressDialog != null) {
                launcher.progressDialog.dismiss();
            }
            launcher.showDialog(5);
            break;
        }
    }

}
