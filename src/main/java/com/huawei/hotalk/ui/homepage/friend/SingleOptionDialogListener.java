/*
 * A dialog list listener that acts only on the first item, index 0, which sends a group message
 * through ContactsActivity. Any other index is ignored.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class SingleOptionDialogListener implements DialogInterface.OnClickListener
{  
  private ContactsActivity activity;
  
  SingleOptionDialogListener(ContactsActivity activity)
  {
    super();
    this.activity = activity;
  }
  
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (paramInt == 0)
    	ContactsActivity.sendGroupMessage(activity);
  }
}
