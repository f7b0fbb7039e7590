/*
 * Click listener that consumes a click without doing anything, so a view can take taps that have
 * no effect.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

final class EmptyClickListener implements View.OnClickListener {
    private BroadcastChatActivity activity;

    EmptyClickListener(BroadcastChatActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        // ignore empty operation
    }
}
