package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class ContactsMenuListener implements android.content.DialogInterface.OnClickListener {

    ContactsMenuListener(ContactsActivity contactsActivity) {
        super();
        activity = contactsActivity;
    }

    /**
     * Positions 0 to 4 each map to one activity action, so this order must match the menu items.
     * Other indices are ignored.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0)
            ContactsActivity.access$7100(activity);
        else if (i == 1)
            ContactsActivity.access$7300(activity);
        else if (i == 2)
            ContactsActivity.access$2500(activity);
        else if (i == 3)
            ContactsActivity.access$2200(activity);
        else if (i == 4)
            ContactsActivity.access$2300(activity);
    }

    private ContactsActivity activity;
}
