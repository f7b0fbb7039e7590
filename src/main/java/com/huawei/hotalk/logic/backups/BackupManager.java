/*
 * Copies the app's database and shared-preferences directory to a backup folder on external
 * storage, copies them back on restore, and checks each copy by comparing file contents.
 * getInstance must run first, because it sets the static context and every static File path that
 * the other methods read, and it recomputes them on each call. backupAndSuspend stops the app's
 * services, closes the database, runs backupData and then turns two notification flags off, while
 * resumeNotifications turns them back on. restoreData copies the backup into the data directory,
 * verifies it and then deletes the backup.
 */
package com.huawei.hotalk.logic.backups;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lorvitro.android.util.log.Logger;
import com.solnora.push.pushagent.SafePushChannelService;
import com.huawei.hotalk.server.db.SolnoraDatabaseHelper;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.FileUtils;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 类描述：数据备份、数据恢复管理类
 */
public final class BackupManager {
	// 实例对象
	private static BackupManager instance = null;
	
	//上下文
	private static Context context = null;
	// 数据库
	private static File dbFile;
	private static File backupDbFile;
	private static String databasePath;
	// 偏好
	private static File prefsDir;
	private static File backupPrefsDir;
	private static String prefsPath;
	/**
	 * Reference list set just before each comparison: from the live files in backupData and from
	 * the backup files in restoreData; matchesChecksums tests the other side against it.
	 */
	private String[] checksums;
	// 标记
	private static File markFile;
	// 备份
	private static File backupDir;
	
	// 日志标记
	private String tag = "DataBackupManager"; 
	// 备份标记
	private String markPath = "/sdcard/solnora/backup/BackupMark.txt";
	// 备份进度
	private boolean backupInProgress = false;
	
	/** 单例模式：获取实例对象 */
	public static synchronized BackupManager getInstance(Context c) {
		// The instance is created once, but the context and every path below are reassigned on
		// each call, so the latest caller's context wins.
		if (null == instance) {
			instance = new BackupManager();
		}
		
		// A null argument takes the context from XmppConnectionManager; otherwise the application
		// context is stored rather than the caller's, so a receiver's short-lived context is not
		// kept in the static field.
		if (null == c){
			BackupManager.context = XmppConnectionManager.getInstance().getContext();
		} else {
			BackupManager.context = c.getApplicationContext();
		}
		
		// Example: with dataDir /data/data/x, the database path becomes
		// /data/data/x/databases/Solnora.db and the prefs path becomes /data/data/x/shared_prefs/.
		String homePath = BackupManager.context.getApplicationInfo().dataDir;
		// 数据库
		databasePath = homePath + "/databases/Solnora.db";
		dbFile = new File(databasePath);
		// 偏好
		prefsPath = homePath + "/shared_prefs/";
		prefsDir = new File(prefsPath);
		// 数据库
		backupDbFile = BackupManager.backupFile("/Solnora.db");
		// 标记
		markFile = BackupManager.backupFile("/BackupMark.txt");
		// 偏好
		backupPrefsDir = BackupManager.backupFile("/shared_prefs/");
		// BACKUP
		backupDir = BackupManager.backupFile("/");
		if (!backupDir.exists()) {
			backupDir.mkdir();
		}
			
		return instance;
	}
	
	/** 备份的所有文件路径 */
	private static File backupFile(String fileName) {
		// SD卡目录 (the storage card as Environment names it, as AppConstants does)
		String backupRoot = Environment.getExternalStorageDirectory().getPath() + "/solnora/backup";
		// mkdirs creates the whole backup root, including missing parents, on every call; its
		// result is ignored, so a failure only shows when files are later written there.
		new File(backupRoot).mkdirs();
		
		// SD卡备份文件
		String backup = backupRoot + fileName;
		// fileName is appended as it is, so it must start with a slash; passing / yields the
		// backup root itself with a trailing slash.
		return new File(backup);
	}
	
	/** 计算文件校验码 */
	private static String fileDigest(File file) {
		// 创建一个输入流
		FileInputStream input = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] digest = null;
		try {
			// Reads the whole file into memory in 1000-byte chunks; the result is the text
			// StringUtil.bytesToString makes of the full contents, not a hash, so comparing two
			// results compares the entire files.
			input = new FileInputStream(file);
			// 创建一个输出字节流
			byteArrayOutputStream = new ByteArrayOutputStream(1000);
			byte[] buffer = new byte[1000];
			// 读取一个文件，通过BUFFER传达输出流
			while (true) {
				int count = input.read(buffer);
				if (count == -1) {
					break;
				}
				byteArrayOutputStream.write(buffer, 0, count);
			}
			// 关闭一个输入流
			input.close();
			// 关闭输出字节流
			byteArrayOutputStream.close();
			// 返回输出字节流的字节数组
			digest = byteArrayOutputStream.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// If opening or reading fails, digest stays null, and that null is what is handed to
		// StringUtil.bytesToString.
		return StringUtil.bytesToString(digest);
	}
	
