/*
 * Drives the in-app update flow on the settings screen from message codes: download progress,
 * download success and failure, missing storage, version-check results and failed checks. Each
 * progress message re-arms a ProgressTimeoutTask on the shared GlobalState.timer, held in
 * activity.pendingTask; the success and failure branches cancel and clear it. On success the
 * downloaded archive goes to the installer only if its signatures match the running app's.
 * Version-check results pick a no-update, optional-update or forced-update dialog, chosen by
 * ServerConfig.defaultSlot.
 */
package com.huawei.hotalk.ui.system;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.model.TransferTask;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;

final class UpdateMessageHandler extends Handler {
    /**
     * This field is package-visible so ProgressTimeoutTask can reach the activity's timerHandler
     * through this handler.
     */
    final SettingsActivity activity;

    UpdateMessageHandler(final SettingsActivity owner) {
        super();
        this.activity = owner;
    }

    @Override
    public final void handleMessage(final Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1: {
                Logger.log("SettingsActivity", "DONE_PROGRESS");
                final TransferTask task = (TransferTask) msg.obj;
                // Percent done is worked out in long arithmetic: a size of 512 out of a total of
                // 2048 gives 51200 / 2048 = 25. The total must not be zero, since a zero total
                // throws ArithmeticException.
                int progress = (int) (task.size * 100L / task.total);
                this.activity.loadingDialog.setMessage(new StringBuilder(
                        String.valueOf(this.activity.getResources().getText(
                                R.string.update_updating).toString()))
                        .append(progress).append("%").toString());
                // Any earlier timeout task is cancelled before a new one is made, so only the
                // latest progress message can start the timeout.
                if (this.activity.pendingTask != null) {
                    this.activity.pendingTask.cancel();
                    this.activity.pendingTask = null;

                }
                // Five seconds without further progress count as a network error.
                this.activity.pendingTask = new ProgressTimeoutTask(this);
                GlobalState.timer.schedule(this.activity.pendingTask, 5000L);
                break;
            }

            case 2: {
                Logger.log("settingActivity", "DOWN_SUCCESS");
                // The loading dialog closes and the download timeout is stopped first, so no
                // timeout message follows a finished download.
                this.activity.loadingDialog.dismiss();
                if (this.activity.pendingTask != null) {
                    this.activity.pendingTask.cancel();
                    this.activity.pendingTask = null;
                }
                PackageManager pm = GlobalState.context.getPackageManager();
                // The download directory depends on storage state: external storage when it is
                // mounted, otherwise the app's private data directory, stored in pendingSignature.
                if (CommonUtil.isExternalStorageMounted()) {
                    this.activity.pendingSignature = "/sdcard/solnora/update/";
                } else {
                    this.activity.pendingSignature = "/data/data/com.solnora/update/";
                    // In the private directory the folder is set to 755 and the archive to 644,
                    // which gives other processes, such as the package installer, read access.
                    SettingsActivity.runCommand(
                            "chmod 755 /data/data/com.solnora/update/");
                    SettingsActivity.runCommand(
                            "chmod 644 /data/data/com.solnora/update/"
                                    + GlobalState.apkName);
                }

                // Parses the downloaded archive without installing it. GET_SIGNATURES fills in the
                // signatures compared below, and pi is null when the file cannot be parsed.
                PackageInfo pi = pm
                        .getPackageArchiveInfo(
                                this.activity.pendingSignature
                                        + GlobalState.apkName,
                                PackageManager.GET_ACTIVITIES
                                        | PackageManager.GET_SIGNATURES);
                // Installation is offered only for a parsed archive whose signatures equal the
                // running app's; otherwise dialog 8 is shown.
                if (pi != null && isSignedLikeThisApp(pm, pi)) {
                    Logger.log("settingActivity", "调用系统安装");
                    // ACTION_VIEW with a file URI and the package-archive MIME type hands the file
                    // to the system installer.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(
                            Uri.parse("file://" + this.activity.pendingSignature
                                    + GlobalState.apkName),
                            "application/vnd.android.package-archive");

                    this.activity.startActivity(i);
                    // With defaultSlot 1, all activities are finished once the installer has been
                    // started.
                    if (ServerConfig.defaultSlot == 1) {
                        CommonUtil.finishAllActivities();
                    }

                } else {
                    Logger.log("settingActivity", "UPDATE_ERROR");
                    this.activity.showDialogById(8);
                }
                break;
            }

            // ProgressTimeoutTask posts 500. Together with 520 and 5, it ends the download as a
            // failure: the dialog closes, the timeout task is cleared and a long toast appears.
            case 520:
            case 500:
            case 5: {
                this.activity.loadingDialog.dismiss();
                if (this.activity.pendingTask != null) {
                    this.activity.pendingTask.cancel();
                    this.activity.pendingTask = null;
                }
                Logger.log("settingActivity", "NETWORK_ERROR");
                Toast.makeText(this.activity,
                        this.activity.getResources().getString(R.string.down_fail),
                        Toast.LENGTH_LONG).show();
                break;
            }

            // Codes 1016 and 1014 close the loading dialog and show dialog 6 or dialog 7 through
            // showDialogById.
            case 1016: {
                Logger.log("settingActivity", "NO_SDCARD");
                this.activity.loadingDialog.dismiss();
                this.activity.showDialogById(6);
                break;
            }

