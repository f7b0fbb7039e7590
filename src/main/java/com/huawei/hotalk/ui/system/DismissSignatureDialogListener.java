/*
 * Button handler that closes the activity's signatureDialog field, not the dialog passed in, so it
 * acts on whatever dialog that field holds at click time.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class DismissSignatureDialogListener implements
        DialogInterface.OnClickListener {
    private SettingsActivity activity;

    DismissSignatureDialogListener(final SettingsActivity owner) {
        super();
        this.activity = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.signatureDialog.dismiss();
    }
}
