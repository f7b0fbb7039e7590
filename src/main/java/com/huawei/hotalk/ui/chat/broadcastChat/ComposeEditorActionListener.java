/*
 * Sends the typed text as a new MessageItem when the editor action id is 4, then clears the field
 * and hides the input method. Blank or whitespace-only text returns true, so the action is
 * consumed without sending. With non-blank text, any other action id returns false and default
 * handling continues.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.KeyEvent;
import android.widget.TextView;

import com.huawei.hotalk.logic.model.MessageItem;

final class ComposeEditorActionListener implements TextView.OnEditorActionListener {
    private BroadcastChatActivity activity;

    ComposeEditorActionListener(BroadcastChatActivity broadcastChatActivity) {
        this.activity = broadcastChatActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = true;
        String charSequence = textView.getText().toString();
        if (!"".equals(charSequence.trim())) {
            if (4 != actionId) {
                handled = false;
            } else {
                MessageItem messageItem = new MessageItem(1, 1, 1, charSequence, System.currentTimeMillis(), null, null, null, null);
                this.activity.dispatchMessage(messageItem);
                textView.setText("");
                this.activity.toggleInputMethod(false, false);
                handled = true;
            }
        }
        return handled;
    }
}
