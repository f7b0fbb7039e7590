package com.lorvitro.common.db.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.lorvitro.android.util.log.Logger;

/**
 * Content resolver calls that survive a database which cannot be opened for lack of storage.
 */
public final class SqliteUtils {

	private static final String TAG = "SqliteUtils";

	private SqliteUtils() {
	}

	/**
	 * A database that cannot be opened, which is what low storage gives, is only logged; any
	 * other SQLiteException is thrown again.
	 */
	public static void checkSQLiteException(Context context, SQLiteException e) {
		String message = e.getMessage();
		if (message != null && message.indexOf("unable to open database file") >= 0) {
			Logger.error(TAG, "database unavailable: " + message);
		} else {
			throw e;
		}
	}

	/**
	 * @return the number of rows deleted, or -1 when the database is unavailable
	 */
	public static int delete(Context context, ContentResolver resolver, Uri uri, String where) {
		try {
			return resolver.delete(uri, where, null);
		} catch (SQLiteException e) {
			checkSQLiteException(context, e);
			return -1;
		}
	}
}
