/*
 * Negative-button handler for the add-contact dialog; its onClick body is empty, so choosing
 * cancel runs no code of its own.
 */
package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    
    private MessageListAdapter owner;
    
    CancelClickListener(MessageListAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
