/*
 * Downloads an image, sending the session token and client name as parameters, and posts a
 * centre-cropped copy to the handler with `what` 1021. `resize` sends a `ResizeImageRequest` for a
 * file at the given size. That request's `handleJson` calls `loadUrl` back on this object with
 * each URL it receives, and `loadUrl` runs `execute` again against that URL.
 */
package com.huawei.hotalk.logic.request;

import android.graphics.Bitmap;
import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.http.BitmapCallback;
import com.lorvitro.android.service.http.BitmapDownloadTask;
import com.lorvitro.android.service.http.HttpTask;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.util.CommonUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public final class BitmapRequest extends BaseRequest implements BitmapCallback {
    private ResizeImageRequest resizeRequest = null;
    private BitmapDownloadTask bitmapTask = null;
    private boolean busy = false;

    public BitmapRequest(Handler handler, String url) {
        super(handler, url);
    }

    @Override
    protected final HttpTask createTask() {
        // The task is also kept in `bitmapTask`; this object is both its callback and its
        // listener.
        this.bitmapTask = new BitmapDownloadTask(this, this.url);
        return this.bitmapTask;
    }

    @Override
    protected final void buildParams() {
        this.params = new ArrayList();
        this.params.add(new BasicNameValuePair("token", GlobalState.sessionId));
        this.params.add(new BasicNameValuePair("cname", GlobalState.clientName));
    }

    public final void resize(int width, int height, String file) {
        this.resizeRequest = new ResizeImageRequest(this,
                "http://api.dbank.com/rest.php");
        this.resizeRequest.setFiles(file);
        this.resizeRequest.setWidth(width);
        this.resizeRequest.setHeight(height);
        // Runs synchronously; any resulting downloads happen inside this call through `loadUrl`.
        this.resizeRequest.execute();
    }

    @Override
    public final void onLoaded(Bitmap bitmap) {
        Logger.log("downloadFile",
                "BitmapRequest onReceiveData~~ receive bitmap from dbank server~!");
        // A null bitmap produces no message at all.
        if (bitmap != null) {
            Bitmap newBitmap = CommonUtil.centerCropBitmap(bitmap);

            handler.sendMessage(handler.obtainMessage(
                    1021, requestCode, 0,
                    newBitmap));
        }
    }

    /**
     * Replaces the target URL and downloads at once, then drops the finished resize request.
     */
    public final void loadUrl(String url) {
        if (!this.busy) {
            this.url = url;
            execute();
            this.resizeRequest = null;
        }
    }
}
