/*
 * When a Timer fires, this task posts message code 12222 to the activity's uiHandler, so the
 * handling runs on that handler's thread rather than on the timer thread.
 */
package com.huawei.hotalk.ui.message;

import java.util.TimerTask;

final class DelayedMessageTask extends TimerTask{
	
	private NewMessageActivity activity;
	
	DelayedMessageTask(NewMessageActivity activity){
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(12222));
	}

}
