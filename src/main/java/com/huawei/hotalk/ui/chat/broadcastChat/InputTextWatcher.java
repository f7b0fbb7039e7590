/*
 * Keeps the send controls in step with the chat input after each edit. The send button gives way
 * to the text send button, the character count is refreshed, and the text button is enabled only
 * while the box holds text. Afterwards the soft keyboard is raised unless the bottom function
 * panel is showing.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class InputTextWatcher implements TextWatcher {
    private BroadcastChatActivity activity;

    InputTextWatcher(BroadcastChatActivity activity) {
        this.activity= activity;
    }

    public final void afterTextChanged(Editable editable) {
        activity.sendButton.setVisibility(View.GONE);
        // The activity itself handles the text send button's clicks, and the listener is set again
        // on every edit.
        activity.sendTextButton.setOnClickListener(activity);
        activity.sendTextButton.setVisibility(View.VISIBLE);
        activity.updateCharCount(activity.chatBodyInput.getText().toString());

        if (activity.chatBodyInput.getText().toString().length() > 0) {
            activity.sendTextButton.setClickable(true);
            activity.sendTextButton.setTextColor(Color.WHITE);
        } else {
            activity.sendTextButton.setClickable(false);
            // Empty input leaves the button unclickable and draws its text white at alpha 80 of
            // 255, which looks dimmed.
            activity.sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
        }

        // show the keyboard unless the bottom panel is open
        if (activity.chooseFunctionView == null || activity.chooseFunctionView.getVisibility() != View.VISIBLE) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                activity.getCurrentFocus(), 0);
            activity.onSoftInputShown();
        }
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
