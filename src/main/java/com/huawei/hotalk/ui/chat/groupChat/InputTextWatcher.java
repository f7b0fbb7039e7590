/*
 * Reacts to every edit of the chat input by switching the bar into send mode. The clear and voice
 * buttons are hidden, and the send button is shown and wired to the activity. The activity then
 * receives the new text. The send button is clickable with white text only when the input is
 * non-empty; otherwise it is disabled and drawn at alpha 80 of 255.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class InputTextWatcher implements TextWatcher {
    private GroupChatActivity activity;

    InputTextWatcher(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        activity.clearButton.setVisibility(View.GONE);
        activity.sendButton.setOnClickListener(activity);
        activity.voiceButton.setVisibility(View.GONE);
        activity.sendButton.setVisibility(View.VISIBLE);
        activity.onInputChanged(activity.inputEditText.getText().toString());
        activity.clearButton.setOnTouchListener(null);

        if (activity.inputEditText.getText().toString().length() > 0) {
            activity.sendButton.setClickable(true);
            activity.sendButton.setTextColor(Color.WHITE);
        } else {
            activity.sendButton.setClickable(false);
            activity.sendButton.setTextColor(Color.argb(80, 255, 255, 255));
        }

        // A null attachMenuView counts as hidden, so the soft keyboard is requested and
        // onInputFocused runs.
        if (activity.attachMenuView == null || activity.attachMenuView.getVisibility() != View.VISIBLE) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(activity.getCurrentFocus(), 0);
            activity.onInputFocused();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int before, int start, int count) {
    }
}
