package com.huawei.hotalk.ui.chat.singleChat;

import android.view.KeyEvent;
import android.view.View;

final class SingleChatKeyListener implements View.OnKeyListener {
    private SingleChatActivity activity;
    SingleChatKeyListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == 0 && keyCode == 4) {
            activity.popupWindow.dismiss();
        }
        return false;
    }
}
