/*
 * Hands every broadcast to QuickReplyActivity and reuses the incoming intent with its extras.
 * NEW_TASK is needed because the activity is started from a receiver context, and setFlags
 * replaces any flags the intent already had.
 */
package com.huawei.hotalk.server.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.hotalk.ui.chat.singleChat.QuickReplyActivity;
import com.huawei.hotalk.util.SolnoRaPrefs;

/**
 * 快速回复新消息弹窗
 */
public class MessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SolnoRaPrefs.setContext(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context.getApplicationContext(), QuickReplyActivity.class);
        context.startActivity(intent);
    }

}
