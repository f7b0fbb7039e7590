/*
 * Runs the deletion chosen from the menu built by ChatLongClickListener. It passes the activity,
 * the anchor view and the message to SingleChatActivity.deleteMessage.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class DeleteConfirmListener
  implements DialogInterface.OnClickListener
{
  private final MessageItem message;
  private final View anchorView;
  private ChatLongClickListener owner;

  DeleteConfirmListener(ChatLongClickListener owner, View anchorView, MessageItem message)
  {
    this.owner = owner;
    this.anchorView = anchorView;
    this.message = message;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // which is ignored because the menu has only the delete entry, so any choice deletes.
    SingleChatActivity.deleteMessage(owner.activity, anchorView, message);
  }
}
