/*
 * Closes the dialog when clicked, whichever button was pressed; it does nothing else.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

final class DismissDialogListener
  implements DialogInterface.OnClickListener
{
  private SingleChatActivity activity;

  DismissDialogListener(SingleChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
