/*
 * Timer task that posts message 12222 to the activity's main handler on each run, so the handling
 * happens on the handler's thread.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask
{
    private GroupChatActivity activity;
    
    RefreshTimerTask(GroupChatActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        activity.mainHandler.sendMessage(activity.mainHandler.obtainMessage(12222));
    }
}
