/*
 * Opens BroadcastMemberActivity for a clicked broadcast entry, passing the item's name as
 * broadcast_id and its position as thread_id. The clicked view's tag must hold the ContactItem,
 * and items whose sortOrder is not 2 are ignored.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.ui.chat.broadcastChat.BroadcastMemberActivity;

final class MemberClickListener implements View.OnClickListener {

	private ChatLogsAdapter adapter;

	MemberClickListener(ChatLogsAdapter adapter1) {
		adapter = adapter1;
	}

	@Override
	public final void onClick(View v) {
		ContactItem item = (ContactItem) (v.getTag());
		if (2 == item.sortOrder) {
			Intent intent = new Intent();
			intent.setClass(adapter.context, BroadcastMemberActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("broadcast_id", item.name);
			bundle.putInt("thread_id", item.position);
			intent.putExtras(bundle);
			try {
				adapter.context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
