package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

import com.huawei.hotalk.logic.model.ContactSortKey;

final class MaybeFriendConfirmListener implements android.content.DialogInterface.OnClickListener {
    MaybeFriendConfirmListener(MaybeFriendActivity maybeFriendActivity, ContactSortKey contactItem) {
        super();
        activity = maybeFriendActivity;
        item = contactItem;
    }

    /**
     * Only button index 0 acts, passing the stored item to onCardLoaded. Every other index returns
     * without doing anything.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
        default:
            return;

        case 0:
            MaybeFriendActivity.onCardLoaded(activity, item);
            break;
        }
    }

    private MaybeFriendActivity activity;
    private final ContactSortKey item;
}
