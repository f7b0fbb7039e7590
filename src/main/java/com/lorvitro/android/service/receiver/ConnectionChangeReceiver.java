/*
 * Reacts to a connectivity broadcast by making sure the background service runs, then copying the
 * real network state into GlobalState. If the service is not running it is started and the
 * broadcast is otherwise dropped; if it runs but has no instance yet, nothing happens. Otherwise a
 * lost network tears down the messaging connection and notifies handlers, while a live network on
 * an active service triggers a reconnect.
 */
package com.lorvitro.android.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.ConnTimeoutHandler;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.push.PushUtils;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.SolnoRaPrefs;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            Logger.info("ConnectionChangeReceiver", "ConnectionChangeReceiver onReceive context is null!");
            return;
        }
        SolnoRaPrefs.setContext(context);
        this.context = context;
        // Starting the service ends handling here, so network state is refreshed only by a later
        // broadcast.
        if (!PushUtils.isServiceRunning(context, "com.huawei.hotalk.server.service.SolnoraService")) {
            Intent intent2 = new Intent("0");
            intent2.setClass(this.context, SolnoraService.class);
            this.context.startService(intent2);
            return;
        }
        if (SolnoraService.getInstance() == null) {
            Logger.debug("ConnectionChangeReceiver", "service has not created");
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService("connectivity");
        if (connMgr == null) {
            Logger.info("ConnectionChangeReceiver", "ConnectionChangeReceiver onReceive connectivityManager get failed!");
            return;
        }
        NetworkInfo net = connMgr.getActiveNetworkInfo();
        GlobalState.networkInfo = connMgr.getNetworkInfo(2);
        // A null active network means no network at all, so it counts as disconnected.
        if (net != null) {
            GlobalState.networkConnected = net.isConnected();
        } else {
            GlobalState.networkConnected = false;
        }
        Logger.info("ConnectionChangeReceiver", "current active network = " + GlobalState.networkConnected);
        if (!GlobalState.networkConnected) {
            // onDisconnected is called only while the manager still reports a connection.
            if (XmppConnectionManager.getInstance().isConnected()) {
                XmppConnectionManager.getInstance().onDisconnected();
            }
            ConnTimeoutHandler handle = SolnoraService.getInstance().getSolnoraHandler();
            // Removing pending 1000 messages before sending one keeps at most one queued, so
            // repeated broadcasts do not stack them.
            handle.removeMessages(1000);
            handle.sendEmptyMessage(1000);
            context.sendBroadcast(new Intent("update_msg_formula"));
            Logger.debug("ConnectionChangeReceiver", "Connection is down");
            HandlerRegistry.sendEmpty(5, 12345);
            return;
        }
        // Without an active service, a regained network only updates GlobalState and no reconnect
        // is requested.
        if (SolnoraService.getInstance().isActive()) {
            ConnTimeoutHandler handle2 = SolnoraService.getInstance().getSolnoraHandler();
            handle2.removeMessages(1000);
            handle2.sendEmptyMessage(1000);
            Logger.debug("ConnectionChangeReceiver", "Initiate Reconnect");
            XmppConnectionManager.triggerReconnect(true);
        }
    }
}
