/*
 * Handles taps in the share menu by comparing the tapped item's "text" entry with localized
 * strings. The contact card entry opens the contacts screen with request code 3 for a result. The
 * blessing entry registers the activity's UI handler in the bless slot and opens the blessing
 * list.
 */
package com.huawei.hotalk.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.ui.chat.BlessListActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;

import java.util.HashMap;

final class ShareMenuClickListener implements AdapterView.OnItemClickListener {

  private NewMessageActivity activity;

  ShareMenuClickListener(NewMessageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Each adapter item is a HashMap whose "text" key holds its label; a label matching neither
    // string does nothing.
    String text = (String) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("text");
    Intent intent = new Intent();
    if (text.equals(activity.getString(R.string.concact_vcard))) {
      intent.setClass(activity.context, ContactsActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("come_page", "newMsgSendVcard");
      intent.putExtras(bundle);
      activity.startActivityForResult(intent, 3);
    } else if (text.equals(activity.getString(R.string.bless_sms))) {
      HandlerRegistry.register(HandlerRegistry.blessSlot, activity.uiHandler);
      intent.setClass(activity.context, BlessListActivity.class);
      activity.startActivity(intent);
    }
  }
}
