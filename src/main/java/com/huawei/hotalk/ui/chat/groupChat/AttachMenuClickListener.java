/*
 * Handles taps on the attachment menu by reading the tapped item's "text" entry and comparing it
 * with localized strings to choose a screen. The vCard entry opens the contacts picker for a
 * result with request code 3 and marks the caller as "groupChatSendVcard". The bless entry
 * registers the activity's uiHandler in the bless slot before starting the bless list. Any other
 * text does nothing.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.ui.chat.BlessListActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;

import java.util.HashMap;

final class AttachMenuClickListener implements AdapterView.OnItemClickListener {
    private GroupChatActivity activity;

    AttachMenuClickListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView listView, View fromView, int position, long id) {
        // Each menu item must be a map holding a "text" key, because text is compared with equals
        // before any null check.
        HashMap<String, String> map = (HashMap<String, String>) listView.getItemAtPosition(position);
        String text = map.get("text");
        Intent intent = new Intent();

        if (text.equals(activity.getString(R.string.concact_vcard))) {
            intent.setClass(activity.appContext, ContactsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("come_page", "groupChatSendVcard");
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 3);
        } else if (text.equals(activity.getString(R.string.bless_sms))) {
            HandlerRegistry.register(HandlerRegistry.blessSlot, activity.uiHandler);
            intent.setClass(activity.appContext, BlessListActivity.class);
            activity.startActivity(intent);
        }
    }
}
