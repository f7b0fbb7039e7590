/*
 * Opens the phone dialer with the number chosen from a list of phone numbers.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class DialPhoneListener implements android.content.DialogInterface.OnClickListener {

    DialPhoneListener(ContactsActivity contactsActivity, String phoneList[]) {
        super();
        activity = contactsActivity;
        phones = phoneList;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // which indexes phones, so the array must follow the dialog items' order; ACTION_DIAL
        // fills in the number but leaves placing the call to the user.
        Uri uri = Uri.parse((new StringBuilder("tel:")).append(phones[which]).toString());
        Intent intent = new Intent("android.intent.action.DIAL", uri);
        activity.startActivity(intent);
    }

    private ContactsActivity activity;
    private final String phones[];
}
