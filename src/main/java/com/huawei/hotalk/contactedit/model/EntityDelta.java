package com.huawei.hotalk.contactedit.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One raw contact being edited: its raw_contacts row and its data rows, each a ValuesDelta that
 * keeps the values read from the contacts provider beside the changes made since. buildDiff turns
 * the changes into provider operations.
 */
public final class EntityDelta {

    private static final String[] RAW_CONTACT_PROJECTION = new String[] {
            RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE
    };

    private static final String[] DATA_PROJECTION = new String[] {
            Data._ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY,
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
            Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
            Data.DATA14, Data.DATA15
    };

    /**
     * The raw_contacts row.
     */
    private final ValuesDelta values;

    /**
     * Mimetype to ArrayList of ValuesDelta, in the order read or added.
     */
    private final HashMap entries = new HashMap();

    /**
     * Mimetypes in the order their first entry came.
     */
    private final ArrayList mimeTypes = new ArrayList();

    public EntityDelta(ValuesDelta values) {
        this.values = values;
    }

    /**
     * Reads a raw contact and its data rows. Null when the provider has no such raw contact.
     */
    public static EntityDelta load(ContentResolver resolver, long rawContactId) {
        EntityDelta entity = null;
        Cursor cursor = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                RAW_CONTACT_PROJECTION, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                ContentValues rawValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, rawValues);
                entity = new EntityDelta(ValuesDelta.fromBefore(rawValues));
            }
        } finally {
            cursor.close();
        }
        if (entity == null) {
            return null;
        }
        cursor = resolver.query(Data.CONTENT_URI, DATA_PROJECTION, Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(rawContactId) }, Data._ID);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    dataRowToValues(cursor, row);
                    entity.addEntry(ValuesDelta.fromBefore(row));
                }
            } finally {
                cursor.close();
            }
        }
        return entity;
    }

    private static void dataRowToValues(Cursor cursor, ContentValues values) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String key = cursor.getColumnName(i);
            if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                values.put(key, cursor.getBlob(i));
            } else {
                values.put(key, cursor.getString(i));
            }
        }
    }

    /**
     * The raw_contacts row.
     */
    public ValuesDelta getValues() {
        return values;
    }

    public void addEntry(ValuesDelta entry) {
        String mimeType = entry.getAsString(Data.MIMETYPE);
        ArrayList list = (ArrayList) entries.get(mimeType);
        if (list == null) {
            list = new ArrayList();
            entries.put(mimeType, list);
            mimeTypes.add(mimeType);
        }
        list.add(entry);
    }

    /**
     * Entries of the mimetype, deleted ones included; null when there are none.
     */
    public ArrayList getMimeEntries(String mimeType) {
        return (ArrayList) entries.get(mimeType);
    }

    /**
     * Like getMimeEntries, but an empty list when there are none.
     */
    public ArrayList getEntries(String mimeType) {
        ArrayList list = (ArrayList) entries.get(mimeType);
        return list != null ? list : new ArrayList();
    }

    public boolean containsMimeType(String mimeType) {
        ArrayList list = (ArrayList) entries.get(mimeType);
        return list != null && list.size() > 0;
    }

    /**
     * The first entry of the mimetype that is not deleted, or null.
     */
    public ValuesDelta getEntry(String mimeType) {
        for (Iterator it = getEntries(mimeType).iterator(); it.hasNext();) {
            ValuesDelta entry = (ValuesDelta) it.next();
            if (entry.isValid()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The entry marked primary, else the first one that is not deleted, or null.
     */
    public ValuesDelta getPrimaryEntry(String mimeType) {
        for (Iterator it = getEntries(mimeType).iterator(); it.hasNext();) {
            ValuesDelta entry = (ValuesDelta) it.next();
            Integer primary = entry.getAsInteger(Data.IS_PRIMARY);
            if (entry.isValid() && primary != null && primary.intValue() != 0) {
                return entry;
            }
        }
        return getEntry(mimeType);
    }

    /**
     * Appends the operations that write the changes to the contacts provider: an insert of the
     * raw contact when it is new, then inserts, updates and deletes of its data rows. Entries that
     * were added from a template and never filled are left out.
     */
    public void buildDiff(ArrayList ops) {
        int rawContactIndex = -1;
        if (values.isInsert()) {
            rawContactIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValues(values.getChanges()).build());
        }
        Long rawContactId = values.getAsLong(RawContacts._ID);
        for (Iterator types = mimeTypes.iterator(); types.hasNext();) {
            for (Iterator it = getEntries((String) types.next()).iterator(); it.hasNext();) {
                ValuesDelta entry = (ValuesDelta) it.next();
                if (entry.isInsert()) {
                    if (entry.fromTemplate) {
                        continue;
                    }
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(Data.CONTENT_URI).withValues(entry.getChanges());
                    if (rawContactIndex >= 0) {
                        builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
                    } else {
                        builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
                    }
                    ops.add(builder.build());
                } else if (entry.isDelete()) {
                    ops.add(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(Data.CONTENT_URI, entry.getAsLong(Data._ID)))
                            .build());
                } else if (entry.isUpdate()) {
                    ops.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(Data.CONTENT_URI, entry.getAsLong(Data._ID)))
                            .withValues(entry.getChanges()).build());
                }
            }
        }
    }

    /**
     * One row of the contacts provider: the values read from it (before) and the values set since
     * (after). A deleted row has no after; a new row has no before and a temporary negative _id.
     */
    public static final class ValuesDelta {

        private static long nextInsertId = -1;

        private ContentValues before;

        private ContentValues after;

        private boolean fromTemplate;

        private ValuesDelta() {
        }

        public static ValuesDelta fromBefore(ContentValues before) {
            ValuesDelta entry = new ValuesDelta();
            entry.before = before;
            entry.after = new ContentValues();
            return entry;
        }

        public static ValuesDelta fromAfter(ContentValues after) {
            ValuesDelta entry = new ValuesDelta();
            entry.after = after;
            after.put(BaseColumns._ID, nextInsertId--);
            return entry;
        }

        private ContentValues valuesFor(String key) {
            if (after != null && after.containsKey(key)) {
                return after;
            }
            if (before != null && before.containsKey(key)) {
                return before;
            }
            return null;
        }

        public String getAsString(String key) {
            ContentValues source = valuesFor(key);
            return source != null ? source.getAsString(key) : null;
        }

        public Long getAsLong(String key) {
            ContentValues source = valuesFor(key);
            return source != null ? source.getAsLong(key) : null;
        }

        public Integer getAsInteger(String key) {
            ContentValues source = valuesFor(key);
            return source != null ? source.getAsInteger(key) : null;
        }

        public byte[] getAsByteArray(String key) {
            ContentValues source = valuesFor(key);
            return source != null ? source.getAsByteArray(key) : null;
        }

        /**
         * False once the row is marked deleted.
         */
        public boolean isValid() {
            return after != null;
        }

        public void markDeleted() {
            after = null;
        }

        /**
         * Marks a row added only to give an editor something to show; such a row is not inserted.
         */
        public void setFromTemplate(boolean fromTemplate) {
            this.fromTemplate = fromTemplate;
        }

        private ContentValues ensureAfter() {
            if (after == null) {
                after = new ContentValues();
            }
            return after;
        }

        public void put(String key, String value) {
            ensureAfter().put(key, value);
        }

        public void put(String key, int value) {
            ensureAfter().put(key, value);
        }

        public void put(String key, byte[] value) {
            ensureAfter().put(key, value);
        }

        boolean isInsert() {
            return before == null && after != null;
        }

        boolean isDelete() {
            return before != null && after == null;
        }

        /**
         * True when some value set since differs from the one read.
         */
        boolean isUpdate() {
            if (before == null || after == null) {
                return false;
            }
            for (String key : after.keySet()) {
                Object newValue = after.get(key);
                Object oldValue = before.get(key);
                if (newValue instanceof byte[] || oldValue instanceof byte[]) {
                    if (!(newValue instanceof byte[] && oldValue instanceof byte[]
                            && Arrays.equals((byte[]) newValue, (byte[]) oldValue))) {
                        return true;
                    }
                } else if (newValue == null ? oldValue != null
                        : oldValue == null || !String.valueOf(newValue).equals(String.valueOf(oldValue))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The values set since, without the _id.
         */
        ContentValues getChanges() {
            ContentValues changes = new ContentValues(after);
            changes.remove(BaseColumns._ID);
            return changes;
        }
    }
}
