/*
 * Restarts an application update download after a retry button is pressed. It repeats the first
 * download's steps in the same order: choose an update folder by storage state, reset that folder,
 * show a progress dialog on GlobalState.context, and start TransferManager's download into that
 * folder. The activity's timerHandler is passed along with the apk name and
 * ServerConfig.defaultValue.
 */
package com.huawei.hotalk.ui.system;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.solnora.R;
import com.lorvitro.android.service.storage.FileUtil;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.transfer.TransferManager;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class SettingsUpdateRetryClickListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;

    SettingsUpdateRetryClickListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // External storage is used when it is mounted, and the app's private data folder
        // otherwise. The path is written to pendingSignature before anything reads it.
        if (CommonUtil.isExternalStorageMounted()) {
            this.activity.pendingSignature = "/sdcard/solnora/update/";
        } else {
            this.activity.pendingSignature = "/data/data/com.solnora/update/";
        }
        File file = new File(this.activity.pendingSignature);
        // After a delete the parent exists, so mkdir is enough; otherwise mkdirs also creates any
        // missing parent folders. Neither result is checked or logged.
        if (FileUtil.exists(file)) {
            FileUtil.delete(file);
            file.mkdir();
        } else {
            file.mkdirs();
        }
        // A new progress dialog replaces whatever the activity's loadingDialog field held before.
        // It takes the shared back key listener.
        this.activity.loadingDialog = new ProgressDialog(GlobalState.context);
        this.activity.loadingDialog.setMessage(this.activity.getText(R.string.update_loading));
        this.activity.loadingDialog.setOnKeyListener(GlobalState.backKeyListener);
        this.activity.loadingDialog.show();
        // The download call comes last, so the folder exists and the progress dialog is showing
        // before any transfer starts.
        TransferManager.getInstance().startDownloadWithPath(GlobalState.apkName, ServerConfig.defaultValue, this.activity.timerHandler, this.activity.pendingSignature);
    }
}
