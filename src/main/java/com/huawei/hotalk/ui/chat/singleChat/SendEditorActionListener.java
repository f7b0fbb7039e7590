/*
 * Editor-action handler for the chat input that turns the send action into a new MessageItem and
 * passes it to the activity's sendMessage.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.huawei.hotalk.logic.model.MessageItem;

final class SendEditorActionListener implements TextView.OnEditorActionListener {
    private SingleChatActivity activity;

    SendEditorActionListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Blank input and a sent message are consumed here.
        boolean handled = true;
        String s = v.getText().toString();
        // Whitespace-only text skips everything and returns true, so the action is consumed
        // without sending.
        if (!"".equals(s.trim())) {
            // The untrimmed text is sent, the box is cleared, and
            // the event is consumed.
            if (EditorInfo.IME_ACTION_SEND == actionId) {
                MessageItem message = new MessageItem(1, 1, 1, s, System.currentTimeMillis(), this.activity.solnoraId, null, null, null);
                this.activity.sendMessage(message);
                v.setText("");
                SingleChatActivity.updateInputState(this.activity, false, false);
                handled = true;
            } else {
                // Non-blank text with any other action returns false, leaving that action to the
                // default handling.
                handled = false;
            }
        }
        return handled;
    }
}
