/*
 * Handles a long press on a message that contains links by building a menu from its tel: spans and
 * opening it, with ContactMenuClickListener handling the choice. The item order here must match
 * that listener's index arithmetic: two items per number, then copy, delete, forward and detail.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.util.ArrayList;
import java.util.Iterator;

final class LinkLongClickListener implements View.OnLongClickListener {
	final GroupChatActivity activity;
	private final URLSpan[] spans;
	private final OutboxMessage message;
	private final View view;

	LinkLongClickListener(GroupChatActivity activity, URLSpan[] spans, OutboxMessage message, View view) {
		this.activity = activity;
		this.spans = spans;
		this.message = message;
		this.view = view;
	}

	@Override
	public final boolean onLongClick(View v) {

		// 收集消息中不重复的电话号码
		ArrayList phones = new ArrayList();
		for (URLSpan span : this.spans) {
			Uri uri = Uri.parse(span.getURL());
			if ((uri != null) && (uri.toString().startsWith("tel:"))) {
				String phone = uri.toString().substring("tel:".length());
				// Duplicates are skipped so each number gets one dial/save pair, and links that
				// are not tel: are ignored.
				if (!phones.contains(phone))
					phones.add(phone);
			}
		}
		// A shallow copy of the list goes to the menu listener, and its order matches the items
		// built from phones below.
		ArrayList clonedPhones = (ArrayList) phones.clone();
		// The array holds 2n+4 items: two distinct numbers give 8, and no numbers give just the
		// four fixed items.
		String[] items = new String[phones.size() * 2 + 4];
		int index = 0;
		for (Iterator pit = phones.iterator(); pit.hasNext();) {
			String phone = (String) pit.next();
			items[(index++)] = this.activity.getString(R.string.chat_text_callphone, new Object[] { phone });// "拨打号码"
			items[(index++)] = this.activity.getString(R.string.chat_text_savephone, new Object[] { phone });
		}
		items[(index++)] = this.activity.getString(R.string.chat_copy);// "复制短信"
		items[(index++)] = this.activity.getString(R.string.delete_string);// "删除消息"
		items[(index++)] = this.activity.getString(R.string.chat_forward);// "转发消息"
		items[(index++)] = this.activity.getString(R.string.chat_detail);// "短信详情"

		new SolnoraDialogBuilder(this.activity).setTitleRes(R.string.chat_text_title).setItemsList(items,
				new ContactMenuClickListener(this, clonedPhones, this.message, this.view)).create().show();

		// Returning true consumes the long press.
		return true;
	}
}
