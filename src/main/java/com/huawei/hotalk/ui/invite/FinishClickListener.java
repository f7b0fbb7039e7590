/*
 * Dialog button listener that closes the editing activity when pressed, with nothing else done
 * before finishing.
 */
package com.huawei.hotalk.ui.invite;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
    private EditMyGroupActivity activity;

    FinishClickListener(EditMyGroupActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }
}
