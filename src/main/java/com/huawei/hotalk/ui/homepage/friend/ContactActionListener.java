/*
 * Handles a choice from one contact's long-press menu: item indexes 0 to 4 call, message, send a
 * card to, edit or delete the stored contact through static ContactsActivity helpers, using the
 * activity held by the owning long-click listener.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

import com.huawei.hotalk.logic.model.ContactRecord;

final class ContactActionListener implements android.content.DialogInterface.OnClickListener {

    ContactActionListener(ContactLongClickListener longClickListener, ContactRecord record) {
        super();
        owner = longClickListener;
        contact = record;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // Indexes must follow the dialog's item order; any other index does nothing.
        if (which == 0) {
            ContactsActivity.callContact(owner.activity, contact);
        } else if (which == 1) {
            ContactsActivity.sendMessageTo(owner.activity, contact);
        } else if (which == 2) {
            ContactsActivity.sendContactCard(owner.activity, contact);
        } else if (which == 3) {
            ContactsActivity.editContact(owner.activity, contact);
        } else if (which == 4) {
            ContactsActivity.deleteContact(owner.activity, contact);
        }       
    }

    private ContactLongClickListener owner;
    private final ContactRecord contact;
}
