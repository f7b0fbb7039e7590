/*
 * Runs after each change to the quick-reply input. It updates the character count, enables the
 * send button only when there is text, and shows the soft keyboard unless the function panel is
 * visible. The other two callbacks do nothing.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.view.View;

final class QuickReplyTextWatcher implements TextWatcher {
    private QuickReplyActivity activity;

    QuickReplyTextWatcher(QuickReplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // The whole text is passed on each change, so the count always matches the current
        // contents.
        this.activity.updateCharCount(this.activity.inputEdit.getText().toString());
        if (this.activity.inputEdit.getText().toString().length() > 0) {
            this.activity.sendButton2.setClickable(true);
            // -1 is the ARGB int for opaque white, the enabled look.
            this.activity.sendButton2.setTextColor(-1);
        } else {
            this.activity.sendButton2.setClickable(false);
            // Alpha 80 out of 255 gives white at about 31 percent opacity, so an empty input shows
            // a dimmed, unclickable send button.
            this.activity.sendButton2.setTextColor(Color.argb(80, 255, 255, 255));
        }
        // The keyboard is shown unless the function panel exists and is visible, so the
        // two do not overlap.
        if (this.activity.chooseFunctionView2 == null || this.activity.chooseFunctionView2.getVisibility() != View.VISIBLE) {
            ((InputMethodManager) this.activity.getSystemService("input_method")).showSoftInput(this.activity.getCurrentFocus(), 0);
        }
    }
}
