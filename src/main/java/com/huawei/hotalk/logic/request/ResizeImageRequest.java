/*
 * Asks the `nsp.vfs.fpe.image.resize` service for scaled versions of files and feeds each returned
 * URL back to the owning `BitmapRequest`. It shares that request's handler, so its errors and
 * replies reach the same receiver. Its params are signed the same way as the other service
 * requests.
 */
package com.huawei.hotalk.logic.request;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.ExtraJsonArray;
import com.lorvitro.android.core.NetException;
import com.huawei.hotalk.config.GlobalState;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.message.BasicNameValuePair;

/**
 * request of resize file
 * 
 */
public final class ResizeImageRequest extends JsonRequest {
    private BitmapRequest bitmapRequest = null;
    private String files = "";
    private int width;
    private int height;

    public ResizeImageRequest(BitmapRequest bitmapRequest, String url) {
        super(url);
        // The handler is copied once, here; later handler changes on the `BitmapRequest` are not
        // followed.
        if (bitmapRequest != null && bitmapRequest.handler != null) {
            setHandler(bitmapRequest.handler);
        }
        this.bitmapRequest = bitmapRequest;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setFiles(String files) {
        this.files = files;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    @Override
    protected final boolean handleJson(ExtraJson data) throws NetException {
        // Each key of the reply is treated as mapping to a URL. Every URL is escaped and passed to
        // `loadUrl`, which downloads synchronously, so the images are fetched one after another
        // inside this callback.
        Enumeration it = data.keys();
        Logger.log("ResizeImageRequest", data.size() + "");
        while (it.hasMoreElements()) {

            String key = (String) it.nextElement();
            String url = data.getString(key);
            Logger.log("downloadFile", "thumbnail resize url = " + url);
            if (bitmapRequest != null) {
                url = url.replaceAll(" ", "%20").replace("|", "%7C");
                Logger.log("downloadFile", "start download thumbnail..");
                bitmapRequest.loadUrl(url);
            }
        }
        // The fail list is read and released; its entries are not reported anywhere.
        if (data.has(GlobalState.failListKey)) {
            ExtraJsonArray failedArray = data.getArray(GlobalState.failListKey);
            failedArray.release();
        }
        // True stops `JsonRequest` from also posting the raw text with `what` 300.
        return true;
    }

    @Override
    protected final void buildParams() {
        params = new ArrayList();
        params.add(new BasicNameValuePair("files", files));
        params.add(new BasicNameValuePair("height", height + ""));
        params.add(new BasicNameValuePair("nsp_sid", GlobalState.sessionId));
        params.add(new BasicNameValuePair("nsp_svc",
                "nsp.vfs.fpe.image.resize"));
        params.add(new BasicNameValuePair("nsp_ts", String.valueOf(System
                .currentTimeMillis() / 1000L)));
        params.add(new BasicNameValuePair("width", width + ""));
        // Signed after all other params are added, in the order listed above.
        String nsp_key = sign(GlobalState.signatureKey, params);
        params.add(new BasicNameValuePair("nsp_key", nsp_key));
    }
}
