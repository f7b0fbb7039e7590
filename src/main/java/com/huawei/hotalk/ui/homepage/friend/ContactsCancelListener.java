/*
 * Dialog button listener for the contacts screen whose onClick is empty, so a press adds no action
 * of its own.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class ContactsCancelListener implements android.content.DialogInterface.OnClickListener {

    ContactsCancelListener(ContactsActivity contactsActivity) {
        super();
        activity = contactsActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
    }

    private ContactsActivity activity;
}
