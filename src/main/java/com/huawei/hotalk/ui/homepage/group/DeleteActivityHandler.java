/*
 * Routes messages posted to the group delete screen by their what code: list refresh, adapter
 * redraw, the end of a busy timer and exit failure. Each case works on the fields and methods of
 * the activity passed in at construction.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;

final class DeleteActivityHandler extends Handler {

	private GroupListDeleteActivity activity;

	DeleteActivityHandler(GroupListDeleteActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message message) {
		super.handleMessage(message);

		switch (message.what) {
		case 8801:
			// Only refresh while this screen is in front; otherwise mark it for later
			if (null != GlobalState.currentActivity
					&& !(GlobalState.currentActivity instanceof GroupListDeleteActivity)) {
				activity.deleteRefresh = true;
				return;
			}

			activity.deleteRefresh = false;

			if (!activity.resumed) {
				return;
			}

			// Drops any other queued refresh messages, so a burst of posts leads to a single
			// refresh.
			removeMessages(8801);
			activity.refreshList();
			activity.updateEmptyView();

			break;
		case 8804:
			if (activity.adapter != null) {
				activity.adapter.notifyDataSetChanged();
			}

			break;
		case 10000:
			// Stops the pending timer before ending the busy state, so the timer cannot fire after
			// busyDone.
			if (activity.timerTask != null) {
				activity.timerTask.cancel();
			}

			if (activity.busy) {
				activity.busyDone();
			}
			break;
		case 1012346:
			activity.dismissProgress();

			Toast.makeText(GlobalState.currentActivity,
					R.string.group_exit_error, Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
