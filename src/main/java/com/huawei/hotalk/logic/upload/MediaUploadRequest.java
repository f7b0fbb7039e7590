package com.huawei.hotalk.logic.upload;

import android.os.Handler;

import com.lorvitro.android.service.http.DataCallback;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.request.RawDataRequest;

import java.io.UnsupportedEncodingException;

/**
 * @description: upload media file request
 * @param: handler handler that receives the upload result
 * @param: url server address
 * @param: type upload type
 */
public final class MediaUploadRequest extends RawDataRequest implements DataCallback
{
	/**
	 * The handler passed here gets the parsed result: message what 10013 with the media id on
	 * success, or one of the 1111xx error codes.
	 */
	public MediaUploadRequest(Handler handler, String url, int timeout)
	{
		super(handler, url);
		setRetryCount(0);
		setTimeout(timeout);
	}

	@Override
    public final void onData(byte[] data)
	{
        try {
            String json = new String(data, "UTF-8");
            Logger.info("SolnoraUploadRequest", "upload file result onReceiveData json str: " + json);
            ExtraJson jsonObj;
            try {
                // translate String to JSON Object
            	jsonObj = new ExtraJson(json);
                // get result code
                switch(Integer.parseInt(jsonObj.getString("res")))
                {
                // Success is the only case that carries a payload. The media id goes in msg.obj,
                // and UploadHandler reads it back with toString().
                case 0:
                    String mediaId = jsonObj.getString("mid");
                    Logger.info("SolnoraUploadRequest", "mid = " + mediaId);
                    handler.sendMessage( handler.obtainMessage(10013, mediaId));
                    break;
                // Server codes 101 and 104 both map to the same client code, 111111.
                case 101: // fall through
                case 104:
                    // mcode invalid
                    handler.sendMessage( handler.obtainMessage(111111));
                    break;
                case 102:
                    // mcode ip invalid
                    handler.sendMessage( handler.obtainMessage(111112));
                    break;
                case 103:
                    // mcode user id invalid
                    handler.sendMessage( handler.obtainMessage(111113));
                    break;
                case 301:
                    // upload file invalid
                    handler.sendMessage( handler.obtainMessage(111116));
                    break;
                case 302:
                    // upload file too large
                    handler.sendMessage( handler.obtainMessage(111117));
                    break;
                // Any server code not listed above, including a new one, is reported as 111118.
                default:
                    handler.sendMessage( handler.obtainMessage(111118));
                    break; 
                }
            } catch (NetException e) {
            	// A body that is not valid JSON is logged and reported to the handler as 111118.
            	Logger.error("SolnoraUploadRequest",e.toString());
            	handler.sendMessage( handler.obtainMessage(111118));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		
	}
}
