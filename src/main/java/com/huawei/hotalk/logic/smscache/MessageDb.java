/*
 * Reads and writes cached message rows through the ContentResolver at
 * BlessSmsContract.CONTENT_URI, mapping HotMessage fields to column names. Each where clause
 * selects by msg_id or msg_type and is built from the int value. toContentValues is the shared
 * field-to-column mapping for update and insertAll, and queryByType does the reverse mapping.
 */
package com.huawei.hotalk.logic.smscache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.server.db.BlessSmsContract;

import java.util.ArrayList;
import java.util.Iterator;

public final class MessageDb {
	// 数据库操作类
	private Context context = null;
	private ContentResolver resolver = null;

	public MessageDb(Context context) {
		this.context = context;
		this.resolver = this.context.getContentResolver();
	}

	/**
	 * replyCount is stored in msg_isdel and level in msg_issend; queryByType reads level back from
	 * msg_issend and skips rows whose msg_isdel is 1.
	 */
	private static ContentValues toContentValues(HotMessage sms) {
		ContentValues cValues = new ContentValues();
		cValues.put("msg_id", Integer.valueOf(sms.msgId));
		cValues.put("msg_content", sms.msgContent);
		cValues.put("msg_date", Long.valueOf(sms.msgDate));
		cValues.put("msg_hotnum", Long.valueOf(sms.hotNum));
		cValues.put("msg_isdel", Integer.valueOf(sms.replyCount));
		cValues.put("msg_type", Integer.valueOf(sms.msgType));
		cValues.put("msg_issend", Integer.valueOf(sms.level));

		return cValues;
	}

	/**
	 * Returns the number of rows the resolver deleted.
	 */
	public final int deleteByType(int msgType) {
		String where = "msg_type = '" + msgType + "'";
		return resolver.delete(BlessSmsContract.CONTENT_URI, where, null);
	}

	/**
	 * 跟新消息的热度值
	 * 
	 */
	public final void updateHotNum(int msgId, int msgHotNum) {
		ContentValues cValues = new ContentValues();
		cValues.put("msg_hotnum", Integer.valueOf(msgHotNum));
		String where = "msg_id = '" + msgId + "'";
		// Updates every row with that msg_id; no row is created when none matches.
		resolver.update(BlessSmsContract.CONTENT_URI, cValues, where, null);
	}

	/**
	 * 更新消息记录
	 */
	public final void update(HotMessage hotMsg) {
		if (hotMsg != null) {
			ContentValues cValues = toContentValues(hotMsg);
			if (cValues.size() > 0) {
				String where = "msg_id = '" + hotMsg.msgId + "'";
				resolver.update(BlessSmsContract.CONTENT_URI, cValues, where, null);
			}
		}
	}

	/**
	 * 通过列表形式新增多条消息记录
	 */
	public final void insertAll(ArrayList hotMsginfo) {
		if (hotMsginfo != null) {
			// The list is raw, so each element is cast to HotMessage; a foreign element throws
			// after earlier ones were inserted. Rows are inserted one at a time.
			Iterator it = hotMsginfo.iterator();
			while (it.hasNext()) {
				ContentValues cValues = toContentValues((HotMessage) it.next());
				if (cValues.size() > 0) {
					resolver.insert(BlessSmsContract.CONTENT_URI, cValues);
				}
			}
		}
	}

	/**
	 * 通过消息类型查询消息内容
	 * 
	 * @param msgType
	 *            消息类型
	 * @return hotMsgList
	 */
	public final ArrayList queryByType(int msgType) {
		// Returns null when the resolver gives no cursor; otherwise it returns a list, empty when
		// nothing matches, ordered from the highest msg_hotnum down.
		ArrayList hotMsgList = null;
		String[] projection = { "msg_id", "msg_content", "msg_date", "msg_hotnum", "msg_isdel", "msg_issend" };
		String where = "msg_type = '" + msgType + "'";
		String orderBy = "msg_hotnum desc";
		Cursor cursor = resolver.query(BlessSmsContract.CONTENT_URI, projection, where, null, orderBy);

		if (cursor != null) {
			hotMsgList = new ArrayList();
			// On an empty cursor isAfterLast is already true, so the loop never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// 过滤掉被删除的消息
				if (cursor.getInt(cursor.getColumnIndexOrThrow("msg_isdel")) == 1) {
					cursor.moveToNext();
					continue;
				}

				HotMessage message = new HotMessage();
				message.msgId = cursor.getInt(cursor.getColumnIndex("msg_id"));
				message.msgContent = cursor.getString(cursor.getColumnIndex("msg_content"));
				// msg_date is read as a string and parsed; a non-numeric value throws
				// NumberFormatException.
				message.msgDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("msg_date")));
				message.hotNum = cursor.getInt(cursor.getColumnIndex("msg_hotnum"));
				message.level = cursor.getInt(cursor.getColumnIndex("msg_issend"));
				// msg_type is not in the projection, so it is copied from the argument; replyCount
				// is not restored.
				message.msgType = msgType;

				hotMsgList.add(message);

				cursor.moveToNext();
			}

			if (cursor != null) {
				cursor.close();
			}
		}

		return hotMsgList;
	}

	/**
	 * Deletes every row with that msg_id.
	 */
	public final void delete(HotMessage hotMsg) {
		if (hotMsg != null) {
			String where = "msg_id = '" + hotMsg.msgId + "'";
			resolver.delete(BlessSmsContract.CONTENT_URI, where, null);
		}
	}
}
