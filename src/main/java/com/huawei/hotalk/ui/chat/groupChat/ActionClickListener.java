/*
 * Forwards a view click to GroupChatActivity.runAction with the key and value fixed at
 * construction, so one listener instance serves one action.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
    private final String key;
    private final String value;
    private GroupChatActivity activity;

    ActionClickListener(GroupChatActivity activity, String key, String value) {
        this.activity = activity;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        GroupChatActivity.runAction(activity, key, value);
    }
}
