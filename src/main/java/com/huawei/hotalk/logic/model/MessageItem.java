/*
 * Holds one message in the form the chat screens use, and converts phone message records into that
 * form. Two constructors take an AttachmentRef and two take an SmsRecord. The byte overloads fill
 * type, subtype, protocol, direction and channel, while the others fill type, category, subtype
 * and uriText. toOutgoing builds an AttachmentRef back from the item, inverting the codes of the
 * one-argument AttachmentRef constructor, so flags 2, 4 and 5 and categories 1 to 5 survive a
 * round trip.
 */
package com.huawei.hotalk.logic.model;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;

import java.util.ArrayList;

public final class MessageItem {
    public String text;
    public String body;
    public String bodyText;
    public String msgContent;
    public String smsText;
    public String nameText;
    public String summary;
    public String attachment;
    public String attachmentExtra;
    public String attachmentId;
    public String attachmentText;
    public String audioText;
    public String audioTranslation;
    public String cid;
    public String contactId;
    public String contentUri;
    public String downloadUrl;
    public String filePath;
    public String folder;
    public String linkUrl;
    public String mediaId;
    public String mediaSize;
    public String mediaUrl;
    public String nickName;
    public String packetId;
    public String recipient;
    public String solnoraId;
    public String sourceUri;
    public String thumbnailPath;
    public String uri;
    public int boxType;
    public int dbId;
    public int downloadStatus;
    public int downloadType;
    public int id;
    public int mediaType;
    public int messageId;
    public int msgId;
    public int msgStatus;
    public int msgType;
    public int percent;
    public int progress;
    public int protocol;
    public int sendStatus;
    public int smsId;
    public int state;
    public int status;
    public long conversationId;
    public long time;
    public boolean playing;
    public ArrayList<DbankFileInfo> fileInfos;
    public String extra;
    public String quote;
    public boolean locked;
    public String replyTo;
    public int code;
    public int requestCode;
    public long timestamp;
    public String ext;
    public String peer;
    public String thumb;
    public String subject;
    public int channel;
    public String member;
    public int priority = 0;
    public boolean flagged = false;
    private int pending = 0;
    // 1 for SMS, 2 for MMS
    public int kind = 0;
    public boolean valid = false;
    /**
     * Stays -1 unless a record constructor copies the record's id or index into it.
     */
    public int threadId = -1;
    /**
     * attachments and recipients start as empty lists, and parts starts null.
     */
    public ArrayList attachments = new ArrayList();
    public ArrayList recipients = new ArrayList();
    public ArrayList parts = null;
    public int index = 0;
    public boolean read = false;
    public boolean deleted = false;
    public int retryCount = 0;
    public int slot = 0;
    public int category;
    public String name;
    public String label;
    public long dateMillis;
    public int direction;
    public String owner;
    public int subtype;
    public String origin;
    public String target;
    public String address;
    public int type;
    public String number;
    public String content;
    public String uriText;
    public String sender;

    public MessageItem() {
    }

    // The fields are those ChatDbHelperManager stores and the chat screens and managers read:
    // type (0 received, 1 sent), subtype (send state), protocol (content kind), text, sender, peer.
    public MessageItem(int type, int subtype, int protocol, String text, long dateMillis, String sender, String peer, String origin, String target) {
        this.protocol = protocol;
        this.text = text;
        this.sender = sender;
        this.dateMillis = dateMillis;
        this.type = type;
        this.peer = peer;
        this.subtype = subtype;
        this.origin = origin;
        this.target = target;
    }

    /**
     * direction is fixed at 1, so toOutgoing maps subtype back to a flag instead of returning flag
     * 1. uriText is GlobalState.mmsUri followed by the id; for example, id 7 gives mmsUri plus
     * "7".
     */
    public MessageItem(AttachmentRef attach) {
        this.kind = 2;
        this.address = attach.name;
        this.threadId = attach.id;
        this.type = attach.type;
        this.dateMillis = attach.time;
        this.direction = 1;
        this.name = attach.path;
        this.owner = attach.summary;
        this.number = attach.owner;
        this.content = attach.avatarUrl;
        this.uriText = new StringBuilder(String.valueOf(GlobalState.mmsUri)).append(attach.id).toString();
        // Flags other than 2, 4 and 5, including flag 1, leave subtype at 0, which toOutgoing maps
        // to flag 2.
        switch (attach.flag) {
            case 2:
                this.subtype = 2;
                break;
            case 4:
                this.subtype = 1;
                break;
            case 5:
                this.subtype = 3;
                break;
            default:
                break;
        }
        // Codes 1 to 5 become 2, 5, 9, 3 and 10. Any other code leaves category at 0, which
        // toOutgoing also leaves at 0.
        switch (attach.category) {
            case 1:
                this.category = 2;
                break;
            case 2:
                this.category = 5;
                break;
            case 3:
                this.category = 9;
                break;
            case 4:
                this.category = 3;
                break;
            case 5:
                this.category = 10;
                break;
            default:
                break;
        }
    }

