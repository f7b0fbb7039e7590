/*
 * Static entry points for reading and writing SMS data. Most calls go through one lazily created
 * SmsDbHelper, while storeIncomingMessage writes received messages straight to the sms inbox
 * provider through the content resolver. Both paths need appContext, which only getInstance or
 * init sets, so one of them must run before any other call that creates the helper or inserts a
 * row. Incoming messages flow from parsePdus, which turns a broadcast intent into SmsMessage
 * parts, to storeIncomingMessage. That method joins the parts, resolves the thread through the
 * mms-sms threadID provider and inserts the row. All shared state lives in static fields.
 */
package com.huawei.hotalk.logic.sms;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信的Facade模式的类
 */
public final class SmsFacade {
    
    /** 实例化 */
    private static SmsFacade instance = null;
    /**
     * Shared by every method below once created; it is built from appContext, so it is only usable
     * after appContext is set.
     */
    private static SmsDbHelper smsStorage = null; 
    /**
     * Application context taken from the first getInstance call; later calls never replace it.
     */
    private static Context appContext = null;   

    // Matches an e-mail address
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
    
    // Matches a "name <address>" string; group 2 is the address
    private static final Pattern NAME_ADDRESS_PATTERN =
        Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    private HashMap map = null;

    private SmsFacade() {
    }   
    
