package com.huawei.hotalk.ui.chat.singleChat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the phone's SMS provider (content://sms, and content://mms-sms/threadID), which
 * Robolectric lacks: one table of messages, a folder in the URI sets the type, a thread per
 * address. Only what the app's SmsDbHelper and SmsFacade ask for.
 */
public class PhoneSmsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, body TEXT, type INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
        db.execSQL("CREATE VIEW conversations AS SELECT threads._id AS _id, MAX(sms.date) AS date, threads._id AS recipient_ids,"
                + " (SELECT body FROM sms s WHERE s.thread_id = threads._id ORDER BY date DESC LIMIT 1) AS snippet,"
                + " COUNT(sms._id) AS message_count, MIN(sms.read) AS read, 0 AS type, 0 AS has_attachment, 0 AS snippet_cs"
                + " FROM threads JOIN sms ON sms.thread_id = threads._id GROUP BY threads._id");
        db.execSQL("CREATE VIEW canonical_addresses AS SELECT _id, address FROM threads");
        return true;
    }

    private long threadOf(String address) {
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

    private static int typeOf(String folder) {
        String[] folders = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
        for (int i = 1; i < folders.length; i++) {
            if (folders[i].equals(folder)) {
                return i;
            }
        }
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("type")) {
            row.put("type", typeOf(uri.getLastPathSegment()));
        }
        if (!row.containsKey("thread_id") && row.getAsString("address") != null) {
            row.put("thread_id", threadOf(row.getAsString("address")));
        }
        long id = db.insert("sms", null, row);
        changed(uri);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    private static String byId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("[0-9]+")) {
            String id = "_id = " + last;
            return selection == null ? id : "(" + selection + ") AND " + id;
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {Long.valueOf(threadOf(uri.getQueryParameter("recipient")))});
            return cursor;
        }
        String table = "sms";
        if ("mms-sms".equals(uri.getAuthority())) {
            table = uri.getPath().startsWith("/canonical") ? "canonical_addresses" : "conversations";
        }
        String limit = null;
        if (order != null && order.contains(" limit ")) {
            limit = order.substring(order.indexOf(" limit ") + 7).trim();
            order = order.substring(0, order.indexOf(" limit "));
        }
        return db.query(table, projection, byId(uri, selection), args, null, null, order, limit);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update("sms", values, byId(uri, selection), args);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete("sms", byId(uri, selection), args);
        changed(uri);
        return count;
    }

    /** As the phone's provider does: the message and the conversations list change. */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
