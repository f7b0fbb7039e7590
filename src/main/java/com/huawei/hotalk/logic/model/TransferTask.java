/*
 * Holds the state of one transfer: url, local path, sizes, md5, progress and state, plus the
 * BaseRequest callback. setHandler and setServiceListener only store their arguments. The handler,
 * listener, lock, prefix and suffix are private, and nothing in this class reads them.
 */
package com.huawei.hotalk.logic.model;

import android.os.Handler;

import com.lorvitro.android.service.executor.ServiceListener;
import com.huawei.hotalk.logic.request.BaseRequest;

public final class TransferTask {
    public BaseRequest callback;
    public int progress;
    public int state;
    public String subtitle;
    public String title;
    public String url;
    public long total;
    public String path;
    public long size;
    public String md5;
    private String prefix = "";
    private String suffix = "";
    private Handler handler;
    private ServiceListener serviceListener = null;
    private Object lock = new Object();

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final void setServiceListener(ServiceListener listener) {
        this.serviceListener = listener;
    }
}
