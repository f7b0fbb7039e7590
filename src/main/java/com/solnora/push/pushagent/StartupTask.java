/*
 * Captures the service, context and intent of a start request so that connectOnStart can run on
 * another thread.
 */
package com.solnora.push.pushagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Runs the connect of onStartCommand off the main thread.
 */
final class StartupTask implements Runnable {
    private final SafePushChannelService service;
    private final Context context;
    private final Intent intent;

    StartupTask(SafePushChannelService service, Context context, Intent intent) {
        this.service = service;
        this.context = context;
        this.intent = intent;
    }

    public final void run() {
        try {
            // Locks on an interned string literal, so every StartupTask, and any other code
            // locking the same literal, runs connectOnStart one at a time.
            synchronized ("one") {
                SafePushChannelService.connectOnStart(service, context, intent);
            }
        } catch (Exception e) {
            Log.i("SafePushChannelService", "StartupTask Exception: " + e.toString());
        }
    }
}
