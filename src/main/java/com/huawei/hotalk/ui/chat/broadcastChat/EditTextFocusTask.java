/*
 * Runnable that calls the owner activity's toggleInputMethod with true and false.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

final class EditTextFocusTask implements Runnable {
	private BroadcastChatHandler owner;
	
	EditTextFocusTask(BroadcastChatHandler owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.activity.toggleInputMethod(true, false);
	}
}
