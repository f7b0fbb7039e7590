/*
 * A Runnable that removes the activity's selected contacts from the current group. It sets
 * isUpdatingGroup around the call and posts message 7 to the handler when the result is anything
 * but 1.
 */
package com.huawei.hotalk.ui.homepage.friend;

import com.huawei.hotalk.logic.contact.group.ContactGroupOperator;

final class ContactsLoadTask implements Runnable
{
	private ContactsActivity activity;
	
	ContactsLoadTask(ContactsActivity activity)
	  {
		this.activity = activity;
	  }
	 
	public final void run()
	  {
		this.activity.isUpdatingGroup = true;
		int result = ContactGroupOperator.removeContactsFromGroup(activity, activity.getSelectedContactIds(), activity.currentGroupName);
		this.activity.isUpdatingGroup = false;
		if (result != 1)
			this.activity.handler.sendEmptyMessage(7);
	  }

}
