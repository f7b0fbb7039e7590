/*
 * Handles download progress and results for group chat messages on the looper it is given, where
 * each Message carries an OutboxMessage in obj and a result code in what. Progress and success
 * codes wrap the message in a GroupRequest with a state code and pass it to the owner through
 * GroupChatImpl.notifySuccess, or send messages flagged as delivered on to
 * GroupChatImpl.deliverReceived. Code 10087 trims the URL of the message's first file and sends
 * the message again. The listed failure codes mark the download failed on the owner, some after
 * first asking RegManagerImpl for new data.
 */
package com.huawei.hotalk.iflayer.group.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.iflayer.group.GroupRequest;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.DbankFileInfo;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.StringUtil;

/**
 * Receive the message to download
 *
 */
final class GroupDownloadHandler extends Handler {

	/**
	 * Instance of the group chat implementation
	 * 
	 * @see GroupChatImpl
	 */
	private GroupChatImpl owner;

	/**
	 * Constructor of class {@link GroupDownloadHandler}
	 * 
	 * @param service Instance of the group chat implementation
	 * @param looper Looper
	 */
	public GroupDownloadHandler(GroupChatImpl service, Looper looper) {

		super(looper);

		this.owner = service;
	}

	/**
	 * The function for handling the message to download
	 */
	@Override
	public void handleMessage(Message msg) {

		OutboxMessage outboxMessage = (OutboxMessage) msg.obj;

		// A Message without an OutboxMessage is dropped before its code is read, so every case
		// below can use the message's fields.
		if (outboxMessage == null) {
			return;
		}

		DbankFileInfo dbFile;

		switch (msg.what) {
		case 1:

			Logger.log("IfGroupChatImpl", "FusionCode.DOWN_PROCESSING");
			GroupRequest request = new GroupRequest();
			request.setState(61);
			request.setMessage(outboxMessage);

			GroupChatImpl.notifySuccess(this.owner, request);
			break;

		case 2:

			Logger.log("IfGroupChatImpl", "FusionCode.DOWN_SUCCESS");
			// The conversation is updated before the branch, so both paths see the stored result.
			ChatManager.getInstance(this.owner.context).updateConversation(outboxMessage);
			if (outboxMessage.delivered) {

				Logger.log("IfGroupChatImpl", "this is a new multimedia message for "
						+ "downloading thumbnail in background.");
				// On the delivered path the flag and the retry count are cleared first, so
				// deliverReceived gets the message with delivered false and retries 0.
				outboxMessage.delivered = false;
				outboxMessage.retries = 0;
				GroupChatImpl.deliverReceived(this.owner, outboxMessage, outboxMessage.read);
			} else {
				GroupRequest messageRequest = new GroupRequest();
				messageRequest.setState(62);
				messageRequest.setMessage(outboxMessage);

				GroupChatImpl.notifySuccess(this.owner, messageRequest);
			}
			break;

		case 10087:
			dbFile = null;
			// Only the first file is checked; a null or empty file list leaves dbFile null and
			// only logs the error.
			if (outboxMessage.files != null && outboxMessage.files.size() > 0) {
				dbFile = (DbankFileInfo) outboxMessage.files.get(0);
			}

			Logger.log("IfGroupChatImpl", "FusionCode.DOWNLOAD_FILE_GETATTR");
			if (null != dbFile && !TextUtils.isEmpty(dbFile.url)) {
				// The URL is cut before the first "/%5BB%" and the rest is decoded, so
				// "x/y/%5BB%z" becomes decodeUrl("x/y"); a URL without that marker only logs an
				// error and the message is not sent again.
				if (-1 != dbFile.url.indexOf("/%5BB%")) {
					String tempStr = dbFile.url.substring(0,
							dbFile.url.indexOf("/%5BB%"));
					dbFile.url = StringUtil.decodeUrl(tempStr);
					// The resend goes through the GroupChatImpl singleton, not through the owner
					// this handler was built with.
					GroupChatImpl.getInstance().sendGroupMessage(outboxMessage);

				} else {
					Logger.log("IfGroupChatImpl", "error in FusionCode.DOWNLOAD_FILE_GETATTR");
				}

			} else {
				Logger.log("IfGroupChatImpl", "error in FusionCode.DOWNLOAD_FILE_GETATTR");
			}
			break;

		case 1021:

			Logger.log("IfGroupChatImpl", "FusionCode.RETURN_BITMAP");
			ChatManager.getInstance(this.owner.context).updateConversation(outboxMessage);
			// Follows the same steps as code 2, but the request on the non-delivered path uses
			// state 60 instead of 62.
			if (outboxMessage.delivered) {

				Logger.log("IfGroupChatImpl", "this is a new multimedia message for "
						+ "downloading thumbnail in background.");
				outboxMessage.delivered = false;
				outboxMessage.retries = 0;
				GroupChatImpl.deliverReceived(this.owner, outboxMessage, outboxMessage.read);
			} else {

				GroupRequest messageRequest = new GroupRequest();
				messageRequest.setState(60);
				messageRequest.setMessage(outboxMessage);

				GroupChatImpl.notifySuccess(this.owner, messageRequest);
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

			// Each code in this group does nothing but mark the message's download as failed on
			// the owner.
			this.owner.setDownloadFailed(outboxMessage);
			break;

		case 104:

			// Code 104 asks for a verify code and extra data before the message is marked failed,
			// while 111111 asks for an mcode instead.
			RegManagerImpl.getInstance().requestVerifyCode();
			RegManagerImpl.getInstance().requestExtraData();

			this.owner.setDownloadFailed(outboxMessage);
			break;

		case 111111:

			RegManagerImpl.getInstance().requestMcode();

			this.owner.setDownloadFailed(outboxMessage);
			break;

		default:
			break;

		}
	}

}
