/*
 * Holds the content URI for table_groupchat; the provider resolves it to table code 3.
 */
package com.huawei.hotalk.server.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GroupChatContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ ConstantsHolder.AUTHORITY + "/"
			+ ConstantsHolder.TABLE_GROUP_CHAT);

	private GroupChatContract() {
	}
}
