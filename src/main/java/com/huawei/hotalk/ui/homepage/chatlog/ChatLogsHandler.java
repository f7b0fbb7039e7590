/*
 * Runs chat-list work for ChatLogsActivity, chosen by message code. The codes cover reloading or
 * redrawing the list and scheduling or cancelling a delayed refresh. Others start a background
 * contact reload, scroll to the top, show the nickname, or open the login screen. The last ones
 * finish or report failure of a group-chat deletion. It reads and writes the activity's
 * package-visible fields directly, so those fields are the state the two classes share.
 * RefreshTimerTask reports back to it by posting 10000 through activity.handler.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.group.GroupDao;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.ui.login.AccountLoginRegisterActivity;
import com.huawei.hotalk.util.SolnoRaPrefs;

import java.util.Date;

final class ChatLogsHandler extends Handler {

	final ChatLogsActivity activity;

	ChatLogsHandler(ChatLogsActivity chatlogsactivity) {
		activity = chatlogsactivity;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 8801:
			// Sets returning when some other screen is current and msg.obj is null; any non-null
			// obj forces returning to false.
			if ((GlobalState.currentActivity != null)
					&& !(GlobalState.currentActivity instanceof ChatLogsActivity)
					&& (msg.obj == null)) {
				activity.returning = true;
				Logger.log(
						"chatlogsactivity",
						(new StringBuilder("receiver REFURBISH_CHATLIST handle and need refresh = "))
								.append(activity.returning).toString());
			} else {
				activity.returning = false;
			}
			// Queued 8801s are dropped first so a burst of requests collapses into one reload;
			// nothing reloads before the activity has resumed.
			if (activity.resumed) {
				removeMessages(8801);
				activity.refreshList();
			}
			break;

		case 8802:
			// pending marks an outstanding delayed refresh until 10000 or 8803 clears it; the
			// timer fires after GlobalState.refreshDelay.
			if (activity.resumed) {
				activity.pending = true;
				activity.refreshTask = new RefreshTimerTask(this);
				GlobalState.timer.schedule(activity.refreshTask,
						GlobalState.refreshDelay);
			}
			break;

		case 8803:
			// Cancels any delayed refresh and forwards 8801 to the handler in registry slot 5; the
			// progress dialog is shown and dismissed within this same pass.
			if (activity.resumed) {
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
				// Drops queued 8804s so a burst of redraw requests ends in a single
				// notifyDataSetChanged.
				removeMessages(8804);
				activity.adapter.notifyDataSetChanged();
			}
			break;

		case 8806:
			// startDate and endDate get the same Date object. If another 8806 arrives while a load
			// runs, only endDate changes, and ChatLogsLoadTask sees the references differ when it
			// ends and posts 8806 again.
			activity.endDate = new Date();
			if (!activity.loadingMore) {
				activity.startDate = activity.endDate;
				new ChatLogsLoadTask(activity).execute();
			}
			break;
		case 8807:
			// Posts 10002 after 100 ms, which scrolls the list to the top.
			Message message = activity.handler.obtainMessage(10002);
			activity.handler.sendMessageDelayed(message, 100L);
			break;
		case 9900:
			activity.adapter.notifyDataSetChanged();
			break;
		case 10000:
			// Sent by RefreshTimerTask when the delay ends; clears the outstanding delayed
			// refresh.
			if (activity.refreshTask != null) {
				activity.refreshTask.cancel();
			}
			if (activity.pending) {
				activity.pending = false;
			}
			break;
		case 10001:
			activity.launchActivity(AccountLoginRegisterActivity.class, null, false, 0, false);
			break;
		case 10002:
			if (activity.adapter != null) {
				if (activity.listView != null) {
					activity.listView.setSelection(0);
				}
			}
			break;
		case 10019:
			if (activity.titleView != null) {
				String nickName = SolnoRaPrefs.getNickname();
				activity.titleView.setText(nickName);
			}
			break;
		case 1012345:
			// A group deletion succeeded and msg.obj holds the chat address. This cancels the
			// timeout, deletes the group record, cancels the chat's reminders and removes it from
			// the list. It also subtracts its unread count and sends 1111 to registry slot 14. The
			// list is refreshed even when no chat matches the address.
			if (activity.refreshTask != null) {
				activity.refreshTask.cancel();
			}
			String chatAddress = (String) msg.obj;

			if (activity.chatLogManager == null) {
				activity.chatLogManager = new GroupDao(activity);
			}
			if (chatAddress != null) {
				activity.chatLogManager.deleteGroup(chatAddress);
			}
			ContactItem selectedContactItem = ChatListManager.getInstance(
					activity).getChatByAddress(chatAddress);
			if (selectedContactItem != null) {
				// sortOrder 0 cancels kind-1 reminders for the address; sortOrder 1 cancels those
				// for the name and, when present, for the first non-blank group id.
				if (selectedContactItem.sortOrder == 0) {
					RemindMessageManager.getInstance(activity).cancelMessages(
							1, chatAddress, 0, false);
				} else if (1 == selectedContactItem.sortOrder) {
					if (!TextUtils.isEmpty(selectedContactItem.name)) {
						RemindMessageManager.getInstance(activity)
								.cancelMessages(0, selectedContactItem.name,
										0, false);
					}

					if (selectedContactItem.groups != null
							&& selectedContactItem.groups.size() > 0) {
						String groupJid = (String) selectedContactItem.groups
								.get(0);
						if (groupJid != null && groupJid.trim().length() > 0) {
							RemindMessageManager.getInstance(activity)
									.cancelMessages(0, groupJid, 1, false);
						}
					}

				}
				ChatListManager.getInstance(activity)
						.removeChat(selectedContactItem);
				if (activity.progressDialog != null
						&& activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
				int unreadCount = selectedContactItem.unread;
				// e.g. a global total of 7 with 3 unread here leaves 4.
				GlobalState.unreadChatCount -= unreadCount;
				HandlerRegistry
						.sendEmpty(HandlerRegistry.slot14, 1111);
			}
			activity.refreshList();
			break;
		case 1012346:
			// A deletion failed or timed out: closes the dialog and shows error_delete through
			// whichever activity is current.
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			Toast.makeText(GlobalState.currentActivity,
					GlobalState.currentActivity.getResources().getString(
							R.string.error_delete), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
}
