/*
 * Handler that acts on the heartbeat runnable's service: message 2 reports a received packet,
 * message 5 asks for a heartbeat retry, and other codes are ignored. For a received packet it
 * cancels the pending timeout alarm, resets the timeout counter, stamps the last active time and
 * sends the command at the head of the queue if one is waiting.
 */
package com.solnora.push.pushagent;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class HeartBeatHandler extends Handler {
	
	private HeartBeatRunnable task;

	HeartBeatHandler(HeartBeatRunnable heartBeatRunnable) {
		this.task = heartBeatRunnable;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {

		case 2:
			PushUtils.cancelBroadcastAlarm(this.task.service.service.context, "com.huawei.intent.action.ALARM_TIMEOUT");
			Log.i("SafePushChannelService","mHeartBeatHandler,handle MSG_RECEIVED_PACKET.");	
			// Only an arg1 of 101 counts as a heartbeat reply, but any received packet still
			// clears the timeout state below.
			if(101==msg.arg1)
				this.task.service.onHeartBeatResponse();
			this.task.service.service.serviceStatus.timeoutCount = 0;
			this.task.service.service.serviceStatus.lastActiveTime = System.currentTimeMillis();
			if (!this.task.service.service.cmdPacketQueue.isEmpty()) {
				// peek does not remove the command, so it stays at the head of the queue after
				// being sent here.
				PushMessage cmd = (PushMessage) this.task.service.service.cmdPacketQueue.peek();
				if (cmd != null) {
					Log.i("SafePushChannelService","mHeartBeatHandler,cmd.type="+cmd.type+",cmd.pkgname="+cmd.text);
					this.task.service.service.sendPacket(cmd.type, cmd.data);
				}
			} else {
				this.task.service.service.serviceStatus.timeoutCount = 0;
			}
			Log.i("SafePushChannelService", "the next heart beat:"+this.task.service.curHeartBeat);
			Log.i("SafePushChannelService", "deal with received packet complete: "+msg.obj);
					
			break;
		case 5:
			if(101==msg.arg1)
				this.task.service.retrySendHeartBeat();
			break;
		default:
			break;
		}
	}
	
}
