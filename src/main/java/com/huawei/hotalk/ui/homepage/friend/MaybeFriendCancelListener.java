package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class MaybeFriendCancelListener implements android.content.DialogInterface.OnCancelListener {

    MaybeFriendCancelListener(MaybeFriendActivity maybeFriendActivity) {
        super();
        activity = maybeFriendActivity;
    }

    /**
     * Cancelling the dialog, by the back key or a touch outside, runs access$1200 on the activity.
     */
    public void onCancel(DialogInterface dialog) {
        MaybeFriendActivity.access$1200(activity);
    }

    private MaybeFriendActivity activity;
}
