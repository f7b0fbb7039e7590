/*
 * Requests upload authorisation from the `nsp.vfs.upauth` service, sending the client name, a
 * session id, a timestamp and the signature. `handleJson` returns false, so the reply goes out as
 * the raw-text message 300 from `JsonRequest`. `handler2` is kept apart from the base handler and
 * is used only to choose which session id to send.
 */
package com.huawei.hotalk.logic.request;

import android.os.Handler;

import com.lorvitro.android.core.ExtraJson;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.crashcatch.UploadFileHandler;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public final class UploadAuthRequest extends JsonRequest {

    private String name = null;
    private Handler handler2 = null;

    /**
     * construction
     * 
     * @param url
     *                request url
     * @param handler
     *                response handler
     */
    public UploadAuthRequest(String url, Handler handler) {
        super(url);
        this.handler2 = handler;
    }

    @Override
    protected final boolean handleJson(ExtraJson json) {
        return false;
    }

    @Override
    protected final void buildParams() {
        // build parameters of upload auth
        this.params = new ArrayList();
        params.add(new BasicNameValuePair("cname", GlobalState.clientName));
        // A handler of type `UploadFileHandler` selects `nspSid`; any other handler, or none,
        // selects `sessionId`.
        if (handler2 != null && handler2 instanceof UploadFileHandler) {
            params.add(new BasicNameValuePair("nsp_sid",
                    GlobalState.nspSid));
        } else {
            params.add(new BasicNameValuePair("nsp_sid", GlobalState.sessionId));
        }
        params.add(new BasicNameValuePair("nsp_svc", "nsp.vfs.upauth"));
        params.add(new BasicNameValuePair("nsp_ts", String.valueOf(System
                .currentTimeMillis() / 1000L)));
        // Computed last so every parameter above is covered by the signature.
        String nsp_key = sign(GlobalState.signatureKey, params);
        params.add(new BasicNameValuePair("nsp_key", nsp_key));
    }

}
