/*
 * Reads and writes group member rows through a ContentResolver at MemberContract.CONTENT_URI and
 * maps each row onto an AvatarInfo. Rows are keyed by the groud_id and solnora_id columns.
 * fillMember copies the columns chosen by COLUMNS into AvatarInfo fields, and insertMember adds a
 * row only when a row for that group and member is not already found. Queries and deletes catch
 * SQLException and fall back to an empty or null result.
 */
package com.huawei.hotalk.logic.group;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.server.db.MemberContract;

import java.util.ArrayList;

/**
 * 类描述：群管理数据存取
 */
public final class GroupDao {
	// 群组 -> 表字段
    private static String[] COLUMNS = {
    		"solnora_id",
    		"nick_name",
    		"groud_id",
    		"online",
    		"version",
    		"photo",
    		"is_master"
    };
    
    /**
     * Static, so the existence check and insert in insertMember run one at a time across every
     * GroupDao instance in the process.
     */
    private static Object LOCK = new Object();
	
	private Context context;
	private ContentResolver resolver;
	
	public GroupDao(Context c) {
		this.context = c;
		
		// With a null context, resolver stays null, and every instance query, insert and delete
		// needs it.
		if(this.context != null) {
			this.resolver = this.context.getContentResolver();
		}
	}
	
	/** 更新群组成员昵称 */
	public static void updateNickname(Context c, String memberId, String nickname){
		// A blank member id or nickname makes the update do nothing; every row with that member id
		// is renamed, whichever group it belongs to.
		if (c != null && memberId != null && !"".equals(memberId) && nickname != null && !"".equals(nickname)) {
			ContentValues values = new ContentValues();
			values.put("nick_name", nickname);
			
			String where = "solnora_id = ?";
			ContentResolver resolver = c.getContentResolver();
			resolver.update(MemberContract.CONTENT_URI, values, where, new String[] {memberId});
		}
	}
	
	/** 填充用户信息 */
	private static void fillMember(AvatarInfo member, Cursor cursor) {
		// Indices follow the COLUMNS order: 0 solnora_id, 1 nick_name, 2 groud_id, 6 is_master;
		// online, version and photo are selected but not read.
		member.title = cursor.getString(2);		//  -> 群组ID
		member.description = cursor.getString(0);		//  -> 成员ID
		member.name = cursor.getString(1);		//  -> 成员昵称
		member.version = cursor.getInt(6);		//  -> 成员类型（群主或群成员）
	}
	
	/** 从数据库读取一个成员 */
	public final AvatarInfo queryMember(String groupId, String memberId) {
		AvatarInfo member = null;
		
		Cursor cursor = null;
		try {
			String where = "groud_id = ? and solnora_id = ?";
			cursor = resolver.query(MemberContract.CONTENT_URI, COLUMNS, where, new String[] {groupId, memberId}, null);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Each row overwrites member, so when several rows match, the last one is
					// returned; no rows give null.
					do {
						member = new AvatarInfo();
						fillMember(member, cursor);
					} while (cursor.moveToNext());
				}
				
				return member;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return member;
	}
	
	/** 批量获取群里面的成员 */
	public final ArrayList queryMembers(String groupId) {
		ArrayList list = new ArrayList();
		
		Cursor cursor = null;
		try {				
			String where = "groud_id = ?";
			cursor = resolver.query(MemberContract.CONTENT_URI, COLUMNS, where, new String[] {groupId}, null);
			// A null cursor or no rows gives an empty list, never null.
			if (null == cursor) {
				return list;
			}
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					AvatarInfo member = new AvatarInfo();
					fillMember(member, cursor);
					
					list.add(member);
				} while (cursor.moveToNext());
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
	
	/** 将一个成员加入到群里面  */
	public final void insertMember(AvatarInfo member) {
		if (null == member) {
			return;
		}
        
        synchronized(LOCK) {
			try {
				String groupId = member.title;
				String memberId = member.description;
				
				boolean isExist = false;
				// The existence check runs only when both ids are non-blank; otherwise isExist
				// stays false and a row is inserted.
				if (null != groupId && !groupId.trim().equals("") && null != memberId && !memberId.trim().equals("")) {
					String where = "groud_id = ? and solnora_id = ?";
		            Cursor cursor = resolver.query(MemberContract.CONTENT_URI, null, where, new String[] {groupId, memberId}, null);
		            if (null != cursor) {
		            	// Only exactly one matching row counts as existing; zero or several rows
		            	// lead to an insert.
		            	isExist = (1 == cursor.getCount());
		            	cursor.close();
		            }
				}				
	            
	            if (!isExist) {
		            ContentValues values = new ContentValues();
		            // Blank fields are left out of the insert, but is_master is always written
		            // from member.version.
		            if (null != member.title && !"".equals(member.title)) {
		            	values.put("groud_id", member.title);
					}
		            
		            if (member.description != null && !"".equals(member.description)) {
		            	values.put("solnora_id", member.description);
					}
		            
		            if (member.name != null && !"".equals(member.name)) {
						values.put("nick_name", member.name);
					}
		            
		            values.put("is_master", member.version);
		            
		            // 保存群组信息
		            if (values.size() > 0) {
			            resolver.insert(MemberContract.CONTENT_URI, values);
					}
	            }// endif
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }
	}
	
	/** 删除多个群成员 */
	public final void deleteGroup(String groupId) {
        try {
			String where = "groud_id = ?";
			// Deletes every member row of the group.
			resolver.delete(MemberContract.CONTENT_URI, where, new String[] {groupId});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/** 删除一个群成员 */
	public final void deleteMember(String groupId, String memberId) {
        try {
			String where = "groud_id = ? and solnora_id = ?";
			resolver.delete(MemberContract.CONTENT_URI, where, new String[] {groupId, memberId});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
