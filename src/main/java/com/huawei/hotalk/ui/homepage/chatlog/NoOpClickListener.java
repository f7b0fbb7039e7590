/*
 * Dialog click listener whose onClick is empty, for a button that needs no action beyond the
 * dialog's own handling.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener
{
  private ChatLogsDeleteActivity activity;

  NoOpClickListener(ChatLogsDeleteActivity paramChatLogsDeleteActivity)
  {
    this.activity = paramChatLogsDeleteActivity;
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  }
}
