/*
 * Posts message 10020 to the searching activity's handler, reaching it through the owning
 * SearchTextWatcher.
 */
package com.huawei.hotalk.ui.homepage.friend;

import java.util.TimerTask;

final class SearchTimeoutTask extends TimerTask {

	private SearchTextWatcher owner;

	SearchTimeoutTask(SearchTextWatcher watcher) {
		owner = watcher;
	}

	@Override
	public final void run() {
		owner.activity.handler.sendEmptyMessage(10020);
	}
}
