/*
 * Posts a raw body with a boundary through a `ByteDownloadTask` and sends the UTF-8 reply text to
 * the handler with `what` 300. `buildParams` is empty, so whatever `setParams` stored is what
 * `execute` sends. Set the body, boundary and params before calling `execute`.
 */
package com.huawei.hotalk.logic.request;

import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.http.ByteDownloadTask;
import com.lorvitro.android.service.http.DataCallback;
import com.lorvitro.android.service.http.HttpTask;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class RawDataRequest extends BaseRequest implements DataCallback {

    private int timeout = 30000;
    private byte[] data;
    private String content;

    public RawDataRequest(String url) {
        super(url);
    }

    public RawDataRequest(Handler handler, String url) {
        super(handler, url);
    }

    /**
     * Left empty so that params supplied through `setParams` are not overwritten during `execute`.
     */
    @Override
    protected final void buildParams() {

    }


    @Override
    protected final HttpTask createTask() {
        HttpTask task = new ByteDownloadTask(this,
                this.url, this.timeout);
        ((ByteDownloadTask) task).setBody(this.data);
        ((ByteDownloadTask) task).setBoundary(this.content);
        return task;
    }

    public final void setTimeout(int timeout) {
        // Only raises the timeout. For example, 10000 is ignored and 30000 stays, while 60000 is
        // accepted.
        if (this.timeout < timeout) {
            this.timeout = timeout;
        }
    }

    @Override
    public void onData(byte[] data) {
        try {
            // The reply is logged in full before being posted.
            String response = new String(data, "UTF-8");
            Logger.log("Response", response);
            handler.sendMessage(handler.obtainMessage(300,
                    requestCode, 0, response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final void setParams(List params) {
        this.params = params;
    }

    private static String userAgent = "User-Agent: DBank/1.0.8.4,Channel=0001";
    
    @Override
    public final void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
