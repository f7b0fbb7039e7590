/*
 * Stores and reads broadcast-chat messages and broadcast member lists: each sent message is
 * written as one row per recipient, and those rows share a packet id. Later calls group, re-status
 * or delete the rows by packet id, broadcast id or row id. Reads and inserts run raw SQL through
 * the database helper, while updates and deletes go through the content resolver on the contract
 * URIs. Every string placed inside a SQL literal passes through escapeSql first. getMergedMessages
 * joins broadcast rows with SMS and MMS items from other helpers into one list ordered by time.
 */
package com.huawei.hotalk.logic.broadcast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.BroadcastChatItem;
import com.huawei.hotalk.logic.model.EmojiItem;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.server.db.BroadcastChatContract;
import com.huawei.hotalk.server.db.BroadcastMemberContract;
import com.huawei.hotalk.server.db.SolnoraDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each method opens and closes its own cursor, and caught SQLExceptions are only printed. Callers
 * therefore see fallback values such as -1, 0, an empty string, an empty list or null rather than
 * an exception.
 */
public final class BroadcastChatDBHelper {
	private String logTag = "BroadcastChatDBHelper";
	private static Object lock = new Object();
	/**
	 * Database helper taken from the shared instance in the constructor; it runs the raw selects
	 * and the batched inserts.
	 */
	private SolnoraDatabaseHelper dbHelper = null;
	/**
	 * Resolver fetched once from the context and reused by every update and delete.
	 */
	private ContentResolver contentResolver;

	/**
	 * Kept so that getMergedMessages can hand it to the SMS and MMS helpers.
	 */
	private Context context;

	public BroadcastChatDBHelper(Context context) {
		if (null == dbHelper) {
			dbHelper = SolnoraDatabaseHelper.getInstance(context);// 获得db实例
		}
		this.context = context;
		contentResolver = this.context.getContentResolver();
	}
	

	/**
	 * Reads the cursor's current row without moving the cursor, and returns null for a null or
	 * empty cursor. Several columns land in fields with other names, such as msg_packetid in
	 * origin, is_sms in direction and media_size in timestamp. updateMediaInfo writes the same
	 * fields back to the same media columns, so the two mappings must change together.
	 */
	private static MessageItem fromCursor(Cursor cursor) {
		MessageItem mess = null;
		if (null != cursor && cursor.getCount() > 0) {
			mess = new MessageItem();
			mess.index = cursor.getInt(cursor.getColumnIndex("_id"));
			mess.dateMillis = cursor.getLong(cursor.getColumnIndex("msg_date"));
	        mess.text = cursor.getString(cursor.getColumnIndex("msg_content"));
	        mess.protocol = cursor.getInt(cursor.getColumnIndex("msg_content_type"));
	        mess.subtype = cursor.getInt(cursor.getColumnIndex("msg_status"));
			mess.quote = cursor.getString(cursor.getColumnIndex("mes_image_is_photograph"));
			mess.origin = cursor.getString(cursor.getColumnIndex("msg_packetid"));
			mess.peer = cursor.getString(cursor.getColumnIndex("msg_thumbnail"));
			mess.target = cursor.getString(cursor.getColumnIndex("msg_cid"));
			mess.owner = cursor.getString(cursor.getColumnIndex("address"));
			mess.solnoraId = cursor.getString(cursor.getColumnIndex("solnora_id"));
			mess.direction = cursor.getInt(cursor.getColumnIndex("is_sms"));
			
			mess.subject = cursor.getString(cursor.getColumnIndex("media_id"));
	        mess.label = cursor.getString(cursor.getColumnIndex("media_url"));
	        mess.folder = cursor.getString(cursor.getColumnIndex("media_time"));
	        mess.timestamp = cursor.getLong(cursor.getColumnIndex("media_size"));
	        mess.number = cursor.getString(cursor.getColumnIndex("media_remark"));
		}
		return mess;
	}
	
