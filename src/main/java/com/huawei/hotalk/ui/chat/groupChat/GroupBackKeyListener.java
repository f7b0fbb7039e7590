/*
 * Key listener that dismisses the activity's dialog on a back-key press, on ACTION_DOWN only, and
 * returns false, so the event is not consumed.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.KeyEvent;
import android.view.View;

 final class GroupBackKeyListener implements View.OnKeyListener {
    private GroupChatActivity activity;

    GroupBackKeyListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            this.activity.dialog.dismiss();
        }
        return false;
    }
}
