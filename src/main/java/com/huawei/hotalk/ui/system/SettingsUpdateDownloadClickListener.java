/*
 * Starts an application update download when a dialog button is pressed. It picks an update
 * folder, on external storage when it is mounted and in the app's private data folder otherwise,
 * and resets that folder. It then shows a progress dialog and hands the apk name,
 * ServerConfig.defaultValue, the activity's timerHandler and the folder path to TransferManager.
 */
package com.huawei.hotalk.ui.system;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.solnora.R;
import com.lorvitro.android.service.storage.FileUtil;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.transfer.TransferManager;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class SettingsUpdateDownloadClickListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;

    SettingsUpdateDownloadClickListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The chosen folder path is stored in the activity's pendingSignature field. The same
        // field is then passed to the download call, so both places use one path.
        if (CommonUtil.isExternalStorageMounted()) {
            this.activity.pendingSignature = "/sdcard/solnora/update/";
        } else {
            this.activity.pendingSignature = "/data/data/com.solnora/update/";
        }
        File file = new File(this.activity.pendingSignature);
        // An existing folder is deleted and made again with mkdir, whose result is not checked. A
        // missing folder is made with mkdirs, and only that failure is logged.
        if (FileUtil.exists(file)) {
            FileUtil.delete(file);
            file.mkdir();
        } else if (!file.mkdirs()) {
            Logger.error("SettingsActivity", "The directory does not exist and failed to make the directory:" + this.activity.pendingSignature);
        }
        // The progress dialog is kept in the activity's loadingDialog field, built on
        // GlobalState.context, and given the shared back key listener before it is shown.
        this.activity.loadingDialog = new ProgressDialog(GlobalState.context);
        this.activity.loadingDialog.setMessage(this.activity.getText(R.string.update_loading));
        this.activity.loadingDialog.setOnKeyListener(GlobalState.backKeyListener);
        this.activity.loadingDialog.show();
        TransferManager.getInstance().startDownloadWithPath(GlobalState.apkName, ServerConfig.defaultValue, this.activity.timerHandler, this.activity.pendingSignature);
    }
}
