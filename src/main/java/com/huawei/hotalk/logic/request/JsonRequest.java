/*
 * Base for requests whose reply is JSON. `createTask` builds a `ByteDownloadTask` with a fixed
 * 30000 timeout, and `onData` decodes and parses the returned bytes. `onData` hands the first JSON
 * element to the subclass's `handleJson`, whose return value decides whether the raw text is also
 * posted. `sign` builds the `nsp_key` value that subclasses append to their params.
 */
package com.huawei.hotalk.logic.request;

import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.ExtraJsonArray;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.service.http.ByteDownloadTask;
import com.lorvitro.android.service.http.DataCallback;
import com.lorvitro.android.service.http.HttpTask;
import com.huawei.hotalk.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class JsonRequest extends BaseRequest implements
        DataCallback {

    private static ExtraJson extraJson = null;

    public JsonRequest(String url) {
        super(url);
    }

    public JsonRequest(Handler handler, String url) {
        super(handler, url);
    }

    /**
     * Starts from the key and appends name then value for each parameter, in list order, before
     * digesting and upper-casing. For example, key `K` with params `a=1`, `b=2` digests `Ka1b2`.
     * Any existing `nsp_key` entry is skipped, so the result does not depend on it.
     */
    protected static String sign(String signatureKey, List<NameValuePair> params) {
        StringBuffer sb = new StringBuffer(signatureKey);
        for (NameValuePair param : params) {
            String key = param.getName();
            if (!"nsp_key".equals(key)) {
                String value = param.getValue();
                sb.append(key).append(value);
            }
        }
        return StringUtil.digest(sb.toString()).toUpperCase();
    }

    @Override
    protected final HttpTask createTask() {
        HttpTask task = null;
        try {
            task = new ByteDownloadTask(this, this.url, 30000);
        } catch (Exception e) {
            Logger.log("CommonRequest", "::getJSONResponse: "
                    + e.getMessage());
            e.printStackTrace();
        }
        return task;
    }


    @Override
    public final void onData(byte[] data) {
        try {
            String temp = new String(data, "UTF-8");
            ExtraJson json = null;
            // A lone object is wrapped in brackets so both shapes parse as an array. For example,
            // `{"a":1}` becomes `[{"a":1}]`, and element 0 is used. For a real array only the
            // first element is used.
            if (ExtraJson.isObject(temp) || ExtraJson.isArray(temp)) {
                if (!temp.startsWith("[")) {
                    temp = "[" + temp + "]";
                }
                ExtraJsonArray array = new ExtraJsonArray(temp);
                json = array.get(0);
            }

            // A reply carrying `errno` is posted as 1002 with its JSON string, and `handleJson` is
            // skipped.
            if ((json != null) && (json.has("errno"))) {

                handler.sendMessage(handler.obtainMessage(
                        1002, requestCode, 0, json
                                .toString()));
                return;
            }

            String text = new String(data, "UTF-8");
            // A reply that is not JSON leaves `json` null, and `handleJson` receives that null.
            if (!handleJson(json)) {
                handler.sendMessage(handler.obtainMessage(
                        300, requestCode, 0, text));

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NetException e) {
            e.printStackTrace();
            handler.sendMessage(handler.obtainMessage(
                    500, requestCode, 0, e.toString()));
        }
    }

    protected abstract boolean handleJson(ExtraJson json) throws NetException;
}
