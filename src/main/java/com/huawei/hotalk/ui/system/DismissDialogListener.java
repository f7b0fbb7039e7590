/*
 * Button handler that only dismisses the dialog it was clicked in; UpdateMessageHandler uses it
 * for the OK button of the no-update dialog.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    private UpdateMessageHandler owner;

    DismissDialogListener(final UpdateMessageHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
