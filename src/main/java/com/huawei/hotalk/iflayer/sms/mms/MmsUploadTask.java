/*
 * Uploads one media item (a JPEG-compressed image, audio, video, or map coordinates with no file)
 * to an upload server as a multipart POST, turns the JSON reply into an MmsResponse, and acts on
 * it. The constructor fixes the user, upload code, path, media type and recipient list, and builds
 * the HTTP parameters. The setters supply the file, coordinates, URIs, introduction and mode, all
 * of which run() reads. run() loads the file through readFile, posts it, parses the reply and
 * passes the result to handleResponse. In mode 2, handleResponse sends the link through
 * MessageSender and updates broadcast-chat records; in any other mode it updates the stored
 * MMS/SMS status or sends the link to each recipient through sendSms.
 */
package com.huawei.hotalk.iflayer.sms.mms;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.http.HttpTask;
import com.solnora.R;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.iflayer.sms.sms.SmsSender;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.server.db.BroadcastChatContract;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.ChunkedByteBuffer;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.RecycledBuffer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the state for a single upload, and run() overwrites filePath and mimeType,
 * so an instance should not be run twice.
 */
public final class MmsUploadTask implements Runnable {

    private final String logTag = "MmsTask";
    
    /**
     * The four StringBody fields are added to the multipart request unchanged, under the part
     * names set in run().
     */
    private StringBody userId;
    private StringBody uploadCode;
    private StringBody pathValue;
    private StringBody latLong;
    /**
     * 0 selects image, 1 audio, 2 map and 3 video; run() copies the same value into response.type.
     */
    private int mediaType;
    /**
     * Copied into response.numbers; sendSms uses it only when its length equals the number of
     * recipients.
     */
    private String[] recipients = null;  
    /**
     * Becomes response.mmsUri; outside mode 2, handleResponse does nothing while this is empty.
     */
    private String uri = null;    
    /**
     * Becomes response.smsUri, whose status is also marked 5 when an upload fails outside mode 2.
     */
    private String extraUri = null;
    private Context context;
    private HttpParams httpParams;
    private String fileName;
    private String filePath;
    private String mimeType;
    private String introduction;
    /**
     * The value 2 selects the broadcast-chat branch of handleResponse; any other value selects the
     * MMS/SMS-record branch.
     */
    private int mode;
    /**
     * A list of RecipientItem; in mode 2 the searchKey of the first item encodes the thread id and
     * message id.
     */
    private ArrayList messages = null;

