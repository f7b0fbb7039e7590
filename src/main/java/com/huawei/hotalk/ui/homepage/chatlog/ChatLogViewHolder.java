/*
 * Holds references to the image, text and layout views of one chat log row, plus the adapter given
 * to the constructor, so code that fills a row can reach every view through one object.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ChatLogViewHolder
{
  ImageView avatarView;
  RelativeLayout deleteLayout;
  RelativeLayout extraLayout;
  private ChatLogsAdapter adapter;
  ImageView stateIcon;
  TextView titleText;
  ImageView typeIcon;
  TextView timeText;
  ImageView muteIcon;
  ImageView checkIcon;
  ImageView arrowIcon;
  ImageView badgeIcon;
  TextView contentText;
  TextView dateText;
  TextView nameText;
  TextView countText;
  RelativeLayout itemLayout;

  ChatLogViewHolder(ChatLogsAdapter paramChatLogsAdapter)
  {
    this.adapter = paramChatLogsAdapter;
  }
}
