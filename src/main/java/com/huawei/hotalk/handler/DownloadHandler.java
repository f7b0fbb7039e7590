/*
 * Drives a staged file download for a chat message and relays each stage's result to a target
 * handler. A getattr reply (10087) fills the task's list of file descriptors from a JSON array,
 * picks one entry by mode, and then forwards the task, requests a resized bitmap, or records a
 * local path, saves the message and starts a transfer. Each follow-up request gets a fresh
 * DownloadHandler with the same target, task and mode, so its replies (bitmap, progress, success,
 * failure, errors) are handled here and re-sent to target with the task as the message object.
 */
package com.huawei.hotalk.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.ExtraJsonArray;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.DbankFileInfo;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.TransferTask;
import com.huawei.hotalk.logic.request.BitmapRequest;
import com.huawei.hotalk.logic.transfer.TransferManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class DownloadHandler extends Handler {
	/**
	 * Picks the step after getattr: 1 forwards the task, 2 requests a thumbnail bitmap, 3, 4 and 6
	 * download into the picture, voice and video directories, and 5 and 7 download into the
	 * video-thumbnail and map directories.
	 */
	private int mode = 0;
	private boolean active = true;
	private Context context;
	/**
	 * Receives every result this handler relays; messages keep their code but carry task in place
	 * of the original object.
	 */
	private Handler target;
	/**
	 * Treated as a MessageItem when it is one and cast to OutboxMessage otherwise in the getattr
	 * branch.
	 */
	private Object task;
	private DownloadingArray downloading = new DownloadingArray();
	/**
	 * Holds the handler built for the next stage so its replies reach this task's target; a new
	 * one is made on each getattr reply that starts a request.
	 */
	private DownloadHandler nextHandler;

	public DownloadHandler(Handler target, Object task, Context context, int mode) {
		this.target = target;
		this.task = task;
		this.context = context;
		this.mode = mode;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {

		case 10087:
			Logger.debug("downloadFile", "DownloadHandler~~ msg.what == FusionCode.DOWNLOAD_FILE_GETATTR.  return from getattr.");
			// A null attribute array skips the whole case and target gets no message.
			ExtraJsonArray resultContent = (ExtraJsonArray) msg.obj;
			if (resultContent != null) {
				int size = resultContent.length();
				if (task instanceof MessageItem) {
					for (int i = 0; i < size; i++) {
						try {
							ExtraJson json = resultContent.get(i);
							DbankFileInfo df_info = new DbankFileInfo();
							df_info.md5 = json.getString("md5");
							df_info.name = json.getString("name");
							df_info.url = json.getString("url");
							df_info.size = json.getLong("size");
							df_info.path = json.getString("path");
							// The list is created on first use and entries are appended, so each
							// getattr reply adds to whatever entries are already there.
							if (((MessageItem) task).fileInfos == null) {
								((MessageItem) task).fileInfos = new ArrayList<DbankFileInfo>();
							}
							((MessageItem) task).fileInfos.add(df_info);
						} catch (NetException e1) {
							// A NetException on one entry skips only that entry; the rest are
							// still read.
							e1.printStackTrace();
						}
					}
				} else
					for (int i = 0; i < size; i++) {
						try {
							ExtraJson json = resultContent.get(i);
							DbankFileInfo df_info = new DbankFileInfo();
							df_info.md5 = json.getString("md5");
							df_info.name = json.getString("name");
							df_info.url = json.getString("url");
							df_info.size = json.getLong("size");
							df_info.path = json.getString("path");
							if (((OutboxMessage) task).fileInfos == null) {
								((OutboxMessage) task).fileInfos = new ArrayList<DbankFileInfo>();
							}
							((OutboxMessage) task).fileInfos.add(df_info);
						} catch (NetException e1) {
							e1.printStackTrace();
						}
					}
				// download the file.

				String url;
				String path;
				String name;
				String md5;
				DbankFileInfo df_info = null;
				long size_dbank = 0;
				if (task instanceof MessageItem) {
					// Modes 5 and 6 look for an entry whose file type is "image" or "video"; other
					// modes take the first entry, and a null or empty list leaves df_info null.
					if(mode==5)
						df_info = findFileByName(((MessageItem) task).fileInfos, "image");
					else if(mode==6)
						df_info = findFileByName(((MessageItem) task).fileInfos, "video");
					else if (((MessageItem) task).fileInfos != null && !((MessageItem) task).fileInfos.isEmpty())
						df_info = ((MessageItem) task).fileInfos.get(0);
				} else {
					if(mode==5)
						df_info = findFileByName(((OutboxMessage) task).fileInfos, "image");
					else if(mode==6)
						df_info = findFileByName(((OutboxMessage) task).fileInfos, "video");
					else if (((OutboxMessage) task).fileInfos != null && !((OutboxMessage) task).fileInfos.isEmpty())
						df_info = ((OutboxMessage) task).fileInfos.get(0);
				}
				// No usable entry ends the case without notifying target.
				if (df_info == null)
					break;

				path = df_info.path;
				url = df_info.url;
				md5 = df_info.md5;
				name = df_info.name;
				size_dbank = df_info.size;
				Logger.debug("downloadhandler", "downloadHandler File Attr: path=  " + path + "   url = " + url + "  md5 = " + md5 + "  name = " + name + "  size = "
						+ size_dbank);
				// A name without a dot is not downloaded and target gets no message. The split is
				// at the last dot: "clip.mp4" gives ".mp4" and "clip", and "a.b.jpg" gives ".jpg"
				// and "a.b", which CommonUtil.createUniqueTempName turns into the local file name.
				if (name.contains(".")) {
					String uniqueTempName = CommonUtil.createUniqueTempName(name.substring(name.lastIndexOf(".")), name.substring(0, name.lastIndexOf(".")));
					if (task instanceof MessageItem) {
						if (mode == 1) {
							// Mode 1 stops after attributes: target gets the task, its fileInfos
							// now filled, under the same code 10087.
							target.sendMessage(target.obtainMessage(10087, task));
						} else if (mode == 2/* mode_thumbnail_pic */) {
							nextHandler = new DownloadHandler(target, task, context, 2);
							BitmapRequest mBitmapRequest = new BitmapRequest(nextHandler, "http://api.dbank.com/rest.php");
							// Requests a GlobalState.thumbnailSize square resize of the entry's
							// remote path, passed as a one-element JSON array string; case 1021
							// below handles the returned bitmap.
							mBitmapRequest.resize(GlobalState.thumbnailSize, GlobalState.thumbnailSize, "[\"" + path + "\"]");
						} else if (mode == 5/* mode_video_thumbnail_pic */) {
							((MessageItem) task).thumbnailPath = "/sdcard/solnora/videoThumbnail/" + uniqueTempName;
							// The local path is saved through ChatManager before the transfer
							// starts, so the stored message already points at the file being
							// written.
							ChatManager.getInstance(context).updateMessageItem((MessageItem) task);
							nextHandler = new DownloadHandler(target, task, context, 5);
							// Updates arriving at nextHandler are handled by the progress, success
							// and failure cases below.
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, "/sdcard/solnora/videoThumbnail/");
						} else if (mode == 7/* mode_map */) {
							((MessageItem) task).thumbnailPath = AppConstants.mapDir + "/" + uniqueTempName;
							ChatManager.getInstance(context).updateMessageItem((MessageItem) task);
							nextHandler = new DownloadHandler(target, task, context, 7);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, AppConstants.mapDir + "/");
						} else if (mode == 3/* mode_pic */) {
							((MessageItem) task).filePath = AppConstants.picDir + "/" + uniqueTempName;
							ChatManager.getInstance(context).updateMessageItem((MessageItem) task);
							nextHandler = new DownloadHandler(target, task, context, 3);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, AppConstants.picDir + "/");
						} else if (mode == 4/* mode_voice */) {
							((MessageItem) task).filePath = AppConstants.voiceDir + "/" + uniqueTempName;
							ChatManager.getInstance(context).updateMessageItem((MessageItem) task);
							nextHandler = new DownloadHandler(target, task, context, 4);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, AppConstants.voiceDir + "/");
						} else if (mode == 6/* mode_video */) {
							((MessageItem) task).filePath = "/sdcard/solnora/video/" + uniqueTempName;
							ChatManager.getInstance(context).updateMessageItem((MessageItem) task);
							nextHandler = new DownloadHandler(target, task, context, 6);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, "/sdcard/solnora/video/");
						}
					} else if (task instanceof OutboxMessage) {
						if (mode == 1) {
							target.sendMessage(target.obtainMessage(10087, task));
						} else if (mode == 2/* mode_thumbnail_pic */) {
							nextHandler = new DownloadHandler(target, task, context, 2);
							BitmapRequest mBitmapRequest = new BitmapRequest(nextHandler, "http://api.dbank.com/rest.php");
							mBitmapRequest.resize(GlobalState.thumbnailSize, GlobalState.thumbnailSize, "[\"" + path + "\"]");
						} else if (mode == 5/* mode_video_thumbnail_pic */) {
							((OutboxMessage) task).thumbnailPath = "/sdcard/solnora/videoThumbnail/" + uniqueTempName;
							// Outbox tasks are saved with updateConversation instead of
							// updateMessageItem; otherwise these branches mirror the MessageItem
							// ones.
							ChatManager.getInstance(context).updateConversation((OutboxMessage) task);
							nextHandler = new DownloadHandler(target, task, context, 5);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, "/sdcard/solnora/videoThumbnail/");
						} else if (mode == 7/* mode_map */) {
							((OutboxMessage) task).thumbnailPath = AppConstants.mapDir + "/" + uniqueTempName;
							ChatManager.getInstance(context).updateConversation((OutboxMessage) task);
							nextHandler = new DownloadHandler(target, task, context, 7);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, AppConstants.mapDir + "/");
						} else if (mode == 3/* mode_pic */) {
							((OutboxMessage) task).filePath = AppConstants.picDir + "/" + uniqueTempName;
							ChatManager.getInstance(context).updateConversation((OutboxMessage) task);
							nextHandler = new DownloadHandler(target, task, context, 3);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, AppConstants.picDir + "/");
						} else if (mode == 4/* mode_voice */) {
							((OutboxMessage) task).filePath = AppConstants.voiceDir + "/" + uniqueTempName;
							ChatManager.getInstance(context).updateConversation((OutboxMessage) task);
							nextHandler = new DownloadHandler(target, task, context, 4);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, AppConstants.voiceDir + "/");
						} else if (mode == 6/* mode_video */) {
							((OutboxMessage) task).filePath = "/sdcard/solnora/video/" + uniqueTempName;
							ChatManager.getInstance(context).updateConversation((OutboxMessage) task);
							nextHandler = new DownloadHandler(target, task, context, 6);
							TransferManager.getInstance().startDownload(uniqueTempName, url, nextHandler, "/sdcard/solnora/video/");
						}
					}

				}

			}

			break;
		case 1021:
			Logger.debug("downloadFile", "DownloadHandler~~ msg.what == FusionCode.RETURN_BITMAP.  return from getthumbnail.");
			Bitmap bitmap = (Bitmap) msg.obj;
			if (bitmap != null) {
				FileOutputStream fout = null;

				// The bitmap is written as a JPEG at quality 50 to a uniquely named file in
				// AppConstants.thumbnailDir, then CommonUtil.resizeImageFile scales it to
				// GlobalState.thumbnailSize.
				String uniqueFileName = CommonUtil.createUniqueTempName(".jpg", "thumb");
				final String thunmbanile = AppConstants.thumbnailDir + "/" + uniqueFileName;

				try {
					fout = new FileOutputStream(thunmbanile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fout);
					fout.flush();
					fout.close();
					CommonUtil.resizeImageFile(thunmbanile, GlobalState.thumbnailSize);
				} catch (FileNotFoundException e) {
					// On a write failure the case stops, so thumbnailPath is unchanged and target
					// gets no 1021.
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} finally {
					// Closes the stream on error paths where the try block left before its own
					// close.
					if (fout != null) {
						try {
							fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// thumbnailPath now names the new local file, and target gets code 1021 with the
				// task.
				if (task instanceof MessageItem) {
					((MessageItem) task).thumbnailPath = thunmbanile;
					target.sendMessage(target.obtainMessage(1021, task));
				}
				if (task instanceof OutboxMessage) {
					((OutboxMessage) task).thumbnailPath = thunmbanile;
					target.sendMessage(target.obtainMessage(1021, task));
				}
			}
			break;
		case 1:
			Logger.debug("downloadFile", "DownloadHandler~~ msg.what == DOWN_PROCESSING.  download processing.");
			// Progress messages without a TransferTask are dropped.
			if (msg.obj == null || !(msg.obj instanceof TransferTask)) {
				return;
			} else {
				TransferTask tk = (TransferTask) msg.obj;
				// A zero total is skipped so the percentage never divides by zero.
				if (tk != null && tk.total != 0) {
					int percentage = 0;
					// Example: 512 of 2048 gives 100*512/2048 = 25; the division truncates, so 999
					// of 1000 gives 99.
					percentage = (int) (100 * tk.size / tk.total);
					Logger.debug("alex.doe", "alex.doe downloading percent" + percentage);
					Logger.debug("downloadFile", "-----------------------------------------.  download processing percent = " + percentage);
					if (task instanceof MessageItem) {
						((MessageItem) task).progress = percentage;
					} else if (task instanceof OutboxMessage) {
						((OutboxMessage) task).progress = percentage;
					}
					// The percentage is stored on the task, and target gets code 1 with the task
					// rather than the TransferTask.
					target.sendMessage(target.obtainMessage(1, task));

				}

			}
			break;
		case 2:
			Logger.debug("downloadFile", "DownloadHandler~~ msg.what == DOWN_PROCESSING.  download success.");
			// Success, failure and the 1001, 500 and 520 errors keep their code, but target
			// receives task as the object; the original msg.obj only reaches the log.
			target.sendMessage(target.obtainMessage(2, task));
			break;
		case 5:
			Logger.debug("downloadFile", "DownloadHandler~~ msg.what == DOWN_PROCESSING.  download fail.");
			target.sendMessage(target.obtainMessage(5, task));
			break;
		case 1001:
			Logger.debug("downloadFile", "FusionCode.ERROR_SERVER. error message = " + msg.obj);
			target.sendMessage(target.obtainMessage(1001, task));
			break;
		case 500:
			Logger.debug("downloadFile", "FusionCode.NETWORK_ERROR. connerror message = " + msg.obj);
			target.sendMessage(target.obtainMessage(500, task));
			break;
		case 520:
			Logger.debug("downloadFile", "FusionCode.NETWORK_TIMEOUT_ERROR. timeout message = " + msg.obj);
			target.sendMessage(target.obtainMessage(520, task));
			break;

		default:
			// Unknown codes are logged and otherwise ignored.
			Logger.debug("downloadFile", "msg.what " + msg.what);

		}

	}

	// Returns the first entry whose name yields the given file type, or null.
	private static DbankFileInfo findFileByName(final ArrayList<DbankFileInfo> fileArray, String filename) {
		String name;
		// A null list or null filename returns null at once.
		if (fileArray == null || filename == null)
			return null;
		for (DbankFileInfo info : fileArray) {
			// Each entry's name goes through StringUtil.getFileType and must equal filename
			// exactly; a null or empty type never matches, and the first match wins.
			name = StringUtil.getFileType(info.name);
			if (name != null && name.length() > 0 && name.equals(filename)) {
				return info;
			}
		}
		return null;
	}

}
