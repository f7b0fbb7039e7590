/*
 * Dialog button listener built from a ContactsClickListener; its onClick is empty, so a press
 * performs no action of its own.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class CreateGroupCancelListener implements android.content.DialogInterface.OnClickListener {

    CreateGroupCancelListener(ContactsClickListener clickListener) {
        super();
        owner = clickListener;
    }

    public void onClick(DialogInterface dialog, int which) {
    }

    private ContactsClickListener owner;
}
