/*
 * Periodic task that reports absolute progress, skipped while canceled or paused. For example,
 * breakpoint 1000, downloaded 500 and contentLen 3000 give onProgress(1500, 4000).
 */
package com.lorvitro.android.service.http;

import java.util.TimerTask;

final class ProgressTask extends TimerTask {
	
	private RangeDownloadTask task;
	
	ProgressTask(RangeDownloadTask task) {
		this.task = task;
	}

	public final void run() {
		if ((!task.canceled) && (!task.paused))
			task.onProgress(task.breakpoint + task.downloaded,
					task.breakpoint + task.contentLen);
	}
}
