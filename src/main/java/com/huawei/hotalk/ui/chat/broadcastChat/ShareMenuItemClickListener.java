/*
 * Handles picks in the share menu by comparing the tapped item's label with localized strings. The
 * vCard item opens the contacts screen for a result. The blessing-message item opens the blessing
 * list. A label that matches neither starts nothing.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.ui.chat.BlessListActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;

import java.util.HashMap;

final class ShareMenuItemClickListener implements AdapterView.OnItemClickListener {
    private BroadcastChatActivity activity;

    ShareMenuItemClickListener(BroadcastChatActivity activity) {
        this.activity = activity;
    }

    public final void onItemClick(AdapterView adapterCombox, View view, int position, long row) {
        // Each menu item is a HashMap whose text entry holds the label shown to the user.
        String text = (String) ((HashMap) adapterCombox.getItemAtPosition(position)).get("text");
        Intent intent = new Intent();
        if (text.equals(activity.getString(R.string.concact_vcard))) {
            intent.setClass(activity.appContext, ContactsActivity.class);
            Bundle bundle = new Bundle();
            // The contacts screen starts with come_page set to singleChatSendVcard and request
            // code 3, the code its result comes back with.
            bundle.putString("come_page", "singleChatSendVcard");
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 3);
        } else if (text.equals(activity.getString(R.string.bless_sms))) {
        	// The bless list posts its pick to chatHandler, so the UI handler is bound there first.
        	HandlerRegistry.register(HandlerRegistry.chatHandler, activity.uiHandler);
            intent.setClass(activity.appContext, BlessListActivity.class);
            activity.startActivity(intent);
        }
    }
}
