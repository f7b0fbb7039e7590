/*
 * Front for broadcast chat storage: most public methods lazily build one BroadcastChatDBHelper on
 * the shared instance, check their arguments, and hand the call to a single helper method,
 * returning its result unchanged. getInstance gives one process-wide instance, which keeps the
 * application context that every helper construction uses. Apart from the database path,
 * computeMemberHash turns a set of phone numbers into an order-independent Base64 MD5 key, and
 * findChatByPhones uses that key to look a broadcast chat up through ChatListManager. Two static
 * mappers turn AttachmentRef flags and SmsRecord kinds into small status and type codes.
 */
package com.huawei.hotalk.logic.broadcast;

import android.content.Context;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.BroadcastChatItem;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.welvelix.org.jivesoftware.smack.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 广播聊天的管理类
 */
public final class BroadcastChatManager {
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static BroadcastChatManager instance = null;
    /**
     * Static, so it is shared by every use of the class; it is captured once and is what each
     * BroadcastChatDBHelper is built with.
     */
    private static Context context;
    private String tag = "BroadcastChatManage";
    /**
     * Built by whichever method first needs storage, then kept for the life of the instance, so
     * every storage call goes through this one helper.
     */
    private BroadcastChatDBHelper manager;

    private BroadcastChatManager() {

    }

