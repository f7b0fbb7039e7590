/*
 * Builds a JSON request body from optional fields, posts it (or a batch of bodies under "msgList")
 * to url, and reports the outcome to the BlessSmsServiceImpl singleton as a MessageState. Callers
 * set fields and the url, call buildBody, optionally call addToBatch for each body, and then call
 * send. A field left at -1 or null leaves its key out of the body. send blocks the calling thread
 * and builds a fresh HttpClient on every call, shutting it down on every exit path. A 200 reply is
 * parsed by handleResponse; other outcomes report state 1 for a timeout, 12 for service
 * unavailable, and 4 otherwise.
 */
package com.huawei.hotalk.logic.request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.iflayer.bless.MessageState;
import com.huawei.hotalk.iflayer.bless.impl.BlessSmsServiceImpl;
import com.huawei.hotalk.logic.model.HotMessage;

public final class JsonHttpRequest {
    private String tag = "BlessSmsRequest";
    /**
     * Left at -1 to omit "msgDate". handleResponse also raises it to the newest msgDate received,
     * so the next buildBody sends that value.
     */
    private long lastMsgDate = -1;
    /**
     * Starts at -1, so "pNum" is omitted until resetPNum sets it to 0.
     */
    private int pNum = -1;
    private String msgType = null;
    private JSONObject body = null;
    private String url = null;
    /**
     * Used for both the connect timeout and the socket timeout. A value of -1 would leave the
     * client defaults in place.
     */
    private int timeoutMs = 30000;
    /**
     * Overwritten from the reply's "total" field when that field is present. reset does not clear
     * it.
     */
    private int total = -1;
    private long hotNum = -1;
    private int msgID = -1;
    /**
     * When non-null, send posts this batch and ignores body.
     */
    private JSONArray msgList = null;
    private boolean cancelled = false;
    private String msgIDs = null;

    public final void cancel() {
        cancelled = true;
    }

    public final void setMsgID(int msgID) {
        this.msgID = msgID;
    }

    public final void setHotNum(long hotNum) {
        this.hotNum = hotNum;
    }

    public final void setMsgIDs(String msgIDs) {
        this.msgIDs = msgIDs;
    }

    /**
     * Sets 0 rather than -1, so buildBody then includes "pNum":0.
     */
    public final void resetPNum() {
        pNum = 0;
    }

