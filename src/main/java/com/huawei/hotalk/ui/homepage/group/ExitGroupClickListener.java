/*
 * When the confirm button is pressed, shows the exiting progress and asks GroupChatImpl to send
 * group messages for the activity's selected ids.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.content.DialogInterface;

import com.solnora.R;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;

final class ExitGroupClickListener implements
        android.content.DialogInterface.OnClickListener {

	private GroupListDeleteActivity activity;

	ExitGroupClickListener(GroupListDeleteActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.showExitingProgress();
		int result = GroupChatImpl.getInstance().sendGroupMessages(
				activity.selectedIds);

		// Results -1 and -2 close the progress and show their own toasts; any other result leaves
		// the progress showing for a later message to close.
		if (-1 == result) {
			activity.dismissProgress();
			activity.showToast(R.string.internet_tag);
		} else if (-2 == result) {
			activity.dismissProgress();
			activity.showToast(R.string.group_exit_error);
		}

	}
}
