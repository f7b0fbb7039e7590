/*
 * Holds one outgoing message with its content, recipients, media, progress and retry fields, which
 * callers set directly. Both constructors start mode at 1, flags, retries and attempts at 0,
 * enabled and held false, and files as a new empty list. members also starts as an empty list.
 */
package com.huawei.hotalk.logic.model;

import java.util.ArrayList;

public final class OutboxMessage {
    public String attachmentId;
    public String attachmentText;
    public String audioText;
    public String audioTranslation;
    public String dbankFileId;
    public String downloadUrl;
    public String encoding;
    public String filePath;
    public String groupId;
    public String groupName;
    public String mediaId;
    public String mmsUri;
    public String mobile;
    public String msgContent;
    public String nickName;
    public String packetId;
    public String phoneNum;
    public String smsCenter;
    public String smsText;
    public String solnoraId;
    public String thumbnailPath;
    public String uri;
    public int boxType;
    public int dbId;
    public int mediaType;
    public int messageId;
    public int messageType;
    public int offset;
    public int percent;
    public int progress;
    public int protocol;
    public int sendType;
    public int status;
    public long conversationId;
    public long time;
    public boolean isBroadcast;
    public boolean isResend;
    public boolean refreshSummary;
    public ArrayList<DbankFileInfo> fileInfos;
    public ArrayList members = new ArrayList();
    public String[] smsUris;
    public String address;
    public String body;
    public String cc;
    public int channel;
    public long createdAt;
    public int code;
    public String content;
    public boolean delivered;
    public String ext;
    public int flags;
    public String guid;
    public String ident;
    public int lastTry;
    public int minicode;
    public int maxTry;
    public int msgType;
    public int priority;
    public boolean read;
    public String recipient;
    public String ref;
    public String error;
    public String secondary;
    public String sender;
    public String sid;
    public boolean sent;
    public String subject;
    public long timestamp;
    public String extraInfo;
    public String file;
    public String replyTo;
    public String tagName;
    public String owner;
    public ArrayList files;
    public boolean enabled;
    public boolean held;
    public int mode;
    public int attempts;
    public int retries;
    public String[] attachmentPaths;

    public OutboxMessage() {
        this.mode = 1;
        this.flags = 0;
        this.enabled = false;
        this.retries = 0;
        this.attempts = 0;
        this.held = false;
        this.files = new ArrayList();
    }

    /**
     * The parameter names do not match the fields they fill: aMode goes to msgType, aFlags to mode
     * and aChannel to channel. info1 to info5 go to ext, ref, ident, secondary and guid in that
     * order.
     */
    public OutboxMessage(int aMode, int aChannel, int aFlags, String aSid, long aCreatedAt, String aTag, String info1, String info2, String info3, String info4, String info5) {
        // These defaults match the no-argument constructor, since it is not chained here; mode is
        // overwritten just below.
        this.mode = 1;
        this.flags = 0;
        this.enabled = false;
        this.retries = 0;
        this.attempts = 0;
        this.held = false;
        this.files = new ArrayList();
        // flags itself stays 0. For example, new OutboxMessage(3, 5, 2, ...) gives msgType 3,
        // channel 5, mode 2 and flags 0.
        this.mode = aFlags;
        this.sid = aSid;
        this.tagName = aTag;
        this.createdAt = aCreatedAt;
        this.msgType = aMode;
        this.ref = info2;
        this.ext = info1;
        this.channel = aChannel;
        this.ident = info3;
        this.secondary = info4;
        this.guid = info5;
    }
}
