package com.huawei.hotalk.contactedit.ui;

import android.os.Handler;
import android.os.Message;

import com.huawei.hotalk.logic.contact.LocalContactCache;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handler of AddContactActivity. Message 0 reads the phone book again and refreshes the list,
 * the search field and the letter bar.
 */
final class ConnectionTask extends Handler {
    private AddContactActivity activity;

    ConnectionTask(AddContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what != 0 || activity.isFinishing()) {
            return;
        }
        LocalContactCache manager = LocalContactCache.getInstance(activity.appContext);
        // loads the phone book the first time; later calls keep the cache
        manager.loadContacts();
        ArrayList contacts = (ArrayList) manager.getContacts();
        Collections.sort(contacts);
        activity.contacts = contacts;
        activity.adapter.setItems(contacts);
        AddContactActivity.initSearchInput(activity);
        AddContactActivity.refreshFastSearchBar(activity);
    }
}
