/*
 * Key listener that dismisses the activity's peopleCardPopup when the back key goes down, and
 * always returns false, so the key event is not consumed and other handlers still get it.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyDismissListener implements View.OnKeyListener {
    private BroadcastChatActivity activity;

    BackKeyDismissListener(BroadcastChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            this.activity.peopleCardPopup.dismiss();
        }
        return false;
    }

}
