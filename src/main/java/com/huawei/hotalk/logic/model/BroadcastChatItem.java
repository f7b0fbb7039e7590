package com.huawei.hotalk.logic.model;

import java.util.ArrayList;

/**
 * One message of a broadcast chat: what was sent, to which recipients (EmojiItem entries) and
 * its media part. entry is a recipient entry owned by this item.
 */
public final class BroadcastChatItem {
    public String broadcastId;
    public String target;
    public String name;
    public String chatName;
    public String displayName;
    public String number;
    public String body;
    public String content;
    public String subject;
    public String label;
    public String folder;
    public String peer;
    public String packetId;
    public String cid;
    public String broadcastTag;
    public int msgType;
    public int contentType;
    public int subtype;
    public int origin;
    public int sendState;
    public int sendMsgStatus;
    public long msgDate;
    public long timestamp;
    public String thumbnail;
    public String photograph;
    public String mediaId;
    public String mediaUrl;
    public int mediaSize;
    public String mediaTime;
    public String mediaRemark;
    /** Recipients as EmojiItem entries. */
    public ArrayList recipients;
    /** Phone numbers of the recipients. */
    public ArrayList members;
    public EmojiItem entry = new EmojiItem(this);

    public BroadcastChatItem() {
        this.recipients = new ArrayList();
    }

    /** A message sent from this device to the recipient entries in items. */
    public BroadcastChatItem(String name, long date, String body, int msgType, String title, String peer,
            ArrayList items) {
        this.name = name;
        this.broadcastId = name;
        this.msgDate = date;
        this.timestamp = date;
        this.body = body;
        this.content = body;
        this.msgType = msgType;
        this.contentType = msgType;
        this.displayName = title;
        this.chatName = title;
        this.thumbnail = peer;
        this.recipients = items != null ? items : new ArrayList();
    }

    /** A message of the chat with the given member numbers, seen by number. */
    public BroadcastChatItem(String name, long date, String body, int msgType, ArrayList members, String peer,
            String number) {
        this.name = name;
        this.broadcastId = name;
        this.msgDate = date;
        this.timestamp = date;
        this.body = body;
        this.content = body;
        this.msgType = msgType;
        this.contentType = msgType;
        this.members = members;
        this.peer = peer;
        this.number = number;
        this.recipients = new ArrayList();
    }
}
