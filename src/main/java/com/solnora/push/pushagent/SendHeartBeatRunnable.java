/*
 * Runs one HeartBeatManager.sendHeartBeat call for the given action on whatever thread executes
 * it, logging and swallowing any exception.
 */
package com.solnora.push.pushagent;

import android.util.Log;

final class SendHeartBeatRunnable implements Runnable
{
    private String action;
    private HeartBeatManager heartBeat;
    private SafePushChannelService service;

    SendHeartBeatRunnable(SafePushChannelService service, HeartBeatManager heartBeat,
            String action)
    {
        this.service = service;
        this.heartBeat = heartBeat;
        this.action = action;
    }
    
    @Override
    public final void run()
    {
        try {
            // The boolean result is dropped; sendHeartBeat re-arms the alarm itself when sending
            // fails.
            heartBeat.sendHeartBeat(this.action);

            Log.d("SafePushChannelService", "SendHeartBeatRunnable run, heartbeat.sendHeartBeat");
        }
        catch (Exception e)
        {
            Log.i("SafePushChannelService", "SendHeartBeatRunnable Exception: " + e.toString());
        }
    }
}
