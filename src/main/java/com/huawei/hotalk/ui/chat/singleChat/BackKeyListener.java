package com.huawei.hotalk.ui.chat.singleChat;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener {
    private SingleChatActivity activity;

    BackKeyListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Delete pressed at the start of the input removes the prefix view.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && this.activity.chatBodyInput.getSelectionStart() == 0) {
            // Only a key-down counts, so this runs once per press with the cursor at position 0.
            this.activity.imageAndTextLayout.setVisibility(View.GONE);
            this.activity.imageAndTextLayout.setTag("false");
            this.activity.onPrefixRemoved();
            // Send is disabled and shown as white at alpha 80 of 255.
            this.activity.sendTextButton.setClickable(false);
            this.activity.sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
            this.activity.chatBodyInput.setMaxLines(6);
            this.activity.messageHandler.sendEmptyMessage(122333);
        }
        // Returning false lets the edit box still handle the key.
        return false;
    }
}
