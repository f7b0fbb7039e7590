/*
 * Timer task that calls ContactsActivity.reloadPhoneBook for its activity, on the Timer's thread
 * rather than the UI thread.
 */
package com.huawei.hotalk.ui.homepage.friend;

import java.util.TimerTask;

final class ContactsRefreshTask extends TimerTask {

    ContactsRefreshTask(ContactsActivity contactsActivity) {
        super();
        activity = contactsActivity;
    }

    public void run() {
        ContactsActivity.reloadPhoneBook(activity);
    }

    private ContactsActivity activity;
}
