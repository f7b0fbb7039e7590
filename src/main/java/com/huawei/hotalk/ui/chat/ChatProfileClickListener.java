/*
 * Opens the single-chat screen for a recommended contact when its profile area is tapped, passing
 * the id and the contact's owner field as the phone entry; taps are ignored while the activity is
 * in edit mode.
 */
package com.huawei.hotalk.ui.chat;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;

final class ChatProfileClickListener implements View.OnClickListener {

    private RecommendFriendActivity activity;
    private final String solnoraId;
    private final MessageItem contact;

    ChatProfileClickListener(RecommendFriendActivity activity, String solnoraId, MessageItem contact) {
        this.activity = activity;
        this.solnoraId = solnoraId;
        this.contact = contact;
    }

    @Override
    public final void onClick(View v) {
        if (activity.editMode) {
            return;
        }

        Bundle bd = new Bundle();
        // This key spelling differs from the one the contact card listener uses, so keep each
        // matched to its own target screen.
        bd.putString("solnora_id", solnoraId);
        bd.putString("phone", contact.owner);
        activity.launchActivity(SingleChatActivity.class, bd, false, 0, false);

    }
}
