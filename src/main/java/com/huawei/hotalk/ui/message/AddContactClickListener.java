/*
 * Shows a confirm dialog when a list avatar is tapped for a sender not yet matched to a contact.
 * The positive button passes the row's address to AddContactConfirmListener, and the negative
 * button uses CancelClickListener.
 */
package com.huawei.hotalk.ui.message;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

final class AddContactClickListener implements View.OnClickListener {
    private MessageListAdapter owner;
    
    AddContactClickListener(MessageListAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        RecipientRow row = (RecipientRow) v.getTag();
        // The tag is the RecipientRow that MessageListAdapter.bindView set on the avatar. Untagged
        // views and rows whose contact was already found show no dialog.
        if (row == null || row.contactFound) {
            return;
        }
        SolnoraDialogBuilder builder = new SolnoraDialogBuilder(owner.context);
        builder.setTitle(owner.context.getString(R.string.sim_add_tittle));
        builder.setMessage(owner.context.getString(R.string.sim_add_contact, row.address));
        builder.setPositiveButton(owner.context.getString(R.string.business_ok), new AddContactConfirmListener(owner, row.address));
        builder.setNegativeButton(owner.context.getString(R.string.business_cancel), new CancelClickListener(owner));
        builder.create().show();
    }

}
