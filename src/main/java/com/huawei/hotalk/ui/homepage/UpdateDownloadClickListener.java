/*
 * Starts the update download from a dialog button, using the same steps as
 * ForcedUpdateClickListener. It picks the update directory by whether external storage is mounted,
 * stores it in launcher.lastTabId, deletes and recreates it, and calls launcher.removeApk. It then
 * shows launcher.progressDialog and asks TransferManager to fetch GlobalState.apkName with
 * ServerConfig.defaultValue into that directory.
 */
package com.huawei.hotalk.ui.homepage;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.solnora.R;
import com.lorvitro.android.service.storage.FileUtil;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.transfer.TransferManager;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class UpdateDownloadClickListener implements DialogInterface.OnClickListener {
    /**
     * Launcher whose lastTabId, progressDialog and smsHandler fields each click sets or uses.
     */
    private Launcher launcher;

    UpdateDownloadClickListener (Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (CommonUtil.isExternalStorageMounted()) {
            launcher.lastTabId = "/sdcard/solnora/update/";
        } else {
            launcher.lastTabId = "/data/data/com.solnora/update/";
        }
        File tmpFile = new File(launcher.lastTabId);
        // mkdirs is called on both branches, so a missing folder is created and an existing one is
        // deleted and then created again.
        if (FileUtil.exists(tmpFile)) {
            FileUtil.delete(tmpFile);
            tmpFile.mkdirs();
        } else {
            tmpFile.mkdirs();
        }
        launcher.removeApk();
        // Built on GlobalState.context rather than the launcher. Key handling comes from
        // GlobalState.backKeyListener.
        launcher.progressDialog = new ProgressDialog(GlobalState.context);
        launcher.progressDialog.setMessage(launcher
                .getText(R.string.update_loading));
        launcher.progressDialog.setOnKeyListener(GlobalState.backKeyListener);
        launcher.progressDialog.show();
        // The destination is the lastTabId value set at the top of this method, and transfer
        // results are delivered to launcher.smsHandler.
        TransferManager.getInstance().startDownloadWithPath(
                GlobalState.apkName, ServerConfig.defaultValue,
                launcher.smsHandler, launcher.lastTabId);
    }
}
