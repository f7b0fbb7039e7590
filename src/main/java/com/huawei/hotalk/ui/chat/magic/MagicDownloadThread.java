/*
 * Runs MagicMainActivity.downloadMagic off the UI thread, using the activity's magicUrl and a
 * fixed magic folder on external storage. Protocol and I/O failures are printed and the thread
 * then ends.
 */
package com.huawei.hotalk.ui.chat.magic;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

final class MagicDownloadThread extends Thread {
    private MagicMainActivity activity;
    MagicDownloadThread(MagicMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        try {
            activity.downloadMagic(activity.magicUrl, "/sdcard/solnora/magic/");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
