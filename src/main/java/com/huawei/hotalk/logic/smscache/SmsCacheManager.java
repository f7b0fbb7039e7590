/*
 * Process-wide singleton that owns a lazily created MessageDb. It forwards message queries, saves,
 * hot-value updates and deletes to that MessageDb, and lists ".lv" cache files in the app's files
 * directory. getInstance must run first: it stores a Context in a static field, replacing it on
 * each call. Each data method creates MessageDb on first use from whatever context is stored then.
 * reset drops both references, so the next getInstance builds a new instance.
 */
package com.huawei.hotalk.logic.smscache;

import android.content.Context;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.settings.XmppConnectionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class SmsCacheManager {

    /**
     * 实例
     */
    private static SmsCacheManager instance = null;
    private static Context appContext = null;
    private MessageDb messageDb = null;

    private SmsCacheManager() {
    }

    /**
     * Synchronized, so concurrent first calls share one instance. A null context falls back to the
     * XmppConnectionManager context. Otherwise the application context is kept instead of the
     * caller's.
     */
    public static synchronized SmsCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmsCacheManager();
        } 
        if (context == null) {
        	appContext = XmppConnectionManager.getInstance().getContext();
        } else {
        	appContext = context.getApplicationContext();
        }

        return instance;
    }

    /**
     * 枚举所有缓存文件的绝对路径
     * 
     * @return 文件路径
     */
    public final ArrayList listCacheFiles() {
    	// 根据文件后缀过滤文件
    	FilenameFilter filter = new FileSuffixFilter(this, ".lv");
        // 扫描应用文件目录
        Context context = appContext;
        // Returns null without a context, and also when no file matches; it never returns an empty
        // list.
        if (context == null) {
            Logger.log("BlessSMSManager", " getallFileName: the context is null!");
            return null;
        } else {
            File[] fileArray = context.getFilesDir().listFiles(filter);
            ArrayList lstRet = null;

            if (fileArray.length != 0) {
                lstRet = new ArrayList();
                for (File file : fileArray) {
                    lstRet.add(file.getAbsolutePath());
                }
            }

            return lstRet;
        }
    }

    /**
     * 通过msgType获取资讯列表
     * 
     * @param msgType 资讯类型
     */
    public final ArrayList getMessages(int msgType) {
        // Passes through queryByType's result, which is null when the resolver returns no cursor.
        ArrayList arraylist = null;
        if (messageDb == null) {
            messageDb = new MessageDb(appContext);
        }
        arraylist = messageDb.queryByType(msgType);

        return arraylist;
    }

    /**
     * 根据msgid删除消息
     */
    public final void deleteMessage(HotMessage hotMsg) {
        if (hotMsg != null) {
            if (messageDb == null) {
                messageDb = new MessageDb(appContext);
            }

            messageDb.delete(hotMsg);
        }
    }

    /**
     * 保存资讯列表
     */
    public final void saveMessages(ArrayList arrayList) {
        if (messageDb == null) {
            messageDb = new MessageDb(appContext);
        }

        // A null or empty list is skipped without touching the database.
        if (arrayList != null) {
            if (arrayList.size() != 0) {
                messageDb.insertAll(arrayList);
            }
        }
    }

    /**
     * 更新资讯的热度值
     * 
     * @param rtMap 该集合内包括所有资讯的msgid和最新热度值
     */
    public final void updateHotNums(HashMap rtMap) {
        if (rtMap != null) {
            if (rtMap.size() != 0) {
                if (messageDb == null) {
                    messageDb = new MessageDb(appContext);
                }
                // Keys and values must both be Integer, or the casts throw ClassCastException;
                // each entry issues one update.
                for (Integer msgId : (Set<Integer>) rtMap.keySet()) {
                    messageDb.updateHotNum(msgId.intValue(), ((Integer) rtMap.get(msgId)).intValue());
                }
            }
        }
    }

    /**
     * 将静态实例和数据库操作对象置空，以便再次使用时重新创建
     */
    public final void reset() {
        // Only clears references; callers still holding the old instance keep working and recreate
        // MessageDb on their next call.
        if (instance != null) {
            instance = null;
        }
        if (messageDb != null) {
            messageDb = null;
        }
    }

	/**
	 * 根据类型删除消息
	 */
	public final void deleteMessagesByType(int msgType) {
		if (messageDb == null) {
			messageDb = new MessageDb(appContext);
		}
		// The deleted-row count is discarded.
		messageDb.deleteByType(msgType);
	}
	
	/**
	 * 更新保存资讯
	 */
	public final void saveMessage(HotMessage hotMsg) {
		// Only updates the existing row with the same msg_id; nothing is inserted when no row
		// matches.
		if (hotMsg != null) {
			if (messageDb == null) {
				messageDb = new MessageDb(appContext);
			}
			
			messageDb.update(hotMsg);
		}
	}
}
