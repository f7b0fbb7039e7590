package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

/**
 * Long-click handler for a message row. It opens a menu titled chat_text_title with delete,
 * forward and detail items, and hands the choice to MessageMenuClickListener with the message, row
 * view and position.
 */
final class MessageLongClickListener implements View.OnLongClickListener {
    final GroupChatActivity activity;
    private final OutboxMessage message;
    private final int position;
    private final View view;

    MessageLongClickListener(GroupChatActivity activity, OutboxMessage message, View view, int position) {
        this.activity = activity;
        this.message = message;
        this.view = view;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(final View view) {
        // Within 1800 ms of lastClickTime the menu is not shown, but the long click is still
        // consumed; this handler never updates lastClickTime.
        if (System.currentTimeMillis() - this.activity.lastClickTime >= 1800) {
            new SolnoraDialogBuilder(this.activity).setTitleRes(R.string.chat_text_title).setItemsList(new String[]{this.activity.getString(R.string.delete_string), this.activity.getString(R.string.chat_forward), this.activity.getString(R.string.chat_detail)},
                    new MessageMenuClickListener(MessageLongClickListener.this, this.message, this.view, this.position)).create().show();
        }
        return true;
    }
}
