/*
 * Stores and looks up per-contact online-status rows in table_contactonlinestatus, keyed by row
 * _ID and findable by solnora_id or phone. Callers first resolve an _ID with getIdBySolnoraId2 or
 * getIdByPhone2, which give -1 when nothing matches. They then either update that row's times with
 * updateLastOnlineTime or insert a new row with save2, as StatusUpdateThread does. Each method
 * checks its arguments first and returns a failure value (null, false or -1) without touching the
 * database when they are blank or negative. SQLExceptions are printed and turned into those same
 * failure values rather than thrown.
 */
package com.huawei.hotalk.logic.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.provider.BaseColumns;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.RecordInfo;
import com.huawei.hotalk.server.db.ContactOnlineStatusContract;
import com.huawei.hotalk.server.db.SolnoraDatabaseHelper;

import java.util.ArrayList;

/**
 * Reads run raw SQL through SolnoraDatabaseHelper, while updates go through the content resolver.
 * Text values are quoted with DatabaseUtils.sqlEscapeString before being placed in SQL.
 */
public final class ContactOnlineStatusDBHelper {
	/**
	 * Obtained from SolnoraDatabaseHelper.getInstance in the constructor; every read and the
	 * insert in save2 go through it.
	 */
	private SolnoraDatabaseHelper database = null;
	private String tag = "ContactOnlineStatusDBHelper";
	private Context context;
	/**
	 * Used only by updateLastOnlineTime, which writes through
	 * ContactOnlineStatusContract.CONTENT_URI instead of raw SQL.
	 */
	private ContentResolver resolver;
	private static Object lock = new Object();

	public ContactOnlineStatusDBHelper(Context context) {
		if (null == this.database) {
			this.database = SolnoraDatabaseHelper.getInstance(context);
		}
		this.context = context;
		this.resolver = this.context.getContentResolver();
	}


