/*
 * Applies the same ordering for ChatLogsDeleteActivity: ContactItems are ranked by their signature
 * field, parsed as epoch milliseconds.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import com.huawei.hotalk.logic.model.ContactItem;

import java.util.Comparator;
import java.util.Date;

public final class ChatLogDeleteDateComparator implements Comparator<Object> {
	private ChatLogsDeleteActivity activity;

	public ChatLogDeleteDateComparator(ChatLogsDeleteActivity activity) {
		this.activity = activity;
	}

	// newest first; entries without a timestamp sort last and compare equal to each other
	public final int compare(Object first, Object second) {
		ContactItem contactItem = (ContactItem) first;
		ContactItem contactItem1 = (ContactItem) second;
		String time = contactItem.signature;
		String time1 = contactItem1.signature;
		if (time != null && time.length() > 0 && time1 != null && time1.length() > 0) {
			Date date = new Date(Long.parseLong(contactItem.signature));
			Date date1 = new Date(Long.parseLong(contactItem1.signature));
			if (date.before(date1))
				return 1;
			if (date.after(date1))
				return -1;
		}
		// Reached when either time is missing or both times are equal. An item with a time beats
		// one without, so a timestamped entry against a null one returns -1.
		boolean has = time != null && time.length() > 0;
		boolean has1 = time1 != null && time1.length() > 0;
		if (has != has1)
			return has ? -1 : 1;
		return 0;
	}
}
