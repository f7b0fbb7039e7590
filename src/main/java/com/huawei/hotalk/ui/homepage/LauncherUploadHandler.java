/*
 * Handles the file-upload authorization messages. Code 11010 starts FileUploadLogic's auth task,
 * which reports back to the launcher's registerHandler. Code 10010 parses the message object's
 * text as ExtraJson, reads the three auth fields and logs that auth has ended.
 */
package com.huawei.hotalk.ui.homepage;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.transfer.FileUploadLogic;

final class LauncherUploadHandler extends Handler {
    private Launcher launcher;

    LauncherUploadHandler(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A NetException from either case is caught and logged, so a failed auth never reaches the
        // looper.
        try {
            switch (msg.what) {
            case 11010:
                FileUploadLogic.getInstance().startAuthTask(
                        launcher.registerHandler);
                break;

            case 10010:
                // A 10010 message without an object is skipped silently.
                if (msg.obj != null) {
                    ExtraJson extraJson = new ExtraJson(msg.obj.toString());
                    extraJson.get("nsp_tstr");
                    extraJson.get("secret");
                    extraJson.get("nsp_host");
                    Logger.log("upFile",
                            "-------------------------upload_auth end---------------------------");

                }
                break;

            default:
                break;
            }
        } catch (NetException e) {
            Logger.log("upFile", "File auth error：" + e.toString());
        }

    }
}
