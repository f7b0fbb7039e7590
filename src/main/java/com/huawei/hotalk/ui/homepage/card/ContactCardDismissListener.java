/*
 * Dialog button listener holding a ContactCardActivity whose click handler takes no action,
 * leaving any closing to the dialog itself.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

final class ContactCardDismissListener implements android.content.DialogInterface.OnClickListener {

    private ContactCardActivity activity;

    ContactCardDismissListener(ContactCardActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        
    }

}
