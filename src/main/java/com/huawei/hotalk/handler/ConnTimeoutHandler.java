/*
 * Turns delayed timer messages into connection-recovery steps for outgoing packets. Codes 100 and
 * 101 expect a Packet in msg.obj and act only while ReSendMsgManager still tracks its ID: a normal
 * timeout reports it as timed out, and a quick check sends a ping through XmppConnectionManager.
 * An unanswered ping (102) forces a reconnect, 103 resends queued messages, and 1000 cancels
 * pending timers.
 */
package com.huawei.hotalk.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.welvelix.org.jivesoftware.smack.ReSendMsgManager;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

public final class ConnTimeoutHandler extends Handler {
	public static long lastPingTime = 0;
	public static long lastCheckTime = 0;

	public ConnTimeoutHandler(Looper looper) {
		super(looper);
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			// A timer for a packet ID no longer tracked by ReSendMsgManager does nothing.
			if (ReSendMsgManager.getInstance().isPacketExist(
					((Packet) msg.obj).getPacketID())) {
				Logger.debug("ConnTimeoutHandler",
						"message not response, NORMAL Time out");
				Logger.debug(
						"ConnTimeoutHandler",
						"NORMAL Time out packetid = "
								+ ((Packet) msg.obj).getPacketID());
				ReSendMsgManager.getInstance().notifyTimeOut(
						((Packet) msg.obj).getPacketID());
			}
			break;
		case 101:
			if (ReSendMsgManager.getInstance().isPacketExist(
					((Packet) msg.obj).getPacketID())) {
				Logger.debug("ConnTimeoutHandler",
						"message not response,Quick check Time out");
				Logger.debug(
						"ConnTimeoutHandler",
						"Quick check Time out packetid = "
								+ ((Packet) msg.obj).getPacketID());
				XmppConnectionManager.getInstance().sendPing();
			}
			break;
		case 102:
			Logger.debug("ConnTimeoutHandler",
					"ping not response,ping check Time out");
			// Without heartbeat, the ping and quick-check timers are cancelled and the ping packet
			// is timed out first; if ReSendMsgManager is then empty its counters and queue are
			// reset and resending is disabled before reconnecting, otherwise resending stays
			// allowed.
			if(!XmppConnectionManager.getInstance().isHeartBeatEnabled()){
				super.removeMessages(101);
				super.removeMessages(102);
				ReSendMsgManager.getInstance().notifyTimeOut(GlobalState.pingPacketId);
				if (ReSendMsgManager.getInstance().isEmpty()) {
					ReSendMsgManager.getInstance().resetReSendCnt();
					ReSendMsgManager.getInstance().setResendAllowed(false);
					ReSendMsgManager.getInstance().clearReSendMsg();
					XmppConnectionManager.triggerReconnect(true);
					break;
				} else {
					ReSendMsgManager.getInstance().setResendAllowed(true);
				}
			}

			XmppConnectionManager.triggerReconnect(true);
			break;
		case 103:
			ReSendMsgManager.getInstance().reSendMsg();
			break;
		case 1000:
			// Quick-check and ping timers are cancelled only when heartbeat is off, but normal
			// timeouts (100) are removed in every case.
			if(!XmppConnectionManager.getInstance().isHeartBeatEnabled()){
				super.removeMessages(101);
				super.removeMessages(102);
			}

			super.removeMessages(100);
			ReSendMsgManager.getInstance().notifyTimeOut(false);

			break;
		default:
			Logger.debug("ConnTimeoutHandler","Not handled.");
			break;
		}
	}
}
