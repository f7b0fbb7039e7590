/*
 * Opens, creates and upgrades the app's SQLite database file, and gives callers raw query and
 * batch execution on it. One instance is shared through getInstance. SQLiteOpenHelper calls
 * onCreate on a new file to build every table at the current schema. When the stored version is
 * below DATABASE_VERSION it calls onUpgrade instead, which walks the file forward step by step.
 * rawQuery and executeBatch each reopen the database and store the handle in a field they both
 * overwrite.
 */
package com.huawei.hotalk.server.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

import com.lorvitro.android.util.log.Logger;

public final class SolnoraDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each raise needs
	 * a matching 'oldVersion <= previous' block there and the new schema in the CREATE statements.
	 */
	private static final int DATABASE_VERSION = 16;
	private static SolnoraDatabaseHelper instance = null;
	/**
	 * Last handle returned by getReadableDatabase or getWritableDatabase; rawQuery and
	 * executeBatch replace it on every call.
	 */
	private SQLiteDatabase database;
	private String logTag = "DBHelper";

	private SolnoraDatabaseHelper(Context context) {
		super(context, ConstantsHolder.DB_NAME, null, DATABASE_VERSION);
		this.database = null;
	}

	/**
	 * Lazily creates the single instance under the class lock; the context of the first call is
	 * kept and later contexts are ignored.
	 */
	public static synchronized SolnoraDatabaseHelper
	getInstance(Context context) {
		if (SolnoraDatabaseHelper.instance == null) {
			SolnoraDatabaseHelper.instance = new SolnoraDatabaseHelper(context);
		}
		return SolnoraDatabaseHelper.instance;
	}

	/**
	 * Runs the given SQL with no arguments on the readable database and returns its cursor, or
	 * null if the statement throws, because the exception is swallowed; callers must check for
	 * null and close the cursor.
	 */
	public final Cursor rawQuery(String key) {
		this.database = this.getReadableDatabase();

		Cursor cursor = null;
		try {
			cursor = this.database.rawQuery(key, null);
		} catch (Exception e) {
		}
		return cursor;
	}

	/**
	 * Runs each element, cast to String, as one SQL statement inside a single transaction. A null
	 * or empty list returns before the database is opened. If any statement throws, including a
	 * ClassCastException from a non-String element, setTransactionSuccessful is skipped.
	 * endTransaction then rolls back every earlier statement of the batch, and the exception
	 * reaches the caller.
	 */
	public final void executeBatch(ArrayList sqls) {
		if (sqls == null || sqls.size() == 0)
			return;

		database = getWritableDatabase();
		database.beginTransaction();
		try {
			for (Iterator iterator = sqls.iterator(); iterator.hasNext();)
				database.execSQL((String) iterator.next());

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Runs the 14 CREATE statements, one per provider table, on a new database file. An exception
	 * stops the remaining statements and is only printed, so no error reaches SQLiteOpenHelper.
	 */
	@Override
	public final void onCreate(SQLiteDatabase database) {
		try {
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_FRIEND);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_MESSAGE);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_CHAT);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_GROUP_LIST);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_GROUP_CHAT);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_MYCARD);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_MEMBER);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_CONTACTS_CACHE);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_LOCAL_CONTACTS);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_PHONE_NUMBER);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_BROADCASTCHAT);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_BROADCASTMEMBER);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_BLESSSMS);
			database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_CONTACT_ONLINE_STATUS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks are cumulative: each 'oldVersion <= n' block moves the schema from version n to n +
	 * 1, and every block from oldVersion onward runs in order. For example, oldVersion 13 runs the
	 * blocks for 13, 14 and 15: it creates table_blesssms, tries the constraint change, then adds
	 * the version 16 columns. newVersion is only logged.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		try {
			Logger.log(logTag + "-onUpgrade--", "oldVersion:" + oldVersion
					+ "  newVersion:" + newVersion);

			// Creating with 'if not exists' leaves these tables untouched when they already exist.
			if (oldVersion <= 4) {
				database
						.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_LOCAL_CONTACTS);
				database
						.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_PHONE_NUMBER);
			}
			
			// ADD COLUMN gives existing rows the column's default, 0 here, or NULL where none is
			// declared.
			if (oldVersion <= 5) {
				// modify table_message 
				database
						.execSQL("alter table table_message add is_sms integer default 0");
				database
						.execSQL("alter table table_message add thread_id integer default 0");
				database
						.execSQL("alter table table_message add sms_id integer default 0");
				database
						.execSQL("alter table table_message add phone text");
						
				// modify table_chat
				database
						.execSQL("alter table table_chat add thread_id integer default 0");
				database
						.execSQL("alter table table_chat add sms_id integer default 0");
				database
						.execSQL("alter table table_chat add phone text");
						
				// modify table_local_contacts
				execOptional(database,
						"alter table table_localcontacts modify contact_id integer unique");
			}
			
			if (oldVersion <= 6) {
				database.execSQL("alter table table_groupchat add msg_packetid text");
			}
			
			if (oldVersion <= 7) {
				database.execSQL("alter table table_message add msg_time text");
				database.execSQL("alter table table_groupchat add msg_time text");
			}
			if (oldVersion <= 8) {
				database.execSQL("alter table table_message add msg_image_is_photograph text");
				database.execSQL("alter table table_groupchat add msg_image_is_photograph text");
			}
			if (oldVersion <= 9) {
				database.execSQL("alter table table_message add receive_downthumb_result  integer default 0");
				database.execSQL("alter table table_groupchat add receive_downthumb_result  integer default 0");
			}
			if (oldVersion <= 10) {
				database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_GROUP_LIST);
				database.execSQL("alter table table_member add is_master  integer default 0");
			}
			if (oldVersion <= 11) {
				Logger.log("DBHelper", "solnora Db Upgrade ToV 12=====");
				database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_BROADCASTCHAT);
				database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_BROADCASTMEMBER);
			}
			if (oldVersion <= 12) {
				Logger.log("DBHelper", "solnora Db Upgrade ToV 13=====");
				database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_CONTACT_ONLINE_STATUS);
				database.execSQL("alter table table_chat add members_md5  text");
			}
			if(oldVersion <= 13){
				database.execSQL(ConstantsHolder.CREATE_TABLE_TABLE_BLESSSMS);
			}
			if (oldVersion <= 14) {
				Logger.log("DBHelper", "solnora Db Upgrade ToV 15=====");
				execOptional(database, "alter table table_contactonlinestatus drop constraint unique column phone");
			} 
			// If a column already exists, its alter throws and the outer catch skips every later
			// statement of this block.
			if (oldVersion <= 15) {
				Logger.log("DBHelper", "solnora Db Upgrade ToV 16===== ");
				String  sql01  = "alter table table_grouplist add draft_content text";
				database.execSQL(sql01);
				Logger.log("DBHelper", "execSQL sql01 = " + sql01);
				
				String  sql02  = "alter table table_chat add draft_content text";
				database.execSQL(sql02);
				Logger.log("DBHelper", "execSQL sql02 = " + sql02);
				
				String  sql1  = "alter table table_message add media_id  text";
				database.execSQL(sql1);
				Logger.log("DBHelper", "execSQL sql1 = " + sql1);
				
				String  sql2  = "alter table table_message add media_url  text";
				database.execSQL(sql2);
				Logger.log("DBHelper", "execSQL sql2 = " + sql2);

				String  sql3  = "alter table table_message add media_time  text";
				database.execSQL(sql3);
				Logger.log("DBHelper", "execSQL sql3 = " + sql3);

				String  sql4  = "alter table table_message add media_size  long";
				database.execSQL(sql4);
				Logger.log("DBHelper", "execSQL sql4 = " + sql4);

				String  sql5  = "alter table table_message add media_remark  text";
				database.execSQL(sql5);
				Logger.log("DBHelper", "execSQL sql5 = " + sql5);
				
				// This copy must follow the alter that adds media_time; for rows with
				// msg_content_type 5 it moves msg_url into the new column, while table_groupchat
				// copies msg_thumbnail for the same type.
				String  sql06  =  "update table_message set media_time = msg_url where msg_content_type = 5"; 
				database.execSQL(sql06);
				
				//	群聊表中添加字段  media_id、media_url、media_time、media_size、media_remark 
				String  sql07  = "alter table table_groupchat add media_id  text";
				database.execSQL(sql07);
				Logger.log("DBHelper", "execSQL sql7 = " + sql07);
				
				String  sql08  = "alter table table_groupchat add media_url  text";
				database.execSQL(sql08);
				Logger.log("DBHelper", "execSQL sql8 = " + sql08);

				String  sql09  = "alter table table_groupchat add media_time  text";
				database.execSQL(sql09);
				Logger.log("DBHelper", "execSQL sql9 = " + sql09);

				String  sql10  = "alter table table_groupchat add media_size  long";
				database.execSQL(sql10);
				Logger.log("DBHelper", "execSQL sql10 = " + sql10);

				String  sql11  = "alter table table_groupchat add media_remark  text";
				database.execSQL(sql11);
				Logger.log("DBHelper", "execSQL sql11 = " + sql11);
				
				String  sql12  =  "update table_groupchat set media_time = msg_thumbnail where msg_content_type = 5"; 
				database.execSQL(sql12);
				Logger.log("DBHelper", "execSQL sql12 = " + sql12);

				//	广播表中添加字段  media_id、media_url、media_time、media_size、media_remark 
				String  sql13  = "alter table table_broadcastchat add media_id  text";
				database.execSQL(sql13);
				Logger.log("DBHelper", "execSQL sql13 = " + sql13);
				
				String  sql14  = "alter table table_broadcastchat add media_url  text";
				database.execSQL(sql14);
				Logger.log("DBHelper", "execSQL sql14 = " + sql14);

				String  sql15  = "alter table table_broadcastchat add media_time  text";
				database.execSQL(sql15);
				Logger.log("DBHelper", "execSQL sql15 = " + sql15);

				String  sql16  = "alter table table_broadcastchat add media_size  long";
				database.execSQL(sql16);
				Logger.log("DBHelper", "execSQL sql16 = " + sql16);

				String  sql17  = "alter table table_broadcastchat add media_remark  text";
				database.execSQL(sql17);
				Logger.log("DBHelper", "execSQL sql17 = " + sql17);
				
				
				//  将类型为 9 的消息的 msg_time 设置为 media_time 
				String sql18 = "update table_message set media_time = msg_time where msg_content_type = 9";
				database.execSQL(sql18);
				Logger.log("DBHelper", "execSQL sql18 = " + sql18);
				
				String sql19 = "update table_groupchat set media_time = msg_time where msg_content_type = 9";
				database.execSQL(sql19);
				Logger.log("DBHelper", "execSQL sql14 = " + sql19);
				
				// Same copy for table_broadcastchat, which received media_time earlier in this
				// block; together the three updates cover every table carrying msg_content_type.
				String sql20 = "update table_broadcastchat set media_time = msg_time where msg_content_type = 9";
				database.execSQL(sql20);
				Logger.log("DBHelper", "execSQL sql20 = " + sql20);
			}
			
		} catch (Exception e) {
			// a failing step ends the upgrade silently
		}
	}

	/**
	 * Runs a statement that may fail without ending the upgrade: the exception is caught and
	 * logged, and the steps after it still run. onUpgrade uses it for the 'modify' and 'drop
	 * constraint' alterations.
	 */
	private void execOptional(SQLiteDatabase database, String sql) {
		try {
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.log(logTag, "execSQL skipped: " + sql);
		}
	}
}
