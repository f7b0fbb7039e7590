/*
 * Closes the dialog that delivered the click, for any button index, and does nothing else; it is
 * built with the contacts activity.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class DismissDialogListener implements android.content.DialogInterface.OnClickListener {

    DismissDialogListener(ContactsActivity contactsActivity) {
        super();
        activity = contactsActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private ContactsActivity activity;
}
