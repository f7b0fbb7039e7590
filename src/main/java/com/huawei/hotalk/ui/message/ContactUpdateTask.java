/*
 * Runnable that, when run, asks the ChatListManager for the activity's context to remove the chat
 * of the stored contact item; activity.context is read only when run is called.
 */
package com.huawei.hotalk.ui.message;

import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.model.ContactItem;

final class ContactUpdateTask implements Runnable {
  private final ContactItem contactItem;

  private NewMessageActivity activity;

  ContactUpdateTask(NewMessageActivity activity, ContactItem contactItem) {
    this.activity = activity;
    this.contactItem = contactItem;
  }

  @Override
  public final void run() {
    ChatListManager.getInstance(activity.context).removeChat(this.contactItem);
  }
}