	/**
	 * 根据broadcastId查询发送的信息
	 * @param broadcastId
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList queryMessagesByBroadcastId(String broadcastId) {
		// Grouping by msg_packetid folds the recipient rows of one send into a single row, so each
		// packet appears once, ordered by msg_date. SQLite decides which recipient row stands for
		// the group.
		ArrayList messList = new ArrayList();
		String sql = "select * from table_broadcastchat where broadcast_id = '" + escapeSql(broadcastId) + "'"
				+ " group by msg_packetid order by msg_date";
		Logger.log(logTag, sql + "");

		Cursor c = null;
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null)
				return messList;

			if (c.getCount() > 0) {
				MessageItem messItem;
				c.moveToFirst();
				do {
					messItem = fromCursor(c);
					if(null != messItem){
						// Direction is recomputed per packet: it is 0 when any row of the packet
						// has is_sms 0 and 1 otherwise, replacing the stored is_sms of the chosen
						// row. This costs one extra resolver query per packet.
						if(hasMmsPacket(messItem.origin)){
							messItem.direction = 0;
						}else {
							messItem.direction = 1;
						}
						// subtype is overwritten with the packet's send_msg_status, replacing the
						// msg_status value that fromCursor stored there.
						messItem.subtype = c.getInt(c
								.getColumnIndex("send_msg_status"));
						messList.add(messItem);
					}
				} while (c.moveToNext());
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return messList;
	}
	
	
	/**
	 * 判断该包是否有is_sms为0的记录
	 * @param packetId
	 * @return
	 */
	private boolean hasMmsPacket(String packetId){
		// A null or blank id counts as having no MMS rows, so the caller marks that packet with
		// direction 1.
		if(null == packetId || "".equals(packetId.trim())){
			return false;
		}
		Cursor c = null;
		try {
			boolean hasMms = false;
			String where = "msg_packetid='" + escapeSql(packetId) + "' and is_sms=0";
			c = contentResolver.query(BroadcastChatContract.CONTENT_URI, null, where, null, null);
			if(null != c){
				if(c.getCount() >0){
					hasMms = true;
				}
			}
			return hasMms;
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}finally{
			if(null != c){
				c.close();
			}
		}
		// Reached only when the query threw, and that error is reported as no MMS rows.
		return false;
	}

	/**
	 * 通过broadcastId、时间和地址查询对应消息的Id
	 * @param broadcastId
	 * @param date
	 * @param address
	 * @return
	 */
	public int findMessageId(String broadcastId, long date, String address) {
		// Gives the _id of the first row matching the broadcast, the exact msg_date and the
		// address, or -1 when nothing matches or the query fails. All recipient rows of one send
		// share msg_date, so the address is what picks the recipient row.
		int id = -1;
		String sql = "select _id from table_broadcastchat where broadcast_id = '" + escapeSql(broadcastId) + "' and msg_date"
				+ " = " + date + " and address = '" + escapeSql(address) + "' ";
		Logger.log(logTag, "sql = " + sql);
		Cursor c = null;
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null || c.getCount() == 0) {
				id = -1;
			} else {
				c.moveToFirst();
				id = c.getInt(c.getColumnIndex("_id"));
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
			id = -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return id;
	}

