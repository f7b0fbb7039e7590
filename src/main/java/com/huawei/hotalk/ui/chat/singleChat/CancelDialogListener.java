/*
 * Dialog button handler whose onClick does nothing, so choosing it has no effect beyond what the
 * dialog itself does.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

final class CancelDialogListener
  implements DialogInterface.OnClickListener
{
  private SingleChatActivity activity;

  CancelDialogListener(SingleChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
