package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class MaybeFriendCancelListener implements android.content.DialogInterface.OnCancelListener {

    MaybeFriendCancelListener(MaybeFriendActivity maybeFriendActivity) {
        super();
        activity = maybeFriendActivity;
    }

    /**
     * Cancelling the dialog, by the back key or a touch outside, runs markLoaded on the activity.
     */
    public void onCancel(DialogInterface dialog) {
        MaybeFriendActivity.markLoaded(activity);
    }

    private MaybeFriendActivity activity;
}
