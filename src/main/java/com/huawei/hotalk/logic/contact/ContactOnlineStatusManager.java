package com.huawei.hotalk.logic.contact;

import android.content.Context;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.RecordInfo;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;

/**
 * manage contact online status: query, update or insert the stored records.
 */
public final class ContactOnlineStatusManager {
    /**
     * Package-visible so StatusUpdateThread logs under the same tag.
     */
    String tag = "ContactOnlineStatusManager";
    /**
     * Created lazily. StatusUpdateThread reads it directly, so updateOnlineStatusList creates it
     * before starting the thread.
     */
    ContactOnlineStatusDBHelper dbHelper;
    private static ContactOnlineStatusManager instance;
    static Context appContext;

    private ContactOnlineStatusManager() {
    }

    /**
     * appContext is set only when the instance is first created. A null context then leaves it
     * null for all later calls.
     */
    public static ContactOnlineStatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactOnlineStatusManager();
            if (context != null) {
                appContext = context.getApplicationContext();
            }
        }
        return instance;
    }

    /**
     * query a contact online status in database by phone
     * 
     * @param phone
     * @return product one contact online status record info corresponding to special phone
     */
    public final RecordInfo getOnlineStatusByPhone(String phone) {
        RecordInfo contactOnlineStatusInfo = null;
        // Null, empty or whitespace-only phones return null without touching the database.
        if (phone == null || "".equals(phone.trim())) {
            Logger.log(tag, "the param phone is null or \"\" when call getContactOnlineStatusBySolnoraId.");
            return contactOnlineStatusInfo;
        }
        if (dbHelper == null) {
            dbHelper = new ContactOnlineStatusDBHelper(ContactOnlineStatusManager.appContext);
        }
        // Lookups use the normalized phone, the same form updateOnlineStatus stores.
        String validPhone = StringUtil.normalizePhone(phone);
        contactOnlineStatusInfo = dbHelper.queryByPhone(validPhone);
        return contactOnlineStatusInfo;
    }

    /**
     * 
     * update contact online status by user's id or phone, if not exist, insert it.
     */
    public final boolean updateOnlineStatus(RecordInfo contactOnlineStatus) {
        boolean bRet = false;
        // In RecordInfo, title is the solnora id, url the phone, startTime the last online time and
        // endTime the last check time. Both times must be zero or more.
        if (contactOnlineStatus == null || contactOnlineStatus.title == null || "".equals(contactOnlineStatus.title.trim())
                || contactOnlineStatus.url == null || ("".equals(contactOnlineStatus.url.trim()))
                || contactOnlineStatus.startTime < 0L
                || contactOnlineStatus.endTime < 0L) {
            Logger.log(tag, "the param is error when call update(ContactOnlineStatus contactOnlineStatus). " +
                    "the param contactOnlineStatus is null, or the solnoraId is null or \"\", " +
                    " or the phone is null or \"\", " +
                    " or the last_online_time is less than 0, " +
                    "or the last_check_time is less than 0.");
            return bRet;
        }
        String solnoraId = contactOnlineStatus.title;
        String phone = StringUtil.normalizePhone(contactOnlineStatus.url);

        if (dbHelper == null) {
            dbHelper = new ContactOnlineStatusDBHelper(ContactOnlineStatusManager.appContext);
        }
        Integer id = -1;
        // The caller's record is changed in place so save2 stores the normalized phone.
        contactOnlineStatus.url = phone;
        long lastOnlineTime = contactOnlineStatus.startTime;
        long lastCheckTime = contactOnlineStatus.endTime;

        // The solnora id is tried first. The phone is used only when no row was found (id still
        // below 0).
        if (solnoraId != null && !"".equals(solnoraId.trim())) {
            id = dbHelper.getIdBySolnoraId2(solnoraId);
        }

        if (id < 0 && phone != null && !"".equals(phone.trim())) {
            id = dbHelper.getIdByPhone2(phone);
        }

        // Any id of 0 or more is an existing row and is updated. Otherwise a new row is inserted.
        if (-1 < id) {
            bRet = dbHelper.updateLastOnlineTime(id, lastOnlineTime, lastCheckTime);
        } else {
            //insert onlineStatus data
            bRet = dbHelper.save2(contactOnlineStatus);
        }

        return bRet;
    }

    /**
     * 
     * update contact online status by user's id or phone, if not exist, insert it.
     * The work is done on a background thread.
     */
    public final boolean updateOnlineStatusList(final ArrayList contactOnlineStatusList) {
        boolean bRet = false;
        if (contactOnlineStatusList == null) {
            Logger.log(tag, "the param contactOnlineStatusList is null.");
            return bRet;
        }

        if (dbHelper == null) {
            dbHelper = new ContactOnlineStatusDBHelper(ContactOnlineStatusManager.appContext);
        }

        StatusUpdateThread thread = new StatusUpdateThread(this, contactOnlineStatusList);
        thread.start();

        bRet = true;
        return bRet;
    }
}
