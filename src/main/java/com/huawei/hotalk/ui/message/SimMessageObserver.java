package com.huawei.hotalk.ui.message;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Calls refreshMessageList on every content change, self-changes included. Callbacks run on the thread of
 * the given handler.
 */
final class SimMessageObserver extends ContentObserver {
    
    private ManageSimMessages messages;
    
    SimMessageObserver(ManageSimMessages manageSimMessages, Handler handler) {
        super(handler);
        this.messages = manageSimMessages;
    }

    @Override
    public final void onChange(boolean selfChange) {
        ManageSimMessages.refreshMessageList(messages);
    }

}
