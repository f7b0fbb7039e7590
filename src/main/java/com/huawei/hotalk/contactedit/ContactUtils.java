package com.huawei.hotalk.contactedit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

/**
 * Small helpers of the contact editor.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    /**
     * The aggregate contact a raw contact belongs to, or -1 when the raw contact is not in the
     * provider (a new one has a negative id).
     */
    public static long getContactId(ContentResolver resolver, long rawContactId) {
        long contactId = -1;
        if (rawContactId <= 0) {
            return contactId;
        }
        Cursor cursor = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * True when the text holds at least one visible character.
     */
    public static boolean isGraphicText(String text) {
        return text != null && TextUtils.isGraphic(text);
    }
}
