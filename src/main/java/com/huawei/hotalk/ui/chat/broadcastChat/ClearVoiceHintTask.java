/*
 * Runnable that recomputes the owner activity's character count from the current text of the chat
 * input box when it runs.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

final class ClearVoiceHintTask implements Runnable{
    private BroadcastChatHandler owner;
	
	ClearVoiceHintTask(BroadcastChatHandler owner) {
		this.owner = owner;
	}

    public final void run() {
    	owner.activity.updateCharCount(owner.activity.chatBodyInput.getText().toString());
    }
}
