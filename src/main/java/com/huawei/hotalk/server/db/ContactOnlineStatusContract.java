/*
 * Holds the content URI for table_contactonlinestatus, the table keeping last online and check
 * times.
 */
package com.huawei.hotalk.server.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ContactOnlineStatusContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ ConstantsHolder.AUTHORITY + "/" 
			+ ConstantsHolder.TABLE_CONTACT_ONLINE_STATUS);
}
