/*
 * Routes a click in a message's options dialog by item index: phone entries first, then copy text,
 * menu actions 0 and 1, a fourth slot, and the message detail. The fourth slot depends on the
 * message: for direction 1 it resends the SMS, otherwise it runs menu action 2. A resend marks the
 * item, asks SmsFacade to resend the row, reloads and redraws the list, sends the text again, and
 * caches the item under its threadId in the activity's pendingMessages.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.logic.model.MessageItem;

import java.util.ArrayList;

final class SingleChatMenuListenerD implements DialogInterface.OnClickListener {
    private SingleChatActivity activity;
    private final ArrayList items;
    private final MessageItem item;
    private final int position;
    private final View anchor;

    SingleChatMenuListenerD(final SingleChatActivity activity,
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
        // With one item, indexes 0–1 are phone entries, 2 copies, 3 and 4 run actions 0 and 1, 5
        // is the resend-or-action-2 slot and 6 shows the detail.
        if (which < items.size() * 2) {
            SingleChatActivity.handlePhoneItem(activity, which, items);
        } else if (which == items.size() * 2) {
            activity.clipboardManager.setText(item.text);
        } else if (which == items.size() * 2 + 1) {
            SingleChatActivity.handleMenuAction(activity, 0, item, anchor, position);
        } else if (which == items.size() * 2 + 2) {
            SingleChatActivity.handleMenuAction(activity, 1, item, anchor, position);
        } else if (which == items.size() * 2 + 3) {
            // Only direction 1 gets the resend path; every other direction falls through to action
            // 2 in the same menu slot.
            if (item.direction == 1) {
                item.subtype = 1;
                // Marked as sending again, as resendMessage does for an SMS row (whose row id
                // the item keeps in threadId).
                SmsFacade.getInstance(
                        activity.getApplicationContext());
                SmsFacade.resendSms(
                                item.threadId);
                // The list is reloaded, then the adapter takes the item's new status and redraws,
                // all before the text is handed to sendSms.
                activity.reloadMessages();
                ((ChatMessageAdapter) activity.adapterRef.get()).updateMessageStatusFrom(item);
                ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                // The message URI is GlobalState.smsUri with the threadId appended as text; for
                // example, threadId 42 adds "42" to the end of that base.
                Uri smsUri = Uri.parse(GlobalState.smsUri
                        + item.threadId);
                activity.sendSms(item.text,
                        smsUri == null ? null : smsUri.toString(),
                        null);
                 //缓存该消息
                activity.pendingMessages.put(item.threadId, item);
            } else {
                SingleChatActivity.handleMenuAction(activity, 2, item, anchor, position);
            }

        } else if (which == items.size() * 2 + 4) {
            SingleChatActivity.showMessageDetail(activity, item);
        }
    }
}
