/*
 * Deletes a contact from the platform contacts provider once its dialog is confirmed, then
 * refreshes the contacts list or reports failure.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;
import android.net.Uri;

import com.solnora.R;
import com.huawei.hotalk.logic.model.ContactRecord;

final class DeleteContactListener implements android.content.DialogInterface.OnClickListener {

    DeleteContactListener(ContactsActivity contactsActivity, ContactRecord record) {
        super();
        activity = contactsActivity;
        contact = record;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Builds the RawContacts URI with a caller_is_syncadapter query appended as raw text, then
        // deletes every raw contact row whose contact_id equals the record's hash, so several rows
        // can go in one call.
        StringBuffer uriString = new StringBuffer(android.provider.ContactsContract.RawContacts.CONTENT_URI.toString());
        uriString.append("?");
        uriString.append("caller_is_syncadapter");
        uriString.append(" = true");
        Uri uri = Uri.parse(uriString.toString());
        StringBuffer where = new StringBuffer("contact_id = ");
        where.append(contact.hash);
        int count = activity.appContext.getContentResolver().delete(uri, where.toString(), null);
        if (count <= 0) {
            ContactsActivity.showToast(activity,activity.appContext.getString(R.string.execution_fail));
        } else {
            activity.refreshContacts();
        }
    }

    private ContactsActivity activity;
    private final ContactRecord contact;
}
