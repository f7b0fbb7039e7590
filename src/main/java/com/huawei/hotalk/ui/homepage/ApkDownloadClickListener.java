/*
 * Starts an APK download when a dialog button is clicked. It chooses an update folder on external
 * storage when that is mounted, or under the app's data directory otherwise, and stores the path
 * in launcher.lastTabId. It then deletes and recreates that folder, shows a progress dialog, and
 * hands GlobalState's apkFileName and apkFileKey to TransferManager, with launcher.dialogHandler
 * receiving the results.
 */
package com.huawei.hotalk.ui.homepage;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.solnora.R;
import com.lorvitro.android.service.storage.FileUtil;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.transfer.TransferManager;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

/**
 * Click Listener.
 */
final class ApkDownloadClickListener implements DialogInterface.OnClickListener {

    /**
     * Launcher whose shared fields (lastTabId, syncProgressDialog, dialogHandler) this listener
     * writes and reads.
     */
    private Launcher launcher;

    ApkDownloadClickListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (CommonUtil.isExternalStorageMounted()) {
            // lastTabId holds the download directory path here, and the same field is passed to
            // startDownloadWithPath below.
            launcher.lastTabId = "/sdcard/solnora/update/";
        } else {
            launcher.lastTabId = "/data/data/com.solnora/update/";
        }
        File tmpFile = new File(launcher.lastTabId);
        // An existing entry is deleted first; mkdirs runs on both branches, so the directory
        // exists before the download starts.
        if (FileUtil.exists(tmpFile)) {
            FileUtil.delete(tmpFile);
            tmpFile.mkdirs();
        } else {
            tmpFile.mkdirs();
        }
        launcher.syncProgressDialog = new ProgressDialog(GlobalState.context);
        launcher.syncProgressDialog.setMessage(launcher
                .getText(R.string.update_loading));
        launcher.syncProgressDialog
                .setOnKeyListener(GlobalState.backKeyListener);
        launcher.syncProgressDialog.show();
        TransferManager.getInstance().startDownloadWithPath(
                GlobalState.apkFileName, GlobalState.apkFileKey,
                launcher.dialogHandler, launcher.lastTabId);
    }
}