    /**
     * Passes messageUri and status to updateSmsType and returns its result.
     */
    public static int getStatusForUri(Uri messageUri, int status){
        if (smsStorage == null) {
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.updateSmsType(messageUri, status);
    }

    /**
     * Turns the addresses into a list via toThreadIds and asks the helper for the matching thread
     * id; a null or empty list gives -1 without that lookup.
     */
    public static int getStatusForNumbers(String[] addresses){
        if (smsStorage == null) {
            smsStorage = new SmsDbHelper(appContext);
        }
        ArrayList addrs = smsStorage.toThreadIds(addresses);
        if (addrs != null && addrs.size() > 0){
            return smsStorage.getThreadIdForRecipients(addrs);
        }
        return -1;
    }
    
    /**
     * Resolves the thread id for one address by querying the mms-sms threadID provider with the
     * address as a recipient parameter. It returns -1 for a null address, for no row, or for any
     * exception.
     */
    private static long getThreadIdForAddress(
            final Context context,
            final String address) {
        long threadId = -1;
        Cursor threadCursor = null;
        if(address != null) {
        final Set<String> recipients = new HashSet<String>();
        recipients.add(address);

        String rec = null;
        final Uri.Builder recipientUriBuilder = Uri.parse(
                "content://mms-sms/threadID").buildUpon();
        for (final String recipient : recipients) {
            rec = recipient;
            if (!TextUtils.isEmpty(recipient)) {
                final Matcher match = EMAIL_PATTERN.matcher(
                        extractAddress(recipient));
                rec = match.matches() ? extractAddress(recipient) : recipient;
            }
            recipientUriBuilder.appendQueryParameter(
                     "recipient", rec);
        }

        try {
            final Uri uri = recipientUriBuilder.build();
            threadCursor = context.getContentResolver().query(uri,
                    new String[]{"_id"}, null, null, null);
                    
            // The first column of the first row is the thread id; a null or empty cursor leaves
            // -1.
            if (threadCursor != null && threadCursor.moveToFirst()) {
                threadId = threadCursor.getLong(0);
            } else {
                threadId = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            threadId = -1;
        } finally {
            // Closed in finally so the cursor is also released on the exception path.
            if (threadCursor != null) {
                threadCursor.close();
            }
        }
        }
        return threadId;
    }

    /**
     * Builds inbox ContentValues from the parts of one received message and inserts them. It
     * returns the new row's Uri, or null when the array or its first part is null, the thread
     * lookup fails, or the insert fails.
     */
    public static Uri storeIncomingMessage(Context c, final SmsMessage[] msgs) {
        if (msgs == null) {
            return null;
        }
        // Header fields come from the first part only.
        ContentValues values = createSmsContentValues(msgs[0]);
        if (values == null) return null;
        int pduCount = msgs.length;
        // Build the message body
        if (pduCount == 1) {
            // There is only one part, so grab the body directly.
            values.put("body", msgs[0].getDisplayMessageBody());
        } else {
            // Build up the body from the parts.
            StringBuilder body = new StringBuilder();
            int i = 0;
            // Parts are joined in array order with no separator; parsePdus keeps the broadcast
            // order.
            for (i = 0; i < pduCount; i++) {
                SmsMessage msg = msgs[i];
                body.append(msg.getDisplayMessageBody());
            }
            values.put("body", body.toString());
        }
        
        Long threadId;
        String address;
        
        // createSmsContentValues never puts thread_id, so this is null here and the thread is
        // looked up whenever an originating address exists.
        threadId = values.getAsLong("thread_id");
        address = values.getAsString("address");

        String originatingAddress = null;
        // The address is replaced by the last part's originating address, or by an empty string
        // when that is null or empty.
        originatingAddress =  msgs[pduCount - 1].getOriginatingAddress();
        if (!TextUtils.isEmpty(originatingAddress)) {
            values.put("address", originatingAddress);
        } else {
            values.put("address","");
        }
        // With a null originating address, the row is inserted without thread_id; a failed lookup
        // (-1) drops the message and returns null.
        if ((threadId == null || threadId.longValue() == 0L) && originatingAddress != null) {
            threadId = getThreadIdForAddress(c, originatingAddress);
            if (threadId.longValue() == -1) {
                return null;
            }
            values.put("thread_id", threadId);
        }
        // Ensures appContext is set before insertMessage uses it.
        getInstance(c);
        return insertMessage(Uri.parse("content://sms/inbox"), values);
    }
    
    /**
     * Maps one part's header fields to provider columns. date is the local receive time in
     * milliseconds, read 0 marks the row unread, and subject is added only when the pseudo subject
     * is non-empty.
     */
    private static ContentValues createSmsContentValues(SmsMessage sms) {
        if (sms == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("address",
                StringUtil.normalizeAddress(sms.
                getDisplayOriginatingAddress()));
        values.put("date", new Long(System.currentTimeMillis()));
        values.put("protocol", sms.getProtocolIdentifier());
        values.put("read", 0);
        
        if (sms.getPseudoSubject().length() > 0) {
            values.put("subject", sms.getPseudoSubject());
        }
        values.put(
                "reply_path_present",
                sms.isReplyPathPresent() ? 1 : 0);
        values.put("service_center", sms.getServiceCenterAddress());
        return values;
    }    
    
    /**
     * Inserts through the content resolver, not the helper. A SQLiteException is printed and
     * yields null; other exceptions reach the caller.
     */
    private static Uri insertMessage(Uri uri, final ContentValues values) {
        Uri msgUri = null;
        if (uri == null || values == null) {
            return msgUri;
        }
        if (smsStorage == null) {
            smsStorage = new SmsDbHelper(appContext);
        }
        try {
            msgUri = appContext.getContentResolver().insert(uri, values);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
        return msgUri;
    }
    
    /**
     * Passes every argument unchanged to insertSms and returns its Uri.
     */
    public static Uri saveMessage(String content, String address, String threadKey, int refid, long date) {
        if (smsStorage == null) {
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.insertSms(content, address, threadKey, refid, date);
    }
    
    /**
     * Same lookup as loadSms and load: getSmsByUri on the shared helper.
     */
    public static SmsRecord getInfoForUri(Uri messageUri){
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getSmsByUri(messageUri);
    }
    
    /**
     * Returns the singleton instance of SmsFacade.
     * 
     * @return the singleton instance
     */
    public static SmsFacade getInstance(Context context) {
        // Creates the singleton and captures the application context on first use. context must be
        // non-null while appContext is still unset; once appContext is set, any later context is
        // ignored.
        if (instance == null) {
            instance = new SmsFacade();
        }
        if (appContext == null){
            appContext = context.getApplicationContext();
        }
        return instance;
    }    
    
    /**
     * This method extracts an actual address from a string that may include a
     * personal name. For example, for the input "My Friend <user@host.example>", the
     * return value would be "user@host.example".
     *
     * @param address the input address
     * @return the actual address embedded in the input string
     */
    private static String extractAddress(String address) {
        // matches() requires the whole string to be in the name <address> form; otherwise the
        // input is returned as it is.
        Matcher match = NAME_ADDRESS_PATTERN.matcher(address);
        return match.matches() ? match.group(2) : address;
    }

    /**
     * Only sets up the singleton and appContext; call it before the static accessors.
     */
    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * Single lazy-creation point for the helper. The other accessors repeat the same null check
     * inline, so all of them share one instance.
     */
    private static SmsDbHelper store() {
        if (smsStorage == null) {
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage;
    }

    /** The newest inbox SMS, or null. */
    public static SmsRecord getLastUnreadSms() {
        return store().getLatestSms();
    }

    /** The newest inbox SMS carrying the login verification text, or null. */
    public static SmsRecord getLatestReceived() {
        return store().getLatestVerifyCodeSms();
    }

    /** The newest draft SMS of the thread, or null. */
    public static SmsRecord getLatestSms(int threadId) {
        return store().getDraftInThread(threadId);
    }

    public static SmsRecord loadSms(Uri messageUri) {
        return store().getSmsByUri(messageUri);
    }

    /** Queues the SMS with this id again for sending. */
    public static void resendSms(int id) {
        store().markSmsPending(id);
    }

    /**
     * Same delegation as getStatusForUri.
     */
    public static int updateStatus(Uri messageUri, int type) {
        return store().updateSmsType(messageUri, type);
    }

    /** Deletes the SMS stored with this date (milliseconds). */
    public static void deleteSms(long date) {
        store().deleteSmsByDate(date);
    }

    /** SmsStore's names, for the callers that use them. */
    public static SmsRecord load(Uri messageUri) {
        return loadSms(messageUri);
    }

    /**
     * Returns getConversations from the shared helper.
     */
    public static ArrayList getAllThreads() {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getConversations();
    }

    /**
     * The int argument goes straight to getMessagesInThread.
     */
    public static ArrayList getItemsByType(int date) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getMessagesInThread(date);
    }

    /**
     * Both bounds are passed unchanged to getMessagesAfterId.
     */
    public static ArrayList getItemsInRange(int startIndex, int endIndex) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getMessagesAfterId(startIndex, endIndex);
    }

    /**
     * Same call as deleteSms: the long is handed to deleteSmsByDate.
     */
    public static void deleteById(long date){
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        smsStorage.deleteSmsByDate(date);
    }
    
    /**
     * Converts the pdus extra of an SMS broadcast into one SmsMessage per PDU, in the same order.
     * It returns null for a null intent or a missing extra. Each element must be a byte array, or
     * the cast throws ClassCastException.
     */
    public static SmsMessage[] parsePdus(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object[] pduObjs = (Object[]) intent.getSerializableExtra("pdus");
        if (pduObjs != null) {
            byte[][] pdus = new byte[pduObjs.length][];
            for (int i = 0; i < pduObjs.length; i++) {
                pdus[i] = (byte[]) pduObjs[i];
            }
            // This second array holds the same PDU references as the first; createFromPdu parses
            // each one.
            byte[][] pdu = new byte[pdus.length][];
            int pduCount = pdu.length;
            SmsMessage[] msgs = new SmsMessage[pduCount];
            for (int i = 0; i < pduCount; i++) {
                pdu[i] = pdus[i];
                msgs[i] = SmsMessage.createFromPdu(pdu[i]);
            }
            return msgs;
        }
        return null;
    } 

    /**
     * Same query as getLatestReceived: getLatestVerifyCodeSms.
     */
    public static SmsRecord getFirstItem() {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getLatestVerifyCodeSms();
    }

    /**
     * Returns getRecipientAddressesOfThread for the given id.
     */
    public static ArrayList getItemsForThread(int id) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getRecipientAddressesOfThread(id);
    }
    
    /**
     * Returns getMessageCount for the given id.
     */
    public static int getUnreadCount(int id) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getMessageCount(id);
    }

    /**
     * Same query as getLastUnreadSms: getLatestSms.
     */
    public static SmsRecord getLastItem() {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getLatestSms();
    }

    /**
     * Calls markAllSmsRead on the shared helper.
     */
    public static void clearAll() {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        smsStorage.markAllSmsRead();
    }

    /**
     * Calls deleteConversation with the index.
     */
    public static void removeItem(int index) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        smsStorage.deleteConversation(index);
    }

    /**
     * Calls deleteThreadMessages with the index.
     */
    public static void markRead(int index) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        smsStorage.deleteThreadMessages(index);
    }

    /**
     * Same query as getLatestSms(int): getDraftInThread.
     */
    public static SmsRecord getItemAt(int index) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getDraftInThread(index);
    }

    /**
     * Calls deleteSms with the index.
     */
    public static void setFlag(int index) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        smsStorage.deleteSms(index);
    }

    /**
     * Calls markSmsRead with the index.
     */
    public static void setStatus(int index) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        smsStorage.markSmsRead(index);
    }

    /**
     * Same call as resendSms: markSmsPending.
     */
    public static void setPriority(int index) {
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        smsStorage.markSmsPending(index);
    }

    /**
     * Returns getSmsById for the index.
     */
    public static SmsRecord getItemById(int index){
        if (smsStorage == null){
            smsStorage = new SmsDbHelper(appContext);
        }
        return smsStorage.getSmsById(index);
    }
}
