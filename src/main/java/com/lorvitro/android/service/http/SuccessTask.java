/*
 * Timer task that logs and calls onFinish on a RangeDownloadTask's listener; it runs 500 ms after
 * a small download completes.
 */
package com.lorvitro.android.service.http;

import java.util.TimerTask;

import com.lorvitro.android.util.log.Logger;

final class SuccessTask extends TimerTask {
    private RangeDownloadTask task;

    SuccessTask(RangeDownloadTask task) {
        this.task = task;
    }

    public final void run() {
            Logger.log("bug 691----", "successDownloadCallback---------");
            ((DownloadListener)task.listener).onFinish();
    }
}
