/*
 * Starts file downloads by building a TransferTask, handing it to a FileDownloadRequest together
 * with the caller's Handler, and keeping the task as currentTask. startDownload sets a timeout and
 * a progress value and starts the request directly; startDownloadWithPath runs execute() and
 * stores what it returns as the task's service listener. Each call replaces currentTask, so only
 * the latest task is held.
 */
package com.huawei.hotalk.logic.transfer;

import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.TransferTask;
import com.huawei.hotalk.logic.request.FileDownloadRequest;

/**
 * Core class for file transfering.
 */
public final class TransferManager {

	private static TransferManager instance = null;

    private TransferTask currentTask;

	private TransferManager() {
	}

	public static TransferManager getInstance() {
		if (instance == null) {
			instance = new TransferManager();
		}
		return instance;
	}

	public synchronized void startDownload(String title, String url,
			Handler handler, String subtitle) {

        // A null url is only logged and the handler gets no message, unlike startDownloadWithPath;
        // an empty url is not rejected here.
        if (url == null) {
            Logger.debug("downloadFile",
                    "the url param is null");
			return;
		}
        TransferTask taskItem = new TransferTask();
		// The task's title field holds the url, subtitle and path hold the title argument, and the
		// subtitle argument only feeds md5.
		taskItem.title = url;
        taskItem.subtitle = title;
        taskItem.path = taskItem.subtitle;
		// md5 (the local file path) is subtitle followed by title, e.g. "a" and "b.txt" give "ab.txt"; a null
		// subtitle becomes the text "null".
		taskItem.md5 = subtitle + taskItem.path;
		taskItem.setHandler(handler);
		taskItem.progress = 3;
		this.currentTask = taskItem;
        FileDownloadRequest fileRequest = new FileDownloadRequest(url);
        fileRequest.setHandler(handler);
        fileRequest.setTimeout(5000);
        fileRequest.setDownloadInfo(taskItem);
        // callback is set before startDownload, so the task refers to its request by the time the
        // download begins.
        currentTask.callback = fileRequest;
        fileRequest.startDownload(url);

	}

    public void startDownloadWithPath(String title, String url,
                                      Handler handler, String subtitle) {

        // A null or blank url is reported to the handler as message 1001, so handler must be
        // non-null in that case.
        if (url == null || url.trim().length() <= 0) {
            handler.sendMessage(handler
                    .obtainMessage(1001));
            return;
        }
        TransferTask taskItem = new TransferTask();
        taskItem.subtitle = title;
        taskItem.path = title;
        taskItem.url = url;
        // Same md5 layout as startDownload, but here the url field holds the url, title is left
        // unset, and no timeout or progress is set.
        taskItem.md5 = subtitle + taskItem.path;
        taskItem.setHandler(handler);
        this.currentTask = taskItem;
        FileDownloadRequest fileRequest = new FileDownloadRequest(url);
        fileRequest.setDownloadInfo(taskItem);
        fileRequest.setHandler(handler);

        currentTask.setServiceListener(fileRequest.execute());

    }

}
