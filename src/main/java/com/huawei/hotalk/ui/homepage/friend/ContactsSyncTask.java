/*
 * A Runnable that works on the shared static pendingContacts list. It sets isUpdatingGroup around
 * the work and posts message 7 to the handler when the group operator returns anything but 1.
 */
package com.huawei.hotalk.ui.homepage.friend;

import com.huawei.hotalk.logic.contact.group.ContactGroupOperator;

/**
 * Adds the pending contacts to the current group.
 */
final class ContactsSyncTask implements Runnable
{
  private ContactsActivity activity;
  
  ContactsSyncTask(ContactsActivity activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
	this.activity.isUpdatingGroup = true;
    int result = ContactGroupOperator.addContactsToGroup(this.activity.context, ContactsActivity.toContactIds(ContactsActivity.pendingContacts),
    		this.activity.currentGroupName);
    // The static list is cleared whatever the result, so running the task again adds nothing until
    // new contacts are queued.
    ContactsActivity.pendingContacts.clear();
    this.activity.isUpdatingGroup = false;
    if (result != 1)
    	this.activity.handler.sendEmptyMessage(7);
  }
}
