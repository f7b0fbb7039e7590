/*
 * Bundles the receiver, context and intent of one broadcast into one object that ReceiverHandler
 * reads back from Message.obj.
 */
package com.solnora.push.pushagent;

import android.content.Context;
import android.content.Intent;

/**
 * A broadcast that PushBroadcastReceiver queued on its handler.
 */
final class PendingReceiverEvent {
    final PushBroadcastReceiver receiver;
    final Context context;
    final Intent intent;

    PendingReceiverEvent(PushBroadcastReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }
}
