/*
 * On a long press of a chat item, opens a dialog with a single delete entry. Choosing that entry
 * runs DeleteConfirmListener, which gets this listener, the anchor view and the message, and reads
 * the activity back from this object.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

final class ChatLongClickListener
  implements View.OnLongClickListener
{
  private final MessageItem message;
  private final View anchorView;
  /**
   * Package-visible so that DeleteConfirmListener can reach it through owner.activity.
   */
  final SingleChatActivity activity;

  ChatLongClickListener(SingleChatActivity activity, View view, MessageItem message)
  {
    this.activity = activity;
    this.anchorView = view;
    this.message = message;
  }

  @Override
  public final boolean onLongClick(View view)
  {
    new SolnoraDialogBuilder(activity).setTitleRes(R.string.chat_text_title).setItemsList(new String[] { activity.getString(R.string.delete_string) }, new DeleteConfirmListener(this, anchorView, message)).create().show();
    // Returning false leaves the long press unconsumed, so the view's normal click handling can
    // still follow.
    return false;
  }
}
