/*
 * Handles two custom broadcast actions: one asks BackupManager to back up data and suspend
 * notifications, the other to restore data from the backup. Nothing runs when the action is null
 * or external storage is not mounted, because the backup files live under the external storage
 * directory.
 */
package com.huawei.hotalk.logic.backups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.util.CommonUtil;

/**
 * 类描述：数据备份广播接收者
 */
public class BackupDataReceiver extends BroadcastReceiver {
	private String tag = BackupDataReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == context || null == intent) {
			Logger.log(tag, "context or intent is null.");
			return;
		}
		
		String action = intent.getAction();
		if (null == action){
			Logger.log(tag, "Action is null.");
		} else if (!CommonUtil.isExternalStorageMounted()) {
			// 检查SD卡是否存在
    		Logger.log(tag, "SDCard is not exist.");
		} else if (action.equals("com.solnora.backups.BackupDataReceiver")) {
			BackupManager backupManager = BackupManager.getInstance(context);
    		backupManager.backupAndSuspend();
		} else if (action.equals("com.solnora.backups.RecoverDataReceiver")) {
			BackupManager backupManager = BackupManager.getInstance(context);
    		backupManager.restoreData();
		}
	}
}
