package com.huawei.hotalk.contactedit.ui;

import android.accounts.Account;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Takes the choices the contact editor sends: 1000 carries the chosen Account, 1001 the list of
 * chosen group names.
 */
final class EditContactHandler extends Handler {

    private final EditContactActivity activity;

    EditContactHandler(EditContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1000:
            activity.setAccount((Account) msg.obj);
            break;
        case 1001:
            activity.setGroups((ArrayList) msg.obj);
            break;
        default:
            break;
        }
    }
}
