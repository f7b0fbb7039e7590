/*
 * Dialog confirm handler that wipes the group conversation. It empties the adapter's in-memory
 * message list and redraws it, drops the group's draft cache, blanks the email field of both the
 * conversation manager's session item and the activity's own session, then writes the item back.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.DialogInterface;

import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.model.SessionItem;

final class ClearChatClickListener implements DialogInterface.OnClickListener {
	private GroupChatActivity activity;

	ClearChatClickListener(GroupChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// 缓冲清除
		activity.prepareAdapter();
		MessageListAdapter msgAdapter = activity.adapterRef.get();
		// A null message list is left as it is, and the adapter is still notified.
		if (null != msgAdapter.messages)
			msgAdapter.messages.clear();
		activity.adapterRef.get().notifyDataSetChanged();
		// 草稿清除
		ChatManager.getInstance(activity).clearDraftCacheOf(activity.groupAddress);
		
		// 会话摘要items清空操作
		SessionItem internalSession = ConversationManager.getInstance(activity).findItem(activity.groupAddress);
		if (internalSession != null) {
			internalSession.email = "";
		}
		if (activity.session != null) {
			activity.session.email = "";
		}
		// update receives whatever findItem returned, including null when no item matches the
		// group address.
		ConversationManager.getInstance(activity).update(internalSession);
	}
}
