/*
 * Gives the service a thread with its own message loop: once run has created workHandler, each
 * message posted to it is dispatched by its what code to a static method of SafePushChannelService
 * on this thread.
 */
package com.solnora.push.pushagent;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The service's work thread: a looper whose handler (workHandler) runs what the receivers,
 * the connection and the alarms post to it.
 */
final class ReceiveLoop implements Runnable {
    private final SafePushChannelService service;

    ReceiveLoop(SafePushChannelService service) {
        this.service = service;
    }

    public final void run() {
        // The Looper must be prepared before the Handler is built, because the no-argument Handler
        // constructor binds to the current thread's looper and throws when there is none.
        Looper.prepare();
        service.workHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        SafePushChannelService.responseReceivedPacket(service, msg);
                        break;
                    case 4:
                        SafePushChannelService.reconnectIfIdle(service);
                        break;
                    case 5:
                        SafePushChannelService.handlePendingMessage(service, msg);
                        break;
                    case 7:
                        SafePushChannelService.firstConnectWithSavedServer(service);
                        break;
                    case 8:
                        SafePushChannelService.reconnectTrs(service);
                        break;
                    case 9:
                        SafePushChannelService.requeryTrs(service);
                        break;
                    case 10:
                        SafePushChannelService.responseFirstConnectSuccess(service);
                        break;
                    case 11:
                        SafePushChannelService.handleTrsQueryResult(service, msg);
                        break;
                    // Any other code, such as 1, 3 or 6, is ignored.
                    default:
                        break;
                }
            }
        };
        // Blocks for the life of the thread and handles messages one at a time, so a slow case
        // delays every message queued after it.
        Looper.loop();
    }
}