	public int findIdByPacketId(String packetId, String cid) {
		String sql = "";
		// The solnora_id filter is applied only for a non-empty cid. Otherwise the first row of any
		// recipient in the packet is used.
		if (cid != null && !"".equals(cid)) {
			sql = "select _id from table_broadcastchat"
					+ " where msg_packetid = '" + escapeSql(packetId) + "' and solnora_id = '" + escapeSql(cid) + "' " ;
		} else {
			sql = "select _id from table_broadcastchat"
					+ " where msg_packetid = '" + escapeSql(packetId) + "' ";
		}
		Logger.log(logTag, sql + "");
		Cursor c = null;
		// -1 stands for both no match and a failed query.
		int ret = -1;
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null || c.getCount() == 0) {
				ret = -1;
			} else {
				c.moveToFirst();
				ret = c.getInt(c.getColumnIndex("_id"));
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
			ret = -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * 通过id查询broadcastId
	 * @param id
	 * @return
	 */
	public String getBroadcastIdById(int id){
		String sql = "";
		// The int id is quoted, and SQLite's integer affinity on _id lets '5' match 5. An empty
		// string is returned when no row matches or the query fails.
		sql = "select broadcast_id from table_broadcastchat"
				+ " where _id = '" + id + "' ";
		Logger.log(logTag, sql + "");
		Cursor c = null;
		String broadcastId = "";
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null || c.getCount() == 0) {
			} else {
				c.moveToFirst();
				broadcastId = c.getString(c.getColumnIndex("broadcast_id"));
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return broadcastId;
	}
	
	/**
	 * 通过broadcastId查询该广播群成员
	 * @param broadcastId
	 * @return
	 */
	public ArrayList getAddressesByBroadcastId(String broadcastId){
		Cursor c = null;
		ArrayList<String> addresses = new ArrayList<String>();
		// A null or empty id returns null, while a valid id with no members returns an empty list,
		// so callers must handle both.
		if(null == broadcastId || "".equals(broadcastId)){
			return null;
		}
		try{
			String where = "broadcast_id = '" + escapeSql(broadcastId) + "'";
			c = contentResolver.query(BroadcastMemberContract.CONTENT_URI, null, where, null, null);
			if(null != c && c.getCount()>0){
				c.moveToFirst();
				do{
					addresses.add(c.getString(c.getColumnIndex("address")));
				}while(c.moveToNext());
			}
		}catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return addresses;
	}
	
	/**
	 * 根据packetId得到接收者，type为1时返回地址，为0时返回hotalk号码
	 * @param packetId
	 * @param type
	 * @return
	 */
	public ArrayList getRecipientsByPacketId(String packetId, int type){
		String sql = "";
		ArrayList<String> recipients = new ArrayList<String>();
		Cursor c = null;
		// Type 1 selects addresses of rows with is_sms 1, and type 0 selects solnora ids of rows
		// with is_sms 0. Any other type gives an empty list.
		if(1 == type){
			sql = "select address from table_broadcastchat"
			+ " where msg_packetid = '" + escapeSql(packetId) + "' and is_sms = '" + type + "' ";
			try {
				c = dbHelper.rawQuery(sql);
				if (c == null || c.getCount() == 0) {
				} else {
					c.moveToFirst();
					do{
						recipients.add(c.getString(c.getColumnIndex("address")));
					}while (c.moveToNext());
				}
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}else if(0 == type){
			sql = "select solnora_id from table_broadcastchat"
			+ " where msg_packetid = '" + escapeSql(packetId) + "' and is_sms = '" + type + "' ";
			try {
				c = dbHelper.rawQuery(sql);
				if (c == null || c.getCount() == 0) {
				} else {
					c.moveToFirst();
					do{
						recipients.add(c.getString(c.getColumnIndex("solnora_id")));
					}while (c.moveToNext());
				}
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return recipients;
	}

	/**
	 * 返回msg_status为1的包（packetId对应broadcastId）
	 * @return
	 */
	public HashMap getPacketBroadcastMap() {
		// The where clause runs before grouping, so each packet with at least one row at status 1
		// appears once. Its broadcast_id comes from whichever row SQLite keeps for the group.
		String sql = "select broadcast_id, msg_packetid from table_broadcastchat where msg_status = 1 group by msg_packetid";

		Logger.log(logTag, sql);
		Cursor c = null;
		// Stays null when no packet qualifies, so callers get null rather than an empty map.
		HashMap hashMap = null;
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null || c.getCount() <= 0) {

			} else {
				String packetId = "";
				String broadcastId = "";
				hashMap = new HashMap();
				c.moveToFirst();
				do {
					broadcastId = c.getString(c.getColumnIndex("broadcast_id"));
					packetId = c.getString(c.getColumnIndex("msg_packetid"));
					// Rows with a null broadcast id or packet id are skipped; grouping keeps the
					// packet keys unique.
					if(null != broadcastId && null != packetId){
						hashMap.put(packetId, broadcastId);
					}
				} while (c.moveToNext());
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return hashMap;
	}

	/**
	 * 根据id更改发送信息的状态
	 * 
	 * @param id
	 * @param status
	 */
	public void updateMsgStatusById(int id, int status) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_status", status);
			// Only the row with this _id changes, and the other recipients of the same packet keep
			// their status.
			String where = "_id = " + id;
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the packet id of the row with this _id.
	 */
	public void updateFieldById(int id, String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_packetid", packetId);
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, "_id = ?",
					new String[] {String.valueOf(id)});
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据packetId更改发送信息的发送状态
	 * 
	 * @param sendStatus
	 * @param packetId
	 */
	public void updateSendStatusByPacketId(int sendStatus, String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("send_msg_status", sendStatus);
			// Writes send_msg_status to every recipient row of the packet, so
			// getSendStatusByPacketId can read it from any one row.
			String where =  "msg_packetid = '" + escapeSql(packetId) + "' " ;
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据时间更改发送信息的packetId
	 * 
	 * @param timestamp
	 * @param packetId
	 */
	public void updatePacketIdByDate(long timestamp, String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_packetid", packetId);
			// Matches the exact msg_date across all broadcasts. Every row inserted with that
			// timestamp therefore receives the packet id, including all recipients of one
			// insertBroadcastItem call.
			String where = "msg_date = " + timestamp;
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存发送的信息，每个接收者一条记录
	 * @param item   需要保存的信息实体
	 */
	public void insertBroadcastItem(BroadcastChatItem item) {
		// Nothing is written for a null item or for a null or empty recipient list.
		if (null == item  || null ==item.recipients ||  item.recipients.size()<=0) {
			Logger.log(logTag, "the param is error when call insertMessItemToDB(BroadcastChatItem item)");
			return ;
		}
		try {
			ArrayList<String> sqlList = new ArrayList<String>();
			// Each recipient becomes its own row. label goes to address, text to solnora_id, y to
			// is_sms and x to msg_status, and broadcast_name is always written empty.
			for(EmojiItem emojiItem : (ArrayList<EmojiItem>) item.recipients){
				 String sql = "insert into table_broadcastchat"
				 + " ( broadcast_id, address, solnora_id, broadcast_name, is_sms, send_msg_status, msg_status, msg_date, msg_cid"
				 + ", msg_content_type, msg_content, msg_thumbnail"
				 + ", media_id, media_url"
				 + ", media_size, media_remark, media_time"
				 + ", mes_image_is_photograph, msg_packetid ) "
				 + " values ( '" + escapeSql(item.broadcastId) + "', '" + escapeSql(emojiItem.label) + "', '" + escapeSql(emojiItem.text)
				 + "', '" + "" +  "', " + emojiItem.y + ", " + item.sendMsgStatus + ", " + emojiItem.x + ", " + item.msgDate + ", '"
				 + escapeSql(item.cid) + "', " + item.contentType + ", '" +  escapeSql(item.content) + "', '" + escapeSql(item.thumbnail) + "', '" + escapeSql(item.mediaId) + "', '" + escapeSql(item.mediaUrl)
				 + "', " + item.mediaSize + ", '" + escapeSql(item.mediaRemark) + "', '" + escapeSql(item.mediaTime)
				 + "', '" + escapeSql(item.photograph) + "', '" + escapeSql(item.packetId) +"' )";
			 sqlList.add(sql);
			 Logger.log(logTag, "sql = " + sql);
			}
			// The statements for all recipients go to the helper in a single executeBatch call.
			dbHelper.executeBatch(sqlList);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存媒体信息
	 * 
	 * @param packetId
	 *            包id
	 * @param mItem
	 *            保存的实体
	 */
	public void updateMediaInfo(String packetId, MessageItem mItem) {
		// mItem must be non-null. Its fields go back to the same columns that fromCursor reads
		// them from, and every row of the packet receives the same values.
		try {
			ContentValues cv = new ContentValues();
			cv.put("media_id", mItem.subject);
			cv.put("media_url", mItem.label);
			cv.put("media_size", mItem.timestamp);
			cv.put("media_time", mItem.folder);
			cv.put("media_remark", mItem.number);
			cv.put("msg_cid", mItem.target);
			String where = "msg_packetid = '" + escapeSql(packetId) + "'";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存群成员
	 */
	public void insertBroadcastMembers(String broadcastId, ArrayList<String> phoneList){
		try{
			// A null or blank broadcast id, or a null or empty phone list, is logged and ignored.
			if(null == broadcastId || "".equals(broadcastId.trim()) || null == phoneList || phoneList.size()==0){
				Logger.log(logTag, "the param is error when call saveBroadcastMemberItem(String broadcastChatId,ArrayList<String> phoneList)");
				return;
			}
			ArrayList<String> sqlList = new ArrayList<String>();
			for(String phone : phoneList){
				// Null or blank phone entries are dropped; if every entry is dropped, executeBatch
				// still receives an empty list.
				if(null != phone && !"".equals(phone.trim())){
					String sql = "insert into table_broadcastmember"
								+ " (broadcast_id, address) "
								+ "values ('" + escapeSql(broadcastId) + "', '" + escapeSql(phone) +"')";
					sqlList.add(sql);
					Logger.log(logTag, "sql = " + sql);
				}
			}
			dbHelper.executeBatch(sqlList);
		}catch(android.database.SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据packetId得到包发送状态
	 * @param packetId
	 * @return
	 */
	public int getPacketStatus(String packetId){
		// 0 is returned when there are no rows, when the query fails, or when every status lies
		// outside 1 to 6.
		int packetStatus = 0;
		String sql = "select msg_status from table_broadcastchat"
		+ " where msg_packetid = '" + escapeSql(packetId) + "' ";
		Logger.log(logTag, sql + "");
		Cursor c = null;
		boolean hasSending = false;
		boolean isAllFailed = false;
		boolean isAllSuccess = false;
		boolean hasPartSuccess = false;
		int status = -1;
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null) {
				return packetStatus;
			}
			if(c.getCount()<=0){
				return packetStatus;
			}
			c.moveToFirst();
			do{
				status = c.getInt(c.getColumnIndex("msg_status"));
				// The loop only records which status groups occur, and the value put in
				// packetStatus here is either replaced below or left as it stands. Example:
				// statuses 2 and 5 give 5, status 3 alone gives 2, status 5 alone gives 3, and any
				// row at 1 or 6 gives 1.
				switch (status) {
				case 1:
					hasSending = true;
					packetStatus = 1;
					break;
				case 2:
				case 3:
				case 4:
					hasPartSuccess = true;
					packetStatus = 2;
					break;
				case 5:
					isAllFailed = true;
					packetStatus = 3;
					break;
				case 6:
					isAllSuccess = true;
					packetStatus = 4;
					break;
				default:
					break;
				}
			}while(c.moveToNext());
			// 状态1或6优先，其余按状态2~4与状态5的组合决定
			if(hasSending || isAllSuccess){
				packetStatus = 1;
				return packetStatus;
			}
			
			if(hasPartSuccess && !isAllFailed){
				packetStatus = 2;
				return packetStatus;
			}
			if(isAllFailed && !hasPartSuccess){
				packetStatus = 3;
				return packetStatus;
			}
			if(isAllFailed && hasPartSuccess){
				packetStatus = 5;
				return packetStatus;
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return packetStatus;
	}
	
	/**
	 * 获取广播信息和短信、彩信，按照时间合并排序
	 * 返回值为ArrayList<MessageItem>
	 * @param broadcastId
	 * @param type
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getMergedMessages(String broadcastId, int type){
		ArrayList broadcastResult = new ArrayList();
		ArrayList smsList = new ArrayList();
		ArrayList mmsList = new ArrayList();
		ArrayList messageItemList = new ArrayList();
		// Returns an empty list only when there is no broadcast id and type is 0 or less. A blank
		// but non-null id with a positive type still queries broadcast rows for that blank id.
		if((null == broadcastId || "".equals(broadcastId.trim())) && type<=0){
			return messageItemList;
		}
		if(null != broadcastId){
			broadcastResult = queryMessagesByBroadcastId(broadcastId);
		}
		// A type of -1 skips SMS and MMS entirely, while 0 and every other value are passed to
		// both helpers. Each helper's getInstance is called with the context before its static
		// getItemsByType.
		if(-1 != type){
			SmsFacade.getInstance(context);
			smsList = SmsFacade.getItemsByType(type);
			MmsHelper.getInstance(context);
			mmsList = MmsHelper.getItemsByType(type);
		}
		
		// The first pass is a two-way merge of broadcast items with SMS records; on a tie (<=) the
		// broadcast head is taken, and SMS records are wrapped in MessageItem as they are taken.
		// The result is ordered only as far as each input list already is. Example: broadcast
		// heads 10 and 30 with an SMS head of 20 give 10, 20, 30.
		while(!broadcastResult.isEmpty() && !smsList.isEmpty()){
			if(((MessageItem)broadcastResult.get(0)).dateMillis <= ((SmsRecord)smsList.get(0)).size){
				MessageItem item = (MessageItem)broadcastResult.remove(0);
				messageItemList.add(item);
			}else{
				MessageItem item = new MessageItem((SmsRecord)smsList.remove(0));
				messageItemList.add(item);
			}
		}
		
		//将broadcastResult集合剩余放入到messageItemList集合
		while(!broadcastResult.isEmpty()){
			MessageItem item = (MessageItem)broadcastResult.remove(0);
			messageItemList.add(item);
		}
		
		//将smsList集合剩余放入到messageItemList集合
		while(!smsList.isEmpty()){
			MessageItem item = new MessageItem((SmsRecord)smsList.remove(0));
			messageItemList.add(item);
		}

		// The second pass merges the combined list with MMS items in the same way, so the result
		// is a three-way merge. The copy frees messageItemList to collect the output.
		@SuppressWarnings("unchecked")
		ArrayList sortedList = new ArrayList(messageItemList);
		messageItemList.clear();
		while(!sortedList.isEmpty() && !mmsList.isEmpty()){
			if(((MessageItem)sortedList.get(0)).dateMillis <= ((AttachmentRef)mmsList.get(0)).time){
				MessageItem item = (MessageItem)sortedList.remove(0);
				messageItemList.add(item);
			}else{
				MessageItem item = new MessageItem ((AttachmentRef)mmsList.remove(0));
				messageItemList.add(item);	
			}
		}
		
		//将sortedList集合剩余放入到messageItemList集合
		while(!sortedList.isEmpty()){
			MessageItem item = (MessageItem)sortedList.remove(0);
			messageItemList.add(item);
		}
		
		//将mmsList集合剩余放入到messageItemList集合
		while(!mmsList.isEmpty()){
			MessageItem item = new MessageItem((AttachmentRef)mmsList.remove(0));
			messageItemList.add(item);
		}
		return messageItemList;
	}
	
	/**
	 * 将is_sms为0且msg_status为1的记录状态改为5
	 */
	public void markSendingMmsFailed() {
		// Applies across every broadcast and packet, not just one.
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_status", 5);
			String where = "msg_status = 1 and is_sms = 0";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据packetId修改is_sms为0的记录状态
	 * @param status
	 * @param packetId
	 */
	public void updateMmsStatusByPacketId(int status, String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_status", status);
			// Only the packet's MMS rows (is_sms 0) change, and its SMS rows keep their status.
			String where = "msg_packetid = '" + escapeSql(packetId) + "' and is_sms = '0' ";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据packetId更新缩略图
	 * @param packetId
	 * @param description
	 */
	public void updateThumbnailByPacketId(String packetId, String description) {
		try {
			ContentValues cv = new ContentValues();
			// The text goes into msg_thumbnail on every recipient row of the packet, and
			// fromCursor exposes that column as peer.
			cv.put("msg_thumbnail", description);
			String where = "msg_packetid = '" + escapeSql(packetId) + "'";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 通过packetId查询广播Id
	 * @param packetId
	 * @return
	 */
	public String getBroadcastIdByPacketId(String packetId){
		String sql = "";
		// When a packet has several recipient rows, the first row returned supplies the id.
		// insertBroadcastItem gives all rows of a packet the same broadcast_id, and an empty
		// string means no match.
		sql = "select broadcast_id from table_broadcastchat"
				+ " where msg_packetid = '" + escapeSql(packetId) + "' ";
		Logger.log(logTag, sql + "");
		Cursor c = null;
		String broadcastId = "";
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null || c.getCount() == 0) {
			} else {
				c.moveToFirst();
				broadcastId = c.getString(c.getColumnIndex("broadcast_id"));
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return broadcastId;
	}	

	/**
	 * 将is_sms为1或2且msg_status为1的记录状态和发送状态置为3
	 */
	
	public void markPendingSmsFailed(){
		// Moves every still-sending SMS row (is_sms 1 or 2) in every packet to 3 in both status
		// columns.
		try{
			ContentValues cv = new ContentValues();
			cv.put("msg_status", 3);
			cv.put("send_msg_status", 3);
			String where = "msg_status = 1 and (is_sms = 1 or is_sms = 2)";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		}catch(android.database.SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据packetId修改is_sms为1且msg_status为6的记录状态
	 * @param status
	 * @param packetId
	 */
	public void updateSmsStatusByPacketId(int status, String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_status", status);
			// The msg_status 6 condition limits the change to SMS rows already at 6, and rows in
			// any other state are left alone.
			String where = "msg_packetid = '" + escapeSql(packetId) + "' and is_sms = '1' and msg_status = '6' ";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns send_msg_status from the first row of the packet, or 0 when no row matches or the
	 * query fails. insertBroadcastItem and updateSendStatusByPacketId both write one value to
	 * every row of a packet, so any row serves.
	 */
	public int getSendStatusByPacketId(String packetId){
		String sql = "select send_msg_status from table_broadcastchat"
		+ " where msg_packetid = '" + escapeSql(packetId) + "' ";
		Logger.log(logTag, sql + "");
		Cursor c = null;
		int sendStatus = 0;
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null || c.getCount() == 0) {
			} else {
				c.moveToFirst();
				sendStatus = c.getInt(c.getColumnIndex("send_msg_status"));
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sendStatus;
	}	
	
	/**
	 * 获取msg_status为6且is_sms为1或2的记录，按包分组
	 * @return ArrayList<MessageItem>
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getPendingResendItems() {
		Cursor cur = null;
		ArrayList<MessageItem> items = null;
		// Returns null rather than an empty list when nothing matches. Grouping gives one item per
		// packet that has an SMS row at status 6.
		String where = "select * from table_broadcastchat where msg_status = 6 and ( is_sms = 1 or is_sms = 2 )  group by msg_packetid";

		try {
			cur = dbHelper.rawQuery(where);
			if (cur == null || cur.getCount() <= 0)
				return null;
			items = new ArrayList<MessageItem>();
			cur.moveToFirst();
			do {
				MessageItem messageItem = fromCursor(cur);
				if(null != messageItem){
					items.add(messageItem);
				}
			} while (cur.moveToNext());
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return items;
	}
	
	/**
	 * 获取msg_status为6且is_sms为0的记录，按包分组
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getPendingMmsItems() {
		Cursor cur = null;
		ArrayList<MessageItem> items = null;
		// Mirrors getPendingResendItems for MMS rows: it returns null when nothing matches and one
		// item per packet otherwise.
		String where = "select * from table_broadcastchat where msg_status = 6 and is_sms = 0 group by msg_packetid";

		try {
			cur = dbHelper.rawQuery(where);
			if (cur == null || cur.getCount() <= 0)
				return null;
			items = new ArrayList<MessageItem>();
			cur.moveToFirst();
			do {
				MessageItem messageItem = fromCursor(cur);
				if(null != messageItem){
					items.add(messageItem);
				}
			} while (cur.moveToNext());
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return items;
	}
	
	
	/**
	 * 将该包中msg_status为1的记录状态置为5
	 * @param packetId
	 */
	public void markSendingFailedByPacketId(String packetId) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_status", 5);
			// Only rows still at status 1 become failed, and rows already at another status keep
			// it.
			String where = "msg_packetid = '" + escapeSql(packetId) + "' and msg_status = 1";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 根据包id删除相关记录
	 * @param packetId
	 */
	public void deleteByPacketId(String packetId) {
		try {
			//删除的条件  包id
			String where = "msg_packetid = '" + escapeSql(packetId) + "' ";
			// Removes every recipient row of the packet, while rows in the member table are
			// untouched.
			contentResolver.delete(BroadcastChatContract.CONTENT_URI, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every broadcast message row.
	 */
	public void deleteAll() {
		try {
			// A null selection deletes every row behind the chat URI, and member rows stay in
			// place.
			contentResolver.delete(BroadcastChatContract.CONTENT_URI, null, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过广播id删除所有相关的记录
	 * @param broadcastId
	 */
	public void deleteByBroadcastId(String broadcastId){
		try {
			//删除的条件
			String where = "broadcast_id = '" + escapeSql(broadcastId) + "' ";
			// Member rows for this broadcast remain after the delete.
			contentResolver.delete(BroadcastChatContract.CONTENT_URI, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过packetId查询该包数据
	 * @param packetId
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getMessagesByPacketId(String packetId) {
		ArrayList items = new ArrayList();
		// There is no grouping here, unlike queryMessagesByBroadcastId, so one item comes back per
		// recipient row, oldest first.
		String sql = "select " + " * " + " from table_broadcastchat where "
				+ "msg_packetid = '" + escapeSql(packetId) + "' order by msg_date";
		Logger.log(logTag, sql + "");

		Cursor c = null;
		try {
			c = dbHelper.rawQuery(sql);
			if (c == null)
				return items;
			
			if (c.getCount() > 0) {
				MessageItem messItem;
				c.moveToFirst();
				do {
					messItem = fromCursor(c);
					if(null != messItem){
						items.add(messItem);
					}
				} while (c.moveToNext());
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return items;
	}
	
	/**
	 * 根据广播id得到该广播群最新一条记录
	 * @param broadcastId
	 * @return
	 */
	public MessageItem getLatestMessageByBroadcastId(String broadcastId){

		MessageItem messItem = null;
		// Only null is rejected; a blank id still runs the query.
		if(null == broadcastId){
			return messItem;
		}

		// For an aggregate max() query, SQLite fills the bare columns from the row holding the
		// largest _id, which is the newest inserted row. With no matching rows the aggregate still
		// returns one row of nulls, so fromCursor builds an item with empty fields instead of
		// returning null.
		String sql = " select * , max(_id)"
		+ " from table_broadcastchat where broadcast_id"
		+ "= '" + escapeSql(broadcastId) + "'";
		Cursor c = null;
		try {
			c = dbHelper.rawQuery(sql);
			if (null != c && c.getCount() != 0) {
				c.moveToFirst();
				messItem = fromCursor(c);
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {

			if (c != null) {
				c.close();
			}
		}
		return messItem;
	}
	
	/**
	 * 重置发送状态
	 * @param packetId
	 */
	public void resetSendingStatus(String packetId) {
		try {
			ContentValues cv = new ContentValues();
			// Failed MMS rows (status 5) return to 1 and count as sending again in
			// getPacketStatus. Failed SMS rows move to 6, where getPendingResendItems finds them,
			// and rows with is_sms 2 are not reset.
			cv.put("msg_status", 1);
			String where = "msg_packetid = '" + escapeSql(packetId) + "' and "
					+ "msg_status = '5'"
					+ " and is_sms = '0' ";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
			//更改is_sms为1的记录状态
			cv.clear();
			cv.put("msg_status", 6);
			where = "msg_packetid = '" + escapeSql(packetId) + "' and "
					+ "msg_status = '5'"
					+ " and is_sms = '1' ";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * 将该包中is_sms为1的记录状态置为6
	 */
	public void markSmsSent(String packetId) {
		try {
			ContentValues cv = new ContentValues();
			// Every SMS row of the packet is set to 6, whatever its current status.
			cv.put("msg_status", 6);
			String where = "msg_packetid = '" + escapeSql(packetId) + "' and "
					+ "is_sms = '1' ";
			contentResolver.update(BroadcastChatContract.CONTENT_URI, cv, where, null);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(Object value) {
		// Doubles each single quote so the value fits inside a quoted SQL literal, so O'Neil
		// becomes O''Neil. A null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}
	
}
