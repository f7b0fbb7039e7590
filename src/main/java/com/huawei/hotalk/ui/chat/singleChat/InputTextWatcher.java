package com.huawei.hotalk.ui.chat.singleChat;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import com.huawei.hotalk.config.GlobalState;

/**
 * After each edit, updates the hint, send and tool buttons, typing state and soft keyboard.
 */
final class InputTextWatcher implements TextWatcher {
    private SingleChatActivity activity;
    private CharSequence previousText;

    InputTextWatcher(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // previousText is set in beforeTextChanged, which runs before this callback, so it is not
        // null here.
        if (!this.activity.hasPendingContent() && (this.activity.hintEnabled || (this.activity.chatSettings != null && this.activity.chatSettings.showHint))) {
            if (this.previousText.length() > 0) {
                this.activity.hintView.setVisibility(8);
            } else {
                this.activity.hintView.setVisibility(0);
            }
        }
        this.activity.toolButton.setVisibility(8);
        this.activity.sendButton.setOnClickListener(this.activity);
        this.activity.sendButton.setVisibility(0);
        this.activity.inputState = GlobalState.inputStateTyping;
        this.activity.applyInputState();
        this.activity.onInputTextChanged(this.activity.inputEdit.getText().toString());
        // Send stays enabled for pending content even when the text box is empty.
        if (this.activity.inputEdit.getText().toString().length() > 0 || this.activity.hasPendingContent()) {
            this.activity.sendButton.setClickable(true);
            this.activity.sendButton.setTextColor(-1);
        } else {
            this.activity.sendButton.setClickable(false);
            this.activity.sendButton.setTextColor(Color.argb(80, 255, 255, 255));
        }
        // The soft keyboard is requested only while the bottom panel is absent or not visible.
        if (this.activity.bottomPanel == null || this.activity.bottomPanel.getVisibility() != 0) {
            ((InputMethodManager) this.activity.getSystemService("input_method")).showSoftInput(this.activity.getCurrentFocus(), 0);
            this.activity.onSoftInputShown();
        }
        this.activity.handler.sendEmptyMessage(281300);
        // Removing before re-posting keeps a single 281301 pending, so it fires 5 s after the last
        // edit.
        this.activity.handler.removeMessages(281301);
        this.activity.handler.sendEmptyMessageDelayed(281301, 5000);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.previousText = s;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