            case 1014: {
                this.activity.loadingDialog.dismiss();
                this.activity.showDialogById(7);
                break;
            }

            // Version-check result: any showing version dialog is closed first. Then the installed
            // version name is compared with GlobalState.latestVersion, and an exact string match
            // means no update is needed.
            case 1017: {
                if ((this.activity.versionDialog != null)
                        && (this.activity.versionDialog.isShowing())) {
                    this.activity.versionDialog.dismiss();
                }
                if (this.activity.getAppVersionName().equals(GlobalState.latestVersion)) {
                    View updateContentLayout = LayoutInflater.from(GlobalState.context)
                            .inflate(R.layout.update_content, null, false);
                    TextView contentMsg = ((TextView) updateContentLayout
                            .findViewById(R.id.update_content));
                    contentMsg.setText(R.string.no_need_update);
                    // The no-update dialog has only an OK button, which dismisses it.
                    new SolnoraDialogBuilder(activity)
                            .setTitleRes(R.string.update_title)
                            .setCustomView(updateContentLayout)
                            .setPositiveButtonRes(R.string.business_ok,
                                    new DismissDialogListener(this)).create()
                            .show();
                } else {
                    // defaultSlot 0 builds the optional-update dialog. OK goes to
                    // SettingsUpdateDownloadClickListener, and cancel and key events go to the
                    // SettingsDismiss listeners.
                    if (ServerConfig.defaultSlot == 0) {
                        final SettingsActivity owner = this.activity;
                        View updateContentLayout = LayoutInflater.from(GlobalState.context)
                                .inflate(R.layout.update_content, null, false);
                        TextView contentMsg = ((TextView) updateContentLayout
                                .findViewById(R.id.update_content));
                        // The message arguments are the latest version, a mode text and the
                        // description. In this branch the mode text is update_normal, and a null
                        // GlobalState.updateDescription falls back to the update_description
                        // string.
                        contentMsg.setText(owner.getString(
                                R.string.update_check_message,
                                GlobalState.latestVersion,
                                ServerConfig.defaultSlot == 0 ? owner.getString(R.string.update_normal)
                                        : owner.getString(R.string.update_force),
                                GlobalState.updateDescription == null ? owner.getString(R.string.update_description)
                                        : GlobalState.updateDescription));
                        new SolnoraDialogBuilder(owner)
                                .setTitleRes(R.string.update_ok)
                                .setCustomView(updateContentLayout)
                                .setPositiveButtonRes(R.string.business_ok,
                                        new SettingsUpdateDownloadClickListener(owner))
                                .setNegativeButtonRes(R.string.business_cancel,
                                        new SettingsDismissClickListener(owner))
                                .setOnKeyListener(new SettingsDismissKeyListener(owner))
                                .create().show();
                    } else if (ServerConfig.defaultSlot != 0) {
                        // Any non-zero defaultSlot builds the forced-update dialog. The mode text
                        // becomes update_force, OK goes to SettingsUpdateRetryClickListener, and
                        // cancel and key events go to the SettingsExit listeners.
                        final SettingsActivity owner = this.activity;
                        View updateContentLayout = LayoutInflater.from(GlobalState.context)
                                .inflate(R.layout.update_content, null, false);
                        TextView contentMsg = ((TextView) updateContentLayout
                                .findViewById(R.id.update_content));
                        contentMsg.setText(owner.getString(
                                R.string.update_check_message,
                                GlobalState.latestVersion,
                                ServerConfig.defaultSlot == 0 ? owner.getString(R.string.update_normal)
                                        : owner.getString(R.string.update_force),
                                GlobalState.updateDescription == null ? owner.getString(R.string.update_description)
                                        : GlobalState.updateDescription));
                        new SolnoraDialogBuilder(owner)
                                .setTitleRes(R.string.update_ok)
                                .setCustomView(updateContentLayout)
                                .setPositiveButtonRes(R.string.business_ok,
                                        new SettingsUpdateRetryClickListener(owner))
                                .setNegativeButtonRes(R.string.business_cancel,
                                        new SettingsExitClickListener(owner))
                                .setOnKeyListener(new SettingsExitKeyListener(owner))
                                .create().show();
                    }
                }
                break;
            }

            // The version check failed: any showing version dialog is closed and the internet_tag
            // toast is shown.
            case 1018: {
                if ((this.activity.versionDialog != null)
                        && (this.activity.versionDialog.isShowing())) {
                    this.activity.versionDialog.dismiss();
                }
                Toast.makeText(
                        this.activity,
                        this.activity.getResources()
                                .getString(R.string.internet_tag), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * Compares the archive's signatures with the installed app's. Arrays.equals checks each
     * Signature in order, so both arrays need the same length and order. A null or empty archive
     * array, or a failed lookup of this package, returns false.
     */
    private static boolean isSignedLikeThisApp(PackageManager pm, PackageInfo pi) {
        try {
            PackageInfo self = pm.getPackageInfo(
                    GlobalState.context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return pi.signatures != null && pi.signatures.length > 0
                    && Arrays.equals(pi.signatures, self.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
