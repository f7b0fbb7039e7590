/*
 * Runs the blocking GET call on its own thread for HttpTask.doRequest, stores the response on the
 * task and wakes doRequest through task.lock. On an IllegalArgumentException or I/O failure it
 * clears the response, so doRequest treats the failure as a timeout.
 */
package com.lorvitro.android.service.http;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

final class GetRequestThread extends Thread {
	
	private HttpTask task;
	
	GetRequestThread(HttpTask task) {
		this.task = task;
	}

	public final void run() {
		try {
			if (task.httpClient != null && task.request != null) {
				task.response = task.httpClient.execute(task.request);
			}
			synchronized (task.lock) {
				task.lock.notifyAll();
			}
		} catch (IllegalArgumentException e) {
			task.response = null;
			interrupted();
			synchronized (task.lock) {
				task.lock.notifyAll();
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException, so its clause must precede the
			// IOException one; interrupted() clears this thread's interrupt flag.
			task.response = null;
			interrupted();
			synchronized (task.lock) {
				task.lock.notifyAll();
			}
		} catch (IOException e) {
			task.response = null;
			interrupted();
			synchronized (task.lock) {
				task.lock.notifyAll();
			}
		}
	}
}