	/** 判断是否匹配 */
	private boolean matchesChecksums(String[] testSums) {
		boolean matches = false;
		if (null == testSums) {
			return false;
		}

		int checksumsLength = checksums.length;
		// Arrays of different lengths never match, so an added or missing preferences file fails
		// the check.
		if (testSums.length != checksumsLength) {
			return false;
		}

		int matchingChecksums = 0;
		// Each entry of testSums counts when any entry of checksums equals it, so position does
		// not matter. Example: checksums {a,b,c} and testSums {c,a,b} give 3 matches out of 3, so
		// the result is true.
		for (int j = 0; j < checksumsLength; j++) {
			for (int i = 0; i < checksumsLength; i++) {
				if (testSums[j].equals(checksums[i])) {
					matchingChecksums++;
					break;
				}
			}
		}

		if (matchingChecksums == checksumsLength) {
			matches = true;
		}

		return matches;
	}
	
	/** 校验数据 */
	private static String[] computeChecksums(File dataDatabase, File dataUserPreferences) {
		if (null == dataDatabase || null == dataUserPreferences) {
			return null;
		}
		
		// listFiles returns null when the path is not a readable directory, so a missing prefs
		// directory makes the whole result null.
		File[] dataUserPreferenceFiles = dataUserPreferences.listFiles();
		if (null == dataUserPreferenceFiles) {
			return null;
		}
		
		// One slot holds the database and one slot holds each preferences file. Example: 3 prefs
		// files give a length-4 array with the database at index 0.
		String[] result = new String[dataUserPreferenceFiles.length + 1];
		int i = 0;
		result[i++] = BackupManager.fileDigest(dataDatabase);
		// listFiles gives no guaranteed order, which is why matchesChecksums ignores position.
		for (File f : dataUserPreferenceFiles) {
			result[i++] = BackupManager.fileDigest(f);
		}

		return result;
	}
	
