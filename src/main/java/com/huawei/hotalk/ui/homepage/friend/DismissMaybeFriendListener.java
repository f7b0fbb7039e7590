/*
 * Closes the dialog that delivered the click, for any button index, and does nothing else; it is
 * built with an AddContactClickListener.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class DismissMaybeFriendListener implements android.content.DialogInterface.OnClickListener {

    DismissMaybeFriendListener(AddContactClickListener clickListener) {
        super();
        owner = clickListener;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private AddContactClickListener owner;
}
