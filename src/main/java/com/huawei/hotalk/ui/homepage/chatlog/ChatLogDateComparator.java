/*
 * Orders chat log ContactItems by their signature field, which compare parses as epoch
 * milliseconds. Both arguments must be ContactItems, or the casts throw.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import com.huawei.hotalk.logic.model.ContactItem;

import java.util.Comparator;
import java.util.Date;

public final class ChatLogDateComparator implements Comparator<Object> {
	private ChatLogsActivity activity;

	public ChatLogDateComparator(ChatLogsActivity paramChatLogsActivity) {
		this.activity = paramChatLogsActivity;
	}

	// newest first; entries without a timestamp sort last and compare equal to each other
	public final int compare(Object paramObject1, Object paramObject2) {
		ContactItem localContactItem1 = (ContactItem) paramObject1;
		ContactItem localContactItem2 = (ContactItem) paramObject2;
		String time1 = localContactItem1.signature;
		String time2 = localContactItem2.signature;
		if ((time1 != null) && (time1.length() > 0) && (time2 != null)
				&& (time2.length() > 0)) {
			// Both values must be decimal longs. For example, 1000 against 2000 makes the first
			// date earlier, so compare returns 1 and the 2000 entry sorts first. Equal times fall
			// through to the presence checks below, which return 0.
			Date localDate1 = new Date(Long.parseLong(localContactItem1.signature));
			Date localDate2 = new Date(Long.parseLong(localContactItem2.signature));
			if (localDate1.before(localDate2)) {
				return 1;
			}
			if (localDate1.after(localDate2)) {
				return -1;
			}
		}
		boolean has1 = (time1 != null) && (time1.length() > 0);
		boolean has2 = (time2 != null) && (time2.length() > 0);
		if (has1 != has2) {
			return has1 ? -1 : 1;
		}
		return 0;
	}
}
