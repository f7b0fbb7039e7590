/*
 * Singleton front for GroupDao that keeps the application context and builds the DAO lazily, on
 * first use, in each public method. Besides passing member lookups, saves and deletes through to
 * the DAO, it picks up to four member ids of a group and skips the current user's id, held in
 * GlobalState.solnoraId.
 */
package com.huawei.hotalk.logic.group;

import android.content.Context;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.AvatarInfo;

import java.util.ArrayList;

/**
 * 群组信息管理类
 */
public final class GroupManager {
	private static Context appContext;
	private static GroupManager instance;
	
	/** 存取成员数据 */
    private GroupDao dao;
    
	private GroupManager() {}
	
	public static GroupManager getInstance(Context c) {
		if (null == instance) {
			instance = new GroupManager();
		}
		
		// The context is taken only on the first call and later arguments are ignored, so the
		// first call must pass a non-null context.
		if (null == appContext) {
			appContext = c.getApplicationContext();
		}
		
		return instance;
	}
	
	/** 公有方法：获取群成员详情 */
	public final AvatarInfo getMember(String groupId, String memberId) {
		if (null == dao) {
			dao = new GroupDao(appContext);
		}
		
		return dao.queryMember(groupId, memberId);
	}
	
	/** 公有方法：获取群成员列表 */
	public final ArrayList getMembers(String groupId){
		if (dao == null) {
			dao = new GroupDao(appContext);
		}
		
		return dao.queryMembers(groupId);
	}
	
	/** 保存一个成员到群组 */
	public final void saveMember(AvatarInfo member) {
		if (null == dao) {
			dao = new GroupDao(appContext);
		}
		
		dao.insertMember(member);
	}
	
	/** 删除群组 */
	public final void removeGroup(String groupId) {
		if (dao == null) {
			dao = new GroupDao(appContext);
		}
		
		dao.deleteGroup(groupId);
	}
	
	/** 从群组里面删除该成员 */
	public final void removeMember(String groupId, String memberId) {
		if (dao == null) {
			dao = new GroupDao(appContext);
		}
		
		dao.deleteMember(groupId, memberId);
	}
	
	/** 获取指定群里面所有成员IDs（最多四个成员） */
	public final String[] getTopMemberIds(String groupId) {
		String []memberIds = null;
		ArrayList list = new ArrayList();
		
		if (null == dao) {
			dao = new GroupDao(appContext);
		}
		
		// Returns null when the group has no members; otherwise returns a four-slot array whose
		// unused slots stay null.
		list = dao.queryMembers(groupId);
		if (null != list && list.size() > 0) {
			memberIds = new String[4];
			
			int index = 0;
			int len = list.size();
			for (int i=0; i<len; i++) {
				// Rows are skipped while GlobalState.solnoraId is null, which leaves all four
				// slots null.
				if (null != GlobalState.solnoraId && null != list.get(i) && null != ((AvatarInfo) list.get(i)).description) {
					// The first four members other than the current user fill slots 0 to 3. On the
					// next row after that, slot 3 is replaced by the last member, or by the
					// second-to-last if the last one is the current user, and the loop stops.
					// Example: [me, A, B, C, D, E] gives [A, B, C, E].
					if (index < 4 && !GlobalState.solnoraId.equals(((AvatarInfo) list.get(i)).description)) {
						memberIds[index] = ((AvatarInfo) list.get(i)).description;
						index ++;
					} else if (index >= 4 && len > 3) {
						if ( ((AvatarInfo) list.get(len - 1)) != null && ((AvatarInfo) list.get(len - 1)).description != null && !((AvatarInfo) list.get(len - 1)).description.equals(GlobalState.solnoraId)) {
							memberIds[3] = ((AvatarInfo) list.get(len - 1)).description;
						} else if ( ((AvatarInfo) list.get(len - 2)) != null && ((AvatarInfo) list.get(len - 2)).description != null ) {
							memberIds[3] = ((AvatarInfo) list.get(len - 2)).description;
						}
						
						break ;
					}
				}
			}// endfor
		}
		
		return memberIds;
	}
	
}
