/*
 * Dispatches messages for the group list by their what code: a deferred list refresh, the
 * completion of a group exit, an exit timeout, adapter redraws and the end of a clearing timer.
 * The exit path starts in ExitGroupListener, which shows progressDialog and schedules timerTask. A
 * 1012345 message carries the group id in obj and removes that group. A 1012346 message comes from
 * ExitTimeoutTask when no reply arrived in time. A refresh requested while another screen is in
 * front only sets inviteRefresh.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.group.GroupManager;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.notification.RemindMessageManager;

final class GroupListHandler extends Handler
{
    private GroupListActivity activity;

    GroupListHandler( GroupListActivity activity )
    {
        this.activity = activity;
    }

    public final void handleMessage( Message message )
    {
        super.handleMessage(message);

        switch (message.what)
        {
            case 8801:
                // Only refresh while this screen is in front; otherwise mark it for later
                if (null != GlobalState.currentActivity
                        && !(GlobalState.currentActivity instanceof GroupListActivity))
                {
                    activity.inviteRefresh = true;
                    return;
                }

                activity.inviteRefresh = false;
                if (!activity.resumed)
                {
                    return;
                }

                // Clears other queued refreshes, so repeated posts collapse into this one.
                removeMessages(8801);
                activity.refreshList();

                activity.updateEmptyView();
                break;

            case 1012345:
                // Cancelling first keeps the timeout task from posting 1012346 and showing an
                // error toast after the exit has succeeded.
                if( activity.timerTask != null )
                {
                    activity.timerTask.cancel();
                }

                if (null != activity.progressDialog && activity.progressDialog.isShowing())
                {
                    activity.progressDialog.dismiss();
                }

                String id = (String) message.obj;
                if( id != null )
                    GroupManager.getInstance(activity.getApplicationContext()).removeGroup(id);

                RemindMessageManager.getInstance(activity.appContext).cancelMessages(1, id, 0, false);

                // Update Session List
                SessionItem session = ConversationManager.getInstance(activity.appContext).findItem(id);
                if (session != null)
                {
                    ConversationManager.getInstance(activity.appContext).remove(session);
                    // Takes the removed session's score off the global unread group count; for
                    // example, a count of 5 and a score of 2 leaves 3.
                    GlobalState.unreadGroupCount -= session.score;
                    // Tells the session list handler to refresh, then reposts 8801 so this list
                    // also refreshes through the foreground check above.
                    HandlerRegistry.sendEmpty(HandlerRegistry.sessionListHandler, 1112);
                    sendEmptyMessage(8801);
                }
                activity.updateEmptyView();
                break;
            case 1012346:
                if (activity.progressDialog != null && activity.progressDialog.isShowing())
                {
                    activity.progressDialog.dismiss();
                }

                // A timeout that arrives while another screen is in front only closes the dialog
                // and shows no toast.
                if (GlobalState.currentActivity != null
                        && GlobalState.currentActivity instanceof GroupListActivity)
                {
                    Toast.makeText(GlobalState.currentActivity, R.string.group_exit_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 8804:
                if (activity.adapter != null)
                {
                    // Drops queued duplicates before redrawing. Unlike case 9900, this case checks
                    // for a null adapter.
                    removeMessages(8804);
                    activity.adapter.notifyDataSetChanged();
                }
                break;
            case 9900:
                activity.adapter.notifyDataSetChanged();
                break;
            case 10000:
                if (activity.timerTask != null)
                {
                    activity.timerTask.cancel();
                }

                // clearingDone runs only if a clearing was still in progress when the timer
                // message arrived.
                if (activity.clearing)
                    activity.clearingDone();
                break;
            default:
                break;
        }
    }
}
