/*
 * Dispatches numeric message codes by reading and changing fields of ChatLogsDeleteActivity.
 * Deletion runs as code 1, which shows progress, then code 2, which removes the selected chats and
 * threads, cancels their reminders and finishes. Codes 8802, 8803 and 10000 arm and clear a
 * refresh timeout. Code 8801 reloads the list or defers it, and 8806 starts a ClearChatLogsTask.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.ui.login.AccountLoginRegisterActivity;

import java.util.Date;
import java.util.Iterator;

final class ChatLogsDeleteHandler extends Handler {
	final ChatLogsDeleteActivity activity;

	ChatLogsDeleteHandler(ChatLogsDeleteActivity activity1) {
		super();
		activity = activity1;
	}

	@Override
	public final void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
		default:
			return;
		case 8802: {
			// schedule a timeout that clears the pending flag
			if (activity.refreshAllowed) {
				activity.pending = true;
				activity.refreshTask = new PendingTimeoutTask(this);
				GlobalState.timer.schedule(activity.refreshTask, GlobalState.refreshTimeout);
			}
		}
			break;

		case 8801:
			// defer the reload while another activity is in front
			if (GlobalState.currentActivity != null
					&& !(GlobalState.currentActivity instanceof ChatLogsDeleteActivity)
					&& message.obj == null) {
				activity.pendingReload = true;
			} else {
				activity.pendingReload = false;
				if (activity.resumed) {
					// Drops any further queued 8801 messages, so a burst of reload requests
					// produces one refreshList call.
					removeMessages(8801);
					activity.refreshList();
					return;
				}
			}
			break;

		// Ends the timeout early: it cancels the timer task, clears pending and requests a list
		// reload through HandlerRegistry.
		case 8803:
			if (activity.refreshAllowed) {
				activity.showDeletingProgress();
				if (activity.refreshTask != null) {
					activity.refreshTask.cancel();
				}
				if (activity.pending) {
					activity.pending = false;
				}
				HandlerRegistry.sendEmpty(5, 8801);
				activity.dismissDeletingProgress();
			}
			break;

		case 8804:
			if (activity.adapter != null) {
				activity.adapter.notifyDataSetChanged();
			}
			break;
			
		case 8806:
			// Each request stamps a fresh Date. If a load is already busy, the running task
			// compares this object with startTime when it finishes and runs again, so requests
			// that arrive mid-load collapse into one extra reload.
			activity.lastLoadTime = new Date();
			if (!activity.busy) {
				activity.startTime = activity.lastLoadTime;
				(new ClearChatLogsTask(activity)).execute();
			}
			break;
		case 10001:
			activity.openActivity(AccountLoginRegisterActivity.class);
			break;

		case 10000:
			if (activity.refreshTask != null) {
				activity.refreshTask.cancel();
			}
			if (activity.pending) {
				activity.pending = false;
			}
			break;

		case 1:
			// ConfirmDeleteClickListener sends 1 just before 2, so the progress dialog shows before the
			// removals.
			activity.showDeletingProgress();
			break;

		case 2:
			if ((ChatLogsDeleteActivity.selectedItems != null)
					&& (ChatLogsDeleteActivity.selectedItems.size() > 0)) {
				Iterator chatIds = ChatLogsDeleteActivity.selectedItems
						.keySet().iterator();
				while (chatIds.hasNext()) {
					Object key = chatIds.next();
					ContactItem item = (ContactItem) ChatLogsDeleteActivity.selectedItems
							.get(key);
					// Chat entries cancel reminders by name with type 0. An entry with status 3
					// also clears every ChatManager record.
					ChatListManager.getInstance(activity).removeChat(item);
					if (item != null) {

						if (item.status == 3) {
							ChatManager.getInstance(activity).clearAll();
						}
						RemindMessageManager.getInstance(activity.getApplicationContext()).cancelMessages(0, item.name, 0, false);
					}
				}
				// The delete button is disabled and a reload queued only when chats were removed.
				activity.deleteButton.setEnabled(false);
				activity.handler.sendEmptyMessage(8801);
			}
			if ((ChatLogsDeleteActivity.selectedThreads != null)
					&& (ChatLogsDeleteActivity.selectedThreads.size() > 0)) {
				Iterator chatThreads = ChatLogsDeleteActivity.selectedThreads
						.keySet().iterator();
				while (chatThreads.hasNext()) {
					Object key = chatThreads.next();
					ContactItem item = (ContactItem) ChatLogsDeleteActivity.selectedThreads
							.get(key);
					// Thread entries cancel reminders keyed by their first groups value with type
					// 1. Threads with no groups skip that step.
					ChatListManager.getInstance(activity).removeChat(item);
					if (item != null && item.groups != null
							&& item.groups.size() > 0) {
						RemindMessageManager.getInstance(activity.getApplicationContext())
								.cancelMessages(0,
										(String) item.groups.get(0),
										1, false);
					}
				}

			}

			activity.selectedCountView.setText("0");
			activity.dismissDeletingProgress();
			Toast.makeText(activity, R.string.chat_delete_success,
					Toast.LENGTH_SHORT).show();
			activity.resetAndFinish();
			break;
		}
	}
}
