/*
 * A BaseRequest that downloads an image through BitmapDownloader, with a retry count of one and no
 * request parameters. A decoded bitmap is center-cropped and posted to the handler as message
 * 1021, with requestCode as arg1. A JSON reply is parsed for a "res" code, which selects the
 * failure message sent to the handler.
 */
package com.huawei.hotalk.logic.bitmap;

import android.graphics.Bitmap;
import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.ExtraJsonArray;
import com.lorvitro.android.service.http.HttpTask;
import com.huawei.hotalk.logic.request.BaseRequest;
import com.huawei.hotalk.util.CommonUtil;

public final class BitmapRequest
    extends BaseRequest
    implements BitmapListener
{

    private BitmapDownloader task2;

    public BitmapRequest(Handler handler, String url)
    {
        super(handler, url);
        setRetryCount(1);
    }

    @Override
    protected final void buildParams()
    {
    }

    @Override
    protected final HttpTask createTask()
    {
        // The downloader is also kept in task2, and it reports back to this object as its
        // listener.
        task2 = new BitmapDownloader(this, url);
        return task2;
    }

    @Override
    public final void onBitmapReceived(Bitmap bitmap)
    {
        Logger.log("SolnoraBitmapRequest", "----receive bitmap from solnora multimedia server~!");
        // A null bitmap posts no message at all.
        if (bitmap != null)
        {
            Bitmap centerCropBitmap = CommonUtil.centerCropBitmap(bitmap);
            handler.sendMessage(handler.obtainMessage(1021, requestCode, 0, centerCropBitmap));
        }
    }

    @Override
    public final void onBytesReceived(byte bytes[])
    {
        int res = 0;
        ExtraJson extraJson = null;

        try {
            // Null bytes throw here. The exception is caught and res stays 0, which leads to the
            // default message 111118.
            String data = new String(bytes, "UTF-8");
            if (ExtraJson.isObject(data) || ExtraJson.isArray(data)) {
                // A single object is wrapped as an array, so both shapes parse the same way and
                // the first element is used.
                if (!data.startsWith("[")) {
                    data = "[" + data + "]";
                }
                ExtraJsonArray array = new ExtraJsonArray(data);
                extraJson = array.getObject(0);
            }
            // If the text was neither an object nor an array, extraJson is still null. The
            // resulting exception is caught and res stays 0.
            res = Integer.parseInt(extraJson.getString("res"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.log("SolnoraBitmapRequest", "----download from solnora multimedia server fail, resCode="+res);
        // "res" maps to messages as follows: 101 or 104 gives 111111, 102 gives 111112, 103 gives
        // 111113, 201 gives 111114, and 202 gives 111115. Each of these carries the parsed object.
        // For example, {"res":"103"} sends 111113. Any other value sends 111118 with no object.
        switch (res) {
        default:
            handler.sendMessage(handler.obtainMessage(111118));
            break;

        case 101:
        case 104:
            handler.sendMessage(handler.obtainMessage(111111, extraJson));
            break;

        case 102:
            handler.sendMessage(handler.obtainMessage(111112, extraJson));
            break;

        case 103:
            handler.sendMessage(handler.obtainMessage(111113, extraJson));
            break;

        case 201:
            handler.sendMessage(handler.obtainMessage(111114, extraJson));
            break;

        case 202:
            handler.sendMessage(handler.obtainMessage(111115, extraJson));
            break;
        }
    }

}
