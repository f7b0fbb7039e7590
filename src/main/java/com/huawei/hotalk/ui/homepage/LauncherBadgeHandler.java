/*
 * Updates the launcher's unread badges from global counters when a message arrives. Code 1111
 * refreshes the chat badge from GlobalState.unreadChatCount. Code 1112 refreshes the group badge
 * from GlobalState.unreadGroupCount. Other codes are ignored.
 */
package com.huawei.hotalk.ui.homepage;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.huawei.hotalk.config.GlobalState;

final class LauncherBadgeHandler extends Handler {

    private Launcher launcher;

    LauncherBadgeHandler(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 1111:

            // A count of 7 shows "7", and a count of 100 or 250 shows "99+". A count of 0 or below
            // hides the badge with INVISIBLE, so it keeps its layout space.
            if (GlobalState.unreadChatCount > 0
                    && GlobalState.unreadChatCount < 100) {
                if (launcher.chatUnreadView != null) {

                    launcher.chatUnreadView.setVisibility(View.VISIBLE);

                    launcher.chatUnreadView.setText(GlobalState.unreadChatCount
                            + "");
                }
            } else if (GlobalState.unreadChatCount >= 100) {
                if (launcher.chatUnreadView != null) {
                    launcher.chatUnreadView.setVisibility(View.VISIBLE);

                    launcher.chatUnreadView.setText("99+");
                }
            } else {
                if (launcher.chatUnreadView != null) {
                    launcher.chatUnreadView.setVisibility(View.INVISIBLE);

                }
            }
            break;
        case 1112:

            // The null check wraps all three count branches here, so a missing group view skips
            // the count tests entirely.
            if (launcher.groupUnreadView != null) {

                if (GlobalState.unreadGroupCount > 0 && 100 > GlobalState.unreadGroupCount) {
                    launcher.groupUnreadView.setVisibility(View.VISIBLE);

                    launcher.groupUnreadView
                            .setText(GlobalState.unreadGroupCount + "");
                } else if (100 <= GlobalState.unreadGroupCount) {
                    launcher.groupUnreadView.setVisibility(View.VISIBLE);

                    launcher.groupUnreadView.setText("99+");
                } else {
                    launcher.groupUnreadView.setVisibility(View.INVISIBLE);
                }

            }
            break;
        default:
            break;
        }
    }
}
