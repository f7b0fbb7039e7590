package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.ImageAlternateButton;

final class SecondaryAlternateButtonListenerTwo
  implements View.OnClickListener
{
  private final MessageItem message;
  private final ImageAlternateButton button;
  private SingleChatActivity activity;

  SecondaryAlternateButtonListenerTwo(SingleChatActivity activity, ImageAlternateButton button, MessageItem message)
  {
    this.activity = activity;
    this.button = button;
    this.message = message;
  }

  @Override
  public final void onClick(View view)
  {
    if (!this.activity.deleteMode) {
      // The listener is removed and the button hidden before resending, so a second
      // tap cannot resend. Nothing happens in multi-select mode.
      this.button.setOnClickListener(null);
      this.button.setVisibility(View.GONE);
      SingleChatActivity.resendMessage(this.activity, this.message);
    }
  }
}
