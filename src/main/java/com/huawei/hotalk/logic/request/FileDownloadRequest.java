/*
 * Downloads a file to local storage, resuming from bytes already on disk, and reports each stage
 * to the handler with the `TransferTask` as `obj`. Call `setDownloadInfo` before `startDownload`,
 * because `createTask`, `openFile` and the callbacks all read `downloadInfo`. `startDownload`
 * escapes the URL, runs `execute`, and stores the returned listener in the `TransferTask`. The
 * terminal callbacks (finish, error, connection error, timeout, pause and stop) each call
 * `release`. `release` clears `downloadInfo` and cancels the task, so the next download needs a
 * fresh `setDownloadInfo`.
 */
package com.huawei.hotalk.logic.request;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.error.MessageHolderException;
import com.lorvitro.android.error.SdNotEnoughSpaceException;
import com.lorvitro.android.error.SdUnavailableException;
import com.lorvitro.android.service.executor.ServiceListener;
import com.lorvitro.android.service.storage.FileUtil;
import com.lorvitro.android.service.http.DownloadListener;
import com.lorvitro.android.service.http.HttpTask;
import com.lorvitro.android.service.http.RangeDownloadTask;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.TransferTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public final class FileDownloadRequest extends BaseRequest implements DownloadListener {

    private TransferTask downloadInfo = null;
    private String requestUrl = null;
    /**
     * Passed to the `RangeDownloadTask` in `createTask`; `setTimeout` must run before
     * `startDownload` to take effect.
     */
    private int timeout = 30000;

    public FileDownloadRequest(String url) {
        super(url);
        this.requestUrl = url;
    }

    private void release() {
        this.downloadInfo = new TransferTask();
        this.downloadInfo = null;
        if (task != null) {
            super.cancelTask();
        }
    }

    @Override
    protected final HttpTask createTask() {
        HttpTask task = new RangeDownloadTask(this, this.url);
        task.setTimeout(this.timeout);

        // The `md5` field is used as the local file name on disk.
        String fileName = this.downloadInfo.md5;

        // resume from the bytes already on disk
        long breakpoint = FileUtil.getFileLength(fileName);
        // The header table persists between runs, so a range left by an earlier attempt is dropped
        // first.
        if (this.headers != null) {
            this.headers.remove("RANGE");
        }
        // Example: total 1000 with 400 bytes on disk gives breakpoint 400 and header
        // `bytes=400-1000`. With 1000 or more bytes on disk, the file is deleted and the download
        // starts again with no range. With no bytes on disk, no range is sent.
        if ((breakpoint != 0) && (breakpoint < downloadInfo.total)) {
            task.setBreakpoint(breakpoint);
            long total = downloadInfo.total;
            StringBuffer range = new StringBuffer();
            range.append("bytes=");
            range.append(breakpoint);
            range.append("-");
            range.append(total);
            this.headers.put("RANGE", range.toString());
        } else if ((breakpoint != 0) && (breakpoint >= downloadInfo.total)) {
            FileUtil.deleteFile(fileName);
        }
        // Marks the transfer as starting; `onProgress` later switches the state to 1.
        this.downloadInfo.state = 3;
        this.downloadInfo.progress = 0;

        return task;
    }

    @Override
    public final RandomAccessFile openFile(long size)
            throws SdUnavailableException, SdNotEnoughSpaceException {
        RandomAccessFile fd = null;
        try {
            String p = downloadInfo.md5;
            // Passes the part of `md5` up to and including its last `/`. For example, `a/b/c`
            // gives `a/b/`; a name with no slash gives an empty string.
            String path = FileUtil.buildFilePath(size,
                    p.substring(0, p.lastIndexOf("/") + 1));
            fd = new RandomAccessFile(FileUtil.resolveFile(
                    path, downloadInfo.path), "rw");

        } catch (IOException e) {
            // On an I/O failure the method returns null instead of a file.
            Logger.log("ConnectionTask:  ", e.getMessage());
        } catch (MessageHolderException e) {
            // Space problems go through `onError` with 1014, which also posts to the handler and
            // releases the task.
            onError(1014, "NotEnoughSpaceException");
            Logger.log("ConnectionTask:  ", e.getMessage());
        }
        return fd;
    }

    @Override
    protected final void buildParams() {
        this.params = new ArrayList();
        this.params.add(new BasicNameValuePair("token", GlobalState.sessionId));
        this.params.add(new BasicNameValuePair("cname", GlobalState.clientName));
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        if (this.handler != null) {
            this.handler.sendMessage(handler.obtainMessage(errorCode,
                    requestCode, 0, downloadInfo));
        }
        // Every error ends the transfer; the `TransferTask` is posted before being cleared.
        release();
    }

    @Override
    public final void onProgress(long current, long total) {
        Logger.log("downloadFile",
                "Download onProgressChanged.");
        downloadInfo.total = total;
        // Copies the byte counts into the shared `TransferTask` so the handler reads current
        // values from `obj`.
        downloadInfo.size = current;
        if (downloadInfo.state != 1) {
            downloadInfo.state = 1;
        }
        this.handler.sendMessage(handler.obtainMessage(
                1, downloadInfo));

    }

    public final void setDownloadInfo(TransferTask downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final void startDownload(String url2) {
        // A null or blank URL returns without starting any request.
        if ((url2 == null) || "".equals(url2.trim())) {
            Logger.log("downloadFile",
                    "the url for downloading is null or ''");
            return;
        }
        Logger.log("downloadFile", "startDownload.");
        // Escapes spaces and pipes, so `a b|c` becomes `a%20b%7Cc`.
        this.url = url2.replaceAll(" ", "%20").replace("|", "%7C");
        ServiceListener listener = super.execute();
        // Stores the listener so holders of the `TransferTask` can reach the running transfer.
        this.downloadInfo.setServiceListener(listener);
    }

    @Override
    public final void onStop() {
        release();
    }

    @Override
    public final void onConnError(String msg) {
        if (this.handler != null) {
            this.handler.sendMessage(handler.obtainMessage(
                    500, requestCode, 0, downloadInfo));
        }
        release();
    }

    @Override
    public final void onPause() {
        handler.sendMessage(handler.obtainMessage(
                4, this.downloadInfo));
        release();
    }

    @Override
    public final void onTimeout(String msg) {
        if (this.handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    520, requestCode, 0, downloadInfo));
        }
        release();
    }

    @Override
    public final void onStart() {
        handler.sendMessage(handler.obtainMessage(
                6, downloadInfo));
    }

    @Override
    public final void onFinish() {
            Logger.log("downloadFile",
                    "Download success.");
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        2, downloadInfo));
            }
            release();
    }

}
