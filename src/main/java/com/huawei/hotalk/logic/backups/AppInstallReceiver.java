/*
 * Listens for package install and removal broadcasts and acts only when the data string equals the
 * one package compared below. An install calls BackupManager.backupAndSuspend, which backs up this
 * app's data and turns two notification preferences off. A removal calls resumeNotifications,
 * which turns them back on. A null context, intent or action is logged and ignored.
 */
package com.huawei.hotalk.logic.backups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvitro.android.util.log.Logger;

/**
 * 类描述：安装与卸载APP 广播接收者
 */
public class AppInstallReceiver extends BroadcastReceiver {
	private String tag = AppInstallReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == context || null == intent) {
			Logger.log(tag, "context or intent is null.");
			return;
		}
		
		String action = intent.getAction();
		if (null == action){
			Logger.log(tag, "Action is null.");
		} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// Package broadcasts carry the package as a URI, so the data string has the form
			// package:<name>, and the comparison includes that scheme prefix.
			String packageName = intent.getDataString();
			Logger.log(tag, "---------------PACKAGE_ADDED    " + packageName);
            if ("package:com.solnora".equals(packageName) ) {
    			Logger.log(tag, "install   " + packageName);
    			
    			BackupManager backupManager = BackupManager.getInstance(context);
        		backupManager.backupAndSuspend();
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
        	String packageName = intent.getDataString();
        	Logger.log(tag, "---------------PACKAGE_REMOVED    " + packageName);
            if ("package:com.solnora".equals(packageName) ) {
    			Logger.log(tag, "uninstall   " + packageName);
    			
    			BackupManager backupManager = BackupManager.getInstance(context);
        		backupManager.resumeNotifications();
            }
        }
	}
}