    /**
     * Only the first call's context matters: later calls return the existing instance and ignore
     * their argument, and if the first call passes null the context stays null. The application
     * context is stored rather than the caller's own context.
     */
    public static BroadcastChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastChatManager();
            if (context != null) {
                BroadcastChatManager.context = context.getApplicationContext();
            }
        }
        return instance;
    }

    /**
     * 计算MD5，结果以Base64编码返回 @param str 参与计算的字符串 @return 参与计算的字符串的MD5值
     */
    private String computeMd5(String str) {
        // Returns null for a null or whitespace-only input, and also when either exception is
        // caught, because md5 is only assigned after the digest succeeds. Otherwise the 16-byte
        // MD5 of the UTF-8 bytes is Base64 encoded.
        String md5 = null;
        if (str != null && !"".equals(str.trim())) {
            try {
                md5 = Base64.encodeBytes(

                        MessageDigest.getInstance("MD5")
                                .digest(str.getBytes("utf-8")));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Logger.debug(tag, "str = " + str);
            Logger.debug(tag, "MD5(str) = " + md5);
        }
        return md5;
    }


    /**
     * Returns -1 without touching storage when from or body is null or xid is negative; xid 0 is
     * accepted. Otherwise the result is whatever findMessageId returns for the three values.
     */
    public int saveMessage(String from, long xid, String body) {
        int id = -1;
        if (from == null || body == null || 0 > xid) {
            return -1;
        } else {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            id = manager.findMessageId(from, xid, body);
        }
        return id;

    }

    /**
     * A null or empty name returns -1; packetId is passed on unchecked, so it may be null.
     */
    public int saveBroadcastInfo(String name, String packetId) {
        int id = -1;
        if (name == null || "".equals(name)) {
            return -1;
        } else {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }

            id = manager.findIdByPacketId(name, packetId);
        }
        return id;
    }

    /**
     * No argument check: any int, negative ones included, reaches getBroadcastIdById.
     */
    public String getMessageContent(int broadcast_id) {

        String content = null;
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        content = manager.getBroadcastIdById(broadcast_id);
        return content;
    }

    /**
     * 计算一组电话号码的hash值：每个号码取末7位（不足7位左侧补0），排序后计算MD5
     *
     * @param phoneList 参与计算的电话号码列表
     * @return 经过hash后的电话号码
     */
    public String computeMemberHash(ArrayList<String> phoneList) {

        // Every number is normalized to exactly 7 characters before hashing. Neither phoneList nor
        // any element may be null, or a NullPointerException is thrown.
        ArrayList<String> memberList = new ArrayList<String>();
        for (String str : phoneList) {
            int length = str.length();
            if (length > 7) {
                // Keeps the last 7 characters, as the end index simplifies to length. Example:
                // "+8613812345678" (14 chars) gives substring(7, 14) = "2345678".
                str = str.substring((length - 7), (7 + length - 7));
            } else if (length < 7) {
                // Left-pads with zeros: "1234" gets 3 zeros and becomes "0001234". A string of
                // exactly 7 passes through unchanged.
                int j = 7 - length;
                for (int i = 0; i < j; i++) {
                    str = "0" + str;
                }

            }
            memberList.add(str);
        }
        // Sorting makes the hash independent of input order: ["2345678", "0001234"] and its
        // reverse both become [0001234, 2345678].
        Collections.sort(memberList);

        // The hashed text is the list's toString, brackets and ", " separators included, so an
        // empty phoneList hashes "[]" instead of returning null.
        return computeMd5(memberList.toString());
    }

    /**
     * A null or empty name returns null without creating the helper.
     */
    public ArrayList<String> getBroadcastMembers(String name) {
        ArrayList<String> phoneList = null;
        if (name == null || "".equals(name)) {

            return phoneList;

        } else {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            phoneList = manager.getAddressesByBroadcastId(name);

        }
        return phoneList;

    }

    public ArrayList<MessageItem> getMessages(String name, int time) {
        ArrayList<MessageItem> messages = null;
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        messages = manager.getMergedMessages(name, time);

        return messages;
    }


    /**
     * A null or empty list returns null before any hashing. Otherwise the chat is found by the
     * computeMemberHash key, so the lookup ignores number order and any digits before the last 7.
     */
    public ContactItem findChatByPhones(ArrayList<String> phoneList) {

        if (phoneList == null || phoneList.size() <= 0) {
            Logger.debug(tag,
                    "The params phoneList delivered in is null or count 0.");
            return null;
        } else {
            ContactItem ci = null;

            String md5 = computeMemberHash(phoneList);
            ci = ChatListManager.getInstance(context).getBroadcastChatByMd5(md5);
            return ci;
        }
    }

    public ArrayList<MessageItem> getMessagesByType(String name, int stat) {

        ArrayList<MessageItem> messages = null;
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        messages = manager.getRecipientsByPacketId(name, stat);

        return messages;
    }

    public void clearAllMessages() {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        manager.markSendingMmsFailed();
    }


    /**
     * Maps atr.flag to a file status: 1 passes atr.rank through, 2 gives 2, 4 gives 1, 5 gives 3,
     * and any other flag gives -1. atr must not be null.
     */
    public static int convertStatus(AttachmentRef atr) {
        int filestatus = -1;
        switch (atr.flag) {
            case 1:
                filestatus = atr.rank;
                break;

            case 2:
                filestatus = 2;
                break;
            case 4:
                filestatus = 1;
                break;

            case 5:
                filestatus = 3;

                break;
            default:
                break;
        }
        return filestatus;
    }

    /**
     * Maps sms.kind: 1 gives 0 when duration is 0 and 1 otherwise; 2 gives 2; 4 and 6 give 1; 5
     * gives 3; any other kind is logged and gives -1. sms must not be null.
     */
    public static int convertSmsType(SmsRecord sms) {

        int type = -1;
        switch (sms.kind) {
            case 1:
                if (sms.duration == 0) {
                    type = 0;
                } else {
                    type = 1;

                }
                break;
            case 2:
                type = 2;
                break;
            case 4:
                type = 1;
                break;
            case 5:
                type = 3;
                break;
            case 6:
                type = 1;
                break;
            default:

                Logger.debug("MessageItem",
                        "SMS type is out of range, type = " + sms.kind);
                type = -1;
                break;
        }

        return type;
    }

    /**
     * Row ids of 0 and above are written and negative ids are silently ignored; updateReportStatus
     * reaches the helper through this same check.
     */
    public void updateStatus(int rowId, int status) {
        if (rowId >= 0) {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            manager.updateMsgStatusById(rowId, status);
        }
    }

    /**
     * Unlike updateStatus, id 0 is rejected as well as negatives, and a null value is ignored
     * without logging.
     */
    public void updateMessageField(int id, String value) {
        if (id > 0 && value != null) {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            manager.updateFieldById(id, value);
        }
    }

    public void updateMessageBody(int packetId, String body) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);

        }
        manager.updateSendStatusByPacketId(packetId, body);
    }


    /**
     * A null or empty packetId is ignored silently. A whitespace-only id is not trimmed and still
     * reaches deleteByPacketId, unlike the trimmed check in deleteAllMessages.
     */
    public void deleteBroadcast(String packetId) {
        if (packetId == null || "".equals(packetId)) {

        } else {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            manager.deleteByPacketId(packetId);

        }

    }

    /**
     * Both packetId and thumbnail must be non-blank after trimming; either failing logs an error
     * and returns before the helper is created. The untrimmed strings are what is passed on.
     */
    public void updateThumbnail(String packetId, String thumbnail) {

        if (packetId == null || "".equals(packetId.trim())) {
            Logger.error(
                    tag,
                    "the param packetId is null or \"\" when calling updateBroadcastChatMsgThumbnai.");
            return;
        }
        if (thumbnail == null || "".equals(thumbnail.trim())) {
            Logger.error(
                    tag,
                    "the param thumbnail is null or \"\" when calling updateBroadcastChatMsgThumbnai.");
            return;
        } else {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }

            manager.updateThumbnailByPacketId(packetId, thumbnail);
        }

    }

    public void closeDatabase() {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }

        manager.markPendingSmsFailed();
    }

    /**
     * Same guard as updateMessageField: id must be positive and str non-null.
     */
    public void updateMessageSummary(int id, String str) {
        if (id > 0 && str != null) {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }

            manager.updateSmsStatusByPacketId(id, str);
        }
    }

    /**
     * Blank or null ids are logged and ignored.
     */
    public void deleteAllMessages(String broadcastId) {

        if (broadcastId == null || "".equals(broadcastId.trim())) {
            Logger.debug(tag,
                    "the param broadcastId is null or '' when call deleteAllMessageById function.");
            return;
        } else {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            manager.deleteByBroadcastId(broadcastId);

        }
    }

    public ArrayList<MessageItem> getAllBroadcasts() {

        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        return manager.getPendingMmsItems();
    }

    /**
     * Only a null packetId is ignored; an empty one still reaches markSmsSent. deleteThread routes
     * here.
     */
    public void markAsRead(String packetId) {
        if (packetId != null) {

            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }

            manager.markSmsSent(packetId);
        }
    }

    public ArrayList<MessageItem> getAllMessages() {

        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }

        return manager.getPendingResendItems();

    }

    /**
     * broadcastId is not checked and may be null.
     */
    public void removeBroadcast(String broadcastId) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        manager.resetSendingStatus(broadcastId);
    }

    public void removeMessage(String packetId) {

        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        manager.markSendingFailedByPacketId(packetId);

    }

    public String getMessageBody(String name) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }

        return manager.getBroadcastIdByPacketId(name);
    }

    /**
     * Returns the same value as getMessageStatus, since both call getPacketStatus with their
     * argument.
     */
    public int getMessageCount(String name) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        return manager.getPacketStatus(name);
    }

    public int getUnreadCount(String name) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        return manager.getSendStatusByPacketId(name);
    }

    public ArrayList<MessageItem> getMessageList(String broadcastId) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        return manager.getMessagesByPacketId(broadcastId);
    }

    public MessageItem getMultimediaInfo(String broadcastChatId) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }

        return manager.getLatestMessageByBroadcastId(broadcastChatId);
    }

    /**
     * A blank id, or a null or empty list, is only logged, and nothing is written.
     */
    public void saveBroadcastMembers(String broadcastChatId,
                                     ArrayList<String> phoneList) {

        if (broadcastChatId == null || "".equals(broadcastChatId.trim())
                || phoneList == null || phoneList.size() == 0) {

            Logger.debug(
                    tag,
                    "the param is error when call saveBroadcastMemberItem(String broadcastChatId,ArrayList<String> phoneList)");

        } else {

            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            manager.insertBroadcastMembers(broadcastChatId, phoneList);

        }

    }

    /**
     * A blank packetId or a null mi logs an error and stops; the untrimmed packetId is what
     * updateMediaInfo receives.
     */
    public void updateMultimediaInfo(String packetId, MessageItem mi) {
        if (packetId == null || "".equals(packetId.trim())) {
            Logger.error(
                    tag,
                    "the param packetId is null or \"\" when calling updateSolnoraMultimediaInfoByPakcetId.");
            return;
        }
        if (mi == null) {
            Logger.error(
                    tag,
                    "the param mi is null when calling updateSolnoraMultimediaInfoByPakcetId.");
            return;
        } else {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            manager.updateMediaInfo(packetId, mi);
        }

    }

    public HashMap<String, String> getChatMap() {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        return manager.getPacketBroadcastMap();
    }

    /**
     * A null item is ignored without logging.
     */
    public void saveMessageItem(BroadcastChatItem bci) {
        if (bci != null) {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            manager.insertBroadcastItem(bci);
        }
    }

    /**
     * Sets the status of the packet's solnora (is_sms 0) rows.
     */
    public void updateMessageContent(int status, String packetId) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        manager.updateMmsStatusByPacketId(status, packetId);
    }

    /**
     * Puts the packet's sms rows back to pending (6) for a resend.
     */
    public void deleteThread(String packetId) {
        // Shares markAsRead's null check, so a null packetId does nothing.
        markAsRead(packetId);
    }

    /**
     * The overall send state of the packet, from its rows.
     */
    public int getMessageStatus(String packetId) {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        return manager.getPacketStatus(packetId);
    }

    public ArrayList<MessageItem> getPendingMessages(String packetId) {
        // Alias of getMessageList; both end in getMessagesByPacketId.
        return getMessageList(packetId);
    }

    public void deleteMessage(String packetId) {
        // Inherits deleteBroadcast's check, so null or empty ids do nothing.
        deleteBroadcast(packetId);
    }

    /**
     * Delivery (2) or read (4) report for the row of a broadcast message.
     */
    public void updateReportStatus(int rowId, int status) {
        // A rowId below 0 is dropped by updateStatus.
        updateStatus(rowId, status);
    }

    /**
     * Deletes every broadcast message.
     */
    public void clearAll() {
        if (manager == null) {
            manager = new BroadcastChatDBHelper(context);
        }
        manager.deleteAll();
    }

    /**
     * Only a positive time is applied; 0 or a negative time is ignored, while packetId is passed
     * on even when null.
     */
    public void updateMessageLabel(long time, String packetId) {
        if (0L < time) {
            if (manager == null) {
                manager = new BroadcastChatDBHelper(context);
            }
            manager.updatePacketIdByDate(time, packetId);

        }
    }


}
