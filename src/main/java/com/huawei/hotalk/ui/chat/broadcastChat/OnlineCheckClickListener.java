/*
 * Handles a tap on a message row's button by resending that message and showing a progress bar in
 * the button's place. Taps are ignored while the activity's online query is pending.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;
import android.widget.ProgressBar;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.ImageAlternateButton;

final class OnlineCheckClickListener implements View.OnClickListener
{
  private BroadcastChatActivity activity;

  private final ImageAlternateButton button;

  private final ProgressBar progressBar;

  private final MessageItem user;

  OnlineCheckClickListener(BroadcastChatActivity activity, ImageAlternateButton button, ProgressBar progressBar, MessageItem user)
  {
    this.activity = activity;
    this.button = button;
    this.progressBar = progressBar;
    this.user = user;
  }

  @Override
  public final void onClick(View v)
  {
    if (!activity.onlineQueryPending)
    {
      // Removing the listener stops further taps from resending the same message.
      this.button.setOnClickListener(null);
      // INVISIBLE keeps the button's space in the layout.
      this.button.setVisibility(View.INVISIBLE);
      this.progressBar.setVisibility(View.VISIBLE);
      activity.resendMessage(this.user);
    }
  }
}
