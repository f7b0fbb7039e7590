/*
 * Routes a click in a message's options dialog by item index. The first two entries for each
 * element of items go to handlePhoneItem. The entry right after that block runs menu action 1, and
 * the one after it opens the message detail.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

import java.util.ArrayList;

final class SingleChatMenuListenerA implements DialogInterface.OnClickListener
{
    private SingleChatActivity activity;
    private final ArrayList items;
    private final MessageItem item;
    private final int position;
    private final View anchor;

    SingleChatMenuListenerA(SingleChatActivity activity,
            ArrayList items, MessageItem item,
            View anchor, int position) {
        this.activity = activity;
        this.items = items;
        this.item = item;
        this.anchor = anchor;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With three items, indexes 0–5 are phone entries, 6 runs action 1 and 7 shows the detail;
        // any higher index does nothing.
        if (which < items.size() * 2) {
            SingleChatActivity.handlePhoneItem(activity, which, items);
        } else if (which == items.size() * 2) {
            SingleChatActivity.handleMenuAction(activity, 1, item, anchor, position);
        } else if (which == items.size() * 2 + 1) {
            SingleChatActivity.showMessageDetail(activity, item);
        }
    }
}
