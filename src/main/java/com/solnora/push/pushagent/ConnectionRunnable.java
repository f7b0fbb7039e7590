/*
 * Makes one connection attempt to the push server and, on failure, schedules a broadcast alarm for
 * the next attempt; on success it posts message 10 to the supplied handler. A certificate failure
 * (error code 13 from the service's sslClient) gets a one-day retry and ends the attempt early.
 * Other failures mark the shared ConnectionState and pick a delay by reconnect mode. When
 * notifyOnSuccess is set, the PUSH_ON_SUCCESS broadcast is sent after a success or an ordinary
 * failure, but not after either early return.
 */
package com.solnora.push.pushagent;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.Random;

final class ConnectionRunnable implements Runnable
{
    private Context context;
    private SSLConnectionClient connection;
    private ConnectionState state;
    private Handler handler;
    private boolean notifyOnSuccess;
    /**
     * Mode 1 gives a fixed 16-minute retry and mode 2 a random one; any other value schedules no
     * retry.
     */
    private int reconnectMode;
    private SafePushChannelService service;

    ConnectionRunnable(SafePushChannelService service, Context context, SSLConnectionClient connection, Handler handler, boolean notifyOnSuccess, int reconnectMode, ConnectionState state) {
        this.service = service;
        this.context = context;
        this.connection = connection;
        this.handler = handler;
        this.notifyOnSuccess = notifyOnSuccess;
        this.reconnectMode = reconnectMode;
        this.state = state;
    }

    @Override
    public final void run()
    {
        try {
            boolean connected = this.connection.connect();

            if (!connected)
            {
                Log.e("SafePushChannelService", "ConnectionRunnable connect failed.");

                // The code is read from the service's sslClient field, not from this.connection;
                // SSLConnectionClient.connect sets 13 on a handshake failure or an
                // untrusted-certificate message.
                if (13 == this.service.sslClient.getErrorCode()) {
                    Log.i("SafePushChannelService", "ConnectionRunnable,certificate exception ,query TRS in one day(1440 minutes).");

                    // 86400000 ms is 24 hours, matching the log text.
                    PushUtils.setBroadcastAlarm(this.service.context, 
                            "com.huawei.intent.action.ALARM_TRS_RECONNECT", 
                            System.currentTimeMillis(),
                            86400000L);

                    SafePushChannelService.lastErrorCode = 13;
                    return;
                }

                // With no state object, no retry is scheduled and no broadcast is sent.
                if (null == this.state) {
                    return;
                }

                // Status 2 is written before either retry branch, so the shared state shows the
                // failure even when the mode schedules nothing.
                this.state.status = 2;
                if (1 == this.reconnectMode)
                {
                    // 960000 ms is 16 * 60 * 1000, the 16 minutes named in the log.
                    PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_FIRSTCONNECT ", System.currentTimeMillis(), 960000L);
                    Log.i("SafePushChannelService", "reconnect to push server in 16 minutes later.");
                }
                else if (2 == this.reconnectMode)
                {
                    // random delay between 5 and 29 minutes
                    Random rand = new Random();
                    // Example: nextInt(25) returning 10 gives (10 + 5) * 60 * 1000 = 900000 ms, a
                    // 15-minute delay; the 60L keeps the arithmetic in long.
                    long minute = (rand.nextInt(25) + 5) * 60L * 1000L;

                    Log.i("SafePushChannelService", "ConnectionRunnable,minute=" + minute);

                    PushUtils.setBroadcastAlarm(this.context, 
                            "com.huawei.intent.action.ALARM_RECONNECT", 
                            System.currentTimeMillis(), minute);

                    Log.i("SafePushChannelService",
                            "reConnect2PushServer first. "
                                    + "the seconds reconnection will happened at "
                                    + PushUtils.formatTime(System.currentTimeMillis()
                                            + minute));
                }
            }
            else
            {
                Log.i("SafePushChannelService", "ConnectionRunnable connect success.");
                Log.i("SafePushChannelService", "handler = "+this.handler);
                // Message 10 is the only success signal sent to the handler; a null handler throws
                // here, the catch below takes it, and the success broadcast is skipped.
                handler.sendEmptyMessage(10);
            }

            if (this.notifyOnSuccess)
                this.service.sendBroadcast(new Intent("com.solnora.intent.action.PUSH_ON_SUCCESS"));
        }
        catch (RuntimeException e) {
            // Any RuntimeException from connect, alarm setup or the broadcast is logged and
            // swallowed, so every step after the throw is skipped.
            Log.i("SafePushChannelService", "ConnectionRunnable,RuntimeException=" + e);
        }
    }
}
