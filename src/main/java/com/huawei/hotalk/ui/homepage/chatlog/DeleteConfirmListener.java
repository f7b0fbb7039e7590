/*
 * Deletes the activity's selectedItem when the confirmation dialog's button is pressed, with an
 * indeterminate progress dialog shown meanwhile. A group chat (sortOrder 0) is left through
 * GroupChatImpl, with DeleteTimeoutTask armed as a fallback. Kinds 1 to 4 are removed from the
 * chat list at once. Those direct paths close the dialog, send 1111 to registry slot 14 and
 * refresh the list. Kinds 1, 2 and 4 also subtract their unread count from the global total.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.group.GroupDao;
import com.huawei.hotalk.logic.notification.RemindMessageManager;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

	final ChatLogsActivity activity;

	DeleteConfirmListener(ChatLogsActivity chatlogsactivity) {
		activity = chatlogsactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setMessage(activity.getResources().getString(
				R.string.chat_deleteing));
		activity.progressDialog.setIndeterminate(true);
		activity.progressDialog
				.setOnKeyListener(GlobalState.backKeyListener);
		activity.progressDialog.show();

		// Created on first use and shared with ChatLogsHandler, which also creates it if missing.
		if (activity.chatLogManager == null) {
			activity.chatLogManager = new GroupDao(activity);
		}
		// Leaving needs a logged-in profile with an id; without one, or when leaveGroup returns
		// non-zero, the dialog closes and error_unconnected is shown.
		if (activity.selectedItem.sortOrder == 0) { // 是群聊
			if (GlobalState.selfProfile != null
					&& GlobalState.selfProfile.jabberId != null) {
				if (GroupChatImpl.getInstance().leaveGroup(
						activity.selectedItem.name) == 0) {
					// On a 0 result, unless this task is cancelled within refreshDelay,
					// DeleteTimeoutTask closes the dialog and sends failure code 1012346.
					activity.refreshTask = new DeleteTimeoutTask(this);
					GlobalState.timer.schedule(activity.refreshTask,
							GlobalState.refreshDelay);
				} else {
					if (activity.progressDialog != null
							&& activity.progressDialog.isShowing()) {
						activity.progressDialog.dismiss();
					}
					Toast.makeText(
							GlobalState.currentActivity,
							GlobalState.currentActivity.getResources()
									.getString(R.string.error_unconnected),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (activity.progressDialog != null
						&& activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
				Toast.makeText(
						GlobalState.currentActivity,
						GlobalState.currentActivity.getResources().getString(
								R.string.error_unconnected), Toast.LENGTH_SHORT)
						.show();
			}
		} else if ((4 == activity.selectedItem.sortOrder)
				|| (1 == activity.selectedItem.sortOrder)) {
			// Cancels reminders for the chat's name and, when present, for its first non-blank
			// group id.
			RemindMessageManager.getInstance(activity).cancelMessages(0,
					activity.selectedItem.name, 0, false);

			if (activity.selectedItem.groups != null
					&& activity.selectedItem.groups.size() > 0) {
				String groupJid = (String) activity.selectedItem.groups.get(0);
				if (groupJid != null && groupJid.trim().length() > 0) {
					RemindMessageManager.getInstance(activity).cancelMessages(
							0, groupJid, 1, false);
				}
			}

			ChatListManager.getInstance(activity).removeChat(
					activity.selectedItem);
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			int unreadCount = activity.selectedItem.unread;
			// e.g. a global total of 10 with 4 unread here leaves 6.
			GlobalState.unreadChatCount -= unreadCount;
			HandlerRegistry.sendEmpty(
					HandlerRegistry.slot14, 1111);
			activity.refreshList();
		} else if (2 == activity.selectedItem.sortOrder) {
			ChatListManager.getInstance(activity).removeChat(
					activity.selectedItem);
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			int unreadCount = activity.selectedItem.unread;
			GlobalState.unreadChatCount -= unreadCount;
			HandlerRegistry.sendEmpty(
					HandlerRegistry.slot14, 1111);
			activity.refreshList();
		} else if (3 == activity.selectedItem.sortOrder) {
			ChatListManager.getInstance(activity).removeChat(
					activity.selectedItem);
			// Broadcast entries also clear all broadcast chat data and leave the unread total
			// unchanged.
			BroadcastChatManager.getInstance(activity).clearAll();
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			HandlerRegistry.sendEmpty(
					HandlerRegistry.slot14, 1111);
			activity.refreshList();
		}
	}
}
