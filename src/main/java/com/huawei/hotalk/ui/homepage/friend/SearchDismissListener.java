/*
 * Closes the dialog that delivered the click, for any button index, and does nothing else; it is
 * built with the search activity.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.DialogInterface;

final class SearchDismissListener implements android.content.DialogInterface.OnClickListener {

    SearchDismissListener(SearchFriendActivity searchActivity) {
        super();
        activity = searchActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private SearchFriendActivity activity;
}
