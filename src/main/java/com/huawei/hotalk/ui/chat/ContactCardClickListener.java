/*
 * Opens the contact card screen for a recommended friend's id when tapped, unless the recommend
 * activity is in edit mode, in which case the tap is ignored.
 */
package com.huawei.hotalk.ui.chat;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

final class ContactCardClickListener implements View.OnClickListener {

    private RecommendFriendActivity activity;
    private final String solnoraId;

    ContactCardClickListener(RecommendFriendActivity activity, String solnoraId) {
        this.activity = activity;
        this.solnoraId = solnoraId;
    }

    @Override
    public final void onClick(View v) {
        if (activity.editMode) {
            return;
        }

        Bundle contact_bd = new Bundle();
        // The key here is "solnoraId", not the "solnora_id" used for the chat screen.
        contact_bd.putString("solnoraId", solnoraId);

        // Same launchActivity arguments as the chat profile listener; only the target screen and
        // the bundle differ.
        activity.launchActivity(ContactCardActivity.class, contact_bd, false, 0, false);
    }
}
