/*
 * Runs each queued broadcast on the handler's thread: msg.obj must be a PendingReceiverEvent, and
 * the what code picks which PushBroadcastReceiver method gets its context and intent.
 */
package com.solnora.push.pushagent;

import android.os.Handler;
import android.os.Message;

/**
 * Handles PushBroadcastReceiver's queued broadcasts: 1 a connectivity change, 2 push on,
 * 3 push off, 4 the account state.
 */
final class ReceiverHandler extends Handler {
    private final PushBroadcastReceiver receiver;

    ReceiverHandler(PushBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast comes before the switch, so an obj of another type throws ClassCastException
        // even when the what code is unknown.
        PendingReceiverEvent event = (PendingReceiverEvent) msg.obj;
        switch (msg.what) {
            case 1:
                receiver.handleNetworkChange(event.context, event.intent);
                break;
            case 2:
                PushBroadcastReceiver.responsePushOn(event.context);
                break;
            case 3:
                PushBroadcastReceiver.responsePushOff(event.context);
                break;
            case 4:
                PushBroadcastReceiver.handleAccountState(event.context, event.intent);
                break;
            default:
                break;
        }
    }
}
