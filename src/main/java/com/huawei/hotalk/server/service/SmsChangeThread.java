/*
 * Thread started for each SMS content change. It invalidates the chat list's SMS cache, sends code
 * 8801 to registry id 5, reloads the chat list only when GlobalState.messageVector is null or
 * empty, and then sends an ordered broadcast with the SmsChange action.
 */
package com.huawei.hotalk.server.service;

import android.content.Intent;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.chat2.ChatListManager;

final class SmsChangeThread extends Thread {

	private SmsObserver observer;

	SmsChangeThread(SmsObserver smsObserver) {
		observer = smsObserver;
	}

	@Override
	public final void run() {
		// Only one SolnoraService field is read, so the observer must be built with a live service
		// before this thread runs.
		ChatListManager manager = ChatListManager.getInstance(observer.service.appContext);
		manager.invalidateSmsCache();
		HandlerRegistry.send(5, 8801, "smsChanged");
		if (GlobalState.messageVector == null || GlobalState.messageVector.size() == 0) {
			manager.loadChatList();
		}
		Intent intent = new Intent();
		intent.setAction("com.huawei.hotalk.server.service.SolnoraService.SmsChange");
		// No receiver permission is required, so any receiver registered for this action can get
		// the broadcast.
		observer.service.sendOrderedBroadcast(intent, null);
		Logger.info("SolnoRaService", "Smschange broadcast is sent to SmsReceiver.");
	}
}
