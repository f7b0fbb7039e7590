package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

final class ChatTextLongClickListener
  implements View.OnLongClickListener
{
  private final MessageItem message;
  private final View view;
  final SingleChatActivity activity;

  ChatTextLongClickListener(SingleChatActivity activity, View view, MessageItem message)
  {
    this.activity = activity;
    this.view = view;
    this.message = message;
  }

  @Override
  public final boolean onLongClick(View v)
  {
    // Shows a one-item delete menu handled by TextDeleteConfirmListener. Returning false leaves the
    // long press unconsumed, so a click may also fire on release.
    new SolnoraDialogBuilder(activity).setTitleRes(R.string.chat_text_title).setItemsList(new String[] { activity.getString(R.string.delete_string) }, new TextDeleteConfirmListener(this, view, message)).create().show();
    return false;
  }
}
