/*
 * Text watcher for the chat input that resets the send controls after each edit. beforeTextChanged
 * keeps the CharSequence it is given. The framework calls it before afterTextChanged, which reads
 * that CharSequence to show or hide the formula button when no attachment is pending and either
 * the hint is visible or the contact record is marked changed. afterTextChanged then shows the
 * send button, switches inputState to typing and updates the character count.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.view.View;

import com.huawei.hotalk.config.GlobalState;

final class InputTextWatcher implements TextWatcher {
    private SingleChatActivity activity;
    private CharSequence previousText;

    InputTextWatcher(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (!this.activity.hasPendingAttachment() && (this.activity.hintVisible || (this.activity.contactRecord != null && this.activity.contactRecord.changed))) {
            if (this.previousText.length() > 0) {
                this.activity.formularButton.setVisibility(View.GONE);
            } else {
                this.activity.formularButton.setVisibility(View.VISIBLE);
            }
        }
        this.activity.menuButton.setVisibility(View.GONE);
        this.activity.sendTextButton.setOnClickListener(this.activity);
        this.activity.sendTextButton.setVisibility(View.VISIBLE);
        this.activity.inputState = GlobalState.inputStateTyping;
        this.activity.applyInputState();
        this.activity.updateCharCount(this.activity.chatBodyInput.getText().toString());
        // Send stays enabled while there is text or a pending attachment.
        if (this.activity.chatBodyInput.getText().toString().length() > 0 || this.activity.hasPendingAttachment()) {
            this.activity.sendTextButton.setClickable(true);
            // -1 is 0xFFFFFFFF, opaque white; the disabled colour is the same white at alpha 80 of
            // 255.
            this.activity.sendTextButton.setTextColor(-1);
        } else {
            this.activity.sendTextButton.setClickable(false);
            this.activity.sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
        }
        // The soft keyboard is requested only when the function panel is absent or not visible.
        if (this.activity.chooseFunctionView == null || this.activity.chooseFunctionView.getVisibility() != View.VISIBLE) {
            ((InputMethodManager) this.activity.getSystemService("input_method")).showSoftInput(this.activity.getCurrentFocus(), 0);
            this.activity.onSoftInputShown();
        }
        this.activity.messageHandler.sendEmptyMessage(281300);
        this.activity.messageHandler.removeMessages(281301);
        // Removing the message and then posting it again restarts the 5000 ms delay, so 281301
        // arrives only after 5 seconds with no edits, while 281300 goes out on every edit.
        this.activity.messageHandler.sendEmptyMessageDelayed(281301, 5000);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.previousText = s;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
