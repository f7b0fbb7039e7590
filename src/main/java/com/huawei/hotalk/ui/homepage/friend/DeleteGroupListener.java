/*
 * Disbands the activity's current group through ContactGroupOperator once the dialog is confirmed,
 * then refreshes the contacts list.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

import com.solnora.R;
import com.huawei.hotalk.logic.contact.group.ContactGroupOperator;

final class DeleteGroupListener implements android.content.DialogInterface.OnClickListener {

    DeleteGroupListener(ContactsActivity contactsActivity) {
        super();
        activity = contactsActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        int ret = ContactGroupOperator.disbandGroup(activity.appContext, activity.currentGroupName);
        // 0 shows execution_fail and 1 refreshes; any other return value leaves the screen
        // unchanged with no message.
        if (ret == 0) {
            ContactsActivity.showToast(activity, activity.appContext.getString(R.string.execution_fail));
        } else if (ret == 1) {
            activity.refreshContacts();
        }
    }

    private ContactsActivity activity;
}
