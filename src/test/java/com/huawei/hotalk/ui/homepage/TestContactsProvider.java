/*
 * An in-memory SQLite contacts provider for the tests. onCreate() builds the raw_contacts,
 * data_rows and groups tables plus the contacts and data views. Each call then runs its URI
 * through target() to get a table, a row id and a mimetype, and where() turns those and the
 * caller's selection into one WHERE clause. Reads go to a table or view named by the first path
 * segment, while writes to data go to data_rows. Every change notifies observers of the URI it
 * came through.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The phone's contacts provider for the tests (Robolectric has none): raw contacts, their data
 * rows and groups in SQLite; contacts, phones and emails are views over them, one contact per raw
 * contact. A deleted raw contact is only marked, as the platform does.
 */
public class TestContactsProvider extends ContentProvider {

    /**
     * Mimetype values are kept in data_rows.mimetype; the name and phone rows feed the contacts
     * view.
     */
    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) gives a database held only in memory, so each provider instance starts
        // empty.
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        // The loop adds fifteen data columns, data1 to data15, with data15 the only BLOB.
        for (int i = 1; i <= 15; i++) {
            // TEXT, as the platform's: a number compares equal to its text
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        // contact_id is left empty here and set by insert() to the row's own _id.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                + " account_type TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0" + data + ")");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT,"
                + " deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1, system_id TEXT, notes TEXT)");
        // The display name is the name row's data1, or else its data2 and data3 joined: data2 "Li"
        // and data3 "Lei" give "Li Lei", and data2 "Li" alone gives "Li" after TRIM.
        String name = "(SELECT COALESCE(n.data1, TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, ''))) FROM data_rows n"
                + " WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "' LIMIT 1)";
        String firstPhone = "(SELECT p.data1 FROM data_rows p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + PHONE + "' LIMIT 1)";
        // A contact with no name row shows its first phone number. has_phone_number is 1 or 0, and
        // the other extra columns are constants. Raw contacts marked deleted are left out.
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, COALESCE(" + name + ", " + firstPhone + ") AS display_name,"
                + " COALESCE(" + name + ", " + firstPhone + ") AS sort_key, (" + firstPhone + " IS NOT NULL) AS has_phone_number,"
                + " 1 AS in_visible_group, r.starred AS starred, 0 AS photo_id, r.contact_id AS lookup, 0 AS times_contacted"
                + " FROM raw_contacts r WHERE r.deleted = 0");
        // The data view adds contact_id and display_name to each row; rows of a raw contact marked
        // deleted are left out.
        db.execSQL("CREATE VIEW data AS SELECT d.*, r.contact_id AS contact_id, c.display_name AS display_name"
                + " FROM data_rows d JOIN raw_contacts r ON d.raw_contact_id = r._id LEFT JOIN contacts c ON c._id = r.contact_id"
                + " WHERE r.deleted = 0");
        return true;
    }

    /** The table or view a path names, the row id it carries (or -1), and the mimetype it keeps to. */
    private String[] target(Uri uri) {
        // Examples: "data/phones" gives {data, null, PHONE}; "data/phones/7" gives id "7";
        // "data/12" gives id "12"; "contacts/3" gives {contacts, "3", null}. An empty path fails
        // at p.get(0).
        List<String> p = uri.getPathSegments();
        String table = p.get(0);
        String id = null;
        String mime = null;
        if ("data".equals(table) && p.size() > 1) {
            if ("phones".equals(p.get(1))) {
                mime = PHONE;
            } else if ("emails".equals(p.get(1))) {
                mime = EMAIL;
            }
            if (mime != null) {
                id = p.size() > 2 && p.get(2).matches("\\d+") ? p.get(2) : null;
            } else {
                id = p.get(1);
            }
        } else if (p.size() > 1 && p.get(1).matches("\\d+")) {
            id = p.get(1);
        }
        return new String[] {table, id, mime};
    }

    private static String where(String[] t, String selection, String idColumn) {
        // Starting with "1" lets every clause join with AND, and selects all rows when there is no
        // clause. For {data, "7", PHONE} and selection "data1 = ?", the result is "1 AND _id = 7
        // AND mimetype = 'vnd.android.cursor.item/phone_v2' AND (data1 = ?)". The parentheses keep
        // an OR in the selection from escaping the other clauses.
        StringBuilder sb = new StringBuilder("1");
        if (t[1] != null) {
            sb.append(" AND ").append(idColumn).append(" = ").append(Long.parseLong(t[1]));
        }
        if (t[2] != null) {
            sb.append(" AND mimetype = '").append(t[2]).append("'");
        }
        if (selection != null && selection.length() > 0) {
            sb.append(" AND (").append(selection).append(")");
        }
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = target(uri);
        // contacts/<id>/<more> is a photo request; WHERE 0 returns a cursor with a data15 column
        // and no rows.
        if ("contacts".equals(t[0]) && uri.getPathSegments().size() > 2) {
            // a contact's photo: none kept
            return db.rawQuery("SELECT NULL AS data15 WHERE 0", null);
        }
        // The first path segment is used directly as the table or view name, and the row id is
        // matched against _id.
        Cursor c = db.query(t[0], projection, where(t, selection, "_id"), args, null, null, sortOrder);
        // The notification URI lets cursor observers see the notifyChange() calls made by the
        // writes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        // The data view cannot take writes, so they go to data_rows.
        String table = "data".equals(t[0]) ? "data_rows" : t[0];
        // The copy leaves the caller's values unchanged when the mimetype is added.
        ContentValues v = new ContentValues(values);
        if (t[2] != null) {
            v.put("mimetype", t[2]);
        }
        // Naming account_name as the null-column hack lets a raw contact be inserted from empty
        // values.
        long id = db.insert(table, "raw_contacts".equals(table) ? "account_name" : null, v);
        // Each raw contact is its own contact: raw id 5 gets contact_id 5, so its contacts view
        // row has _id 5.
        if ("raw_contacts".equals(table)) {
            ContentValues own = new ContentValues();
            own.put("contact_id", id);
            db.update(table, own, "_id = " + id, null);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the given URI; a failed insert gives -1.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri);
        String table = "data".equals(t[0]) ? "data_rows" : t[0];
        int n = db.update(table, values, where(t, selection, "_id"), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        int n;
        // Raw contacts and groups are only marked deleted. The views hide marked raw contacts, but
        // groups are read straight from the table and keep them, so callers filter on deleted.
        if ("raw_contacts".equals(t[0]) || "groups".equals(t[0])) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            n = db.update(t[0], deleted, where(t, selection, "_id"), args);
        } else if ("contacts".equals(t[0])) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            // A contact id is matched against contact_id, which equals the raw contact id, so the
            // single raw contact behind it is marked.
            n = db.update("raw_contacts", deleted, where(t, selection, "contact_id"), args);
        } else {
            // Every other path, data included, removes data_rows rows outright.
            n = db.delete("data_rows", where(t, selection, "_id"), args);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
