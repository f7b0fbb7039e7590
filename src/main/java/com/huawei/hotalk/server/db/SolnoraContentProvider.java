package com.huawei.hotalk.server.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SolnoraContentProvider extends ContentProvider {
	/** Base URI of the provider's rows. */
	public static final Uri CONTENT_URI = Uri.parse("content://" + ConstantsHolder.AUTHORITY);

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Array order defines the table codes: index 3 must stay table_groupchat to match GROUP_CHAT
	 * and index 9 table_grouplist to match GROUP_LIST, or requests reach the wrong table.
	 */
	private static final String[] TABLE_NAMES = {
			ConstantsHolder.TABLE_FRIEND, 
			ConstantsHolder.TABLE_MESSAGE,
			ConstantsHolder.TABLE_CHAT, 
			ConstantsHolder.TABLE_GROUP_CHAT,
			ConstantsHolder.TABLE_MY_CARD, 
			ConstantsHolder.TABLE_MEMBER, 
			ConstantsHolder.TABLE_CONTACTS_CACHE,
			ConstantsHolder.TABLE_LOCAL_CONTACTS,
			ConstantsHolder.TABLE_PHONE_NUMBER, 
			ConstantsHolder.TABLE_GROUP_LIST,
			ConstantsHolder.TABLE_BROADCAST_MEMBER,
			ConstantsHolder.TABLE_BROADCAST_CHAT,
			ConstantsHolder.TABLE_CONTACT_ONLINE_STATUS,
			ConstantsHolder.TABLE_BLESS_SMS
			};

	// single-row codes are the table codes plus this offset
	private static final int OFFSET = 20;

	/**
	 * Table codes index TABLE_NAMES directly and must stay below OFFSET so that code % OFFSET
	 * gives them back unchanged.
	 */
	private static final int FRIEND = 0;
	private static final int MESSAGE = 1;
	private static final int CHAT = 2;
	private static final int GROUP_CHAT = 3;
	private static final int MY_CARD = 4;
	private static final int MEMBER = 5;
	private static final int CONTACTS_CACHE = 6;
	private static final int LOCAL_CONTACTS = 7;
	private static final int PHONE_NUMBER = 8;
	private static final int GROUP_LIST = 9;
	private static final int BROADCAST_MEMBER = 10;
	private static final int BROADCAST_CHAT = 11;
	private static final int CONTACT_ONLINE_STATUS = 12;
	private static final int BLESS_SMS = 13;

	/**
	 * Each row code equals its table code plus OFFSET, e.g. CHAT_ID 22 = CHAT 2 + 20; 22 % 20
	 * gives 2, the index of table_chat.
	 */
	private static final int FRIEND_ID = 20;
	private static final int MESSAGE_ID = 21;
	private static final int CHAT_ID = 22;
	private static final int GROUP_CHAT_ID = 23;
	private static final int MY_CARD_ID = 24;
	private static final int MEMBER_ID = 25;
	private static final int CONTACTS_CACHE_ID = 26;
	private static final int LOCAL_CONTACTS_ID = 27;
	private static final int PHONE_NUMBER_ID = 28;
	private static final int GROUP_LIST_ID = 29;
	private static final int BROADCAST_MEMBER_ID = 30;
	private static final int BROADCAST_CHAT_ID = 31;
	private static final int CONTACT_ONLINE_STATUS_ID = 32;
	private static final int BLESS_SMS_ID = 33;

	private SQLiteOpenHelper dbHelper;

	static {
		// Each table gets two patterns; '#' matches only a numeric segment, so table_chat/7 gives
		// CHAT_ID while table_chat/abc gives NO_MATCH.
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[FRIEND],
				FRIEND);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[FRIEND]
				+ "/#", FRIEND_ID);

		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[MESSAGE],
				MESSAGE);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[MESSAGE]
				+ "/#", MESSAGE_ID);

		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[CHAT],
				CHAT);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[CHAT]
				+ "/#", CHAT_ID);

		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[GROUP_LIST], GROUP_LIST);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[GROUP_LIST] + "/#", GROUP_LIST_ID);
		
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[GROUP_CHAT],
				GROUP_CHAT);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[GROUP_CHAT]
				+ "/#", GROUP_CHAT_ID);

		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[MY_CARD], MY_CARD);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[MY_CARD] + "/#", MY_CARD_ID);
		
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[MEMBER], MEMBER);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[MEMBER] + "/#", MEMBER_ID);

		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[CONTACTS_CACHE],
				CONTACTS_CACHE);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY, TABLE_NAMES[CONTACTS_CACHE]
				+ "/#", CONTACTS_CACHE_ID);
		
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[LOCAL_CONTACTS], LOCAL_CONTACTS);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[LOCAL_CONTACTS] + "/#", LOCAL_CONTACTS_ID);
		
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[PHONE_NUMBER], PHONE_NUMBER);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[PHONE_NUMBER] + "/#", PHONE_NUMBER_ID);
		
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[BROADCAST_MEMBER], BROADCAST_MEMBER);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[BROADCAST_MEMBER] + "/#", BROADCAST_MEMBER_ID);
		
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[BROADCAST_CHAT], BROADCAST_CHAT);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[BROADCAST_CHAT] + "/#", BROADCAST_CHAT_ID);
		
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[CONTACT_ONLINE_STATUS], CONTACT_ONLINE_STATUS);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[CONTACT_ONLINE_STATUS] + "/#", CONTACT_ONLINE_STATUS_ID);
		
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[BLESS_SMS], BLESS_SMS);
		URI_MATCHER.addURI(ConstantsHolder.AUTHORITY,
				TABLE_NAMES[BLESS_SMS] + "/#", BLESS_SMS_ID);
	}

	/**
	 * Deletes rows of the matched table, limited to one _id for row URIs, notifies observers of
	 * the given URI even when nothing was removed, and returns the count. An unmatched URI throws
	 * before the database is opened. A null selection on a table URI removes every row.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n;

		int uriType = URI_MATCHER.match(uri);
		if (uriType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		}

        SQLiteDatabase db = dbHelper.getWritableDatabase(); 
        
        ContentResolver mContentResolver = getContext().getContentResolver();
        
        if (uriType >= OFFSET) {
        	// The id is bound as a '?' argument appended after the caller's arguments, matching
        	// its placeholder at the end; e.g. 'phone = ?' with [p] on table_chat/7 becomes
        	// '(phone = ?) AND (_id = ?)' with [p, 7].
        	selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
        	selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
        			new String[] {uri.getPathSegments().get(1)});
        }
        
        String table = TABLE_NAMES[uriType % OFFSET];
        n = db.delete(table, selection, selectionArgs);

        mContentResolver.notifyChange(uri, null);
        
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Inserts into the table found from the URI code and returns the new row's URI, or null when
	 * SQLiteDatabase.insert returns -1, e.g. on a duplicate solnora_id in table_chat. Row 42 on
	 * <authority>/table_chat yields <authority>/table_chat/42, and only success sends a
	 * notification.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int uriType = URI_MATCHER.match(uri);
        String table = TABLE_NAMES[uriType % OFFSET];

        long rowId = db.insert(table, null, initialValues);
        Uri uri_return = null;
        if (rowId > 0) {
            uri_return = ContentUris.withAppendedId(uri, rowId);
        }

        if (uri_return != null) {
            getContext().getContentResolver().notifyChange(uri_return, null);
        }
        
        return uri_return;
	}

	/**
	 * Only fetches the helper; SQLiteOpenHelper opens or creates the database on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
        dbHelper = SolnoraDatabaseHelper.getInstance(getContext());
		return true;
	}

	/**
	 * Queries the matched table and returns a cursor watching the request URI. For a row URI the
	 * id is written straight into the SQL, which the '#' pattern limits to a number, and no
	 * placeholder is added, so selectionArgs pass through unchanged. For example, table_chat/7
	 * with 'name = ?' becomes '_id = 7 AND (name = ?)'. With neither id nor selection the clause
	 * stays empty and all rows return.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uriType = URI_MATCHER.match(uri);
		if (uriType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder where = new StringBuilder();
        if (uriType >= OFFSET) {
        	String id = uri.getPathSegments().get(1);
        	where.append("_id").append(" = ").append(id);
        }
        if (selection != null && selection.length() > 0) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(selection).append(')');
        }
        
        String table = TABLE_NAMES[uriType % OFFSET];
        Cursor mCursor = db.query(table, projection, where.toString(), selectionArgs, null, null, sortOrder, null);
        
        // Observers of the returned cursor are told when a write notifies this URI or, as insert
        // does with its row URI, a URI beneath it.
        mCursor.setNotificationUri(getContext().getContentResolver(), uri);
        
        return mCursor;
	}

	/**
	 * Updates rows of the matched table and returns the count; the writable database is opened
	 * before the URI check, which throws on NO_MATCH. For a row URI the clause becomes '(
	 * selection ) AND _id = n' with n written into the SQL, so selectionArgs still fit the
	 * caller's placeholders.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        int uriType = URI_MATCHER.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		}
        
        if (uriType >= OFFSET) {
        	StringBuilder where = new StringBuilder();
        	if (selection != null && selection.length() > 0) {
        		where.append("( ");
        		where.append(selection);
        		where.append(" )");
        		where.append(" AND ");
        	}
        	String id = uri.getPathSegments().get(1);
        	where.append("_id").append(" = ").append(id);
        	selection = where.toString();
        }
        
        ContentResolver mContentResolver = getContext().getContentResolver();
        
        String table = TABLE_NAMES[uriType % OFFSET];
        int rowsUpdated = db.update(table, values, selection, selectionArgs);
        
        // Observers of the given URI are notified even when rowsUpdated is 0.
        mContentResolver.notifyChange(uri, null);
        
        return rowsUpdated;
	}
}