    public final void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    public final void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * Clears every request field and the batch. timeoutMs, total and tag keep their values.
     */
    public final void reset() {
        url = null;
        body = null;
        msgList = null;
        msgIDs = null;
        lastMsgDate = -1;
        pNum = -1;
        msgType = null;
        hotNum = -1;
        msgID = -1;
        cancelled = false;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * Appends the current body, so buildBody must be called first. Calling this twice without
     * rebuilding adds the same object twice.
     */
    public final void addToBatch() {
        if (msgList == null) {
            msgList = new JSONArray();
        }
        msgList.put(body);
    }

    public final void buildBody() {
        // A new object is made on each call, so bodies already added to the batch keep their
        // contents. For example, with pNum 0 and msgType "3", the body is
        // {"pNum":0,"msgType":"3"}.
        body = new JSONObject();
        try {
            if (lastMsgDate != -1) {
                body.put("msgDate", lastMsgDate);
            }

            if (pNum != -1) {
                body.put("pNum", pNum);
            }

            if (msgType != null) {
                body.put("msgType", msgType);
            }

            if (msgID != -1) {
                body.put("msgID", msgID);
            }

            if (hotNum != -1) {
                body.put("hotNum", hotNum);
            }

            if (msgIDs != null) {
                body.put("msgIDs", msgIDs);
            }

        } catch (JSONException e) {
            // If put throws, the keys after the failing one are left out of the body.
            e.printStackTrace();
        }
    }

    /**
     * Reads the entity as UTF-8 and continues only when "result" equals "success". Code 0
     * dispatches on which array the reply contains, codes 2 and 3 report state 2, and other codes
     * report nothing. A missing "result" or "code", or text that is not valid JSON, is printed and
     * nothing is reported.
     */
    private void handleResponse(HttpResponse response) {
        try {
            String responseMsg = EntityUtils.toString(response.getEntity(),
                    "utf-8");
            Logger.log(tag, "request:   " + responseMsg);
            try {
                JSONObject jsb = new JSONObject(responseMsg);
                if (jsb.get("result").equals("success")) {
                    int code = jsb.getInt("code");

                    // When present, total is stored before the code is examined, so it is updated
                    // even for codes that report nothing.
                    if (jsb.has("total")) {
                        total = jsb.getInt("total");
                    }

                    switch (code) {
                        case 0:
                            // Builds a map from each type's id to its typeName and reports it as
                            // state 3, type 6. A missing id becomes key -1. A repeated id keeps
                            // the last name.
                            if (jsb.has("typeList")) {
                                JSONArray typeList = jsb
                                        .getJSONArray("typeList");
                                int lenghth = typeList.length();
                                HashMap map = new HashMap();
                                for (int i = 0; i < lenghth; i++) {
                                    JSONObject object = (JSONObject) typeList
                                            .get(i);
                                    int id = -1;
                                    if (object.has("id")) {
                                        id = object.getInt("id");
                                    }

                                    String typeName = null;
                                    if (object.has("typeName")) {
                                        typeName = object.getString("typeName");
                                    }

                                    map.put(Integer.valueOf(id), typeName);
                                }

                                MessageState state = new MessageState();
                                state.setState(3);
                                state.setType(6);
                                state.setMap(map);
                                BlessSmsServiceImpl.getInstance().handleState(
                                        state);

                            } else if (jsb.has("messageList")) {
                                JSONArray msgArray = jsb
                                        .getJSONArray("messageList");
                                int length = msgArray.length();
                                // This local list shadows the field of the same name. It stays
                                // null when the array is empty or every entry is flagged for
                                // deletion, so the reported list can be null.
                                ArrayList msgList = null;
                                for (int i = 0; i < length; i++) {
                                    JSONObject msgObject = (JSONObject) msgArray
                                            .get(i);
                                    HotMessage message = new HotMessage();
                                    if (msgObject.has("isDel")) {
                                        // The isDel value is stored in replyCount. A value of 1
                                        // deletes the message instead of listing it.
                                        message.replyCount = msgObject
                                                .getInt("isDel");
                                    }

                                    if (msgObject.has("msgID")) {
                                        message.msgId = msgObject.getInt("msgID");
                                    }

                                    if (msgObject.has("msgContent")) {
                                        message.msgContent = msgObject
                                                .getString("msgContent");

                                    }

                                    if (msgObject.has("msgType")) {
                                        message.msgType = msgObject
                                                .getInt("msgType");
                                    }

                                    if (msgObject.has("msgDate")) {
                                        message.msgDate = msgObject
                                                .getLong("msgDate");
                                    }

                                    if (msgObject.has("hotNum")) {
                                        message.hotNum = msgObject
                                                .getLong("hotNum");
                                    }

                                    // Tracks the newest date in the reply. Starting from -1,
                                    // entries dated 50 and 80 leave lastMsgDate at 80.
                                    if (lastMsgDate < message.msgDate) {
                                        lastMsgDate = message.msgDate;
                                    }

                                    if (message.replyCount == 1) {
                                        BlessSmsServiceImpl.getInstance()
                                                .deleteMessage(message);
                                    } else {
                                        if (msgList == null) {
                                            msgList = new ArrayList();
                                        }
                                        msgList.add(message);
                                    }

                                }

                                MessageState state = new MessageState();
                                // A null or non-numeric msgType throws NumberFormatException. That
                                // escapes both catch blocks and leaves send after its finally has
                                // shut the client down.
                                state.setMsgId(Integer.parseInt(msgType));
                                state.setMaxDate(lastMsgDate);
                                state.setState(3);
                                state.setType(7);
                                state.setList(msgList);
                                BlessSmsServiceImpl.getInstance().handleState(
                                        state);

                            } else if (jsb.has("msgList")) {
                                // Maps msgID to hotNum, skipping deleted entries. A missing msgID
                                // or hotNum counts as 0, and a repeated msgID keeps the last
                                // value.
                                HashMap map = new HashMap();
                                JSONArray typeList = jsb.getJSONArray("msgList");
                                int lenghth = typeList.length();
                                for (int i = 0; i < lenghth; i++) {
                                    JSONObject object = (JSONObject) typeList
                                            .get(i);
                                    // entries flagged as deleted are skipped
                                    if (object.has("isDel") && object.getInt("isDel") == 1) {
                                        continue;
                                    }

                                    int msgid = 0;
                                    if (object.has("msgID")) {
                                        msgid = object.getInt("msgID");
                                    }

                                    int hotNum = 0;
                                    if (object.has("hotNum")) {
                                        hotNum = object.getInt("hotNum");
                                    }

                                    map.put(Integer.valueOf(msgid),
                                            Integer.valueOf(hotNum));
                                }

                                // The service is updated only when at least one entry survived the
                                // isDel filter.
                                if (map.size() != 0) {
                                    BlessSmsServiceImpl.getInstance()
                                            .updateHotNums(msgType, map);
                                }

                            } else {
                                // A success reply with none of the three arrays deletes the upload
                                // records.
                                BlessSmsServiceImpl.getInstance()
                                        .deleteUploadRecords();
                            }

                            break;
                        case 2:
                        case 3:
                            MessageState state = new MessageState();
                            state.setState(2);
                            BlessSmsServiceImpl.getInstance().handleState(state);
                            break;
                    }

                    return;
                } else {
                    // Any result other than "success" is reported as state 2, the same as codes 2
                    // and 3.
                    MessageState state = new MessageState();
                    state.setState(2);
                    BlessSmsServiceImpl.getInstance().handleState(state);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each send owns its client, so shutting down its connection manager closes that call's
     * connections.
     */
    private static void release(HttpClient client) {
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
    }

    public final void send() {
        int responseCode;
        HttpClient httpclient = null;
        HttpResponse response;
        HttpPost httppost;
        try {
            HttpParams httpParams = new BasicHttpParams();
            if (timeoutMs != -1) {
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);
                HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
            }
            httpclient = new DefaultHttpClient(httpParams);
            httppost = new HttpPost(url);
            httppost.addHeader("Content-Type", "application/json");
            // A batch takes precedence over body. With neither a batch nor a body, the POST is
            // sent with no entity.
            if (msgList == null) {
                if (body != null) {
                    ByteArrayEntity be = new ByteArrayEntity(body.toString()
                            .getBytes());
                    httppost.setEntity(be);
                    Logger.log(tag, "json:   " + body.toString());
                }
            } else {
                JSONObject listJson = new JSONObject();
                try {
                    listJson.accumulate("msgList", msgList);
                    ByteArrayEntity listEntity = new ByteArrayEntity(listJson.toString().getBytes());
                    httppost.setEntity(listEntity);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Logger.log(tag, "jsonarray:   " + listJson.toString());
            }

            // Blocks until the response arrives or a timeout fires.
            response = httpclient.execute(httppost);
            responseCode = response.getStatusLine().getStatusCode();
            Logger.log(tag, "responseCode:   " + responseCode);

        } catch (ConnectTimeoutException e) {
            Logger.log(tag, "ConnectTimeoutException");
            release(httpclient);
            MessageState state1 = new MessageState();
            state1.setState(1);
            BlessSmsServiceImpl.getInstance().handleState(state1);
            return;
        } catch (ClientProtocolException e) {
            Logger.log(tag, "ClientProtocolException");
            release(httpclient);
            MessageState state = new MessageState();
            state.setState(4);
            BlessSmsServiceImpl.getInstance().handleState(state);
            e.printStackTrace();
            return;
        } catch (IOException e) {
            Logger.log(tag, "IOException");
            release(httpclient);
            MessageState state = new MessageState();
            state.setState(4);
            BlessSmsServiceImpl.getInstance().handleState(state);
            e.printStackTrace();
            return;
        }
        // The finally block shuts the client down even if handleResponse throws.
        if (responseCode == HttpStatus.SC_OK) {
            try {
                handleResponse(response);
            } finally {
                release(httpclient);
            }
            return;
        }
        // The response body is never read for non-200 codes; the client is shut down before the
        // state is reported.
        release(httpclient);

        // A 408 reply reports state 1, the same state as a connect timeout.
        if (responseCode == HttpStatus.SC_REQUEST_TIMEOUT) {
            Logger.log(tag, "responseCode == HttpStatus.SC_REQUEST_TIMEOUT");
            MessageState state = new MessageState();
            state.setState(1);
            BlessSmsServiceImpl.getInstance().handleState(state);
            return;
        } else if (responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            Logger.log(tag,
                    "responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE");
            MessageState state = new MessageState();
            state.setState(12);
            BlessSmsServiceImpl.getInstance().handleState(state);
            return;
        } else {
            Logger.log(tag, "responseCode == else");
            MessageState state = new MessageState();
            state.setState(4);
            BlessSmsServiceImpl.getInstance().handleState(state);
            return;
        }
    }

}
