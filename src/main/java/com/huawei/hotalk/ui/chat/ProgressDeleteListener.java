/*
 * On confirm, shows an indeterminate progress dialog, removes the selected friends and then closes
 * the dialog again.
 */
package com.huawei.hotalk.ui.chat;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;

final class ProgressDeleteListener implements DialogInterface.OnClickListener {

    private RecommendFriendActivity activity;

    ProgressDeleteListener(RecommendFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        /*
         * 开启进度条dialog
         */
        activity.progressDialog = new ProgressDialog(activity);

        activity.progressDialog.setMessage(activity.getResources().getString(R.string.chat_deleteing));
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.setOnKeyListener(GlobalState.backKeyListener);
        activity.progressDialog.show();

        /*
         * 删除
         */
        activity.removeSelectedFriend();

        // Removal runs synchronously in this click handler, so the dialog is dismissed as soon as
        // it returns; the checks cover the field being cleared or the dialog already closed
        // meanwhile.
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }
}
