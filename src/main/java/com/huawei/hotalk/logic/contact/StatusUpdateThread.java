/*
 * Background worker started by ContactOnlineStatusManager.updateOnlineStatusList that walks a list
 * of RecordInfo items and upserts each one. For each record it fills a missing phone, normalizes
 * it, and looks for an existing row by solnora id and then by phone. It then either updates that
 * row's times or inserts the record. It uses the manager's dbHelper, which updateOnlineStatusList
 * creates before starting the thread.
 */
package com.huawei.hotalk.logic.contact;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.RecordInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

final class StatusUpdateThread extends Thread {
	private final ArrayList statusList;
	private ContactOnlineStatusManager manager;

	StatusUpdateThread(ContactOnlineStatusManager manager, ArrayList statusList) {
		this.manager = manager;
		this.statusList = statusList;
	}

	@Override
	public final void run() {
		Logger.log(manager.tag, "in update thread. and the numbers of user's status need to update or save is "
				+ (this.statusList.size()));
		Iterator it = this.statusList.iterator();
		while (it.hasNext()) {
			RecordInfo contactOnlineStatusInfo = (RecordInfo) it.next();
			String solnoraId = contactOnlineStatusInfo.title;
			String phone = contactOnlineStatusInfo.url;
			// A missing phone is filled from ContactInfoManager using the solnora id before
			// normalizing.
			if (phone == null || "".equals(phone.trim())) {
				// look up the phone number for this solnora id
				phone = ContactInfoManager.getInstance(ContactOnlineStatusManager.appContext).getSolnoraIdByPhone(solnoraId);
			}
			Integer id = -1;
			phone = StringUtil.normalizePhone(phone);
			// The record is changed in place so that save2 stores the normalized phone rather than
			// the raw one.
			contactOnlineStatusInfo.url = phone;
			long lastOnlineTime = contactOnlineStatusInfo.startTime;
			long lastCheckTime = contactOnlineStatusInfo.endTime;

			if (solnoraId != null && !"".equals(solnoraId.trim())) {
				id = manager.dbHelper.getIdBySolnoraId2(solnoraId);
			}

			// The phone lookup runs only when the solnora id found nothing, so a row matched by
			// solnora id wins even if its phone differs.
			if (id < 0 && phone != null && !"".equals(phone.trim())) {
				id = manager.dbHelper.getIdByPhone2(phone);
			}

			if (-1 < id) {
				manager.dbHelper.updateLastOnlineTime(id, lastOnlineTime, lastCheckTime);
			} else {
				//insert onlineStatus data
				manager.dbHelper.save2(contactOnlineStatusInfo);
			}
		}
	}
}
