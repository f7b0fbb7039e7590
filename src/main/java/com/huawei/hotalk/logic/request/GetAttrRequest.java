/*
 * Asks the `nsp.vfs.deliver.getattr` service for the name and the file attributes of `appId`, then
 * posts the reply's `files` array to the handler with `what` 10087. Its error callbacks replace
 * the base ones: they post 500 or 520 with only the message text, without `requestCode`.
 */
package com.huawei.hotalk.logic.request;

import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.ExtraJsonArray;
import com.lorvitro.android.core.NetException;
import com.huawei.hotalk.config.GlobalState;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public final class GetAttrRequest extends JsonRequest {
    /**
     * Read by `buildParams`, so assign it before `execute`.
     */
    public String appId = "APP_ID";

    public GetAttrRequest(Handler handler, String url) {
        super(handler, url);
    }

    @Override
    protected final void buildParams() {
        this.params = new ArrayList();
        this.params.add(new BasicNameValuePair("attrs", "[\"name\"]"));
        this.params
                .add(new BasicNameValuePair("fileattrs",
                        "[\"path\",\"url\",\"md5\",\"type\",\"size\"]"));
        this.params.add(new BasicNameValuePair("id", this.appId));
        this.params.add(new BasicNameValuePair("nsp_sid", GlobalState.sessionId));
        this.params
                .add(new BasicNameValuePair("nsp_svc", "nsp.vfs.deliver.getattr"));
        // Timestamp in whole seconds, for example 12345678 ms gives `12345`.
        this.params.add(new BasicNameValuePair("nsp_ts",
                String.valueOf(System.currentTimeMillis() / 1000L)));
        // Must run after every other parameter is added and before `nsp_key`, since `sign` walks
        // the list in order.
        String nsp_key = sign(GlobalState.signatureKey, this.params);
        this.params.add(new BasicNameValuePair("nsp_key", nsp_key));

    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        this.handler.sendMessage(this.handler.obtainMessage(
                500, errorMessage));
    }

    @Override
    protected final boolean handleJson(ExtraJson json) throws NetException {
        Logger.log("downloadFile", "getAttr response: " + json.toString());
        ExtraJsonArray files = json.getArray("files");
        Logger.log("downloadFile", "files = " + files.toString());

        this.handler.sendMessage(this.handler.obtainMessage(
                10087, files));
        // Returning false makes `JsonRequest.onData` also post the raw text with `what` 300, so
        // the handler receives two messages.
        return false;
    }

    @Override
    public final void onConnError(String msg) {
        this.handler.sendMessage(this.handler.obtainMessage(
                500, msg));
    }

    @Override
    public final void onTimeout(String msg) {
        this.handler.sendMessage(this.handler.obtainMessage(
                520, msg));
    }
}
