/*
 * Drives the XMPP connection from messages on the given Looper. Code 1 refreshes network state
 * and, if the device is online, creates or resets the connection, then connects and authenticates.
 * Code 3 retries authentication alone. Code 4 cancels pending 1 and 3 messages, stops the
 * heartbeat and closes the connection. Code 5 runs the heartbeat, pinging once nothing has arrived
 * for heartbeatIntervalMs.
 */
package com.huawei.hotalk.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.server.service.ScreenState;
import com.huawei.hotalk.settings.XmppConnectionManager;

public final class ReConnectHandler extends Handler {
	public static int retryInterval = 1;
	public static int maxRetries = 1;	
	public static int reconnectDelayMs = 15000;
	public static int heartbeatIntervalMs = 30000;
	
	private boolean handlingReconnect = false;
	
	public ReConnectHandler(Looper mainLooper) {
		super(mainLooper);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				SolnoraService.getInstance().updateNetworkState();
				
				if(GlobalState.networkConnected) {
					// obj is an optional Boolean; null means an existing live connection is kept.
					boolean clearPreviously = msg.obj != null? (Boolean)msg.obj : false;
					
					if(XmppConnectionManager.getInstance().getConnection() == null) {
						XmppConnectionManager.getInstance().initConnection();
					} else if(clearPreviously && XmppConnectionManager.getInstance().isConnected()) {
						Logger.log("ReConnectHandler", "clear the previously connection");
						XmppConnectionManager.getInstance().onDisconnected();
					}

					// Posts empty message 12344 to whatever Handler is registered under key 5;
					// nothing is sent if no handler is registered.
					HandlerRegistry.sendEmpty(5, 12344);
					
					XmppConnectionManager.getInstance().ensureConnected();
					if(XmppConnectionManager.getInstance().isConnected())
						XmppConnectionManager.getInstance().authenticate2();
				} else {
					Logger.log("ReConnectHandler", "now do not have active network!");
				}
				break;
	        case 3:
            	if(XmppConnectionManager.getInstance().isConnected() && !XmppConnectionManager.getInstance().isAuthenticated2()) {
            		XmppConnectionManager.getInstance().authenticate2();
            	}
            	break;
            // 断开连接
            case 4:
	            // Dropping queued reconnect and auth messages keeps them from reopening the
	            // connection after this disconnect.
	            removeMessages(1);
	            removeMessages(3);
	            XmppConnectionManager.getInstance().cancelHeartBeat();
	            
	            if(SolnoraService.screenState == ScreenState.Screen_Off)
	            	SolnoraService.getInstance().setActive(false);
	            
	            if(XmppConnectionManager.getInstance().isConnected())
	            	XmppConnectionManager.getInstance().closeConnection();	
            	break;
            // heartbeat
            case 5:
			        long now = System.currentTimeMillis();
			        if(XmppConnectionManager.getInstance().isHeartBeatEnabled() && !XmppConnectionManager.getInstance().isClosedByUser()) {
				        long last = XmppConnectionManager.getInstance().getLastReceiveTime();
				        // Example: data last received 10 s ago reschedules the check in 20000 ms,
				        // and no data yet (last is 0) waits the full 30000 ms. Sending a ping does
				        // not reschedule here, and a disabled heartbeat or a close by the user
				        // ends the loop.
				        if(last > 0 && (now - last >= heartbeatIntervalMs)) {
				        	Logger.log("ReConnectHandler", "heartbeat ping!");
				        	XmppConnectionManager.getInstance().sendPing();
				        } else {
				        	sendEmptyMessageDelayed(5, last > 0 ? heartbeatIntervalMs-(now-last) : heartbeatIntervalMs);
				        }
			        }
	            break;
            default:
                break;
        }
	}
}
