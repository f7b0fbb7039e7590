/*
 * Carries out on the UI thread the steps that MagicMainActivity and its download thread request by
 * message code. Code 0 sizes the progress bar, 1 prepares the preview views and starts the
 * download, 2 shows progress, 3 shows the preview and resets the bar, and 4 toasts the bundle's
 * "error" string. Messages are skipped while the handling thread is interrupted.
 */
package com.huawei.hotalk.ui.chat.magic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnora.R;

final class MagicMessageHandler extends Handler {
    private MagicMainActivity activity;
    MagicMessageHandler(MagicMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void handleMessage(Message message) {
        if (!Thread.currentThread().isInterrupted()) {
            switch (message.what) {
            case 0:
                activity.downloadProgressBar.setMax(activity.fileSize);
                break;
            case 1:              
                activity.previewBackground = (FrameLayout) activity
                    .findViewById(R.id.magic_preview_background);
                activity.previewBackground.setOnTouchListener(activity);
                activity.previewBackground.setVisibility(View.VISIBLE);
                // A null or empty magicUrl falls back to a built-in image address before the
                // thread reads it.
                if (activity.magicUrl == null
                    || "".equals(activity.magicUrl)) {
                    activity.magicUrl = "http://images.example/upload/1/bigImage/1284565196.jpg";
                }
                // The bar and percent text are looked up before the download thread starts,
                // because messages 0 and 2 from downloadMagic write to them.
                activity.downloadProgressBar = (ProgressBar) activity
                    .findViewById(R.id.down_progress_bar);
                activity.downloadProgressBar.setVisibility(View.VISIBLE);
                activity.percentText = (TextView) activity
                    .findViewById(R.id.text_percent);
                Thread  downloadThread = new MagicDownloadThread (activity);
                downloadThread.start();
                activity.sendHandlerMessage(3);
                break;
            case 2:
                activity.downloadProgressBar.setProgress(activity.downloadedBytes);
                // The percent uses integer division: 512 of 2048 bytes gives 51200 / 2048 = 25,
                // shown as 25%. fileSize is above 0 here because downloadMagic throws before any
                // progress message otherwise.
                activity.percentText.setText(activity.downloadedBytes * 100
                    / activity.fileSize + "%");
                break;
            case 3:
                activity.showMagicPreview();
                activity.downloadProgressBar.setProgress(0);
                break;
            case 4:
                Bundle bundle = message.getData();
                String msg = bundle.getString("error");
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        }
        super.handleMessage(message);
    }
}
