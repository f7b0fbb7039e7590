package com.huawei.hotalk.contactedit.ui;

import android.content.DialogInterface;

/**
 * Passes the chosen photo source (0 gallery, 1 camera) to the editor.
 */
final class PhotoChoiceListener implements DialogInterface.OnClickListener {

    private final EditContactActivity activity;

    PhotoChoiceListener(EditContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.pickPhoto(which);
    }
}
