/*
 * Row model built from one SMS cursor row: it reads id, type, address, body and date through the
 * supplied column indexes, builds the message's content URI, and looks the address up in
 * LocalContactCache for a rounded contact photo and nickname. Outgoing-folder rows take the
 * sim_local_address string as their name; others take the contact's nickname or, with no matching
 * contact, the raw address.
 */
package com.huawei.hotalk.ui.message;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.solnora.R;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.util.StringUtil;

public final class RecipientRow {
    final int type;
    final long timestamp;
    final String address;
    final String label;
    /**
     * True only for rows outside the outgoing folders that matched a contact.
     */
    final boolean contactFound;
    private Uri uri;
    final String displayName;
    final long id;
    /**
     * Set whenever a contact matches, outgoing rows included, because the lookup precedes the
     * folder check.
     */
    final Bitmap photo;
    private MessageListAdapter owner;

    public RecipientRow(MessageListAdapter msgListAdapter, Cursor cursor, SmsColumnIndexes smsColumnIndexes) {
        owner = msgListAdapter;
        id = cursor.getLong(smsColumnIndexes.idIndex);
        uri = ContentUris.withAppendedId(android.provider.Telephony.Sms.CONTENT_URI, id);
        type = cursor.getInt(smsColumnIndexes.typeIndex);
        address = cursor.getString(smsColumnIndexes.addressIndex);
        ContactRecord contactRecord = LocalContactCache.getInstance(owner.context).findContactByNumber(address);
        if (contactRecord != null) {
            photo = StringUtil.roundCorners(LocalContactCache.getInstance(owner.context).loadPhoto(contactRecord));
        } else {
            photo = null;
        }
        // isOutgoingFolder covers the outbox, sent, failed and queued types, so those rows name
        // the local side instead of the address.
        if (android.provider.Telephony.Sms.isOutgoingFolder(type)) {
            displayName = owner.context.getString(R.string.sim_local_address);
            contactFound = false;
            label = cursor.getString(smsColumnIndexes.bodyIndex);
            timestamp = cursor.getLong(smsColumnIndexes.dateIndex);
        } else {
            if (contactRecord == null) {
                displayName = address;
                contactFound = false;
            } else {
                displayName = contactRecord.nickname;
                contactFound = true;
            }
            label = cursor.getString(smsColumnIndexes.bodyIndex);
            timestamp = cursor.getLong(smsColumnIndexes.dateIndex);
        }
    }
}
