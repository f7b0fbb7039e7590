/*
 * Responds to what 2222 after the message pager changes screen. It refreshes the current contact
 * for that screen and then processes the message shown there, logging the screen index.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.MessageItem;

final class QuickReplyScrollHandler extends Handler {
    private QuickReplyActivity activity;

    QuickReplyScrollHandler(QuickReplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 2222:
                int currentScreen = this.activity.contentScrollLayout.getCurrentScreen();
                // The refresh runs even when messages is null or the screen is past the end.
                // processMessage runs only for a valid screen, counting from the list's end, so
                // screen 0 is the last item.
                this.activity.refreshCurrentContact2(this.activity.messages, currentScreen);
                if (this.activity.messages != null && this.activity.messages.size() > currentScreen) {
                    this.activity.processMessage((MessageItem) this.activity.messages.get((this.activity.messages.size() - 1) - currentScreen));
                }
                Logger.log("QuickReplyActivity", "MESSAGE_CHANGE currentScreen " + currentScreen);
                break;
            default:
                break;
        }
    }
}
