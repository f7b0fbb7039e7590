package com.solnora.push.pushagent;

import android.content.Intent;
import android.text.TextUtils;

import java.util.TimerTask;

/**
 * Runs a few seconds after a network change: once connected, and with push on, the push service
 * is started so that it checks its connection. The flag goes back to BUT_FLAG.
 */
final class NetworkCheckTask extends TimerTask {
    private final PushBroadcastReceiver receiver;

    NetworkCheckTask(PushBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        if (PushBroadcastReceiver.connectionFlag == ConnectionFlag.START_FLAG
                && PushBroadcastReceiver.appContext != null) {
            String status = PushUtils.readPushStatus(PushUtils.PUSH_STATUS_URI, PushBroadcastReceiver.appContext);
            if (!TextUtils.isEmpty(status) && "1".equals(status)) {
                PushBroadcastReceiver.appContext.startService(new Intent(PushBroadcastReceiver.appContext, SafePushChannelService.class));
            }
        }
        PushBroadcastReceiver.connectionFlag = ConnectionFlag.BUT_FLAG;
    }
}
