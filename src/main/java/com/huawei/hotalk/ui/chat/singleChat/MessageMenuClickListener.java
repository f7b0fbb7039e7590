/*
 * Outside select mode, a tap is passed to a new VideoClickListener for the same message. In select
 * mode it does nothing, so that listener's selection toggling never runs from here.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageMenuClickListener implements View.OnClickListener {
    private SingleChatActivity activity;
    private final MessageItem  message;

    MessageMenuClickListener(SingleChatActivity singleChatActivity, MessageItem item) {
        activity = singleChatActivity;
        message = item;
    }

    @Override
    public final void onClick(View v) {
        if (!activity.deleteMode) {
            new VideoClickListener(activity, message).onClick(v);
        }
    }
}
