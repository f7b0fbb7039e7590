/*
 * Builds the form parameters that acknowledge a push message. The message id, type and verify code
 * go into a JSON object, and its text becomes the single "pushdata" form field. Everything is
 * built in the constructor, so getParams only returns the finished list.
 */
package com.huawei.hotalk.push;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.hotalk.logic.push.PushInfo;

public final class PushPayloadBuilder {
    private List params;
    private JSONObject json;
    private PushMessagesReceiver receiver;
    private final String idKey = "id";
    private final String typeKey = "messagetype";
    private final String verifyKey = "verifycode";
    private final String dataKey = "pushdata";

    /**
     * A JSONException from put propagates to the caller; PushPostTask catches it and logs a
     * failure.
     */
    public PushPayloadBuilder(PushMessagesReceiver pushReceiver, PushInfo pushInfo) throws JSONException {
        this.receiver = pushReceiver;
        json = new JSONObject();
        params = new ArrayList();
        json.put(this.idKey, pushInfo.getMessageId());
        json.put(this.typeKey, pushInfo.getType());
        json.put(this.verifyKey, pushInfo.getVerifyCode());
        // The JSON is carried as a string value, so the form encoder later URL-encodes the whole
        // object text.
        params.add(new BasicNameValuePair(this.dataKey, json.toString()));
        return;
    }

    public List getParams() {
        return params;
    }

}