    /**
     * The byte argument only picks this overload. uriString and sender are copied as given, and
     * valid mirrors attach.deleted. The fields are those the chat rows read: type (0 received,
     * 1 sent), direction 2 (MMS), channel (the thread), protocol (content kind), text (the part
     * shown) and thumb (the subject).
     */
    public MessageItem(AttachmentRef attach, byte b) {
        this.kind = 2;
        this.address = attach.name;
        this.threadId = attach.id;
        this.channel = attach.type;
        this.direction = 2;
        this.dateMillis = attach.time;
        this.type = 1;
        this.text = attach.path;
        this.owner = attach.summary;
        this.thumb = attach.owner;
        this.content = attach.avatarUrl;
        this.uriText = attach.uriString;
        this.sender = attach.sender;
        switch (attach.flag) {
            // Flag 1 (inbox) is the only case that changes type to 0. It copies rank straight
            // into subtype.
            case 1:
                this.type = 0;
                this.subtype = attach.rank;
                break;
            // Outgoing flags keep type 1: 2 gives 3, 4 gives 1, 5 gives 5 and 8 gives 2. Any other
            // flag keeps subtype 0.
            case 2:
                this.subtype = 3;
                break;
            case 4:
                this.subtype = 1;
                break;
            case 5:
                this.subtype = 5;
                break;
            case 8:
                this.subtype = 2;
                break;
            default:
                break;
        }
        // Same codes as the one-argument constructor, plus 6, which gives 11. Unknown categories
        // leave protocol at 0.
        switch (attach.category) {
            case 1:
                this.protocol = 2;
                break;
            case 2:
                this.protocol = 5;
                break;
            case 3:
                this.protocol = 9;
                break;
            case 4:
                this.protocol = 3;
                break;
            case 5:
                this.protocol = 10;
                break;
            case 6:
                this.protocol = 11;
                break;
            default:
                break;
        }
        if (attach.deleted) {
            this.valid = true;
        } else {
            this.valid = false;
        }
    }

    /**
     * direction stays 0 and protocol is always 1 (text). uriText is smsUri followed by the index.
     */
    public MessageItem(SmsRecord sms) {
        this.kind = 1;
        this.owner = sms.name;
        this.threadId = sms.index;
        this.type = sms.width;
        this.dateMillis = sms.size;
        this.uriText = new StringBuilder(String.valueOf(GlobalState.smsUri)).append(sms.index).toString();
        // kind 1 gives 1 when duration is non-zero, else 0. kind 2 gives 2, kinds 4 and 6 give 1,
        // kind 5 gives 3, and any other kind gives -1. For example, kind 1 with duration 0 gives
        // 0.
        switch (sms.kind) {
            case 1:
                if (sms.duration != 0) {
                    this.subtype = 1;
                    break;
                } else {
                    this.subtype = 0;
                    break;
                }
            case 2:
                this.subtype = 2;
                break;
            case 4:
            case 6:
                this.subtype = 1;
                break;
            case 5:
                this.subtype = 3;
                break;
            default:
                this.subtype = -1;
                break;
        }
        this.text = sms.source;
        this.protocol = 1;
    }

    /**
     * Only kind 1 sets type to 0 (received). direction is 1 (SMS) and channel the thread, as the
     * chat rows read them. The subtype mapping here differs from the single-argument constructor: 2 becomes 3 and 5
     * becomes 5.
     */
    public MessageItem(SmsRecord sms, byte b) {
        this.kind = 1;
        this.owner = sms.name;
        this.threadId = sms.index;
        this.channel = sms.width;
        this.direction = 1;
        this.dateMillis = sms.size;
        if (sms.kind == 1) {
            this.type = 0;
        } else {
            this.type = 1;
        }
        // For kind 1, only duration decides the subtype and codec is ignored.
        if (sms.kind == 1) {
            if (sms.duration != 0) {
                this.subtype = 1;
            } else {
                this.subtype = 0;
            }
        } else {
            switch (sms.kind) {
                case 2:
                    this.subtype = 3;
                    break;
                case 4:
                case 6:
                    this.subtype = 1;
                    break;
                case 5:
                    this.subtype = 5;
                    break;
                default:
                    // An unknown kind is logged and gets -1, but codec 0 below can still replace
                    // it.
                    Logger.log("MessageItem", "SMS type is out of range, type = " + sms.kind);
                    this.subtype = -1;
                    break;
            }
            // For every kind other than 1, codec 0 overrides the subtype chosen above with 2. For
            // example, kind 5 with codec 0 ends at 2, and only a non-zero codec keeps 5.
            switch (sms.codec) {
                case 0:
                    this.subtype = 2;
                    break;
                default:
                    break;
            }
        }
        this.text = sms.source;
        this.protocol = 1;
    }

    /**
     * fileName is taken from extra, which no constructor in this class sets.
     */
    public final AttachmentRef toOutgoing() {
        AttachmentRef attach = new AttachmentRef();
        attach.name = this.address;
        attach.id = this.threadId;
        // Copied as is, so an item from the one-argument SmsRecord constructor carries
        // GlobalState.smsUri plus its index.
        attach.uriString = this.uriText;
        attach.type = this.type;
        attach.time = this.dateMillis;
        attach.path = this.name;
        attach.summary = this.owner;
        attach.owner = this.number;
        attach.avatarUrl = this.content;
        attach.fileName = this.extra;
        // direction 0 gives flag 1 whatever the subtype. Otherwise subtype 1 gives 4, subtypes 3
        // and 5 give 5, and anything else gives 2; for example, direction 1 with subtype 2 gives
        // flag 2.
        if (this.direction == 0) {
            attach.flag = 1;
        } else {
            switch (this.subtype) {
                case 1:
                    attach.flag = 4;
                    break;
                case 3:
                    attach.flag = 5;
                    break;
                case 5:
                    attach.flag = 5;
                    break;
                default:
                    attach.flag = 2;
                    break;
            }
        }
        // Categories other than 2, 3, 5, 9 and 10 leave attach.category at 0.
        switch (this.category) {
            case 2:
                attach.category = 1;
                break;
            case 3:
                attach.category = 4;
                break;
            case 5:
                attach.category = 2;
                break;
            case 9:
                attach.category = 3;
                break;
            case 10:
                attach.category = 5;
                break;
            default:
                break;
        }
        return attach;
    }
}
