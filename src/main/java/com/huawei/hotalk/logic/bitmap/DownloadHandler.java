/*
 * Relays download events from DownloadFileRequest to forwardHandler, always sending downloadTarget
 * as the message object instead of the TransferTask. On success it writes the saved file path into
 * downloadTarget, choosing directory and field by type and by the object's class, and persists the
 * change through ChatManager. Progress messages become a percentage stored on the target, and a
 * Bitmap posted with code 1021 is saved as a JPEG thumbnail. Error codes are logged and forwarded
 * with the same what value.
 */
package com.huawei.hotalk.logic.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.DownloadingArray;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.TransferTask;
import com.huawei.hotalk.util.CommonUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DownloadHandler extends Handler {
	private Handler forwardHandler;
	private Context context;
	private int type;// 下载类型，决定文件的保存位置
	private Object downloadTarget = null;// 正在被下载的对象，可能是MessageItem或OutboxMessage
	private boolean running = true;
	private DownloadingArray pendingDownloads = new DownloadingArray();// 下载中的列表

	/**
	 * type selects where a finished file's path is recorded; downloadTarget must be a MessageItem
	 * or OutboxMessage for any field to be updated.
	 */
	public DownloadHandler(Handler forwardHandler, Object downloadTarget,
			Context context, int type) {
		super();
		this.type = 0;
		this.forwardHandler = forwardHandler;
		this.downloadTarget = downloadTarget;
		this.context = context;
		this.type = type;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 5:
			Logger.error("SolnoraDownLoadhandler", "download file failed, DOWN_FAIL");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					5, downloadTarget));
			break;
		case 1001:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, ERROR_SERVER");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					1001, downloadTarget));
			break;

		case 2:
			// Only a TransferTask carries the saved file name; anything else is dropped without
			// forwarding.
			if (msg.obj == null || !(msg.obj instanceof TransferTask)) {
				break;
			}

			TransferTask finishedTask = (TransferTask) msg.obj;
			Logger.debug("SolnoraDownLoadhandler",
					"----download bitmap successed, save path =  " + finishedTask.path);

			// Types 5 and 7 store the path in MessageItem.peer or OutboxMessage.ext, and types 3,
			// 4 and 6 in text or sid. Type 2 and other values change nothing, yet success is still
			// forwarded. The path is the type's directory, a slash and the task's path.
			if (downloadTarget instanceof MessageItem) {
				if (type == 2) {
				} else if (type == 5) {
					((MessageItem) downloadTarget).peer = AppConstants.videoThumbnailDir + "/"
							+ finishedTask.path;
					ChatManager.getInstance(context).updateMessageItem(
							(MessageItem) downloadTarget);
				} else if (type == 7) {
					((MessageItem) downloadTarget).peer = AppConstants.mapDir
							+ "/" + finishedTask.path;
					ChatManager.getInstance(context).updateMessageItem(
							(MessageItem) downloadTarget);
				} else if (type == 3) {
					((MessageItem) downloadTarget).text = AppConstants.picDir
							+ "/" + finishedTask.path;
					ChatManager.getInstance(context).updateMessageItem(
							(MessageItem) downloadTarget);
				} else if (type == 4) {
					((MessageItem) downloadTarget).text = AppConstants.voiceDir
							+ "/" + finishedTask.path;
					ChatManager.getInstance(context).updateMessageItem(
							(MessageItem) downloadTarget);
				} else if (type == 6) {
					((MessageItem) downloadTarget).text = AppConstants.videoDir + "/"
							+ finishedTask.path;
					ChatManager.getInstance(context).updateMessageItem(
							(MessageItem) downloadTarget);
				}
			} else if (downloadTarget instanceof OutboxMessage) {
				if (type == 2) {

				} else if (type == 5) {
					((OutboxMessage) downloadTarget).ext = AppConstants.videoThumbnailDir + "/"
							+ finishedTask.path;
					ChatManager.getInstance(context).updateConversation(
							(OutboxMessage) downloadTarget);
				} else if (type == 7) {
					((OutboxMessage) downloadTarget).ext = AppConstants.mapDir
							+ "/" + finishedTask.path;
					ChatManager.getInstance(context).updateConversation(
							(OutboxMessage) downloadTarget);
				} else if (type == 3) {
					((OutboxMessage) downloadTarget).sid = AppConstants.picDir
							+ "/" + finishedTask.path;
					ChatManager.getInstance(context).updateConversation(
							(OutboxMessage) downloadTarget);
				} else if (type == 4) {
					((OutboxMessage) downloadTarget).sid = AppConstants.voiceDir
							+ "/" + finishedTask.path;
					ChatManager.getInstance(context).updateConversation(
							(OutboxMessage) downloadTarget);
				}  else if (type == 6) {
					((OutboxMessage) downloadTarget).sid = AppConstants.videoDir + "/"
							+ finishedTask.path;
					ChatManager.getInstance(context).updateConversation(
							(OutboxMessage) downloadTarget);
				}
			}
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					2, downloadTarget));
			break;
		// Codes 500 and 520 come from onConnError and onTimeout in DownloadFileRequest.
		case 500:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, NETWORK_ERROR");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					500, downloadTarget));
			break;
		case 520:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, NETWORK_TIMEOUT_ERROR");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					520, downloadTarget));
			break;
		// The 1111xx codes come from onJsonResponse's mapping of the server's res field.
		case 111111:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, ERROR_SOLNORA_MCODE_INVALID, need get mcode once again");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					111111,
					downloadTarget));
			break;
		case 111112:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, ERROR_SOLNORA_MCODE_IP_INVALID");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					111112,
					downloadTarget));
			break;
		case 111113:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, ERROR_SOLNORA_MCODE_USERID_INVALID");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					111113,
					downloadTarget));
			break;
		case 111114:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, ERROR_SOLNORA_DOWNLOAD_RES_NOT_EXIST");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					111114,
					downloadTarget));
			break;
		case 111115:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, ERROR_SOLNORA_DOWNLOAD_RES_EXPIRED");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					111115,
					downloadTarget));
			break;
		case 111118:
			Logger.error("SolnoraDownLoadhandler",
					"download file failed, ERROR_UNKNOW");
			forwardHandler.sendMessage(forwardHandler.obtainMessage(
					111118, downloadTarget));
			// 没有break，继续执行1021分支
		case 1021:
			// The JSON-error path posts 111118 without an object, so on fall-through msg.obj is
			// null and no thumbnail is written.
			Bitmap bitmap = (Bitmap) msg.obj;
			if (bitmap != null) {
				// The bitmap is saved at JPEG quality 50 under thumbnailDir with a unique name
				// ending .jpg; if opening or writing the file fails, nothing is forwarded.
				String thumbName = CommonUtil.createUniqueTempName(".jpg",
						"thumb");
				String filePath = AppConstants.thumbnailDir + "/" + thumbName;
				try {
					FileOutputStream out = new FileOutputStream(filePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
					out.flush();
					out.close();
					CommonUtil.createUniqueTempName(filePath, GlobalState.thumbnailParam);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				// 1021 is forwarded only for the two known target classes, with the new path in
				// peer or ext.
				if (downloadTarget instanceof MessageItem) {
					((MessageItem) downloadTarget).peer = filePath;
					forwardHandler.sendMessage(forwardHandler.obtainMessage(
							1021, downloadTarget));
				}
				if (downloadTarget instanceof OutboxMessage) {
					((OutboxMessage) downloadTarget).ext = filePath;
					forwardHandler.sendMessage(forwardHandler.obtainMessage(
							1021, downloadTarget));
				}
				Logger.debug("SolnoraDownLoadhandler",
						"----download bitmap successed, save path = " + filePath);
			}
			break;
		case 1:
			TransferTask task = null;
			// A null or non-TransferTask object leaves task null, so no progress is reported.
			if (msg.obj == null || msg.obj instanceof TransferTask) {
				task = (TransferTask) msg.obj;
			}

			// A zero total would divide by zero, so progress waits until the size is known.
			// Example: 2500 of 10000 bytes gives 25.
			if (task != null && task.total != 0) {
				int progress = (int) (task.size * 100 / task.total);
				Logger.debug("SolnoraDownLoadhandler", "download processing progress = "
						+ progress);
				// The percentage is kept in MessageItem.index or OutboxMessage.priority for the
				// receiver to read.
				if (downloadTarget instanceof MessageItem) {
					((MessageItem) downloadTarget).index = progress;
				} else if (downloadTarget instanceof OutboxMessage) {
					((OutboxMessage) downloadTarget).priority = progress;
				}
				forwardHandler.sendMessage(forwardHandler.obtainMessage(
						1, downloadTarget));
			}
			break;
		// Codes with no case, such as 4 from onPause, 6 from onStart and 1014 from openFile, are
		// only logged.
		default:
			Logger.error("SolnoraDownLoadhandler", "msg.what " + msg.what);
			break;
		}
	}
}
