/*
 * Lights one of four page-indicator images to match the face scroll layout's current screen
 * whenever message 1111 arrives. It reads and writes the activity's views directly, so the handler
 * has to run on the thread that owns those views.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.os.Handler;
import android.os.Message;

import com.solnora.R;

final class LevelIndicatorHandler extends Handler
{
  private BroadcastChatActivity activity;

  LevelIndicatorHandler(BroadcastChatActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    super.handleMessage(msg);
    switch (msg.what)
    {
      case 1111:
        // Screens 0 to 3 map to pageIndicator1 to pageIndicator4. Any other value matches no
        // branch and leaves all four images as they were.
        int level = activity.faceScrollLayout.getCurrentScreen();
        // Each branch sets the chosen indicator to yefu_on and the other three to yefu, so exactly
        // one shows as current; for example, screen 2 lights pageIndicator3.
        if (0 == level)
        {
          activity.pageIndicator1.setImageResource(R.drawable.yefu_on);
          activity.pageIndicator2.setImageResource(R.drawable.yefu);
          activity.pageIndicator3.setImageResource(R.drawable.yefu);
          activity.pageIndicator4.setImageResource(R.drawable.yefu);
        }
        else if (1 == level)
        {
          activity.pageIndicator2.setImageResource(R.drawable.yefu_on);
          activity.pageIndicator1.setImageResource(R.drawable.yefu);
          activity.pageIndicator3.setImageResource(R.drawable.yefu);
          activity.pageIndicator4.setImageResource(R.drawable.yefu);
        }
        else if (2 == level)
        {
          activity.pageIndicator3.setImageResource(R.drawable.yefu_on);
          activity.pageIndicator4.setImageResource(R.drawable.yefu);
          activity.pageIndicator2.setImageResource(R.drawable.yefu);
          activity.pageIndicator1.setImageResource(R.drawable.yefu);
        }
        else if (3 == level)
        {
          activity.pageIndicator4.setImageResource(R.drawable.yefu_on);
          activity.pageIndicator3.setImageResource(R.drawable.yefu);
          activity.pageIndicator2.setImageResource(R.drawable.yefu);
          activity.pageIndicator1.setImageResource(R.drawable.yefu);
        }
        break;
    }
  }
}
