/*
 * Posts a message with what set to 190997 to the activity's message handler. The obj is the mode 1
 * or 2 given at construction, and nothing is posted unless originalUri is set.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

final class SendModeDialogListener
  implements DialogInterface.OnClickListener
{
  private final int actionType;
  private SingleChatActivity activity;

  SendModeDialogListener(SingleChatActivity activity, int actionType)
  {
    this.activity = activity;
    this.actionType = actionType;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Only 1 and 2 post anything. Any other actionType does nothing, and the clicked button index
    // is ignored.
    switch (this.actionType) {
    case 1:
      if (this.activity.originalUri != null)
      {
        this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(190997, Integer.valueOf(1)));
      }
      break;
    case 2:
      if (this.activity.originalUri != null)
      {
        this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(190997, Integer.valueOf(2)));
      }
      break;
    }
  }
}
