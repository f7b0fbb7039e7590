/*
 * Negative-button handler for the delete confirmation dialog; it does nothing, so cancelling
 * leaves the selection and the list unchanged.
 */
package com.huawei.hotalk.ui.chat;

import android.content.DialogInterface;

final class DeleteCancelListener implements DialogInterface.OnClickListener {

    private RecommendDeleteClickListener owner;
    
    DeleteCancelListener(RecommendDeleteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
