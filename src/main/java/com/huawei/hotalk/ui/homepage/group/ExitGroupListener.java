/*
 * Leaves the selected group when its dialog button is pressed: turns off the broadcast status
 * loader, shows an indeterminate progress dialog, and calls leaveGroup only while a session is
 * established and XMPP is connected. A result of 0 schedules ExitTimeoutTask on the shared timer
 * and waits for the list handler, whose 1012345 case cancels that task and removes the group. If
 * the timeout fires first, the task posts 1012346 for the error toast. Any other result, or no
 * connection, closes the dialog and shows the unconnected toast.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.broadcast.BroadcastStatusUpdater;
import com.huawei.hotalk.settings.XmppConnectionManager;

final class ExitGroupListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Package-visible so that ExitTimeoutTask can reach the activity's dialog and handler through
     * its owner.
     */
    final GroupListActivity activity;

    ExitGroupListener(GroupListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (activity.loader == null) {
            activity.loader = new BroadcastStatusUpdater();
        }

        activity.loader.setEnabled(false);

        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setMessage(activity.getResources().getString(
                R.string.group_exiting));
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.setOnKeyListener(GlobalState.backKeyListener);

        activity.progressDialog.show();
        // Starts at a non-zero value, and only the connected branch overwrites it.
        int result = -1;
        if (GlobalState.sessionEstablished && XmppConnectionManager.getInstance().isConnected()) {
            result = GroupChatImpl.getInstance().leaveGroup(activity.selectedGroup.name);
        } else {
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            Toast.makeText(
                    GlobalState.currentActivity,
                    GlobalState.currentActivity.getResources().getString(
                            R.string.error_unconnected), Toast.LENGTH_SHORT).show();
            return;
        }

        if (0 == result) {
            activity.timerTask = new ExitTimeoutTask(this);
            GlobalState.timer.schedule(activity.timerTask, GlobalState.exitTimeoutMs);
        } else {
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }

            Toast.makeText(GlobalState.currentActivity,
                    GlobalState.currentActivity.getResources().getString(R.string.error_unconnected),
                    Toast.LENGTH_SHORT).show();
        }

    }
}
