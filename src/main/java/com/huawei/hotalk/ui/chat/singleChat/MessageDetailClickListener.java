/*
 * Opens the detail view for a message, but only outside multi-select mode.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageDetailClickListener
  implements View.OnClickListener
{
  private final MessageItem message;
  private SingleChatActivity activity;

  MessageDetailClickListener(SingleChatActivity activity, MessageItem message)
  {
    this.activity = activity;
    this.message = message;
  }

  @Override
  public final void onClick(View view)
  {
    // In delete mode the tap is ignored here, so selection handling is left to other listeners.
    if (!this.activity.deleteMode)
      SingleChatActivity.showMessageDetail(this.activity, this.message);
  }
}
