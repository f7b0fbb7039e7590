/*
 * Base for the HTTP requests in this package. A subclass fills `params` in `buildParams` and
 * builds its transport task in `createTask`. `execute` runs those two steps around a shared header
 * setup, then passes the params, `retryCount`, timer and headers to the task and returns the
 * task's result listener. Failures reported back through the `TaskListener` callbacks become
 * Handler messages: `what` is a status code, `arg1` is `requestCode` and `obj` is the error text.
 * Set the handler and `requestCode` before `execute` so these messages reach the intended
 * receiver.
 */
package com.huawei.hotalk.logic.request;

import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.executor.ServiceListener;
import com.lorvitro.android.service.http.HttpTask;
import com.lorvitro.android.service.http.TaskListener;
import com.huawei.hotalk.config.GlobalState;

import java.util.Hashtable;
import java.util.List;

public abstract class BaseRequest implements TaskListener {
    public String url = null;
    protected Hashtable headers = null;
    public List params = null;

    /**
     * Defaults to 0; `execute` hands it to the task's `setMethod`.
     */
    private int retryCount = 0;
    /**
     * Keeps the last result between calls. If a later `execute` throws before `getResult`, that
     * call returns the earlier value, or null on the first call.
     */
    private ServiceListener response = null;
    protected Handler handler;
    protected HttpTask task;
    /**
     * Echoed as `arg1` of every message, so a handler shared by several requests can tell their
     * results apart.
     */
    protected int requestCode;

    public BaseRequest(String url) {
        this.url = url;
    }

    public BaseRequest(Handler handler, String url) {
        this.handler = handler;
        this.url = url;
    }

    protected abstract HttpTask createTask();

    @Override
    public void onError(int errorCode, String errorMessage) {
        Logger.log("=== Request ===", "onError " + url +
                errorMessage);
        // With no handler the error is only logged and nothing is posted.
        if (handler != null) {
            // 503 is forwarded as 503. A message equal to `nspStatusKey` keeps the caller's
            // `errorCode` as `what`. Anything else becomes 500. For example, `onError(401,
            // nspStatusKey)` posts `what` 401, while `onError(401, "x")` posts 500. Calling
            // `equals` on the key means a null message falls through to 500.
            if (errorCode == 503) {
                handler
                        .sendMessage(handler.obtainMessage(
                                503, requestCode, 0,
                                errorMessage));
            } else if (GlobalState.nspStatusKey.equals(errorMessage)) {
                String message = "NSP_STATUS " + errorCode;
                Logger.log("=== Request ===", message
                        + errorMessage);
                handler.sendMessage(handler.obtainMessage(errorCode, requestCode,
                        0, errorMessage));

            } else {
                handler.sendMessage(handler.obtainMessage(
                        500, requestCode, 0, errorMessage));
            }
        } else {
            Logger.log("=== Request ===",
                    "handler is null ");
        }
    }

    /**
     * A null argument is ignored and the previous handler stays, so `setListener(null)` cannot
     * clear it either.
     */
    public final void setHandler(Handler handler) {
        if (handler != null) {
            this.handler = handler;
        }
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void onConnError(String msg) {
        Logger.log("=== Request ===", "onConnError "
                + url + msg);
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(
                    500, requestCode, 0, msg));
        }

    }

    public final void setRetryCount(int count) {
        this.retryCount = count;
    }

    @Override
    public void onTimeout(String msg) {
        Logger.log("=== Request ===", "onTimeOut "
                + url + msg);
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(520,
                    requestCode, 0, msg));
        } else {
            Logger.log("=== Request ===",
                    "onTimeOut :handler is null ");
        }
    }

    protected abstract void buildParams();

    public final ServiceListener execute() {
        try {
            buildParams();
            // The table survives across calls, so a second `execute` reuses and updates the same
            // headers.
            if (headers == null) {
                headers = new Hashtable();
            }
            // These three keys are written after `buildParams`, so they override any value a
            // subclass put under the same names.
            headers.put("Accept-Language", "zh-cn");
            headers.put("Accept", "*/*");
            headers.put("Cache-Control", "no-cache");
            // The task is created only after the headers exist, so `createTask` can add entries
            // such as a range header.
            task = createTask();
            task.params = this.params;

            task.setMethod(retryCount);
            task.setTimer(GlobalState.timer);
            task.setHeaders(headers);

            response = task.getResult();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * The handler that gets the result, as setHandler.
     */
    public final void setListener(Handler listener) {
        setHandler(listener);
    }

    /**
     * Runs the request now, as execute.
     */
    public final ServiceListener send() {
        return execute();
    }

    public final void cancelTask() {
        // Acts on the task from the most recent `execute`; before any `execute`, `task` is still
        // null.
        this.task.cancel();
    }
}
