package com.huawei.hotalk.iflayer.sms.mms;

import com.google.android.mms.pdu.EncodedStringValue;
import com.lorvitro.android.util.log.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.content.StringBody;

/**
 * One attachment upload queued on MmsTaskQueue: the sender, the upload code, the subject, the
 * media type (0 image, 1 audio, 2 position, 3 video) and the recipients. It runs as an
 * MmsUploadTask, which posts the file to the upload server and then sends the link by SMS.
 */
public final class MmsUploadRequest implements Runnable {
    private EncodedStringValue from;
    private EncodedStringValue uploadCode;
    private EncodedStringValue subject;
    private int mediaType;
    private ArrayList recipients;
    private String content;
    private EncodedStringValue position;
    private int messageId;
    private long conversationId;
    private String groupId;
    private int sendMode;
    private String nickName;
    private String uri;

    public MmsUploadRequest(EncodedStringValue from, EncodedStringValue uploadCode,
            EncodedStringValue subject, int mediaType, ArrayList recipients) {
        this.from = from;
        this.uploadCode = uploadCode;
        this.subject = subject;
        this.mediaType = mediaType;
        this.recipients = recipients;
    }

    /** The local path of the file to upload. */
    public final void setContent(String content) {
        this.content = content;
    }

    /** The position text of a map message. */
    public final void setPosition(EncodedStringValue position) {
        this.position = position;
    }

    public final void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public final void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /** The stored MMS of a single message (content://mms/<id>); MmsUploadTask sends its link by SMS. */
    public final void setUri(String uri) {
        this.uri = uri;
    }

    /** 0 group, 1 single, 2 broadcast. */
    public final void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }

    public final void setNickName(String nickName) {
        this.nickName = nickName;
    }

    private static StringBody toBody(EncodedStringValue value) throws UnsupportedEncodingException {
        if (value == null) {
            return null;
        }
        return new StringBody(value.getString(), Charset.forName("UTF-8"));
    }

    @Override
    public final void run() {
        Logger.info("MmsUploadRequest", "upload mms attachment, message " + messageId + ", conversation "
                + conversationId + ", group " + groupId + ", mode " + sendMode);
        MmsUploadTask task;
        try {
            task = new MmsUploadTask(toBody(from), toBody(uploadCode), toBody(subject), mediaType, recipients);
            if (position != null) {
                task.setLatLong(toBody(position));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        task.setMode(sendMode);
        task.setUri(uri);
        task.setFilePath(content);
        if (nickName != null && nickName.length() > 0) {
            task.setIntroduction(nickName);
        }
        task.run();
    }
}
