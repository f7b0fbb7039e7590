/*
 * Maps a three-item dialog list to ContactsActivity actions by index: 0 imports contacts, 1 opens
 * search and 2 opens scan. Any other index does nothing.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class ThreeOptionDialogListener implements DialogInterface.OnClickListener
{  
  private ContactsActivity activity;
  
  ThreeOptionDialogListener(ContactsActivity activity)
  {
    super(); 
    this.activity = activity;
  }
  
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (paramInt == 0)
    	ContactsActivity.importContacts(activity);
    else if (paramInt == 1)
    	ContactsActivity.openSearch(activity);
    else if (paramInt == 2)
    	ContactsActivity.openScan(activity);
  }	
}
