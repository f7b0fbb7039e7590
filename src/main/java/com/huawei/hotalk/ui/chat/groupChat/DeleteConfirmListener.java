/*
 * Runs when the user confirms deleting one chat message. When a row view is given, it removes the
 * message from the activity's adapter and redraws the list on success. It then updates the message
 * status through ChatManager and deletes the stored MMS for messages with attempts 2. It calls
 * refreshAfterDelete when CommonUtil.isMessageOwnedBy returns true. Finally it recomputes the
 * adapter's latest-message fields so they no longer point at the removed entry.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;

import dalvik.system.VMRuntime;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final OutboxMessage message;
    private final View view;
    private DeleteMenuLongClickListener host;

    DeleteConfirmListener(DeleteMenuLongClickListener host, OutboxMessage message, View view) {
        this.host = host;
        this.message = message;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int type) {
        int codeTmp = message.code;
        boolean isNowMessage = CommonUtil.isMessageOwnedBy(host.activity.ownerId, codeTmp, 0);
        boolean removed = false;

        if (view != null) {
            if (view.getTag() != null) {
                int position = -1;

                // If the tag is not an Integer, the cast fails, the error is printed and -1 is
                // passed on; removeMessage matches this value against message codes.
                try {
                    Integer pos = (Integer) view.getTag();
                    position = pos.intValue();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // Only messages with attempts 0 or above are removed from the adapter, and the list
                // is redrawn only when that removal succeeded.
                if (message.attempts > 0) {
                    host.activity.ensureAdapter();
                    removed = host.activity.adapterRef.get().removeMessage(position);
                } else if (message.attempts == 0) {
                    host.activity.ensureAdapter();
                    MessageListAdapter adapter = host.activity.adapterRef.get();
                    removed = adapter.removeMessage(position);
                }

                if (removed) {
                    host.activity.ensureAdapter();
                    MessageListAdapter adapter = host.activity.adapterRef.get();
                    adapter.notifyDataSetChanged();
                }
            }

            // Asks the Dalvik runtime to clear soft references whenever a view was passed, even
            // one with no tag.
            VMRuntime.getRuntime().gcSoftReferences();
        }

        ChatManager.getInstance(host.activity).setMessageStatus(message.code, 1);

        // flags is the value handed to MmsHelper.deleteMessage after MmsHelper.init; the adapter
        // likewise matches attempts 1 and 2 messages by flags.
        if (message.attempts == 2) {
            MmsHelper.init(host.activity);
            MmsHelper.deleteMessage(message.flags);
        }

        if (isNowMessage) {
            GroupChatActivity.refreshAfterDelete(host.activity);
        }

        // Runs last on every path, so typeZeroMessage, typeOneMessage or latestMessage are rebuilt
        // from the list after the removal above.
        host.activity.ensureAdapter();
        MessageListAdapter adapter = host.activity.adapterRef.get();
        adapter.updateLatestMessages();
    }
}
