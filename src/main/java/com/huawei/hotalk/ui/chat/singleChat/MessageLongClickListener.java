/*
 * Long-press handler for a chat row that opens the message menu through the static
 * showMessageMenu. Along with a menu code it passes the row's view, item, position and the shared
 * message list. Presses that come within 1800 ms of lastActionTime open nothing.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.MessageItem;

import java.util.ArrayList;

/**
 * Long-press handler that picks the first int passed to showMessageMenu from the item's type,
 * direction, subtype, validity and list position.
 */
final class MessageLongClickListener implements View.OnLongClickListener {

    private final MessageItem item;
    private final int position;
    private final View deleteView;
    private final ArrayList messageList;
    private SingleChatActivity activity;

    MessageLongClickListener(SingleChatActivity activity, MessageItem item, int position, View deleteView, ArrayList messageList) {
        this.activity = activity;
        this.item = item;
        this.position = position;
        this.deleteView = deleteView;
        this.messageList = messageList;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Ignore long clicks that come too soon after the last action.
        if (System.currentTimeMillis() - this.activity.lastActionTime >= 1800) {
            Logger.log("SingleChatActivity", "item.status=" + this.item.type);
            // Type 0 items use codes 1, 3 or 5: position 1 gives 1, an invalid item or position 2
            // gives 3, and anything else gives 5.
            if (this.item.type == 0) {
                if (this.position == 1) {
                    SingleChatActivity.showMessageMenu(this.activity, 1, this.deleteView, this.item, this.position, this.messageList);
                } else if (!this.item.valid || 2 == this.position) {
                    SingleChatActivity.showMessageMenu(this.activity, 3, this.deleteView, this.item, this.position, this.messageList);
                } else {
                    SingleChatActivity.showMessageMenu(this.activity, 5, this.deleteView, this.item, this.position, this.messageList);
                }
            } else if (this.item.direction != 0) {
                // For a type other than 0 with a direction other than 0, subtype 5 follows the
                // same pattern but with 2 in place of 1. Example: type 1, direction 1, subtype 5,
                // valid, position 4 gives code 5.
                if (this.item.direction != 0 && 5 == this.item.subtype) {
                    if (this.position == 1) {
                        SingleChatActivity.showMessageMenu(this.activity, 2, this.deleteView, this.item, this.position, this.messageList);
                    } else if (!this.item.valid || 2 == this.position) {
                        SingleChatActivity.showMessageMenu(this.activity, 3, this.deleteView, this.item, this.position, this.messageList);
                    } else {
                        SingleChatActivity.showMessageMenu(this.activity, 5, this.deleteView, this.item, this.position, this.messageList);
                    }
                } else if (this.item.direction == 0 || !(3 == this.item.subtype || 1 == this.item.subtype || 2 == this.item.subtype)) {
                } else {
                    // Subtypes 1, 2 and 3 use the 1, 3, 5 pattern; any other subtype besides 5
                    // opens no menu, so direction 1 with subtype 4 shows nothing.
                    if (this.position == 1) {
                        SingleChatActivity.showMessageMenu(this.activity, 1, this.deleteView, this.item, this.position, this.messageList);
                    } else if (!this.item.valid || 2 == this.position) {
                        SingleChatActivity.showMessageMenu(this.activity, 3, this.deleteView, this.item, this.position, this.messageList);
                    } else {
                        SingleChatActivity.showMessageMenu(this.activity, 5, this.deleteView, this.item, this.position, this.messageList);
                    }
                }
            } else if (this.position == 1) {
                // For direction 0 items of a type other than 0, position 1 gives code 0, subtype 5
                // or 6 gives 4, and anything else gives 3, with no validity check.
                SingleChatActivity.showMessageMenu(this.activity, 0, this.deleteView, this.item, this.position, this.messageList);
            } else if (this.item.subtype == 5 || this.item.subtype == 6) {
                SingleChatActivity.showMessageMenu(this.activity, 4, this.deleteView, this.item, this.position, this.messageList);
            } else {
                SingleChatActivity.showMessageMenu(this.activity, 3, this.deleteView, this.item, this.position, this.messageList);
            }
        }
        // The long press is consumed every time, including presses that opened no menu, so no
        // click follows it.
        return true;
    }
}
