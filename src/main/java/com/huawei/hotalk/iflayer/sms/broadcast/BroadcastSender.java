/*
 * Worker thread for broadcast SMS. It loads pacing settings from resources, then prepares a Looper
 * and hands its BroadcastHandler to the owning MessageSender.
 */
package com.huawei.hotalk.iflayer.sms.broadcast;

import android.os.Looper;

import com.solnora.R;

import java.util.LinkedList;

final class BroadcastSender extends Thread {
	
	final MessageSender owner;
	BroadcastSender(MessageSender sender){
		super();
		owner = sender;
	}
	
	LinkedList waitingList;
	
	int delayPerSms;
	double divideCoefficient;
	int overtime;
	
	@Override
	public void run() {
		waitingList = new LinkedList();
		
		delayPerSms = owner.context.getResources()
								        .getInteger(R.integer.broadcastchat_delay_time_per_sms);
		divideCoefficient = Double.valueOf(owner.context.getResources()
				                                .getString(R.string.broadcastchat_long_sms_divide_coefficient));
		overtime = owner.context.getResources()
				                .getInteger(R.integer.broadcastchat_sms_overtime);
		
		
		
		Looper.prepare();
		// owner.handler is set only here, after the settings fields are filled, so nothing can be
		// posted to it before this point and the handler never reads unset values.
		owner.handler = new BroadcastHandler(this);
		Looper.loop();
	}
}
