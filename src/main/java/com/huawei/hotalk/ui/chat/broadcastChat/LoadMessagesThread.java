/*
 * Background thread whose run reloads the activity's messages immediately, off the thread that
 * started it.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

final class LoadMessagesThread extends Thread {
    private BroadcastChatActivity activity;
    
	LoadMessagesThread(BroadcastChatActivity activity){
		this.activity = activity;
	}

    public final void run() {
    	activity.reloadMessagesNow();
    }
}
