/*
 * Closes the activity's popup window when the back key goes down; it returns false, so the key
 * event still goes on to the view's own handling.
 */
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
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            activity.popupWindow.dismiss();
        }
        return false;
    }
}
