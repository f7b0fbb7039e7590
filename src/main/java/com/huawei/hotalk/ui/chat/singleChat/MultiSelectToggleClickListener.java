/*
 * Toggles a message in the activity's selection map, then updates the selection state and redraws
 * the list.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class MultiSelectToggleClickListener
  implements View.OnClickListener
{
  private final MessageItem message;
  private SingleChatActivity activity;

  MultiSelectToggleClickListener(SingleChatActivity activity, MessageItem message)
  {
    this.activity = activity;
    this.message = message;
  }

  @Override
  public final void onClick(View view)
  {
    // Messages are keyed by dateMillis, so two messages with the same timestamp share one entry.
    // Selecting the second one replaces the first, and a further tap removes it.
    if (this.activity.selectedItems.containsKey(this.message.dateMillis))
      this.activity.selectedItems.remove(Long.valueOf(this.message.dateMillis));
    else {
      activity.selectedItems.put(this.message.dateMillis, this.message);
    }

    // The selection state is updated first, then the adapter redraws to show the new checkmarks.
    this.activity.updateSelection();
    ((ChatMessageAdapter)this.activity.adapterRef.get()).notifyDataSetChanged();
  }
}
