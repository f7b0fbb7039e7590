/*
 * When run, calls SingleChatActivity.updateInputState on the stored activity with the arguments
 * true and false.
 */
package com.huawei.hotalk.ui.chat.singleChat;

final class ReloadRunnable
  implements Runnable
{
  private SingleChatActivity activity;

  ReloadRunnable(SingleChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    SingleChatActivity.updateInputState(this.activity, true, false);
  }
}
