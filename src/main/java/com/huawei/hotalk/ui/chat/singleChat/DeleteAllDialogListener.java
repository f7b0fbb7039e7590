/*
 * Confirms a delete-all: shows the deleting dialog, then asks the activity's delete handler to do
 * the work.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

final class DeleteAllDialogListener
  implements DialogInterface.OnClickListener
{
  private SingleChatActivity activity;

  DeleteAllDialogListener(SingleChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    SingleChatActivity.showDeletingDialog(this.activity);
    // The dialog is shown before the request is queued, so it is already visible while the handler
    // runs.
    this.activity.deleteHandler.sendEmptyMessage(21);
  }
}
