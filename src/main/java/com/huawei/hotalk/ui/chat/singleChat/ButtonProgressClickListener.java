/*
 * When the button is tapped, it starts downloading the message through the activity and swaps the
 * button for a progress bar.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;
import android.widget.ProgressBar;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.ImageAlternateButton;

final class ButtonProgressClickListener
  implements View.OnClickListener
{
  private final ProgressBar progressBar;
  private final MessageItem message;
  private SingleChatActivity activity;
  private final ImageAlternateButton button;

  ButtonProgressClickListener(SingleChatActivity activity, ImageAlternateButton button, ProgressBar progressBar, MessageItem message)
  {
    this.activity = activity;
    this.button = button;
    this.progressBar = progressBar;
    this.message = message;
  }

  @Override
  public final void onClick(View view)
  {
    // The listener is removed first, so extra taps cannot start a second download. INVISIBLE keeps
    // the button's space in the layout, so the row does not shift when the progress bar appears.
    button.setOnClickListener(null);
    button.setVisibility(View.INVISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    activity.downloadMessage(message);
  }
}
