/*
 * Reads and writes the chat data: one-to-one messages, group messages, broadcast messages and
 * members, the chat summary list and the group list, plus SMS and MMS rows reached through URIs
 * held in GlobalState. Inserts, updates and deletes go through the ContentResolver and the
 * contract URIs. Lookups either query those URIs or run raw SQL against tables such as
 * table_message, table_groupchat and table_chat on the shared SolnoraDatabaseHelper. Rows are
 * turned into MessageItem, OutboxMessage, ContactItem and SessionItem by fixed field-to-column
 * pairs, and the two private cursor readers at the end invert insertMessage and
 * insertGroupMessage. Nearly every method catches SQLException, prints it and falls back to a
 * default such as null, -1, false or an empty list.
 */
package com.huawei.hotalk.logic.broadcast;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.server.db.BroadcastChatContract;
import com.huawei.hotalk.server.db.BroadcastMemberContract;
import com.huawei.hotalk.server.db.ChatContract;
import com.huawei.hotalk.server.db.GroupChatContract;
import com.huawei.hotalk.server.db.GroupListContract;
import com.huawei.hotalk.server.db.SolnoraDatabaseHelper;
import com.huawei.hotalk.server.db.MessageContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 聊天相关数据表的操作类
 */
public final class ChatDbHelperManager {

	/**
	 * Log tag for this class's debug messages; the two static cursor readers pass their own
	 * literal tag instead.
	 */
	private final String tag = "ChatDBHelperManager";
	/**
	 * Shared helper obtained through getInstance in the constructor; it is used only for the
	 * rawQuery lookups.
	 */
	private SolnoraDatabaseHelper database = null;
	/**
	 * Resolver of the context given to the constructor; every insert, update and delete, and the
	 * provider-based queries, go through it.
	 */
	private ContentResolver resolver;
	/**
	 * Kept so that getAllChats can reach ContactInfoManager and BroadcastChatManager for per-chat
	 * member data.
	 */
	private Context context;

	public ChatDbHelperManager(Context context) {
		if (database == null) {
			database = SolnoraDatabaseHelper.getInstance(context);
		}
		this.context = context;
		resolver = this.context.getContentResolver();
	}

