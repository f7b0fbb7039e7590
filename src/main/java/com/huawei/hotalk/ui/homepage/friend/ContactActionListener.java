package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

import com.huawei.hotalk.logic.model.ContactRecord;

final class ContactActionListener implements android.content.DialogInterface.OnClickListener {

    ContactActionListener(ContactLongClickListener longClickListener, ContactRecord record) {
        super();
        owner = longClickListener;
        contact = record;
    }

    /**
     * Item indices 0 to 4 each map to one action on this contact, so this order must match the
     * dialog items. Other indices are ignored.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            ContactsActivity.access$3200(owner.activity, contact);
        } else if (i == 1) {
            ContactsActivity.access$4300(owner.activity, contact);
        } else if (i == 2) {
            ContactsActivity.access$4700(owner.activity, contact);
        } else if (i == 3) {
            ContactsActivity.access$5100(owner.activity, contact);
        } else if (i == 4) {
            ContactsActivity.access$5300(owner.activity, contact);
        }       
    }

    private ContactLongClickListener owner;
    private final ContactRecord contact;
}
