/*
 * Handles download progress and results for single chat messages on the looper it is given, where
 * each Message carries a MessageItem in obj and a result code in what. Progress and success codes
 * build a MessageRequest with a state and pass it to dispatchResponse with 0 as the first
 * argument. For items flagged as deleted, the request instead gets state 11 and goes to
 * deliverMessage along with the item's locked flag. Code 10087 trims the URL of the first
 * attachment and sends the item again as multimedia. The listed failure codes call
 * onDownloadFailed, some after first asking RegManagerImpl for new data.
 */
package com.huawei.hotalk.iflayer.message.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.iflayer.message.MessageRequest;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.DbankFileInfo;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.StringUtil;

/**
 * Receive the message about the download of a file
 *
 */
public final class DownloadHandler extends Handler {

	/**
	 * Instance of the single chat implementation
	 * 
	 * @see SingleChatManager
	 */
	private SingleChatManager service;

	/**
	 * Constructor of class{@link DownloadHandler}
	 * 
	 * @param service Instance of the single chat implementation
	 * @param looper Looper
	 */
	public DownloadHandler(SingleChatManager service, Looper looper) {
		super(looper);
		this.service = service;
	}

	/**
	 * The function for handling the message about the download of a file
	 */
	@Override
	public void handleMessage(Message msg) {
		// The item is read from obj before the switch; cases 2, 1021 and 10087 read its fields, so
		// these cases need a non-null item.
		MessageItem messageItem = (MessageItem) msg.obj;

		switch (msg.what) {
		case 1:
			Logger.log(service.logTag, "back in IfHimMessageImpl.  downloading file.");
			MessageRequest request = new MessageRequest();
			request.setState(4);
			request.setMessage(messageItem);
			service.dispatchResponse(0, request);
			break;

		case 2:
			Logger.log(service.logTag, "back in IfHimMessageImpl. success to download file.");

			ChatManager.getInstance(service.context).updateMessageItem(messageItem);

			MessageRequest messageRequest = new MessageRequest();

			// The deleted flag chooses the background path: the flag and requestCode are cleared
			// before deliverMessage runs, and the request gets state 11; other items get state 2
			// and go to dispatchResponse.
			if (messageItem.deleted) {
				Logger.log(service.logTag, "this is a new multimedia message for downloading file "
						+ "in background.");

				messageItem.deleted = false;
				messageItem.requestCode = 0;

				messageRequest.setState(11);
				messageRequest.setMessage(messageItem);
				service.deliverMessage(messageItem, messageRequest, messageItem.locked);
			} else {
				messageRequest.setState(2);
				messageRequest.setMessage(messageItem);
				service.dispatchResponse(0, messageRequest);
			}

			break;

		case 1021:

			Logger.log(service.logTag, "back in IfHimMessageImpl. success to download thumbnail.");
			ChatManager.getInstance(service.context).updateMessageItem(messageItem);

			MessageRequest bitmapRequest = new MessageRequest();

			// Takes the same two paths as code 2, but the non-deleted path uses state 3.
			if (messageItem.deleted) {
				Logger.log(service.logTag, "this is a new multimedia message for downloading "
						+ "thumbnail in background.");
				messageItem.deleted = false;
				messageItem.requestCode = 0;
				bitmapRequest.setState(11);
				bitmapRequest.setMessage(messageItem);

				service.deliverMessage(messageItem, bitmapRequest, messageItem.locked);
			} else {
				bitmapRequest.setState(3);
				bitmapRequest.setMessage(messageItem);
				service.dispatchResponse(0, bitmapRequest);
			}

			break;
		case 10087:
			DbankFileInfo dbFile = null;
			// Only the first attachment is checked; a null or empty attachment list leaves dbFile
			// null and only logs the error.
			if (messageItem.attachments != null && messageItem.attachments.size() > 0) {
				dbFile = (DbankFileInfo) messageItem.attachments.get(0);
			}

			if (null != dbFile && !TextUtils.isEmpty(dbFile.url)) {
				// The URL is cut before the first "/%5BB%" and the rest is decoded, so
				// "x/y/%5BB%z" becomes decodeUrl("x/y"), and the item is then sent again; a URL
				// without the marker only logs the error.
				if (-1 != dbFile.url.indexOf("/%5BB%")) {
					String tempStr = dbFile.url.substring(0,
							dbFile.url.indexOf("/%5BB%"));
					dbFile.url = StringUtil.decodeUrl(tempStr);
					service.sendMultiMediaMessage(messageItem);
				} else {
					Logger.log(service.logTag, "error in FusionCode.DOWNLOAD_FILE_GETATTR");
				}
			} else {
				Logger.log(service.logTag, "error in FusionCode.DOWNLOAD_FILE_GETATTR");
			}
			break;

		case 5:
		case 500:
		case 520:
		case 1001:
		case 111112:
		case 111113:
		case 111114:
		case 111115:
		case 111118:
			// Each code in this group does nothing but report the failed download to the service.
			service.onDownloadFailed(messageItem);
			break;
		case 104:
			// Code 104 asks for a verify code and extra data before reporting the failure, while
			// 111111 asks for an mcode.
			RegManagerImpl.getInstance().requestVerifyCode();
			RegManagerImpl.getInstance().requestExtraData();
			service.onDownloadFailed(messageItem);
			break;
		case 111111:
			RegManagerImpl.getInstance().requestMcode();
			service.onDownloadFailed(messageItem);
			break;
		default:
			break;
		}
	}

}