	/** 核心方法：备份数据 */
	private synchronized void backupData() {
		// 1.清理数据
		this.deleteBackupFiles();
		
		// 2.备份数据
		try {
			// The earlier deleteBackupFiles call removed the old backup so that its files cannot
			// mix into this one. Copy failures are only printed, and the checksum step below
			// decides whether the backup is kept.
			if (BackupManager.dbFile.exists()) {
				FileUtils.copyFileOrDirectory(BackupManager.dbFile, backupDbFile);
			}
			if (prefsDir.exists()) {
				FileUtils.copyFileOrDirectory(prefsDir, backupPrefsDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 3.写入标记
		String mark = "BACKUP_TIME: " + System.currentTimeMillis();
		// The mark file holds BACKUP_TIME: followed by the current time in milliseconds.
		try {
			if (null != markFile) {
				FileOutputStream output= new FileOutputStream(markFile);
				try {
					output.write(mark.getBytes());
				} finally {
					output.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 4.检查备份文件
		checksums = BackupManager.computeChecksums(BackupManager.dbFile, prefsDir);
		// The live files are the reference and the copies are tested against them; on a mismatch,
		// or when the copies cannot be listed, the whole backup is deleted.
		String[] sha1sums = BackupManager.computeChecksums(backupDbFile, backupPrefsDir);
		if (!matchesChecksums(sha1sums)) {
			deleteBackupFiles();
		} else {
			Logger.log(tag, "Backup data success.");
		}
	}
	
	/** 删除备份的文件 */
	private void deleteBackupFiles() {
		// 删除：数据库文件
		if (backupDbFile.exists()) {
			backupDbFile.delete();
		}
		// 删除：标记文件
		if (markFile.exists()) {
			markFile.delete();
		}
		// 删除：偏好文件
		if (BackupManager.backupPrefsDir.exists()) {
			// 获取所有路径
			File[] files = BackupManager.backupPrefsDir.listFiles();
			// Paths are collected first and deleted in a second pass. The files go before the
			// directory, because File.delete removes a directory only when it is empty.
			String[] filePaths = new String[files.length];
			for (int i = 0; i < filePaths.length; i++) {
				File file = files[i];
				if (file.exists()) {
					filePaths[i] = file .getAbsolutePath();
				}
			}
			
			// 删除所有
			for (String path : filePaths) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
			
			// 删除偏好目录
			BackupManager.backupPrefsDir.delete();
		}
		// 删除：备份目录
		if (backupDir.exists()) {
			// File.delete removes a directory only when it is empty, so the backup root stays if
			// anything else is left in it.
			backupDir.delete();
		}
		
		Logger.log(tag, "delete all sd backup file success.");
	}
	
	/** 删除恢复的文件 */
	private void deleteRecoverFiles() {
		// 删除：数据库文件
		if (BackupManager.dbFile.exists()) {
			// Removes the restored database and preferences from the app's data directory;
			// restoreData calls this when the restored copies do not match the backup.
			BackupManager.dbFile.delete();
		}
		// 删除：偏好文件
		if (prefsDir.exists()) {
			// 获取所有路径
			File[] files = prefsDir.listFiles();
			String[] filePaths = new String[files.length];
			for (int i = 0; i < filePaths.length; i++) {
				File file = files[i];
				if (file.exists()) {
					filePaths[i] = file.getAbsolutePath();
				}
			}
			
			// 删除所有
			for (String path : filePaths) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
			
			// 删除偏好目录
			prefsDir.delete();
		}
		
		Logger.log(tag, "delete all recover data backup file success.");
	}
	
	/** 公有方法：恢复重装APP数据 */
	public final synchronized void restoreData() {
		try {
			if (BackupManager.backupDbFile.exists()) {
				// 恢复数据库文件
				FileUtils.copyFileOrDirectory(BackupManager.backupDbFile, BackupManager.dbFile);
				// After each copy, permissions are reset with chmod: 660 for the database and for
				// each preferences file, and 771 for the preferences directory.
				CommonUtil.execCommand(new String[] {"chmod", "660", databasePath});
			}
			if (BackupManager.backupPrefsDir.exists()) {
				// 恢复偏好文件
				FileUtils.copyFileOrDirectory(BackupManager.backupPrefsDir, BackupManager.prefsDir);
				CommonUtil.execCommand(new String[] {"chmod", "771", prefsPath});
				File[] files = BackupManager.prefsDir.listFiles();
				for (File file : files) {
					CommonUtil.execCommand(new String[] {"chmod", "660", file.getAbsolutePath()});
				}
				// 检查备份文件
				checksums = BackupManager.computeChecksums(BackupManager.backupDbFile, BackupManager.backupPrefsDir);
				String[] sha1sums = BackupManager.computeChecksums(BackupManager.dbFile, BackupManager.prefsDir);
				if (!matchesChecksums(sha1sums)) {
					deleteRecoverFiles();
				} else {
					Logger.log(tag, "Recover data success.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs after the try whether the restore succeeded, failed or threw, so a backup can be
		// restored at most once.
		deleteBackupFiles();
	}
	
	/** 公有方法：备份卸载APP数据 */
	public final void backupAndSuspend() {
		// The installed-app flag is set first. Then the database is closed and both services are
		// stopped before backupData copies the files.
		SolnoRaPrefs.setContext(context);
		SolnoRaPrefs.setInstalledApp(true);
		
		// 关闭数据库
		SolnoraDatabaseHelper dbHelper = SolnoraDatabaseHelper.getInstance(context);
		dbHelper.close();
		
		//断开连接
		Intent connIntent = new Intent();
		connIntent.setClass(context, SolnoraService.class);
		context.stopService(connIntent);
		Intent pushServiceIntent = new Intent();
		pushServiceIntent.setClass(context, SafePushChannelService.class);
		context.stopService(pushServiceIntent);
		
		// 备份数据
		backupData();
		
		// 清理偏好设置
		Logger.log(tag, "closeAllNotification");
		// The flags are switched off only after backupData has run, so the backup keeps their
		// earlier values; mode 0 is Context.MODE_PRIVATE.
		SharedPreferences preferences = context.getSharedPreferences("SolnoRa_Properties", 0);
		preferences.edit().putBoolean("is_quickreply_popup_on", false).commit();
		preferences.edit().putBoolean("is_sms_notification_on", false).commit();
	}
	
	/** 公有方法：恢复APP通知 */
	public final void resumeNotifications() {
		SolnoRaPrefs.setContext(context);
		// Undoes the flag changes made by backupAndSuspend: installed-app becomes false and both
		// notification preferences become true again; no files are touched.
		SolnoRaPrefs.setInstalledApp(false);
		// 恢复偏好设置
		Logger.log(tag, "openAllNotification");
		SharedPreferences preferences = context.getSharedPreferences("SolnoRa_Properties", 0);
		preferences.edit().putBoolean("is_quickreply_popup_on", true).commit();
		preferences.edit().putBoolean("is_sms_notification_on", true).commit();
	}
}
