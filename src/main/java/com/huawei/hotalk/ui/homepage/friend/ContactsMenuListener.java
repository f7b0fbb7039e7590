/*
 * Handles the group menu of the contacts screen: item indexes 0 to 4 add members, remove members,
 * rename, delete or create a group through static ContactsActivity helpers.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class ContactsMenuListener implements android.content.DialogInterface.OnClickListener {

    ContactsMenuListener(ContactsActivity contactsActivity) {
        super();
        activity = contactsActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // Index order must match the dialog's item list; any index outside 0 to 4 is ignored.
        if (which == 0)
            ContactsActivity.addGroupMembers(activity);
        else if (which == 1)
            ContactsActivity.removeGroupMembers(activity);
        else if (which == 2)
            ContactsActivity.renameGroup(activity);
        else if (which == 3)
            ContactsActivity.deleteGroup(activity);
        else if (which == 4)
            ContactsActivity.createGroup(activity);
    }

    private ContactsActivity activity;
}
