package com.lorvitro.android.service.http;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Follows redirects as the client does by default, except for a task that was canceled or paused.
 */
final class TaskRedirectHandler extends DefaultRedirectHandler {
	
	private HttpTask task;
	
	TaskRedirectHandler(HttpTask task) {
		this.task = task;
	}

	public final boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		if (task.canceled || task.paused) {
			return false;
		}
		return super.isRedirectRequested(response, context);
	}
}
