// Stands in for the phone's MMS provider (content://mms, its parts and addresses), which Robolectric
// does not have: the columns MmsStore and the platform's PduPersister write and read, in memory.
package com.huawei.hotalk.ui.message;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Queries, updates and deletes all resolve their table and row filter through target, while insert
 * reads the uri path itself; update and delete send no change notice.
 */
public class PhoneMmsProvider extends ContentProvider {

    /**
     * A name's index in this list is the msg_box value stored for it, so inbox is 1 and outbox is
     * 4; the empty first entry keeps index 0 from belonging to any box.
     */
    private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

    /**
     * In-memory database made in onCreate, so each installed instance starts with empty tables.
     */
    private SQLiteDatabase db;

    /** Registers the provider for the mms authority. */
    public static PhoneMmsProvider install() {
        return Robolectric.setupContentProvider(PhoneMmsProvider.class, "mms");
    }

    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Columns carry the platform's MMS column names; msg_box holds a box index from BOXES.
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, read INTEGER DEFAULT 0,"
                + " msg_box INTEGER, m_size INTEGER, m_type INTEGER, v INTEGER, ct_l TEXT, ct_t TEXT, tr_id TEXT,"
                + " sub TEXT, sub_cs INTEGER, retr_txt TEXT, m_cls TEXT, m_id TEXT, resp_txt TEXT, ct_cls INTEGER,"
                + " d_rpt INTEGER, pri INTEGER, rr INTEGER, read_status INTEGER, rpt_a INTEGER, retr_st INTEGER,"
                + " st INTEGER, d_tm INTEGER, exp INTEGER, retr_txt_cs INTEGER)");
        // Parts point at their message through mid, and _data holds the path of the file with the
        // part's bytes.
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq TEXT, ct TEXT, cid TEXT, cl TEXT,"
                + " text TEXT, _data TEXT, fn TEXT, chset INTEGER, cd TEXT, name TEXT)");
        // Addresses point at their message through msg_id.
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER,"
                + " charset INTEGER)");
        return true;
    }

    /** The table a uri names and its row filter: pdu (by box or id), or the part or addr rows of a message. */
    private static String[] target(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String where = null;
        String table = "pdu";
        // This test has to come before the general two-segment case, which would otherwise try to
        // parse "part" as a message id and throw NumberFormatException.
        if (path.size() == 2 && "part".equals(path.get(0))) {
            table = "part";
            where = "_id = " + Long.parseLong(path.get(1));
        } else if (path.size() == 2) {
            // The second segment is used directly as the table name; any segment other than part
            // filters on msg_id.
            table = path.get(1);
            where = ("part".equals(table) ? "mid = " : "msg_id = ") + Long.parseLong(path.get(0));
        } else if (path.size() == 1 && path.get(0).matches("[0-9]+")) {
            where = "_id = " + Long.parseLong(path.get(0));
        } else if (path.size() == 1 && BOXES.indexOf(path.get(0)) > 0) {
            where = "msg_box = " + BOXES.indexOf(path.get(0));
        }
        // The caller's selection goes in parentheses so that an OR inside it cannot widen the
        // uri's filter; when both are null, every row of the table matches.
        String all = where == null ? selection : selection == null ? where : where + " AND (" + selection + ")";
        return new String[] {table, all};
    }

    /**
     * A two-segment uri, <messageId>/part or <messageId>/addr, adds a child row of that message;
     * any other uri adds a pdu row.
     */
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        ContentValues row = new ContentValues(values);
        if (path.size() == 2) {
            row.put("part".equals(path.get(1)) ? "mid" : "msg_id", Long.valueOf(path.get(0)));
            // The file name comes from the nanosecond clock; the file itself is only written when
            // a stream is opened on the part's uri.
            final File data = new File(getContext().getFilesDir(), "PART_" + System.nanoTime());
            if ("part".equals(path.get(1))) {
                // as the phone's provider: each part's data goes to a file of its own, written through its uri
                row.put("_data", data.getPath());
            }
            long id = db.insert(path.get(1), null, row);
            if ("part".equals(path.get(1))) {
                Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(Uri.parse("content://mms/part/" + id),
                        new Supplier<OutputStream>() {
                            public OutputStream get() {
                                try {
                                    return new FileOutputStream(data);
                                } catch (FileNotFoundException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        });
            }
            return Uri.parse("content://mms/" + ("part".equals(path.get(1)) ? "part/" + id : path.get(0) + "/addr/" + id));
        }
        if (!row.containsKey("msg_box")) {
            row.put("msg_box", Integer.valueOf(path.isEmpty() ? 1 : Math.max(1, BOXES.indexOf(path.get(0)))));
        }
        return Uri.parse("content://mms/" + db.insert("pdu", null, row));
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] target = target(uri, selection);
        String limit = null;
        // A " limit " tail in the sort order becomes the query limit: "date DESC limit 1" becomes
        // order "date DESC" with limit "1". The match is case-sensitive, so " LIMIT " stays in the
        // order.
        if (order != null && order.contains(" limit ")) {
            limit = order.substring(order.indexOf(" limit ") + 7).trim();
            order = order.substring(0, order.indexOf(" limit "));
        }
        return db.query(target[0], projection, target[1], args, null, null, order, limit);
    }

    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] target = target(uri, selection);
        return db.update(target[0], values, target[1], args);
    }

    public int delete(Uri uri, String selection, String[] args) {
        String[] target = target(uri, selection);
        return db.delete(target[0], target[1], args);
    }

    public String getType(Uri uri) {
        return null;
    }
}
