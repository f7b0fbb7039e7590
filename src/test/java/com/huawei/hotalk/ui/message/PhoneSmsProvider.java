// Stands in for the phone's SMS provider (content://sms, content://mms-sms/threadID, conversations and
// canonical addresses), which Robolectric does not have: one table of messages and one of threads by
// address, in memory.
package com.huawei.hotalk.ui.message;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

public class PhoneSmsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the provider for the sms and mms-sms authorities. */
    public static PhoneSmsProvider install() {
        // The same instance also serves mms-sms, so thread ids and conversations read the same
        // tables that sms writes.
        final PhoneSmsProvider sms = Robolectric.setupContentProvider(PhoneSmsProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", sms);
        IntentFilter last = new IntentFilter("com.huawei.hotalk.server.service.SolnoraService.SmsChange");
        // At priority -1000 this receiver runs after the higher-priority receivers of an ordered
        // SmsChange broadcast, so broadcastDone marks the moment that broadcast has gone round.
        last.setPriority(-1000);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                sms.broadcastDone();
            }
        }, last, Context.RECEIVER_EXPORTED);
        return sms;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER, protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, sub_id INTEGER, creator TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE sim (_id INTEGER PRIMARY KEY, index_on_icc TEXT, address TEXT, body TEXT,"
                + " date INTEGER, status_on_icc INTEGER)");
        // UNIQUE on address gives one thread per address, and threadId reuses it for every later
        // message to the same number.
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
        // The inner join leaves threads with no messages out. read is the minimum over a thread's
        // messages, so it is 0 while any of them is unread. recipient_ids is the thread id, which
        // canonical_addresses maps back to the address.
        db.execSQL("CREATE VIEW conversations AS SELECT threads._id AS _id, MAX(sms.date) AS date, threads._id AS recipient_ids,"
                + " (SELECT body FROM sms s WHERE s.thread_id = threads._id ORDER BY date DESC LIMIT 1) AS snippet,"
                + " COUNT(sms._id) AS message_count, MIN(sms.read) AS read, 0 AS type, 0 AS has_attachment, 0 AS snippet_cs"
                + " FROM threads JOIN sms ON sms.thread_id = threads._id GROUP BY threads._id");
        db.execSQL("CREATE VIEW canonical_addresses AS SELECT _id, address FROM threads");
        return true;
    }

    private static int boxType(Uri uri) {
        String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return "inbox".equals(box) ? 1 : "sent".equals(box) ? 2 : "draft".equals(box) ? 3
                : "outbox".equals(box) ? 4 : "failed".equals(box) ? 5 : "queued".equals(box) ? 6 : 0;
    }

    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("[0-9]+")) {
            String byId = "_id = " + Long.parseLong(last);
            return selection == null ? byId : byId + " AND (" + selection + ")";
        }
        int type = boxType(uri);
        if (type > 0) {
            return selection == null ? "type = " + type : "type = " + type + " AND (" + selection + ")";
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String limit = null;
        // Splits a " limit " tail off the sort order, in the same way as the MMS provider.
        if (sortOrder != null && sortOrder.contains(" limit ")) {
            limit = sortOrder.substring(sortOrder.indexOf(" limit ") + 7).trim();
            sortOrder = sortOrder.substring(0, sortOrder.indexOf(" limit "));
        }
        if ("mms-sms".equals(uri.getAuthority())) {
            // Any mms-sms path other than threadID is a view query. Paths starting with /canonical
            // read canonical_addresses, and all others read conversations, optionally narrowed by
            // a numeric last segment.
            if (!"threadID".equals(uri.getLastPathSegment())) {
                String view = uri.getPath().startsWith("/canonical") ? "canonical_addresses" : "conversations";
                String last = uri.getLastPathSegment();
                String byId = last != null && last.matches("[0-9]+") ? "_id = " + Long.parseLong(last) : null;
                String sel = byId == null ? selection : selection == null ? byId : byId + " AND (" + selection + ")";
                return db.query(view, projection, sel, selectionArgs, null, null, sortOrder, limit);
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            // A threadID query answers with one _id row for the recipient parameter, and creates
            // the thread if the address is new.
            cursor.addRow(new Object[] {Long.valueOf(threadId(uri.getQueryParameter("recipient")))});
            return cursor;
        }
        if (isSim(uri)) {
            // SIM queries ignore any id in the uri and the limit.
            return db.query("sim", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return db.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * Returns the thread id of an existing address, or inserts a thread and returns its new row
     * id.
     */
    long threadId(String address) {
        Cursor c = db.rawQuery("SELECT _id FROM threads WHERE address = ?", new String[] {address});
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db.insert("threads", null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = boxType(uri);
        if (type > 0) {
            row.put("type", Integer.valueOf(type));
        }
        // A message with no address gets no thread, so the conversations join never shows it.
        if (!row.containsKey("thread_id") && row.getAsString("address") != null) {
            row.put("thread_id", Long.valueOf(threadId(row.getAsString("address"))));
        }
        long id = db.insert("sms", null, row);
        changed(uri);
        // The change notice goes out even when the insert fails; the caller then gets null.
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("sms", values, where(uri, selection), selectionArgs);
        changed(uri);
        return count;
    }

    private static final Uri CONVERSATIONS = Uri.parse("content://mms-sms/conversations/");
    /**
     * noticeOut is true while a conversations notice is posted or its broadcast is still under
     * way. changedSince records changes that arrive meanwhile, so that exactly one follow-up
     * notice goes out for them.
     */
    private boolean noticeOut;
    private boolean changedSince;

    /**
     * As the phone's provider does: the message and the conversations list change. The app answers a
     * conversations notice with an ordered SmsChange broadcast sent from a thread of its own;
     * Robolectric hands every broadcast to one instance of a manifest receiver, and two ordered
     * broadcasts under way at once clash on it, so a notice waits until the last one has gone round.
     */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        conversationsChanged();
    }

    private synchronized void conversationsChanged() {
        if (noticeOut) {
            changedSince = true;
            return;
        }
        noticeOut = true;
        // The notice is posted to the main looper, so it goes out only when the test idles that
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ContentResolver resolver = getContext().getContentResolver();
                synchronized (PhoneSmsProvider.this) {
                    // The flag stays set only while something observes conversations; with no
                    // observer no broadcast follows, and leaving it set would block every later
                    // notice.
                    noticeOut = !Shadows.shadowOf(resolver).getContentObservers(CONVERSATIONS).isEmpty();
                }
                resolver.notifyChange(CONVERSATIONS, null);
            }
        });
    }

    /**
     * Called from the low-priority receiver that install registers: it releases the next notice
     * and sends one now if changes came in while the last one was out.
     */
    private synchronized void broadcastDone() {
        noticeOut = false;
        if (changedSince) {
            changedSince = false;
            conversationsChanged();
        }
    }

    /** The SIM's messages: content://sms/sim, one by content://sms/sim/<index_on_icc>. */
    private static boolean isSim(Uri uri) {
        return !uri.getPathSegments().isEmpty() && "sim".equals(uri.getPathSegments().get(0));
    }

    /** Puts a message on the SIM (status_on_icc 1: received, read). */
    public void addSimMessage(String index, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("index_on_icc", index);
        values.put("address", address);
        values.put("body", body);
        values.put("date", Long.valueOf(date));
        values.put("status_on_icc", Integer.valueOf(1));
        db.insert("sim", null, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isSim(uri)) {
            // A SIM delete ignores the selection and its arguments, matches index_on_icc against
            // the last path segment and sends no notice.
            return db.delete("sim", "index_on_icc = ?", new String[] {uri.getLastPathSegment()});
        }
        int count = db.delete("sms", where(uri, selection), selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
