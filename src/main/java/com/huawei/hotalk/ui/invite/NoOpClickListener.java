/*
 * Dialog button listener that stores the editing activity but leaves onClick empty, so pressing
 * its button does nothing here.
 */
package com.huawei.hotalk.ui.invite;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    private EditMyGroupActivity activity;

    NoOpClickListener(EditMyGroupActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
