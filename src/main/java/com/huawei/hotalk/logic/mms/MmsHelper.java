package com.huawei.hotalk.logic.mms;

import android.content.Context;
import android.net.Uri;

import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.MmsRecord;

import java.util.ArrayList;

/**
 * 彩信的Facade模式的类: static access to the MMS provider through one MmsStore, as SmsFacade is
 * for SMS. init, initialize, refresh and getInstance only set the context.
 */
public final class MmsHelper {
    private static MmsHelper instance = null;
    private static MmsStore mmsStorage = null;
    private static Context appContext = null;

    private MmsHelper() {
    }

    public static synchronized MmsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MmsHelper();
        }
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    public static void initialize(Context context) {
        getInstance(context);
    }

    public static void refresh(Context context) {
        getInstance(context);
    }

    private static synchronized MmsStore store() {
        if (mmsStorage == null) {
            mmsStorage = new MmsStore(appContext);
        }
        return mmsStorage;
    }

    /**
     * Writes an outbox MMS (see MmsStore.insertMessage) and returns its uri, or null.
     */
    public static Uri insertMms(String threadId, String phone, String path, int msgType, long date,
            String title, String sub, String trId) {
        return store().insertMessage(threadId, phone, path, msgType, date, title, sub, trId);
    }

    public static Uri createMms(String threadId, String phone, String path, int msgType, long date,
            String title, String sub, String trId) {
        return insertMms(threadId, phone, path, msgType, date, title, sub, trId);
    }

    public static Uri saveMessage(String threadId, String phone, String path, int msgType, long date,
            String title, String sub, String trId) {
        return insertMms(threadId, phone, path, msgType, date, title, sub, trId);
    }

    /**
     * The thread id of the recipients (RecipientItem), created when new; -1 when none comes back.
     */
    public static long computeThreadId(ArrayList recipients) {
        return store().getOrCreateThreadId(recipients);
    }

    /**
     * The newest inbox MMS, or null.
     */
    public static AttachmentRef getLastMessage() {
        return store().getLatestInboxMessage();
    }

    public static AttachmentRef getLastUnreadMms() {
        return store().getLatestInboxMessage();
    }

    /**
     * The newest draft of the thread as id, date (milliseconds) and thread, or null.
     */
    public static MmsRecord getLatestMms(int threadId) {
        AttachmentRef draft = store().getDraftByThread(threadId);
        if (draft == null) {
            return null;
        }
        MmsRecord record = new MmsRecord();
        record.id = draft.id;
        record.date = draft.time;
        record.threadId = threadId;
        return record;
    }

    public static AttachmentRef getAttachment(int msgId) {
        return store().getMessageById(msgId);
    }

    public static AttachmentRef getItemById(int msgId) {
        return store().getMessageById(msgId);
    }

    public static AttachmentRef loadMms(Uri uri) {
        return store().getMessageByUri(uri);
    }

    public static AttachmentRef getInfoForUri(Uri uri) {
        return store().getMessageByUri(uri);
    }

    /**
     * Fills the category and media fields of message from the parts of MMS msgId.
     */
    public static void updateAttachment(int msgId, AttachmentRef message) {
        store().fillPartInfo(msgId, message);
    }

    /**
     * The parts of the MMS as ImageRef entries; never null.
     */
    public static ArrayList getParts(int msgId) {
        return store().getAttachments(msgId);
    }

    public static ArrayList getImageRefs(int msgId) {
        return store().getAttachments(msgId);
    }

    /**
     * The size of the MMS, read from its PDU; 0 when it cannot be loaded.
     */
    public static int getAttachmentSize(int msgId) {
        return store().retrievePdu(msgId);
    }

    public static void updateImagePath(int msgId, String path) {
        store().attachImageFile(msgId, path);
    }

    public static ArrayList getItemsForThread(int threadId) {
        return store().getMessagesForThread(threadId);
    }

    public static ArrayList getItemsByType(int threadId) {
        return store().getMessagesForThread(threadId);
    }

    /**
     * Moves the MMS to another box (2 sent, 4 outbox, 5 failed); returns the rows changed or -1.
     */
    public static int updateMessageBox(Uri uri, int box) {
        return store().updateMessageBox(uri, box);
    }

    public static int updateStatus(Uri uri, int box) {
        return updateMessageBox(uri, box);
    }

    public static int setStatusForUri(Uri uri, int box) {
        return updateMessageBox(uri, box);
    }

    public static void deleteMessage(int msgId) {
        store().deleteMessage(msgId);
    }

    /**
     * Marks the MMS read, as SmsFacade.setStatus does for an SMS.
     */
    public static void updateStatus(int msgId) {
        store().markMessageAsRead(msgId);
    }

    public static void deleteMms(int msgId) {
        deleteMessage(msgId);
    }

    public static void removeMms(int msgId) {
        deleteMessage(msgId);
    }

    public static void deleteById(int msgId) {
        deleteMessage(msgId);
    }

    public static void deleteAttachment(int msgId) {
        deleteMessage(msgId);
    }

    public static void deleteThread(int threadId) {
        store().deleteThread(threadId);
    }

    public static void markRead(int threadId) {
        deleteThread(threadId);
    }

    /**
     * Drops the thread's draft MMS, if any.
     */
    public static void release(int threadId, String peer) {
        AttachmentRef draft = store().getDraftByThread(threadId);
        if (draft != null) {
            store().deleteMessage(draft.id);
        }
    }

    /**
     * Marks every unread inbox MMS read.
     */
    public static void clearAll() {
        store().markAllRead();
    }
}
