/*
 * Handles taps in the single chat's extra menu by comparing the item's text with localized
 * strings. The contact-card item opens the contacts picker for a result, and the greeting item
 * registers the chat's handler and opens the greeting list. Any other item does nothing.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.ui.chat.BlessListActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;

import java.util.HashMap;

final class SingleChatMenuClickListener implements AdapterView.OnItemClickListener {
    private SingleChatActivity activity;

    SingleChatMenuClickListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each item is a map whose "text" entry holds its title. A missing entry makes title null,
        // and the equals call then throws.
        HashMap<String, Object> map = (HashMap) parent.getItemAtPosition(position);
        String title = (String) map.get("text");
        Intent intent = new Intent();
        if (title.equals(this.activity.getString(R.string.concact_vcard))) {
            intent.setClass(this.activity, ContactsActivity.class);
            Bundle b = new Bundle();
            b.putString("come_page", "singleChatSendVcard");
            intent.putExtras(b);
            // Request code 3 marks this result when it comes back to the activity.
            this.activity.startActivityForResult(intent, 3);
        } else if (title.equals(this.activity.getString(R.string.bless_sms))) {
            // The chat's messageHandler is registered under slot19 before the greeting list
            // starts, so it is in place when that screen needs it.
            HandlerRegistry.register(HandlerRegistry.slot19, this.activity.messageHandler);
            intent.setClass(this.activity, BlessListActivity.class);
            this.activity.startActivity(intent);
        }
    }
}
