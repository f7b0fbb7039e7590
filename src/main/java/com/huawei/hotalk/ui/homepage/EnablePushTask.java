/*
 * Turns push on in the background and then starts the push service. If the push agent package is
 * installed, its status provider is read, and the status is written as "1" when it is null or "0".
 * Otherwise "1" is written to the helper's default status URI. Any exception in either branch
 * falls back to broadcasting a push-on intent.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.huawei.hotalk.push.PushUtils;

final class EnablePushTask extends AsyncTask<Object, Void, String> {

    private Launcher launcher;

    EnablePushTask(Launcher launch) {
        this.launcher = launch;
    }

    private String enablePush() {
        try {
            if (PushUtils.isPackageInstalled(launcher.appContext,
                    "com.huawei.android.pushagent")) {
                Uri uri = Uri
                        .parse("content://com.huawei.android.pushagent/pushstatus");
                String status = com.solnora.push.pushagent.PushUtils
                        .readPushStatus(uri, launcher.appContext);
                // A status other than null or "0" is left as is, so an existing "1" is not
                // rewritten.
                if (status == null || "0".equals(status)) {
                    com.solnora.push.pushagent.PushUtils
                            .writePushStatus(uri, launcher.appContext, "1");
                }
            } else {
                com.solnora.push.pushagent.PushUtils
                        .writePushStatus(
                                com.solnora.push.pushagent.PushUtils.PUSH_STATUS_URI,
                                launcher.appContext, "1");
            }
        } catch (Exception e) {
            Intent intent = new Intent("com.huawei.intent.action.PUSH_ON");

            launcher.appContext.sendBroadcast(intent);
        }
        // This runs after both the success and the exception path, so the service start is
        // attempted whatever happened above.
        PushUtils.startPushServiceIfNeeded(launcher.appContext);
        return null;
    }

    @Override
    protected String doInBackground(Object... params) {
        // The result is always null; callers learn nothing from it.
        return enablePush();
    }
}