	/**
	 * 转义字符串并加上单引号, 用于拼接sql语句; null按"null"处理
	 */
	private static String quote(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
		// quote("a'b") gives 'a''b'. String.valueOf turns null into the four letters null, so a
		// null argument matches only rows holding that literal text, never SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * description: 通过packetID和hotalk号找到某条msg_status为0的消息
	 */
	public MessageItem findPendingMessage(String packetID, String solnoraID) {
		Cursor cursor = null;
		MessageItem message = null;
		try {
			// Both values are escaped through quote; the clause matches msg_status as the text
			// '0', and only the first matching row is read.
			String sql = "select * from table_message where solnora_id=" + quote(solnoraID)
					+ " and  msg_packetid=" + quote(packetID) + " and msg_status='0'";
			cursor = database.rawQuery(sql);
			// A null or empty cursor leaves message as null, so callers get null both for "not
			// found" and for a query error.
			if (cursor != null && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				message = messageFromCursor(cursor);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return message;
	}

	/**
	 * description: 返回某个hotalk号在指定时间之后的消息
	 */
	public ArrayList getMessagesAfter(String SolnoraId, long Date) {
		Cursor cursor = null;
		ArrayList list = new ArrayList();
		try {
			// The comparison is strict and the order ascending: with Date 1000, rows dated 1000,
			// 1001 and 1500 give a list holding the 1001 and 1500 rows, in that order.
			cursor = database.rawQuery("select *  from table_message where solnora_id=" + quote(SolnoraId)
					+ " and msg_date > " + Date + " order by msg_date");

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// moveToFirst is safe here because getCount was checked; the do-while then
					// visits each row once, and rows for which messageFromCursor yields null are
					// skipped.
					do {
						MessageItem item = ChatDbHelperManager.messageFromCursor(cursor);
						if (item != null) {
							list.add(item);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * description: 插入一条消息, 返回新消息的id, 失败时返回-1
	 */
	public int insertMessage(MessageItem aMessageItem) {
		// Stays -1 when the argument is null or the insert throws SQLException; otherwise it
		// becomes the new row id.
		int messageId = -1;
		try {
			if (null != aMessageItem) {
				// The field-to-column pairs here are the exact inverse of messageFromCursor; for
				// example, type goes to msg_status and origin to msg_packetid. _id is not written,
				// because the provider assigns it and messageFromCursor later reads it into
				// mediaType.
				ContentValues cv = new ContentValues();
				cv.put("msg_status", aMessageItem.type);
				cv.put("solnora_id", aMessageItem.sender);
				cv.put("msg_content_type", aMessageItem.protocol);
				cv.put("msg_content", aMessageItem.text);
				cv.put("msg_date", aMessageItem.dateMillis);
				cv.put("send_msg_status", aMessageItem.subtype);
				cv.put("msg_thumbnail", aMessageItem.peer);
				cv.put("msg_packetid", aMessageItem.origin);
				cv.put("msg_cid", aMessageItem.target);
				cv.put("is_sms", aMessageItem.direction);
				cv.put("thread_id", aMessageItem.channel);
				cv.put("sms_id", aMessageItem.threadId);
				cv.put("phone", aMessageItem.owner);
				cv.put("msg_image_is_photograph", aMessageItem.quote);
				// slot is boxed to Integer because ContentValues has no put overload for short;
				// messageFromCursor reads the column back with getShort.
				cv.put("receive_downthumb_result", Integer.valueOf(aMessageItem.slot));
				cv.put("media_id", aMessageItem.subject);
				cv.put("media_url", aMessageItem.label);
				cv.put("media_time", aMessageItem.folder);
				cv.put("media_size", aMessageItem.timestamp);
				cv.put("media_remark", aMessageItem.number);

				// parseId reads the numeric last path segment of the returned Uri; the long is
				// narrowed to int, so an id above Integer.MAX_VALUE would wrap.
				messageId = (int) ContentUris.parseId(resolver.insert(MessageContract.CONTENT_URI, cv));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return messageId;
	}

	/**
	 * description: 插入一条群聊消息, 返回新消息的id, 失败时返回-1
	 */
	public int insertGroupMessage(OutboxMessage aMessageItem) {
		int messageId = -1;
		try {
			if (null != aMessageItem) {
				// Mirrors groupMessageFromCursor: the id goes to the code field on read, and ident
				// and secondary carry group_id and group_name, which the one-to-one table does not
				// have.
				ContentValues cv = new ContentValues();
				cv.put("msg_status", aMessageItem.msgType);
				cv.put("solnora_id", aMessageItem.tagName);
				cv.put("msg_content_type", aMessageItem.mode);
				cv.put("msg_content", aMessageItem.sid);
				cv.put("msg_date", aMessageItem.createdAt);
				cv.put("msg_url", aMessageItem.ref);
				cv.put("send_msg_status", aMessageItem.channel);
				cv.put("msg_thumbnail", aMessageItem.ext);
				cv.put("group_id", aMessageItem.ident);
				cv.put("group_name", aMessageItem.secondary);
				cv.put("msg_cid", aMessageItem.guid);
				cv.put("msg_packetid", aMessageItem.content);
				cv.put("msg_image_is_photograph", aMessageItem.owner);
				cv.put("receive_downthumb_result", aMessageItem.maxTry);
				cv.put("media_id", aMessageItem.body);
				cv.put("media_url", aMessageItem.address);
				cv.put("media_time", aMessageItem.sender);
				cv.put("media_size", aMessageItem.timestamp);
				cv.put("media_remark", aMessageItem.replyTo);

				// Same id extraction as insertMessage, but into the group chat URI.
				messageId = (int) ContentUris.parseId(resolver.insert(GroupChatContract.CONTENT_URI, cv));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return messageId;
	}

	/**
	 * description: 删除消息时用的方法, 指定表中的消息id
	 */
	public void deleteMessageById(int id) {
		try {
			// Only positive ids issue a delete, so 0 and -1 (the insert failure value) are
			// silently ignored.
			if (id > 0) {
				String where = "_id = " + id;
				resolver.delete(MessageContract.CONTENT_URI, where, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 更新消息的packetid
	 */
	public void setMessagePacketId(int msgId, String packetId) {
		try {
			// -1 is the failure value returned by insertMessage, so that case only logs; any other
			// id, 0 included, is sent as an update keyed on _id.
			if (-1 == msgId) {
				Logger.debug(tag, "bad params. the param msgId is -1 when calling setMessagePacketId in ChatDBHelperManager.");
			} else {
				ContentValues cv = new ContentValues();
				cv.put("msg_packetid", packetId);
				String where = "_id=" + msgId;
				resolver.update(MessageContract.CONTENT_URI, cv, where, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 更新某条消息的发送状态
	 */
	public void setSendMessageStatus(long MessageID, int Status) {
		try {
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("send_msg_status", Integer.valueOf(Status));
			// No guard on the id: an id with no matching row updates nothing and raises no error.
			String where = "_id = " + MessageID;
			resolver.update(MessageContract.CONTENT_URI, contentvalues, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 添加一条聊天, 只是插入到表中
	 */
	public void insertChat(ContactItem aContactItem) {
		try {
			if (aContactItem != null) {
				// Plain insert with no existence check; upsertChat is the variant that first tries
				// an update keyed on solnora_id. Unlike upsertChat, this also writes members_md5
				// from the remark field.
				ContentValues cv = new ContentValues();

				cv.put("solnora_id", aContactItem.name);
				cv.put("chat_type", aContactItem.sortOrder);
				cv.put("name", aContactItem.pinyin);
				cv.put("last_message", aContactItem.avatarUrl);
				cv.put("send_message_status", aContactItem.flags);
				cv.put("last_message_date", aContactItem.signature);
				cv.put("message_status", aContactItem.status);
				cv.put("message_type", aContactItem.weight);
				cv.put("message_unread_number", aContactItem.unread);
				cv.put("is_sms", aContactItem.count);
				cv.put("thread_id", aContactItem.position);
				cv.put("members_md5", aContactItem.remark);
				cv.put("draft_content", aContactItem.title);

				resolver.insert(ChatContract.CONTENT_URI, cv);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 从内容提供者的表中删除一个群聊
	 */
	public void deleteGroupChat(SessionItem sessionItem) {
		try {
			if (sessionItem != null) {
				// The group list row goes first and its messages second, inside one try, so an
				// exception in the first delete skips the second.
				String whereToDeleteGrouplist = "group_id = " + quote(sessionItem.name);
				resolver.delete(GroupListContract.CONTENT_URI, whereToDeleteGrouplist, null);

				String whereToDeleteGroupChat = "group_id = " + quote(sessionItem.name);
				resolver.delete(GroupChatContract.CONTENT_URI, whereToDeleteGroupChat, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 删除某一hotalk号下的通知消息(msg_content_type=12)
	 */
	public void deleteNoticeMessagesOf(String aSolnoraId) {
		try {
			if (aSolnoraId != null) {
				// Restricted to msg_content_type 12 for this one id; deleteAllNoticeMessages drops
				// the id filter.
				String strWhere = "solnora_id = " + quote(aSolnoraId)
						+ " and msg_content_type = 12";
				resolver.delete(MessageContract.CONTENT_URI, strWhere, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description : 按sms_id批量删除短信
	 */
	public void deleteMessagesBySmsIds(ArrayList arrSmsList) {
		if (arrSmsList != null && arrSmsList.size() > 0) {
			StringBuffer strwhere = new StringBuffer();
			// The row id comes from each item's threadId, which messageFromCursor fills from
			// sms_id. Three items with threadId 4, 7 and 9 give "_id  = 4 or _id = 7 or _id = 9".
			strwhere.append("_id  = " + ((MessageItem) arrSmsList.get(0)).threadId);
			for (int i = 1; i < arrSmsList.size(); ++i) {
				strwhere.append(" or _id = "
						+ ((MessageItem) arrSmsList.get(i)).threadId);
			}
			try {
				// The delete runs on the URI string held in GlobalState.smsUri, parsed on each
				// call, not on a contract URI.
				resolver.delete(Uri.parse(GlobalState.smsUri), strwhere.toString(), null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 删除群聊消息表中指定的消息
	 */
	public void deleteGroupMessagesByIds(HashMap aMessageItemMaps) {
		if (aMessageItemMaps != null && aMessageItemMaps.size() > 0) {
			StringBuffer strwhere = new StringBuffer();
			// Map keys serve only to fetch values; each value's code field, which
			// groupMessageFromCursor fills from _id, becomes one OR term, in the map's iteration
			// order.
			Iterator it = aMessageItemMaps.keySet().iterator();
			strwhere.append("_id = "
					+ ((OutboxMessage) aMessageItemMaps.get(it.next())).code);
			while (it.hasNext()) {
				strwhere.append(" or _id = "
						+ ((OutboxMessage) aMessageItemMaps.get(it.next())).code);
			}

			try {
				// Logs the full where clause before deleting.
				Logger.debug("jdoe", "" + strwhere.toString());
				resolver.delete(GroupChatContract.CONTENT_URI, strwhere.toString(), null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description : 通过群id和hotalk号找到msg_content_type为6的群聊消息
	 */
	public OutboxMessage findGroupMessageBySolnoraId(String groupId, String solnoraId) {
		Cursor cursor = null;
		OutboxMessage outboxMessage = null;
		try {
			// Matches on both group and sender, restricted to msg_content_type 6; only the first
			// matching row is converted.
			String sql = "select * from table_groupchat where group_id = " + quote(groupId)
					+ " and  solnora_id = " + quote(solnoraId) + " and  msg_content_type = 6";
			cursor = database.rawQuery(sql);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				outboxMessage = groupMessageFromCursor(cursor);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return outboxMessage;
	}

	/**
	 * description: 删除聊天表中chat_type为0的聊天
	 */
	public void deleteChatsOfTypeZero() {
		try {
			// Removes every summary row with chat_type 0 in one call.
			resolver.delete(ChatContract.CONTENT_URI, "chat_type= 0", null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 删除所有的通知信息
	 */
	public void deleteAllNoticeMessages() {
		try {
			// Removes type 12 messages of every solnora id.
			String strWhere = "msg_content_type = 12";
			resolver.delete(MessageContract.CONTENT_URI, strWhere, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 删除群聊消息表中某一条群聊的消息
	 */
	public void deleteGroupMessageById(int id) {
		// Any nonzero id is sent, negatives included, unlike deleteMessageById, which requires a
		// positive id.
		if (id != 0) {
			try {
				String where = "_id = " + id;
				resolver.delete(GroupChatContract.CONTENT_URI, where, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 设置群聊消息的packetid
	 */
	public void setGroupMessagePacketId(int msgId, String packetId) {
		try {
			// Same -1 guard as setMessagePacketId, applied to the group chat URI.
			if (-1 == msgId) {
				Logger.debug(tag, "bad params. the param msgId is -1 when calling setGroupMessagePacketId in ChatDBHelperManager.");
			} else {
				ContentValues cv = new ContentValues();
				cv.put("msg_packetid", packetId);
				String where = "_id=" + msgId;
				resolver.update(GroupChatContract.CONTENT_URI, cv, where, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 更新聊天表中chat_type为3的聊天的摘要信息
	 */
	public void updateBroadcastChatSummary(ContactItem aContactItem) {
		try {
			// Every row with chat_type 3 is updated with the same values. chat_type itself is
			// overwritten with sortOrder, so a sortOrder other than 3 moves those rows out of this
			// match set. The argument must be non-null, since only SQLException is caught.
			String where = "chat_type = '3'";
			ContentValues cv = new ContentValues();
			cv.put("chat_type", aContactItem.sortOrder);
			cv.put("name", aContactItem.pinyin);
			cv.put("last_message_date", aContactItem.signature);
			cv.put("last_message", aContactItem.avatarUrl);
			cv.put("solnora_id", aContactItem.name);
			resolver.update(ChatContract.CONTENT_URI, cv, where, null);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 更新消息的消息内容
	 */
	public void updateMessageContent(MessageItem aMessageItem) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_content", aMessageItem.text);
			cv.put("msg_thumbnail", aMessageItem.peer);
			cv.put("send_msg_status", aMessageItem.subtype);
			cv.put("msg_cid", aMessageItem.target);
			cv.put("msg_image_is_photograph", aMessageItem.quote);
			cv.put("receive_downthumb_result", Integer.valueOf(aMessageItem.slot));
			cv.put("media_id", aMessageItem.subject);
			cv.put("media_url", aMessageItem.label);
			cv.put("media_time", aMessageItem.folder);
			cv.put("media_size", aMessageItem.timestamp);
			cv.put("media_remark", aMessageItem.number);
			// The row is picked by mediaType, which messageFromCursor fills from _id. Only
			// content, thumbnail, send status, cid and the media columns change; msg_status,
			// sender, date and packet id stay as stored.
			String where = "_id = " + aMessageItem.mediaType;
			resolver.update(MessageContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 更新群聊表中的信息；如果该群聊不存在，则插入该群聊
	 */
	public void upsertGroupChat(SessionItem sessionItem) {
		if (sessionItem != null) {
			ContentValues cv = new ContentValues();
			cv.put("group_id", sessionItem.name);
			cv.put("name", sessionItem.nick);
			cv.put("last_message", sessionItem.email);
			cv.put("last_message_date", sessionItem.phone);
			cv.put("message_status", sessionItem.age);
			cv.put("send_message_status", sessionItem.rating);
			cv.put("message_type", sessionItem.version);
			cv.put("message_unread_number", sessionItem.score);
			cv.put("remind_message_is_open_or_close", sessionItem.scope);
			cv.put("member_count", sessionItem.syncState);
			cv.put("draft_content", sessionItem.note);
			try {
				// An update with zero affected rows means no group list row has this group_id, and
				// only then is the same ContentValues inserted. If several rows share the
				// group_id, all of them are updated.
				String where = "group_id = " + quote(sessionItem.name);
				int rt = resolver.update(GroupListContract.CONTENT_URI, cv, where, null);
				if (rt == 0) {
					resolver.insert(GroupListContract.CONTENT_URI, cv);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 更新群聊的消息内容
	 */
	public void updateGroupMessageContent(OutboxMessage aMessageItem) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_content", aMessageItem.sid);
			cv.put("msg_thumbnail", aMessageItem.ext);
			cv.put("send_msg_status", aMessageItem.channel);
			cv.put("msg_image_is_photograph", aMessageItem.owner);
			cv.put("receive_downthumb_result", aMessageItem.maxTry);
			cv.put("media_id", aMessageItem.body);
			cv.put("media_url", aMessageItem.address);
			cv.put("media_time", aMessageItem.sender);
			cv.put("media_size", aMessageItem.timestamp);
			cv.put("media_remark", aMessageItem.replyTo);
			// Row chosen by code, the _id read in groupMessageFromCursor; the argument must be
			// non-null.
			String where = "_id = " + aMessageItem.code;
			resolver.update(GroupChatContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description : 删除彩信
	 */
	public void deleteMessagesByUri(ArrayList arrPuducItemList) {
		if (arrPuducItemList != null && arrPuducItemList.size() > 0) {
			StringBuffer strwhere = new StringBuffer();
			// Same OR chain as deleteMessagesBySmsIds, keyed on threadId, but against the URI in
			// GlobalState.mmsUri.
			strwhere.append("_id  = " + ((MessageItem) arrPuducItemList.get(0)).threadId);
			for (int i = 1; i < arrPuducItemList.size(); ++i) {
				strwhere.append(" or _id = "
						+ ((MessageItem) arrPuducItemList.get(i)).threadId);
			}
			try {
				resolver.delete(Uri.parse(GlobalState.mmsUri), strwhere.toString(), null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 按packetid删除广播聊天消息
	 */
	public void deleteMessagesByPacketIds(HashMap messageItemMaps) {
		if (messageItemMaps != null && messageItemMaps.size() > 0) {
			StringBuffer strwhere = new StringBuffer();
			Iterator it = messageItemMaps.keySet().iterator();
			// Terms compare msg_packetid against each value's origin field, escaped through quote,
			// and are applied to the broadcast chat table, not to the one-to-one message table.
			strwhere.append("msg_packetid = "
					+ quote(((MessageItem) messageItemMaps.get(it.next())).origin));
			while (it.hasNext()) {
				strwhere.append(" or msg_packetid = "
						+ quote(((MessageItem) messageItemMaps.get(it.next())).origin) + " ");
			}
			try {
				resolver.delete(BroadcastChatContract.CONTENT_URI, strwhere.toString(), null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 判断某一hotalk号下是否存在通知信息
	 */
	public boolean hasNoticeMessage(String aSolnoraId) {
		Cursor cursor = null;
		boolean has = false;
		// Null or empty ids return false without querying; otherwise the answer is whether at
		// least one type-12 row exists for the id.
		if (TextUtils.isEmpty(aSolnoraId) == false) {
			try {
				String sql = "select * from table_message where solnora_id = " + quote(aSolnoraId)
						+ " and msg_content_type = 12";
				cursor = database.rawQuery(sql);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						has = true;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return has;
	}

	/**
	 * description : 查询某个广播列表是否已经存在，提供{去重}功能
	 */
	public ContactItem findBroadcastChat(String membersMd5) {
		Cursor cursor = null;
		ContactItem item = null;
		if (membersMd5 != null) {
			try {
				// Finds an existing chat_type 2 summary whose members_md5 equals the given digest,
				// so a caller can reuse it instead of creating a duplicate. Only the first match
				// is read.
				String sql = "select * from table_chat where chat_type = 2 and members_md5 = "
						+ quote(membersMd5);
				cursor = database.rawQuery(sql);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						item = new ContactItem();
						// sortOrder is set to 2 directly rather than read back, since the query
						// already restricts chat_type to 2.
						item.sortOrder = 2;
						item.name = cursor.getString(cursor.getColumnIndex("solnora_id"));
						item.pinyin = cursor.getString(cursor.getColumnIndex("name"));
						item.remark = cursor.getString(cursor.getColumnIndex("members_md5"));
						// kind comes from a column named id, not from _id.
						item.kind = cursor.getInt(cursor.getColumnIndex("id"));
						item.avatarUrl = cursor.getString(cursor.getColumnIndex("last_message"));
						item.signature = cursor.getString(cursor.getColumnIndex("last_message_date"));
						item.status = cursor.getInt(cursor.getColumnIndex("message_status"));
						item.weight = cursor.getInt(cursor.getColumnIndex("message_type"));
						item.flags = cursor.getInt(cursor.getColumnIndex("send_message_status"));
						item.pageNo = cursor.getInt(cursor.getColumnIndex("message_unread_number"));
						// pageNo and unread both end up holding message_unread_number.
						item.unread = item.pageNo;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else {
			Logger.debug(tag, "the param membersMd5 is null when call getBroadcastChatByMembersMd5(String membersMd5).");
		}
		return item;
	}

	/**
	 * description: 通过主键id在群聊消息表中查找某条群聊消息
	 */
	public OutboxMessage getGroupMessageById(int Id) {
		OutboxMessage item = null;
		Cursor cursor = null;
		// The provider query uses the same _id key that groupMessageFromCursor stores in code.
		String where = "_id=" + Id;
		try {
			cursor = resolver.query(GroupChatContract.CONTENT_URI, null, where, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					item = groupMessageFromCursor(cursor);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return item;
	}

	/**
	 * description: 将发送状态为1的消息的发送状态置为5
	 */
	public void resetSendingMessages() {
		try {
			ContentValues cv = new ContentValues();
			// Every one-to-one message whose send_msg_status is 1 is moved to 5, regardless of
			// sender.
			cv.put("send_msg_status", 5);
			String where = "send_msg_status=1";
			resolver.update(MessageContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 删除该id的聊天摘要以及群聊消息表中该group_id的消息
	 */
	public void deleteChatAndGroupMessages(ContactItem aContactItem) {
		try {
			if (aContactItem != null) {
				// The same id is matched as solnora_id in the summary table and as group_id in the
				// group message table; the group list row itself is left alone.
				String sb = "solnora_id = " + quote(aContactItem.name);
				resolver.delete(ChatContract.CONTENT_URI, sb, null);

				String sb1 = "group_id = " + quote(aContactItem.name);
				resolver.delete(GroupChatContract.CONTENT_URI, sb1, null);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 更新消息内容
	 */
	public void updateMessageText(MessageItem aMessageItem) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_content", aMessageItem.text);
			// Changes only msg_content, with the row picked by mediaType; updateMessageContent is
			// the wider version.
			String where = "_id = " + aMessageItem.mediaType;
			resolver.update(MessageContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 插入群聊摘要信息
	 */
	public void insertGroupChat(SessionItem sessionItem) {
		try {
			if (sessionItem != null) {
				// Plain insert without the update attempt made by upsertGroupChat, so calling it
				// twice for one group_id leaves two rows unless the table rejects the second.
				ContentValues cv = new ContentValues();
				cv.put("group_id", sessionItem.name);
				cv.put("name", sessionItem.nick);
				cv.put("last_message", sessionItem.email);
				cv.put("last_message_date", sessionItem.phone);
				cv.put("message_status", sessionItem.age);
				cv.put("send_message_status", sessionItem.rating);
				cv.put("message_type", sessionItem.version);
				cv.put("message_unread_number", sessionItem.score);
				cv.put("remind_message_is_open_or_close", sessionItem.scope);
				cv.put("member_count", sessionItem.syncState);
				cv.put("draft_content", sessionItem.note);
				resolver.insert(GroupListContract.CONTENT_URI, cv);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 使用于群聊的,群聊消息中的缩略图插入数据库
	 */
	public void updateGroupMessageThumbnail(OutboxMessage aMessageItem) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_thumbnail", aMessageItem.ext);
			// Writes only the thumbnail column of the group message whose _id equals code.
			String where = "_id = " + aMessageItem.code;
			resolver.update(GroupChatContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description ： 按消息id批量删除消息
	 */
	public void deleteMessagesByIds(ArrayList arrList) {
		if (arrList != null && arrList.size() > 0) {
			StringBuffer strwhere = new StringBuffer();
			// The OR chain uses mediaType (the _id read back by messageFromCursor): items with
			// mediaType 3 and 8 give "_id  = 3 or _id = 8".
			strwhere.append("_id  = " + ((MessageItem) arrList.get(0)).mediaType);
			for (int i = 1; i < arrList.size(); ++i) {
				strwhere.append(" or _id = "
						+ ((MessageItem) arrList.get(i)).mediaType);
			}
			try {
				resolver.delete(MessageContract.CONTENT_URI, strwhere.toString(), null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 将发送状态为1的群聊消息的发送状态置为5
	 */
	public void resetGroupSendingMessages() {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_msg_status", 5);
			// Group counterpart of resetSendingMessages: send_msg_status 1 becomes 5 for all group
			// messages.
			String where = "send_msg_status=1";
			resolver.update(GroupChatContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 更新聊天表，如果更新失败，则插入数据
	 */
	public void upsertChat(ContactItem aContactItem) {
		if (aContactItem != null) {
			ContentValues cv = new ContentValues();
			// members_md5 is not written, so an update keeps the stored digest and an insert
			// leaves it unset. That matters for findBroadcastChat, which matches on that column.
			cv.put("solnora_id", aContactItem.name);
			cv.put("chat_type", aContactItem.sortOrder);
			cv.put("name", aContactItem.pinyin);
			cv.put("last_message", aContactItem.avatarUrl);
			cv.put("last_message_date", aContactItem.signature);
			cv.put("message_status", aContactItem.status);
			cv.put("send_message_status", aContactItem.flags);
			cv.put("message_type", aContactItem.weight);
			cv.put("message_unread_number", aContactItem.unread);
			cv.put("is_sms", aContactItem.count);
			cv.put("thread_id", aContactItem.position);
			cv.put("chat_type", aContactItem.sortOrder);
			cv.put("draft_content", aContactItem.title);
			try {
				String where = "solnora_id = " + quote(aContactItem.name);
				// Same update-then-insert pattern keyed on solnora_id. An insert happens only when
				// the update touched zero rows.
				int rt = resolver.update(ChatContract.CONTENT_URI, cv, where, null);
				if (rt == 0) {
					resolver.insert(ChatContract.CONTENT_URI, cv);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 使用于消息中的缩略图插入数据库
	 */
	public void updateMessageThumbnail(MessageItem aMessage) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_thumbnail", aMessage.peer);
			// Writes only msg_thumbnail, keyed on mediaType.
			String where = "_id = " + aMessage.mediaType;
			resolver.update(MessageContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 更新群聊消息的消息内容
	 */
	public void updateGroupMessageText(OutboxMessage aMessageItem) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_content", aMessageItem.sid);
			// Changes only msg_content of the group message whose _id equals code.
			String where = "_id = " + aMessageItem.code;
			resolver.update(GroupChatContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 删除该hotalk号的聊天摘要和所有消息
	 */
	public void deleteChatAndMessagesBySolnoraId(String mSolnoraId) {
		if (mSolnoraId != null) {
			try {
				// The summary row goes first, then every message of that id; if the first delete
				// throws, the messages stay.
				String sb = "solnora_id = " + quote(mSolnoraId);
				resolver.delete(ChatContract.CONTENT_URI, sb, null);

				String sb1 = "solnora_id = " + quote(mSolnoraId);
				resolver.delete(MessageContract.CONTENT_URI, sb1, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 从内容提供者的表中取出所有的聊天信息. 返回队列中保存的是ContactItem
	 */
	public ArrayList getAllChats() {
		Cursor cursor = null;
		ArrayList arrList = new ArrayList();
		try {
			// No selection and no sort order, so rows come back in whatever order the provider
			// returns them.
			cursor = resolver.query(ChatContract.CONTENT_URI, null, null, null, null);
			if (cursor == null) {
				return arrList;
			}
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					ContactItem item = new ContactItem();
					item.kind = cursor.getInt(cursor.getColumnIndex("id"));
					item.name = cursor.getString(cursor.getColumnIndex("solnora_id"));
					item.sortOrder = cursor.getInt(cursor.getColumnIndex("chat_type"));
					item.pinyin = cursor.getString(cursor.getColumnIndex("name"));
					item.avatarUrl = cursor.getString(cursor.getColumnIndex("last_message"));
					item.signature = cursor.getString(cursor.getColumnIndex("last_message_date"));
					item.status = cursor.getInt(cursor.getColumnIndex("message_status"));
					item.weight = cursor.getInt(cursor.getColumnIndex("message_type"));
					item.flags = cursor.getInt(cursor.getColumnIndex("send_message_status"));
					item.pageNo = 0;
					item.pageNo = cursor.getInt(cursor.getColumnIndex("message_unread_number"));
					item.unread = item.pageNo;
					item.title = cursor.getString(cursor.getColumnIndex("draft_content"));

					// 根据会话类型处理groups字段
					switch (item.sortOrder) {
					case 1:
						String number = ContactInfoManager.getInstance(context).getSolnoraIdByPhone(item.name);
						if (number != null) {
							item.groups = new ArrayList();
							item.groups.add(number);
						} else {
							Logger.debug(tag, "--SolnoraID:" + item.name + ", no phone number--");
						}
						break;
					case 2:
						item.groups = new ArrayList();
						// The list created on the line above is immediately replaced by whatever
						// getBroadcastMembers returns.
						item.groups = BroadcastChatManager.getInstance(context).getBroadcastMembers(item.name);
						break;
					default:
						break;
					}

					arrList.add(item);

					// This makes sure GlobalState.sendingList is non-null, but only when the chat
					// table has at least one row.
					if (GlobalState.sendingList == null)
						GlobalState.sendingList = new ArrayList();
				} while (cursor.moveToNext());

			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return arrList;
	}

	/**
	 * description: 删除广播列表，包括广播列表在会话列表的摘要信息和广播列表本身
	 */
	public void deleteBroadcastChat(String mSolnoraId) {
		if (mSolnoraId != null) {
			try {
				// 删除广播列表在会话列表的摘要信息
				String sb = "solnora_id = " + quote(mSolnoraId);
				// Three deletes keyed on the same id: the summary row by solnora_id, then the
				// broadcast messages and the member rows by broadcast_id, all in one try.
				resolver.delete(ChatContract.CONTENT_URI, sb, null);
				// 删除广播列表的消息
				String broadcastChatWhere = "broadcast_id = " + quote(mSolnoraId);
				resolver.delete(BroadcastChatContract.CONTENT_URI, broadcastChatWhere, null);
				// 删除广播列表本身
				String broadcastMemberWhere = "broadcast_id = " + quote(mSolnoraId);
				resolver.delete(BroadcastMemberContract.CONTENT_URI, broadcastMemberWhere, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * description: 将单聊和chat_type为0的聊天中正在发送的信息全部置为发送失败
	 */
	public int markChatsSendingFailed() {
		// Returns 0 once the update call returns and -1 if it throws NullPointerException; the
		// count of changed rows is not reported.
		int ret = -1; // -1表示exception
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_message_status", 5);
			// Only summaries with send_message_status 1 and chat_type 1 or 0 are moved to 5; other
			// chat types keep their status.
			String where = "send_message_status = 1 and ( chat_type = 1 or chat_type = 0 )";
			resolver.update(ChatContract.CONTENT_URI, cv, where, null);
			ret = 0;
		} catch (NullPointerException e) {
		}
		return ret;
	}

	/**
	 * description: 删除指定Hotalk id的聊天表中的所有的消息
	 */
	public void deleteMessagesOfSolnoraId(String aSolnoraId) {
		try {
			// A null id becomes the text 'null' through quote, so the delete then matches no
			// ordinary row.
			String strWhere = "solnora_id = " + quote(aSolnoraId);
			resolver.delete(MessageContract.CONTENT_URI, strWhere, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 删除聊天表中chat_type为3的所有聊天信息
	 */
	public void deleteAllBroadcastChats() {
		try {
			// Deletes every summary row with chat_type 3, the same set updateBroadcastChatSummary
			// writes.
			String strWhere = "chat_type = '3'";
			resolver.delete(ChatContract.CONTENT_URI, strWhere, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description 删除群聊中的所有消息
	 */
	public void deleteGroupMessagesOfGroup(String mSolnoraId) {
		try {
			// Deletes only the group's messages; its group list row is kept.
			String strWhere = "group_id = " + quote(mSolnoraId);
			resolver.delete(GroupChatContract.CONTENT_URI, strWhere, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 返回消息表中该hotalk号下一条待重发的消息
	 */
	public MessageItem findRetryMessage(String aSolnoraId) {
		Cursor cursor = null;
		MessageItem message = null;
		if (TextUtils.isEmpty(aSolnoraId) == false) {
			try {
				// Requires msg_status 3 and send_msg_status 8 for this sender. With no order
				// clause, the provider decides which of several matches comes first.
				String where = "msg_status = 3 and solnora_id = " + quote(aSolnoraId) + " and send_msg_status = 8";
				cursor = resolver.query(MessageContract.CONTENT_URI, null, where, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						message = messageFromCursor(cursor);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return message;
	}

	/**
	 * description: 返回所有的通知信息
	 */
	public ArrayList getNoticeMessages() {
		Cursor cursor = null;
		ArrayList noticeMessageLists = new ArrayList();
		try {
			// Notice messages of every sender, oldest msg_date first.
			String sql = "select * from table_message where msg_content_type = 12 order by msg_date";
			cursor = database.rawQuery(sql);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// The null check below tests the cursor, not item, so a null item from
						// messageFromCursor would still be added.
						MessageItem item = ChatDbHelperManager.messageFromCursor(cursor);
						if (cursor != null) {
							noticeMessageLists.add(item);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return noticeMessageLists;
	}

	/**
	 * description: 返回群聊消息表中该群下一条待重发的消息
	 */
	public OutboxMessage findRetryGroupMessage(String aSolnoraId) {
		Cursor cursor = null;
		OutboxMessage message = null;
		if (TextUtils.isEmpty(aSolnoraId) == false) {
			try {
				// Same state pair as findRetryMessage, but matched on group_id in the group chat
				// table.
				String where = "msg_status = 3 and group_id = " + quote(aSolnoraId) + " and send_msg_status = 8";
				cursor = resolver.query(GroupChatContract.CONTENT_URI, null, where, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						message = groupMessageFromCursor(cursor);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return message;
	}

	/**
	 * description : 获得所有预发消息
	 */
	public ArrayList getPendingMessages() {
		ArrayList histories = null;
		Cursor cursor = null;
		try {
			// Every message with send_msg_status 6, oldest first, across all senders.
			String sql = "select * from table_message where send_msg_status= 6 order by msg_date ";
			cursor = database.rawQuery(sql);
			if (cursor != null) {
				histories = new ArrayList();
				// The cursor starts before the first row, so moveToNext alone walks every row. The
				// result is null only when the cursor itself is null; no matches give an empty
				// list.
				while (cursor.moveToNext()) {
					MessageItem history = messageFromCursor(cursor);
					if (history != null) {
						histories.add(history);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return histories;
	}

	/**
	 * description: 将群聊的记录从内容提供者的表中取出
	 */
	public ArrayList getAllGroupChats() {
		Cursor cursor = null;
		ArrayList groupList = new ArrayList();
		try {
			// Unfiltered query over the group list; the loop below mirrors getAllChats.
			cursor = resolver.query(GroupListContract.CONTENT_URI, null, null, null, null);
			if (cursor == null) {
				return groupList;
			}
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					SessionItem item = new SessionItem();
					// The SessionItem id comes from the id column, and name holds group_id, the
					// key that upsertGroupChat and deleteGroupChat use.
					item.id = cursor.getInt(cursor.getColumnIndex("id"));
					item.name = cursor.getString(cursor.getColumnIndex("group_id"));
					item.nick = cursor.getString(cursor.getColumnIndex("name"));
					item.email = cursor.getString(cursor.getColumnIndex("last_message"));
					item.phone = cursor.getString(cursor.getColumnIndex("last_message_date"));
					item.age = cursor.getInt(cursor.getColumnIndex("message_status"));
					item.version = cursor.getInt(cursor.getColumnIndex("message_type"));
					item.rating = cursor.getInt(cursor.getColumnIndex("send_message_status"));
					item.score = cursor.getInt(cursor.getColumnIndex("message_unread_number"));
					item.syncState = cursor.getInt(cursor.getColumnIndex("member_count"));
					item.scope = cursor.getInt(cursor.getColumnIndex("remind_message_is_open_or_close"));
					item.note = cursor.getString(cursor.getColumnIndex("draft_content"));
					groupList.add(item);

					// Group ids with the reminder flag are appended only when not already in the
					// list, so repeated calls add no duplicates.
					if (GlobalState.sendingList == null)
						GlobalState.sendingList = new ArrayList();
					// 提醒标志为1时将群id加入到sendingList
					if (item.scope == 1 && !GlobalState.sendingList.contains(item.name))
						GlobalState.sendingList.add(item.name);
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return groupList;
	}

	/**
	 * description: 返回某个hotalk号msg_status不为3的所有消息
	 */
	public ArrayList getMessagesBySolnoraId(String SolnoraId) {
		Cursor cursor = null;
		ArrayList list = new ArrayList();
		try {
			// Messages of this sender except those with msg_status 3, oldest msg_date first.
			cursor = database.rawQuery("select * from table_message where solnora_id=" + quote(SolnoraId)
					+ " AND msg_status !=3 and msg_status != 3 order by msg_date");

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						MessageItem item = ChatDbHelperManager.messageFromCursor(cursor);
						if (item != null) {
							list.add(item);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * description: 返回某个group id的所有消息, 查询结果为空游标时返回null
	 */
	public ArrayList getGroupMessagesByGroupId(String groupID) {
		Cursor cursor = null;
		ArrayList messageList = new ArrayList();
		try {
			// Excludes msg_status 3, oldest first.
			String sql = "select * from table_groupchat where group_id = " + quote(groupID)
					+ " and msg_status != 3 order by msg_date";
			cursor = database.rawQuery(sql);

			// Unlike the other list readers, a null cursor yields null here rather than an empty
			// list; zero matching rows still give an empty list.
			if (cursor == null) {
				return null;
			}
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					OutboxMessage item = groupMessageFromCursor(cursor);
					if (item != null) {
						messageList.add(item);
					}
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return messageList;
	}

	/**
	 * description: 重置所有群聊的未读数, 并将未发送的群聊消息的发送状态置为1
	 */
	public void resetUnreadAndSendingStates() {
		try {
			ContentValues cv = new ContentValues();
			// First zeroes the unread count of every group list row that has one.
			cv.put("message_unread_number", 0);
			String where = "message_unread_number > 0";
			resolver.update(GroupListContract.CONTENT_URI, cv, where, null);

			// Clearing is needed so the second update carries only send_msg_status and not the
			// unread count. The second update then moves group messages with msg_status 0 and
			// send_msg_status 0 to 1.
			cv.clear();
			cv.put("send_msg_status", 1);
			String where2 = "msg_status=0 AND send_msg_status=0";
			resolver.update(GroupChatContract.CONTENT_URI, cv, where2, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 查询该HOTALK ID的最新一条消息(_id最大且msg_status不为3)
	 */
	public MessageItem getLatestMessage(String SolnoraId) {
		Cursor cursor = null;
		MessageItem message = null;
		if (SolnoraId != null) {
			try {
				// The subquery finds the largest _id among this sender's rows whose msg_status is
				// not 3, and the outer query reads that row. With rows _id 5 (status 0) and _id 9
				// (status 3), message 5 is returned. The max(_id) aggregate makes the query return
				// one row even when nothing matches.
				String sql = " select * , max(_id) from table_message where solnora_id = " + quote(SolnoraId)
						+ " and _id = ( select max(_id) from table_message where msg_status != 3 and solnora_id = "
						+ quote(SolnoraId) + ")";

				cursor = database.rawQuery(sql);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						message = messageFromCursor(cursor);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if (message != null) {
			// A null sender marks the all-NULL row that the aggregate query returns when this
			// solnora id has no message. That row is reported as no message rather than as an empty
			// MessageItem.
			if (message.sender == null)
				return null;
			else
				return message;
		} else {
			return null;
		}
	}

	/**
	 * description: 重置所有聊天的未读数, 并将未发送的消息的发送状态置为2
	 */
	public void resetChatUnreadCounts() {
		try {
			ContentValues cv = new ContentValues();
			cv.put("message_unread_number", 0);
			String where = "message_unread_number > 0";
			resolver.update(ChatContract.CONTENT_URI, cv, where, null);

			cv.clear();
			cv.put("send_msg_status", 2);
			String where2 = "msg_status=0 AND send_msg_status=0";
			resolver.update(MessageContract.CONTENT_URI, cv, where2, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 查询该群的最新一条消息(_id最大且msg_status不为3)
	 */
	public OutboxMessage getLatestGroupMessage(String GroupID) {
		Cursor cursor = null;
		OutboxMessage item = null;
		if (GroupID != null) {
			try {
				// Same latest-row selection as getLatestMessage but without the outer aggregate,
				// so a group with no qualifying message returns zero rows and the method returns
				// null.
				String sql = " select * from table_groupchat where group_id = " + quote(GroupID)
						+ " and _id = ( select max(_id) from table_groupchat where msg_status != 3 and group_id = "
						+ quote(GroupID) + ")";
				cursor = database.rawQuery(sql);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						item = groupMessageFromCursor(cursor);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return item == null ? null : item;
	}

	/**
	 * description: 获取send_msg_status为2且msg_status为0的消息, 没有时返回null
	 */
	public ArrayList getFailedMessagesToResend() {
		Cursor cursor = null;
		ArrayList messageList = null;
		try {
			// Selects msg_status 0 rows whose send_msg_status is 2, the value
			// resetChatUnreadCounts gives to unsent messages.
			cursor = resolver.query(MessageContract.CONTENT_URI, null,
					"send_msg_status = 2 and msg_status = 0", null, null);
			// A null or empty cursor leaves messageList null, so callers must handle null rather
			// than an empty list.
			if (cursor != null && 0 != cursor.getCount()) {
				messageList = new ArrayList();
				cursor.moveToFirst();
				do {
					MessageItem item = ChatDbHelperManager.messageFromCursor(cursor);
					if (item != null) {
						messageList.add(item);
					}
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return messageList;
	}

	/**
	 * description: 将该packetid的消息发送状态置为5
	 */
	public void markMessagePacketAbandoned(String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_msg_status", 5);
			// Every row sharing this packet id is changed, not just one; the three methods below
			// differ only in the status written (3, 2, 4).
			String where = "msg_packetid = " + quote(packetId);
			resolver.update(MessageContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 将该packetid的消息发送状态置为3
	 */
	public void markMessagePacketFailed(String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_msg_status", 3);
			String where = "msg_packetid = " + quote(packetId);
			resolver.update(MessageContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 将该packetid的消息发送状态置为2
	 */
	public void markMessagePacketSending(String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_msg_status", 2);
			String where = "msg_packetid = " + quote(packetId);
			resolver.update(MessageContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 将该packetid的消息发送状态置为4
	 */
	public void markMessagePacketRetrying(String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_msg_status", 4);
			String where = "msg_packetid = " + quote(packetId);
			resolver.update(MessageContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 通过packetID找到某条消息的id
	 */
	public int getMessageIdByPacketId(String packetID) {
		Cursor cursor = null;
		int msgId = -1;
		try {
			// Only _id is selected; the first match wins, and -1 means no row or a query error.
			String sql = "select _id from table_message where msg_packetid=" + quote(packetID);
			cursor = database.rawQuery(sql);
			if (cursor != null && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				msgId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return msgId;
	}

	/**
	 * description: 通过packetID找到某条消息
	 */
	public MessageItem findMessageByPacketId(String packetID) {
		Cursor cursor = null;
		MessageItem message = null;
		try {
			// Unlike findPendingMessage, this matches any sender and any msg_status.
			String sql = "select * from table_message where msg_packetid=" + quote(packetID);
			cursor = database.rawQuery(sql);
			if (cursor != null && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				message = messageFromCursor(cursor);

			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return message;
	}

	/**
	 * description: 通过id找到某条消息
	 */
	public MessageItem findMessageById(String id) {
		Cursor cursor = null;
		MessageItem message = null;
		try {
			// The id is passed as a String and escaped through quote like the text values.
			String sql = "select * from table_message where _id=" + quote(id);
			cursor = database.rawQuery(sql);
			if (cursor != null && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				message = messageFromCursor(cursor);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return message;
	}

	/**
	 * description: 通过packetID找到某条群聊消息的id
	 */
	public int getGroupMessageIdByPacketId(String packetID) {
		Cursor cursor = null;
		int msgId = -1;
		try {
			// Group counterpart of getMessageIdByPacketId, returning -1 when nothing matches.
			String sql = "select _id from table_groupchat where msg_packetid=" + quote(packetID);
			cursor = database.rawQuery(sql);
			if (cursor != null && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				msgId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return msgId;
	}

	/**
	 * description: 通过packetID找到群聊消息
	 */
	public OutboxMessage findGroupMessageByPacketId(String packetID) {
		Cursor cursor = null;
		OutboxMessage message = null;
		try {
			// Reads the first group message carrying this packet id through
			// groupMessageFromCursor.
			String sql = "select *  from table_groupchat where msg_packetid=" + quote(packetID);
			cursor = database.rawQuery(sql);
			if (cursor != null && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				message = groupMessageFromCursor(cursor);

			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return message;
	}

	/**
	 * description: 将该packetid的群聊消息发送状态置为3
	 */
	public void markGroupPacketFailed(String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_msg_status", 3);
			// All group messages with this packet id get send_msg_status 3.
			String where = "msg_packetid = " + quote(packetId);
			resolver.update(GroupChatContract.CONTENT_URI, cv, where, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * description: 将该群未发送的消息的发送状态置为1, 并重置该群的未读数
	 */
	public void resetGroupSendingState(String groupId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_msg_status", 1);
			// Scoped to one group: its msg_status 0 and send_msg_status 0 messages move to 1, like
			// resetUnreadAndSendingStates does for all groups.
			String where = "msg_status=0 AND send_msg_status=0 AND group_id = " + quote(groupId) + " ";
			resolver.update(GroupChatContract.CONTENT_URI, cv, where, null);

			// 重置群聊未读状态
			cv.clear();
			// The preceding clear drops send_msg_status from the values, so this update sets only
			// the group's unread count to 0.
			cv.put("message_unread_number", 0);
			String sql = "group_id = " + quote(groupId) + " ";
			resolver.update(GroupListContract.CONTENT_URI, cv, sql, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts the row the cursor currently points at into an OutboxMessage; callers must have
	 * positioned the cursor first, for example with moveToFirst. A null or empty cursor logs a
	 * warning and yields null. The column-to-field pairs invert insertGroupMessage, with _id going
	 * to code.
	 */
	private static OutboxMessage groupMessageFromCursor(Cursor cursor) {
		OutboxMessage message = null;
		if (null != cursor && 0 != cursor.getCount()) {
			message = new OutboxMessage();
			message.code = cursor.getInt(cursor.getColumnIndex("_id"));
			message.msgType = cursor.getInt(cursor.getColumnIndex("msg_status"));
			message.channel = cursor.getInt(cursor.getColumnIndex("send_msg_status"));
			message.sid = cursor.getString(cursor.getColumnIndex("msg_content"));
			message.mode = cursor.getInt(cursor.getColumnIndex("msg_content_type"));
			message.createdAt = cursor.getLong(cursor.getColumnIndex("msg_date"));
			message.tagName = cursor.getString(cursor.getColumnIndex("solnora_id"));
			message.ext = cursor.getString(cursor.getColumnIndex("msg_thumbnail"));
			message.ref = cursor.getString(cursor.getColumnIndex("msg_url"));
			message.secondary = cursor.getString(cursor.getColumnIndex("group_name"));
			message.ident = cursor.getString(cursor.getColumnIndex("group_id"));
			message.guid = cursor.getString(cursor.getColumnIndex("msg_cid"));
			message.owner = cursor.getString(cursor.getColumnIndex("msg_image_is_photograph"));
			message.content = cursor.getString(cursor.getColumnIndex("msg_packetid"));
			message.maxTry = cursor.getInt(cursor.getColumnIndex("receive_downthumb_result"));
			message.body = cursor.getString(cursor.getColumnIndex("media_id"));
			message.address = cursor.getString(cursor.getColumnIndex("media_url"));
			// media_size is read as a long into timestamp, while media_time is read as a string
			// into sender, matching how insertGroupMessage stored them.
			message.timestamp = cursor.getLong(cursor.getColumnIndex("media_size"));
			message.sender = cursor.getString(cursor.getColumnIndex("media_time"));
			message.replyTo = cursor.getString(cursor.getColumnIndex("media_remark"));
		} else {
			Logger.warn("ChatDBHelperManager", "the cusor is null or cursor.getCount()==0, when calling getGroupMessageItemData(Cursor cursor).");
		}
		return message;
	}

	/**
	 * Converts the current cursor row into a MessageItem, with _id going to mediaType, which the
	 * update and delete methods then use as the row key. It requires a positioned cursor, and a
	 * null or empty cursor gives null after a warning. The other pairs invert insertMessage.
	 */
	private static MessageItem messageFromCursor(Cursor cursor) {
		MessageItem message = null;
		if (cursor != null && 0 != cursor.getCount()) {
			message = new MessageItem();
			message.mediaType = cursor.getInt(cursor.getColumnIndex("_id"));
			message.type = cursor.getInt(cursor.getColumnIndex("msg_status"));
			message.subtype = cursor.getInt(cursor.getColumnIndex("send_msg_status"));
			message.text = cursor.getString(cursor.getColumnIndex("msg_content"));
			message.protocol = cursor.getInt(cursor.getColumnIndex("msg_content_type"));
			message.dateMillis = cursor.getLong(cursor.getColumnIndex("msg_date"));
			message.sender = cursor.getString(cursor.getColumnIndex("solnora_id"));
			message.peer = cursor.getString(cursor.getColumnIndex("msg_thumbnail"));
			message.origin = cursor.getString(cursor.getColumnIndex("msg_packetid"));
			message.target = cursor.getString(cursor.getColumnIndex("msg_cid"));
			message.channel = cursor.getInt(cursor.getColumnIndex("thread_id"));
			message.direction = cursor.getInt(cursor.getColumnIndex("is_sms"));
			message.owner = cursor.getString(cursor.getColumnIndex("phone"));
			message.threadId = cursor.getInt(cursor.getColumnIndex("sms_id"));
			message.quote = cursor.getString(cursor.getColumnIndex("msg_image_is_photograph"));
			// Read as a short to match the type of slot; a stored value outside the short range
			// would be narrowed.
			message.slot = cursor.getShort(cursor.getColumnIndex("receive_downthumb_result"));
			message.subject = cursor.getString(cursor.getColumnIndex("media_id"));
			message.label = cursor.getString(cursor.getColumnIndex("media_url"));
			message.timestamp = cursor.getLong(cursor.getColumnIndex("media_size"));
			message.folder = cursor.getString(cursor.getColumnIndex("media_time"));
			message.number = cursor.getString(cursor.getColumnIndex("media_remark"));
		} else {
			Logger.warn("ChatDBHelperManager", "the cusor is null or cursor.getCount()==0, when calling getMessageItemData(Cursor cursor).");
		}
		return message;
	}
}
