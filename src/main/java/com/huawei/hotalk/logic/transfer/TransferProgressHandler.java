/*
 * Receives result and error messages from upload requests and routes them. Some codes go straight
 * to the UI handler, server and network errors go back to the UploadFileTask through its
 * sendMessage, and 300 responses are dispatched by msg.arg1 to the matching task step. Steps
 * chain: an answer in modeOther triggers requestUploadInit, and init and block answers are handled
 * by the task first, then forwarded to the UI as 10011 and 10012.
 */
package com.huawei.hotalk.logic.transfer;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.ExtraJsonArray;
import com.lorvitro.android.core.NetException;
import com.huawei.hotalk.config.GlobalState;

public final class TransferProgressHandler extends Handler {
	
	private UploadFileTask task;
	
	private boolean enabled = true;
	
	private Handler uiHandler;

	
	public TransferProgressHandler(UploadFileTask task,
                                   Handler uiHandler) {
		this.task = task;
		enabled = true;
		this.uiHandler = uiHandler;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		// When enabled is false every message is dropped, errors included.
		if (!enabled) {
			return;
		}
		switch (msg.what) {

        case 107:
            Logger.debug("upFile", "UploadProgressHandler -- ERROR_CLIENT_ID!");
            uiHandler.sendMessage(uiHandler
                    .obtainMessage(107));
            break;


		case 300:
			Logger.debug("upFile",
					"UploadProgressHandler -- FusionCode.RETURN_JSONOBJECT!");
				// arg1 is compared with the task's mode fields in order, so if two modes share a
				// value the first match wins; an arg1 matching none does nothing. msg.obj must be
				// non-null in the branches that log it, as toString is called on it.
				if (msg.arg1 == task.modeAuth) {
					Logger.debug("upFile", "msg.arg1 == task.upload_File");
					Logger.debug("upFile",
							"msg.obj.toString() = " + msg.obj.toString());
					// The UI receives the task's parsed result, not the raw response.
					ExtraJson returnJson = task.handleAuthResponse(msg.obj);
					uiHandler.sendMessage(uiHandler.obtainMessage(
							10010, returnJson));
				} else if (msg.arg1 == task.modeOther) {
					Logger.debug("upFile", "msg.arg1 == task.checkDir");
					task.requestUploadInit();
				} else if (msg.arg1 == task.modeInit) {
                    Logger.debug("upFile", "------- init end: "+ DateFormat.format("yyyy-MM-dd hh:mm",System.currentTimeMillis()).toString());
						Logger.debug("upFile", "msg.arg1 == task.init_Upload");
						task.handleUploadInitResponse(msg.obj);
						Logger.debug("upFile", msg.obj.toString());
						uiHandler.sendMessage(uiHandler.obtainMessage(
								10011, msg.obj));
				} else if (msg.arg1 == task.modeBlock) {
						Logger.debug("upFile", "msg.arg1 == task.file_Upload");
						Logger.debug("upFile", msg.obj.toString());
						task.handleUploadResponse(msg.obj);
						uiHandler.sendMessage(uiHandler.obtainMessage(
								10012, msg.obj));
				} else if (msg.arg1 == task.modeStat) {

						Logger.debug("upFile", "msg.arg1 == task.makefile");
						Logger.debug("upFile", msg.obj.toString());
						try {
							// msg.obj must be a String here, or the cast throws.
							ExtraJson returnJson = new ExtraJson((String) msg.obj);
							// A non-empty success list means the stat succeeded: the UI gets 311,
							// and the break leaves the switch, skipping the error path.
							if (returnJson.has(GlobalState.successListKey)
									&& returnJson.getArray(GlobalState.successListKey).length() != 0) {
								uiHandler.sendMessage(uiHandler
										.obtainMessage(311, null));
								break;
							}
							int errCode = parseErrCode(returnJson);
							// Error codes 301 and 302 are not passed back; any other code,
							// including 0, goes to task as 500. A JSON failure also goes to task as 500.
							if (errCode != 301 && errCode != 302) {
								task.sendMessage(500, msg.obj);
							}

						} catch (NetException e) {
							e.printStackTrace();
							task.sendMessage(500, msg.obj);
						}

				}
				break;
		case 10086:
			Logger.debug("upFile",
					"UploadProgressHandler -- FusionCode.UPLOAD_FILE_RESULT");
			uiHandler.sendMessage(uiHandler.obtainMessage(
					10086, msg.obj));
			break;
		case 104:
			Logger.debug("upFile", "UploadProgressHandler -- ERROR_SESSION!");
			uiHandler.sendMessage(uiHandler
					.obtainMessage(104));
			break;
		// Server, network, timeout and request-parameter errors (1001, 500, 520, 1002) go back to
		// the task with their code and object unchanged.
		case 1001:
			Logger.debug("upFile", "UploadProgressHandler -- ERROR_SERVER!");
			task.sendMessage(msg.what, msg.obj);
			break;
		case 500:
			Logger.debug("upFile", "UploadProgressHandler -- NETWORK_ERROR!");
			task.sendMessage(msg.what, msg.obj);
			break;
		case 520:
			Logger.debug("upFile",
					"UploadProgressHandler -- NETWORK_TIMEOUT_ERROR!");
			task.sendMessage(msg.what, msg.obj);
			break;

		case 1002:
			Logger.debug("upFile",
					"UploadProgressHandler -- ERROR_REQUEST_PARAM!");
            task.sendMessage(msg.what, msg.obj);
			break;
		case 1010:
			Logger.debug("upFile", "UploadProgressHandler -- REFRESH_PCDICT_LIST!");
			// Reprocesses the task's stored response rather than anything carried by this message.
			task.handleUploadResponse(task.response);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the errCode of the last entry in the fail list, or 0 for an empty list. Example:
	 * [{errCode:301},{errCode:5}] yields 5, so the earlier 301 is ignored and the caller sends
	 * 500. If getArray or an entry read throws NetException, the value read so far is returned,
	 * which is 0 when getArray itself throws.
	 */
	private static int parseErrCode(ExtraJson messageObj) {

		int errCode = 0;
		try {
			ExtraJsonArray failList = messageObj
					.getArray(GlobalState.failListKey);
			for (int j = 0; j < failList.length(); j++) {
				ExtraJson item = failList.getObject(j);
				errCode = item.getInt("errCode");

			}

		} catch (NetException e) {
			e.printStackTrace();
		}
		return errCode;
	}
}
