/*
 * Confirm-button handler that removes the friend entries collected when the dialog was built, then
 * leaves edit mode; removal runs first, while the activity is still in edit mode.
 */
package com.huawei.hotalk.ui.chat;

import android.content.DialogInterface;

import java.util.ArrayList;

final class DeleteMessagesConfirmListener implements DialogInterface.OnClickListener {

    private RecommendDeleteClickListener owner;
    
    private final ArrayList messages;
    
    DeleteMessagesConfirmListener(RecommendDeleteClickListener owner, ArrayList messages) {
        this.owner = owner;
        this.messages = messages;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.activity.removeFriends(messages);
        owner.activity.exitEditMode();
    }
}
