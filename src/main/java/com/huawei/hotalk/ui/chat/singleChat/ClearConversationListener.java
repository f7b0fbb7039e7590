/*
 * Clears the open conversation once the user confirms. It empties the adapter's list and refreshes
 * it, clears the stored draft and cache, marks unread SMS and MMS as read, resets the contact's
 * counters, and pushes the updated contact to the chat list.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.sms.SmsFacade;

final class ClearConversationListener
  implements DialogInterface.OnClickListener
{
  private SingleChatActivity activity;

  ClearConversationListener(SingleChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // Set before updateSelection so that call already sees the cleared state.
    this.activity.chatCleared = true;
    this.activity.updateSelection();
    ChatMessageAdapter adapter = (ChatMessageAdapter)this.activity.adapterRef.get();
		// A null list is skipped, and the adapter is still told to redraw.
		if (adapter.messages != null) {
			adapter.messages.clear();
		}
    ((ChatMessageAdapter)this.activity.adapterRef.get()).notifyDataSetChanged();
    // A null or blank id skips the draft and cache clearing.
    if ((this.activity.solnoraId != null) && (!"".equals(this.activity.solnoraId.trim())))
    {
      ChatManager.getInstance(this.activity.getApplicationContext()).clearDraftAndCache(this.activity.solnoraId);
    }
    if (this.activity.contactItem != null)
    {
      this.activity.contactItem.draft = "";
      // SMS and MMS are marked read at the stored position only when unread messages exist.
      if (this.activity.contactItem.count > 0)
      {
        SmsFacade.getInstance(this.activity.getApplicationContext());
        SmsFacade.markRead(this.activity.contactItem.position);
        MmsHelper.getInstance(this.activity.getApplicationContext());
        MmsHelper.markRead(this.activity.contactItem.position);
      }
      this.activity.contactItem.count = 0;
      // -1 marks that no position is held any longer.
      this.activity.contactItem.position = -1;
    }
    ChatListManager.getInstance(this.activity.getApplicationContext()).updateChat(this.activity.contactItem);
    HandlerRegistry.sendEmpty(5, 8801);
  }
}
