package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

import com.huawei.hotalk.logic.model.ContactRecord;

final class ContactFieldListener implements android.content.DialogInterface.OnClickListener {

    ContactFieldListener(ContactsActivity contactsActivity, ContactRecord record, String phoneList[]) {
        super();
        activity = contactsActivity;
        contact = record;
        phones = phoneList;
    }

    /**
     * which indexes phones, so phoneList must be in the same order as the dialog items. The alias is
     * null when that number has no entry.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        String alias = (String) contact.aliases.get(phones[which]);
        ContactsActivity.openChat(activity, alias, phones[which]);
    }

    private ContactsActivity activity;
    private final ContactRecord contact;
    private final String phones[];
}
