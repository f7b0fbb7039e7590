/*
 * Dispatches a tap in the message's context dialog to static helpers on SingleChatActivity,
 * choosing by the tapped index relative to twice the size of items. The message, anchor view and
 * list position captured at construction are passed on to the menu actions and the detail view.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

import java.util.ArrayList;

final class MenuItemClickListener implements DialogInterface.OnClickListener {
    private SingleChatActivity activity;
    /**
     * The list is kept by reference, so its size is read at click time. If the list changes after
     * the dialog is built, the index boundaries shift with it.
     */
    private final ArrayList     items;
    private final MessageItem   message;
    private final int           position;
    private final View          anchor;

    MenuItemClickListener(SingleChatActivity singleChatActivity, ArrayList items2, MessageItem item, View v, int i) {
        activity = singleChatActivity;
        items = items2;
        message = item;
        anchor = v;
        position = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton) {
        // With 3 items, indexes 0–5 go to handlePhoneItem and 6–8 to handleMenuAction with 0, 1, 2. Index 9
        // goes to showMessageDetail, and 10 or more does nothing. Negative indexes also take the first
        // branch.
        if (whichButton < items.size() * 2) {
            SingleChatActivity.handlePhoneItem(activity, whichButton, items);
        } else if (whichButton == items.size() * 2) {
            SingleChatActivity.handleMenuAction(activity, 0, message, anchor, position);
        } else if (whichButton == items.size() * 2 + 1) {
            SingleChatActivity.handleMenuAction(activity, 1, message, anchor, position);
        } else if (whichButton == items.size() * 2 + 2) {
            SingleChatActivity.handleMenuAction(activity, 2, message, anchor, position);
        } else if (whichButton == items.size() * 2 + 3) {
            SingleChatActivity.showMessageDetail(activity, message);
        }
    }
}
