/*
 * Tapping an MMS item toggles its selection in multi-select mode. Otherwise it opens
 * SlideShowActivity for that message.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Intent;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.mms.SlideShowActivity;

final class SlideShowClickListener
  implements View.OnClickListener
{
  private final MessageItem message;
  private SingleChatActivity activity;

  SlideShowClickListener(SingleChatActivity activity, MessageItem message)
  {
    this.activity = activity;
    this.message = message;
  }

  @Override
  public final void onClick(View view)
  {
    // In delete mode the tap only selects or deselects, keyed by dateMillis, and no slideshow
    // opens.
    if (this.activity.deleteMode) {
      if (this.activity.selectedItems.containsKey(this.message.dateMillis))
        this.activity.selectedItems.remove(Long.valueOf(this.message.dateMillis));
      else {
        activity.selectedItems.put(this.message.dateMillis, this.message);
      }

      this.activity.updateSelection();
      ((ChatMessageAdapter)this.activity.adapterRef.get()).notifyDataSetChanged();
    } else {
      Intent intent = new Intent();
      // threadId goes under "slide_show_mid" and thumb under "slide_show_subject", the keys the
      // slideshow screen receives.
      intent.putExtra("slide_show_mid", this.message.threadId);
      intent.putExtra("slide_show_subject", this.message.thumb);
      intent.setClass(this.activity, SlideShowActivity.class);
      this.activity.startActivity(intent);
    }
  }
}
