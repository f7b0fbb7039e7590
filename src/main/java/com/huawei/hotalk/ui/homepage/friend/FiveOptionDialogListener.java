/*
 * Maps the five items of a dialog list to ContactsActivity actions by index: 0 sends a group
 * message, 1 imports contacts, 2 opens invite, 3 opens search and 4 opens scan. Any other index
 * does nothing.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class FiveOptionDialogListener implements DialogInterface.OnClickListener
{
  private ContactsActivity activity;
  
  FiveOptionDialogListener(ContactsActivity activity)
  {
    super();
    this.activity = activity;
  }
  
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (paramInt == 0)
    	ContactsActivity.sendGroupMessage(activity);
    else if (paramInt == 1)
    	ContactsActivity.importContacts(activity);
    else if (paramInt == 2)
    	ContactsActivity.openInvite(activity);
    else if (paramInt == 3)
    	ContactsActivity.openSearch(activity);
    else if (paramInt == 4)
    	ContactsActivity.openScan(activity);
      return;
  }
}
