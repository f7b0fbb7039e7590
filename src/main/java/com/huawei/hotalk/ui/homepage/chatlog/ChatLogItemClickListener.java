/*
 * Handles clicks on chat log rows. It reads the ContactItem stored as the clicked view's tag and
 * opens the screen that matches the item's status, starting it from the adapter's context. Group
 * entries open EditMyGroupActivity, single contacts open ContactCardActivity and recommendation
 * entries open RecommendFriendActivity. Any other status does nothing.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.ui.chat.RecommendFriendActivity;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.invite.EditMyGroupActivity;

final class ChatLogItemClickListener implements View.OnClickListener
{
  private ChatLogsAdapter adapter;

  ChatLogItemClickListener(ChatLogsAdapter paramChatLogsAdapter)
  {
    this.adapter = paramChatLogsAdapter;
  }

  public final void onClick(View paramView)
  {
    // The row view must carry a ContactItem tag. Its status is logged before dispatch.
    ContactItem localContactItem = (ContactItem)paramView.getTag();
    Logger.log("zhaolei  ChatLogsAdapter----------->", new StringBuilder(String.valueOf(localContactItem.status)).toString());
    // status 0: group chat, 1: single contact, 3: friend recommendations
    if (localContactItem.status == 0)
    {
      Intent localIntent2 = new Intent();
      localIntent2.setClass(this.adapter.context, EditMyGroupActivity.class);
      Bundle localBundle = new Bundle();
      localBundle.putString("come_page", "multichat_page");
      // For a group entry, the name field carries the group id and pinyin carries the room name.
      localBundle.putString("group_id", localContactItem.name);
      localBundle.putString("room_name", localContactItem.pinyin);
      localBundle.putString("enter_from", "chatlogs_main");
      localIntent2.putExtras(localBundle);
      // A failure to start the group screen is printed and swallowed, so the click simply has no
      // effect.
      try
      {
        this.adapter.context.startActivity(localIntent2);
        return;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        return;
      }
    }
    if (localContactItem.status == 1)
    {
      Bundle localBundle = new Bundle();
      // For a single contact, the name goes under solnoraId. The first groups entry goes under
      // smsphone, but only when the groups list exists.
      localBundle.putString("solnoraId", localContactItem.name);
      if (localContactItem.groups != null)
        localBundle.putString("smsphone", (String)localContactItem.groups.get(0));
      Intent localIntent1 = new Intent();
      localIntent1.putExtras(localBundle);
      localIntent1.setClass(this.adapter.context, ContactCardActivity.class);
      this.adapter.context.startActivity(localIntent1);
      return;
    }
    if (localContactItem.status != 3)
      return;
    Intent localIntent3 = new Intent();
    localIntent3.setClass(this.adapter.context, RecommendFriendActivity.class);
    this.adapter.context.startActivity(localIntent3);
  }
}