    public MmsUploadTask(StringBody userId, StringBody uploadCode, StringBody pathValue, int mediaType, ArrayList messages) {

    	// The context comes from the connection manager rather than from the caller, and is used
    	// for string resources and the database managers.
    	context = XmppConnectionManager.getInstance().getContext();
        this.userId = userId;
        this.uploadCode = uploadCode;
        this.mediaType = mediaType;
        this.pathValue = pathValue;
        this.messages = messages;

        httpParams = new BasicHttpParams();
        // When a proxy is configured, every request made with these params is routed through that
        // host and port.
        if (HttpTask.configureProxy(context)) {
            String hostUrl = HttpTask.proxyHost;
            int hostPort = HttpTask.proxyPort;
            Logger.info("j.doe","hostUrl = " + hostUrl + "  hostPort = " + hostPort);
            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY,  new HttpHost(hostUrl,hostPort));
        }
        // Connect and read each time out after 60 seconds, so a stalled upload ends in the
        // IOException branch of run() and is reported as a failure.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
    }
    
    /**
     * Receives every outcome of run(), success or failure, so this method is the single place
     * where records are updated and the user is notified.
     */
    private void handleResponse(MmsResponse response) {
        if (2 == this.mode) {
            if (response.success){
                String content = null;
                // The content is a localized prefix for the media type followed by the server
                // path; a type outside 0 to 3 leaves content null.
                if (response.type == 0) {
                    content = context.getString(R.string.mms_picture)
                            + response.path;
                } else if (response.type == 1) {
                    content = context.getString(R.string.mms_voice)
                            + response.path;
                } else if (response.type == 2) {
                    content = context.getString(R.string.mms_map)
                            + response.path;
                } else if (response.type == 3) {
                    content = context.getString(R.string.mms_video)
                            + response.path;
                }

                // Without recipients there is no thread to update, so a successful upload ends
                // here with nothing sent.
                if (null == messages || messages.size() == 0) {
                    return;
                }

                Logger.info(logTag,
                        "the solnora mms was uploaded to server, and is going to send sms.");
                String uri = ((RecipientItem)messages.get(0)).searchKey;
                // The key is expected to be the content URI, a slash, the thread id, a slash and
                // the message id; for a key ending in "/12/34", threadId is "12", and in the
                // failure branch the _id is 34.
                String threadId = uri.substring(BroadcastChatContract.CONTENT_URI.toString().length() + 1, uri.lastIndexOf("/"));
                OutboxMessage smsRecord = new OutboxMessage();
                // The link text goes in sid and the thread id in content, and the record starts on
                // channel 6.
                smsRecord.held = true;
                smsRecord.content = threadId;
                smsRecord.sid = content;
                smsRecord.channel = 6;
                MessageRecord conversation = new MessageRecord();
                conversation.recipients = messages;
                int ret = MessageSender.getInstance().sendSmsMessage(smsRecord, conversation);
                // Return value -2, and 1 or 2, both set channel 5, update the thread summary and
                // post code 202174 with the thread id; any other return value leaves the records
                // as they are.
                if (-2 == ret) {
                    Logger.error(logTag, "send sms fail because of BAD_REQUEST");
                    smsRecord.channel = 5;
                    BroadcastChatManager.getInstance(context).updateMessageSummary(smsRecord.channel, threadId);
                    HandlerRegistry.send(HandlerRegistry.messageHandler, 202174, threadId);
                } else if (1 == ret || 2 == ret) {
                    Logger.info(logTag, "send sms fail because of NO_SIM or NO_SMS_SIGNAL");
                    smsRecord.channel = 5;
                    BroadcastChatManager.getInstance(context).updateMessageSummary(smsRecord.channel, smsRecord.content);
                    HandlerRegistry.send(HandlerRegistry.messageHandler, 202174, threadId);
                }
            } else {
                if (null != messages && messages.size() > 0) {
                    String uri = ((RecipientItem)messages.get(0)).searchKey;
                    Logger.info(logTag, "the uri is " + uri);
                    String threadId = uri.substring(BroadcastChatContract.CONTENT_URI.toString().length() + 1, uri.lastIndexOf("/"));
                    // The last path segment must be numeric, or Integer.parseInt throws and the
                    // failure is not recorded.
                    int _id = Integer.parseInt(uri.substring(uri.lastIndexOf("/") + 1));
                    BroadcastChatManager.getInstance(context).updateMessageSummary(5, threadId);                  
                    // The thread's message count is used as the message id, both for updating the
                    // body and for setting the chat status.
                    int MSG_ID = BroadcastChatManager.getInstance(context).getMessageCount(threadId);
                    BroadcastChatManager.getInstance(context).updateMessageBody(MSG_ID, threadId);
                    CommonUtil.setChatStatusWithContext(BroadcastChatManager.getInstance(context).getMessageContent(_id), threadId, MSG_ID, context);
                    
                    // The first recipient travels with code 32768 so that the handler can tell
                    // which conversation failed.
                    Message push = new Message();
                    push.what = 32768;
                    push.obj = messages.get(0);
                    HandlerRegistry.dispatch(HandlerRegistry.messageHandler, push);
                }
            }
        } else {
            // Outside mode 2, nothing happens unless there is an MMS record URI to update.
            if (response != null && !TextUtils.isEmpty(response.mmsUri)) {
                if (response != null) {
                    Logger.info("j.doe",
                            "MmsResponse--->path: " + response.path + ", name: "
                                    + response.name + ", error: "
                                    + response.error + ", success: "
                                    + response.success + ", legal: "
                                    + response.legal + ", size: "
                                    + response.size + " !!!");
                }
                // The MMS data is refreshed before sending or status updates take place.
                MmsHelper.refresh(context);
                SmsFacade.getInstance(context);

                String content = null;
                if (response.success) {
                    if (response.type == 0) {
                        content = context.getString(R.string.mms_picture)
                                + response.path;
                    } else if (response.type == 1) {
                        content = context.getString(R.string.mms_voice)
                                + response.path;
                    } else if (response.type == 2) {
                        content = context.getString(R.string.mms_map)
                                + response.path;
                    } else if (response.type == 3) {
                        content = context.getString(R.string.mms_video)
                                + response.path;
                    }
                    sendSms(content, response);
                } else {
                    // Status 5 is written to the MMS record, and also to the SMS record when one
                    // exists.
                    MmsHelper.updateStatus(Uri.parse(response.mmsUri), 5);
                    if (!TextUtils.isEmpty(response.smsUri)) {
                        SmsFacade.getStatusForUri(Uri.parse(response.smsUri), 5);
                    }
                    
                    // The failure is then posted with code 32768, as in mode 2.
                    if (null != messages && messages.size() > 0) {
                        Message msg = new Message();
                        msg.what = 32768;
                        msg.obj = messages.get(0);
                        HandlerRegistry.dispatch(HandlerRegistry.messageHandler, msg);
                    }
                }
            }
        }
    }
    
    /**
     * Each recipient gets the same link text but a separate SmsSender call; each item's searchKey
     * is pointed at the MMS URI first.
     */
    private void sendSms(String content, MmsResponse response) {
        if (null == messages || messages.size() == 0) {
            return;
        } else if (messages.size() == 1){
            RecipientItem _item = (RecipientItem) messages.get(0);
            if (_item != null){
            	Logger.info("j.doe",_item.number+" phone");
            	// With a single recipient, the SMS record URI is stored in normalizedNumber.
            	_item.normalizedNumber = response.smsUri;
            	_item.searchKey = response.mmsUri;
	            Logger.info("j.doe", "sendSms-->Content-->"+content+";  Number-->"+_item.number+ "; Uri-->"+response.mmsUri);
	            SmsSender.getInstance().sendSms(_item, content);
            }
        } else {
            for (int i = 0; i < messages.size(); i++) {
                RecipientItem _item = (RecipientItem) messages.get(i);
                _item.searchKey = response.mmsUri;
                // Per-recipient numbers are applied only when the counts match; with 3 recipients
                // and 2 numbers, every normalizedNumber stays as it was.
                if (null != response.numbers && (messages.size() == response.numbers.length)) {
                    _item.normalizedNumber = response.numbers[i];
                }
                SmsSender.getInstance().sendSms(_item, content);
            }
        }
    }
    /**
     * Shared by every readFile call and drained completely by each one, so it holds data only
     * while a read is in progress.
     */
    private ChunkedByteBuffer chunkBuffer = new ChunkedByteBuffer();
    
    // Reads the file into the chunk buffer, then joins the chunks into one array.
    private byte[] readFile(String filePath) throws IOException {
        // A null path returns null, which run() treats the same as a failed read.
        if (filePath == null || filePath == "") {
            return null;
        }
        FileInputStream fis = new FileInputStream(filePath);

        byte[] buf = new byte[8192];
        // Bytes are flushed to the chunk buffer once at least half of the 8 KB array is filled;
        // for example, reads of 3000 and then 2000 bytes flush 5000 bytes together.
        int wanted = buf.length / 2;
        int filled = 0;
        int count = 0;
        try {
            while (count != -1) {
                // Each read fills only the space left in the array, so a flushed batch never
                // exceeds 8192 bytes.
                count = fis.read(buf, filled, buf.length - filled);
                if (count != -1) {
                    filled += count;
                }            
                // At end of file, whatever remains is flushed, even zero bytes; the copy loop
                // below skips such empty chunks.
                if (count == -1 || filled >= wanted) {
                    chunkBuffer.write(buf, 0, filled);
                    filled = 0;
                }
            }
        } finally {
            fis.close();
        }
        
        synchronized (chunkBuffer) {
            // The result is sized from the buffer's total, so an empty file gives a zero-length
            // array, which run() treats as a failure.
            byte[] result = new byte[chunkBuffer.size()];
            int offset = 0;
            while (true) {
                RecycledBuffer chunk = chunkBuffer.pollChunk();
                if (chunk == null) {
                    break;
                }
                if (chunk.length != 0) {
                    System.arraycopy(chunk.data, 0, result, offset, chunk.length);
                    offset += chunk.length;
                }
                // Each chunk is recycled after its bytes are copied, which returns it for reuse.
                chunk.recycle();
            }
            return result;
        }        
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }
    
    public final void setLatLong(StringBody latLong) {
        this.latLong = latLong;
    }

    /**
     * A null path is ignored, so the previous file stays selected; fileName becomes the last path
     * element and is used as the part's file name.
     */
    public final void setFilePath(String filePath) {
        if (filePath != null) {
            this.filePath = filePath;
            this.fileName = new File(filePath).getName();
        }
    }
    
    public final void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    public final void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public final void setUri(String uri) {
        this.uri = uri;
    }
    
    public final void setExtraUri(String extraUri) {
        this.extraUri = extraUri;
    }

	@Override
	public final void run() {
        // The URIs and numbers are filled in first, so that even early failures passed to
        // handleResponse carry them.
        MmsResponse response = new MmsResponse();
        response.smsUri = extraUri;
        response.numbers = recipients;
        response.mmsUri = uri;
        
        byte[] picByte = null;
        if (mediaType == 0) {
            mimeType = "image/jpeg";
            // Images are compressed to a new path, but fileName keeps the name from setFilePath; a
            // null result ends run() without calling handleResponse.
            filePath = CommonUtil.compressImageToPath(filePath, 1);
            Logger.info("j.doe", "MmsTask-->mFilePath-->"+filePath);
            if (filePath == null) {
                return;
            }
            try {        
                picByte = readFile(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An unreadable or empty file is reported as a failed upload before any network work
            // is done.
            if (picByte == null || picByte.length == 0) {
                response.success = false;
                handleResponse(response);
                return;
            }
        } else if (mediaType == 1) {
            mimeType = "audio/*";
            if (filePath == null) {
                return;
            }
            try {        
                picByte = readFile(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (picByte == null || picByte.length == 0) {
                response.success = false;
                handleResponse(response);
                return;
            }
        } else if (mediaType == 2) {
            // A map upload carries only the coordinates, no file
        } else if (mediaType == 3) {
            mimeType = "video/*";
            if (filePath == null) {
                return;
            }
            try {        
                picByte = readFile(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (picByte == null || picByte.length == 0) {
                response.success = false;
                handleResponse(response);
                return;
            }
        }
        InputStreamBody inputStreamBody;
        // The file part is built only when there is both a file name and data, so a map upload
        // sends no file part.
        if (!TextUtils.isEmpty(fileName) && picByte != null) {
            inputStreamBody = new InputStreamBody(new ByteArrayInputStream(picByte), mimeType, fileName);
        } else {
            inputStreamBody = null;
        }
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost("http://upload.example/u");
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    
        reqEntity.addPart("userId", userId);
        reqEntity.addPart("uploadcode", uploadCode);
        if (pathValue != null) {
             reqEntity.addPart("path", pathValue);
        }
        if (mediaType == 2) {
            // The coordinates are sent only for map uploads; for other types latLong is not added.
            reqEntity.addPart("latlong", latLong);
        }
        if (!TextUtils.isEmpty(introduction)) {
            try{
                // The introduction is sent as UTF-8 text; a charset error only drops this part,
                // and the upload goes on without it.
                reqEntity.addPart("introduction", StringBody.create(introduction, "text/htm", Charset.forName("UTF-8")));     
            } catch (UnsupportedCharsetException e) {
               e.printStackTrace();
            } catch (IllegalCharsetNameException e) {
              e.printStackTrace();
            } catch (IllegalArgumentException e) {
              e.printStackTrace();
            }
        }
        if (inputStreamBody != null){
              reqEntity.addPart("file1", inputStreamBody);
        }         
        httpPost.setEntity(reqEntity);
        HttpResponse httpResponse = null;
        try {
            // A protocol or I/O failure while posting ends the task with a failure result.
            httpResponse = httpClient.execute(httpPost);           
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            response.success = false;
            handleResponse(response);
            return;
        } catch (IOException e) {
            response.success = false;
            Message push = new Message();
            handleResponse(response);
            e.printStackTrace();
            return;
        }
        // The status code is only logged; whether the upload succeeded is decided by the JSON
        // reply.
        if (httpResponse != null && httpResponse.getEntity() != null) {
            Logger.info(logTag, "PostRequest's Response --> StatusCode is "
                            + httpResponse.getStatusLine()
                                    .getStatusCode() + ".");
            InputStream is = null;
            try {
                is = httpResponse.getEntity().getContent();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                httpClient.getConnectionManager().shutdown();
                response.success = false;
                handleResponse(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                httpClient.getConnectionManager().shutdown();
                response.success = false;
                handleResponse(response);
                return;
            }
            // The reply lines are joined without separators, because the body is parsed as a
            // single JSON object.
            String line = "";
            StringBuilder sb = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            try {
                line = rd.readLine();
                while (line != null) {
                    sb.append(line);
                    line = rd.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
                response.success = false;
                handleResponse(response);
                return;
            } finally {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The reader is closed and the client shut down whether reading succeeds or fails.
                httpClient.getConnectionManager().shutdown();
            }
            // An empty body counts as a failure, as does a body that does not parse as JSON.
            if (sb.length() == 0) {
                response.success = false;
                handleResponse(response);
            } else {
                JSONObject jsonObject = null;    
                try {
                    Logger.info("j.doe", "MmsTask-->jsonObject-->"+sb.toString());
                    jsonObject = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject == null) {
                    response.success = false;
                    handleResponse(response);              
                    return;
                }
                if (mediaType == 2) {
                    response.type = 2;
                } else if (mediaType == 0) {
                    response.type = 0;
                } else if (mediaType == 1) {
                    response.type = 1;
                } else if (mediaType == 3) {
                    response.type = 3;
                }
                // The fields are read in separate groups, so a missing key skips only the rest of
                // its own group; if "size" is missing, success and error keep the values the
                // response already had.
                try {
                    response.path = jsonObject.getString("path");
                    response.name = jsonObject.getString("name");        
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    response.size = jsonObject.getString("size");
                    response.success = jsonObject.getBoolean("success");
                    response.error = jsonObject.getInt("error");           
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    response.legal = jsonObject.getBoolean("legal");       
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handleResponse(response);
            }
        } else {
            // No response or no entity is treated as a failure after the connection is released.
            httpClient.getConnectionManager().shutdown();
            response.success = false;
            handleResponse(response);
        }
    }

}
