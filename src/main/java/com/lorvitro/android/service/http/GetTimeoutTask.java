/*
 * Timer task for the GET wait. Under task.lock it interrupts the request thread, clears the
 * response and wakes doRequest, which then reports a timeout.
 */
package com.lorvitro.android.service.http;

import java.util.TimerTask;

final class GetTimeoutTask extends TimerTask {
	
	private HttpTask task;
	private final Thread thread;
	
	GetTimeoutTask(HttpTask task, Thread thread) {
		this.task = task;
		this.thread = thread;
	}

	public final void run() {
		synchronized (task.lock) {
			if (thread != null) {
				thread.interrupt();
			}
			task.response = null;
			task.lock.notifyAll();
		}
	}
}
