/*
 * Any item tap reloads messages through GroupChatActivity.refreshMessages with both flags false,
 * whichever position was tapped.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;
import android.widget.AdapterView;

final class RefreshItemClickListener implements AdapterView.OnItemClickListener {
    private GroupChatActivity activity;

    RefreshItemClickListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView listView, View itemView, int position, long id) {
        GroupChatActivity.refreshMessages(activity, false, false);
    }
}