	/**
	 * Returns the first matching row, or null for a blank phone, no match or an SQLException. _ID
	 * goes to total, solnora_id to title, last_online_time to startTime and last_check_time to
	 * endTime.
	 */
	public final RecordInfo queryByPhone(String phone) {
		RecordInfo contactOnlineStatusInfo = null;
		if (phone == null || "".equals(phone.trim())) {
			Logger.log(tag, "the param phone is null or \"\" when call getContactOnlineStatusBySolnoraId.");
			return contactOnlineStatusInfo;
		}
		Cursor contactCursor = null;
		// The phone is matched exactly as given; ContactOnlineStatusManager normalizes it with
		// StringUtil.normalizePhone before calling.
		String sql = " select * from table_contactonlinestatus where phone= "
				+ DatabaseUtils.sqlEscapeString(phone);
		try {
			contactCursor = this.database.rawQuery(sql);
			if (contactCursor != null && contactCursor.getCount() > 0) {
				// Only the first row is read if several rows share the phone.
				contactCursor.moveToFirst();
				contactOnlineStatusInfo = new RecordInfo();
				contactOnlineStatusInfo.total = Integer.valueOf(contactCursor.getInt(contactCursor
						.getColumnIndex(BaseColumns._ID)));
				contactOnlineStatusInfo.title = contactCursor.getString(contactCursor
						.getColumnIndex("solnora_id"));
				// url is set from the argument rather than read from the cursor, so the result
				// carries the phone exactly as it was passed in.
				contactOnlineStatusInfo.url = phone;
				contactOnlineStatusInfo.startTime = Long.valueOf(contactCursor.getLong(contactCursor
						.getColumnIndex("last_online_time")));
				contactOnlineStatusInfo.endTime = Long.valueOf(contactCursor.getLong(contactCursor
						.getColumnIndex("last_check_time")));
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an SQLException.
			if (contactCursor != null) {
				contactCursor.close();
			}
		}
		return contactOnlineStatusInfo;
	}

	/**
	 * Inserts one new row and returns true unless validation fails or executeBatch throws
	 * SQLException. A record with a blank title or url, or with startTime -1, is rejected before
	 * any SQL is built. No existing row is looked up here, so callers check getIdBySolnoraId2 and
	 * getIdByPhone2 first to avoid a second row for the same contact.
	 */
	public final boolean save2(RecordInfo contactOnlineStatus) {
		boolean bRet = false;
		if (contactOnlineStatus == null || contactOnlineStatus.title == null
				|| "".equals(contactOnlineStatus.title.trim()) || contactOnlineStatus.url == null
				|| ("".equals(contactOnlineStatus.url.trim())) || contactOnlineStatus.startTime < 0L
				|| contactOnlineStatus.endTime < 0L) {
			Logger.log(tag, "the param is error when call save(ContactOnlineStatus contactOnlineStatus). "
					+ "the param contactOnlineStatus is null, or the solnoraId is null or \"\", "
					+ " or the phone is null or \"\", " + " or the last_online_time is less than 0, "
					+ "or the last_check_time is less than 0.");
			return bRet;
		}
		bRet = true;
		Logger.log(tag, "solnoraId = " + contactOnlineStatus.title + " and phone = " + contactOnlineStatus.url
				+ " and last_online_time = " + contactOnlineStatus.startTime + " and last_check_time = "
				+ contactOnlineStatus.endTime);
		try {
			// The column list puts last_check_time before last_online_time, so endTime is written
			// first and startTime second; the times are longs needing no quotes, while both
			// strings go through sqlEscapeString.
			String sql = "insert into table_contactonlinestatus (solnora_id, phone, last_check_time, last_online_time)  values ("
					+ DatabaseUtils.sqlEscapeString(contactOnlineStatus.title)
					+ ", " + DatabaseUtils.sqlEscapeString(contactOnlineStatus.url) + ", " + contactOnlineStatus.endTime + ", "
					+ contactOnlineStatus.startTime + ")";
			Logger.log(tag, "save(ContactOnlineStatus contactOnlineStatus) sql = " + sql);
			// executeBatch takes a list of statements, so the single insert is wrapped in a
			// one-element list.
			ArrayList sqlList = new ArrayList();
			sqlList.add(sql);
			this.database.executeBatch(sqlList);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Sets both times on the row whose _ID equals id. Returns false if any argument is negative or
	 * the update throws SQLException, and true otherwise; the row count returned by update is not
	 * examined.
	 */
	public final boolean updateLastOnlineTime(Integer id, long lastOnlineTime, long lastCheckTime) {
		boolean bRet = false;
		if (id < 0 || lastOnlineTime < 0L
				|| lastCheckTime < 0L) {
			Logger.log(tag, "the param id is less than 0, or last_online_time is less than 0, "
					+ "or last_check_time is less than 0 when call updateLastOnlineTimeByID.");
			return bRet;
		}
		bRet = true;
		try {
			ContentValues contactOnlineStatusContentValues = new ContentValues();
			contactOnlineStatusContentValues.put("last_online_time", lastOnlineTime);
			contactOnlineStatusContentValues.put("last_check_time", lastCheckTime);
			// id is numeric and concatenated unquoted; for id 7 the selection is "_id=7".
			String selection = BaseColumns._ID + "=" + id;
			this.resolver.update(ContactOnlineStatusContract.CONTENT_URI, contactOnlineStatusContentValues,
					selection, null);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Returns the _ID of the first row with this solnora_id, or -1 when the id is blank, no row
	 * matches or the query throws SQLException; callers treat any value below 0 as not stored.
	 */
	public final Integer getIdBySolnoraId2(String solnoraId) {
		Cursor contactCursor = null;
		Integer id = -1;
		if (solnoraId == null || "".equals(solnoraId.trim())) {
			Logger.log(tag, "the param solnoraId is null or \"\" when call getIdBySolnoraId.");
			return id;
		}
		String sql = " select " + BaseColumns._ID + " from table_contactonlinestatus where solnora_id="
				+ DatabaseUtils.sqlEscapeString(solnoraId);
		Logger.log(tag, "getIdBySolnoraId(String solnoraId) and sql = " + sql);
		try {
			contactCursor = this.database.rawQuery(sql);
			if (contactCursor != null && contactCursor.getCount() > 0) {
				contactCursor.moveToFirst();
				id = Integer.valueOf(contactCursor.getInt(contactCursor.getColumnIndex(BaseColumns._ID)));
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		} finally {
			if (contactCursor != null) {
				contactCursor.close();
			}
		}
		return id;
	}

	/**
	 * Same contract as getIdBySolnoraId2, keyed by phone.
	 */
	public final Integer getIdByPhone2(String phone) {
		Cursor contactCursor = null;
		Integer id = -1;
		if (phone == null || "".equals(phone.trim())) {
			Logger.log(tag, "the param phone is null or \"\" when call getIdByPhone.");
			return id;
		}
		// As with queryByPhone, matching is exact, so the phone must be in the same form that
		// save2 stored.
		String sql = " select " + BaseColumns._ID + " from table_contactonlinestatus where phone="
				+ DatabaseUtils.sqlEscapeString(phone);
		Logger.log(tag, "getIdByPhone(String phone) and sql = " + sql);
		try {
			contactCursor = this.database.rawQuery(sql);
			if (contactCursor != null && contactCursor.getCount() > 0) {
				contactCursor.moveToFirst();
				id = Integer.valueOf(contactCursor.getInt(contactCursor.getColumnIndex(BaseColumns._ID)));
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		} finally {
			if (contactCursor != null) {
				contactCursor.close();
			}
		}
		return id;
	}
}
