package com.huawei.hotalk.iflayer.message.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Handles the results of sending single chat messages
 *
 */
public final class SendResultHandler extends Handler {
	/**
	 * Instance of the single chat implementation
	 */
	private SingleChatManager service;

	/**
	 * Constructor of class{@link SendResultHandler}
	 * 
	 * @param service Instance of the single chat implementation
	 * @param looper Looper
	 */
	public SendResultHandler(SingleChatManager service, Looper looper) {
		super(looper);
		this.service = service;
	}

	/**
	 * The function for handling the send result
	 */
	@Override
	public void handleMessage(Message msg) {
		// Every branch below needs the message item, so a message without one is dropped before
		// the cast.
		if (msg.obj == null) {
			return;
		}
		MessageItem messageItem = (MessageItem) msg.obj;
		switch (msg.what) {

		case 107:
		case 500:
		case 520:
		case 1001:
		case 1002:
		case 111112:
		case 111113:
		case 111116:
		case 111117:
		case 111118:
			service.setUploadFail(messageItem);
			break;
		// This code only fires the RegManagerImpl requests; unlike 111111, it leaves the item's
		// upload state alone.
		case 104:
			RegManagerImpl.getInstance().requestVerifyCode();
			RegManagerImpl.getInstance().requestExtraData();
			break;
		case 111111:
			RegManagerImpl.getInstance().requestMcode();
			service.setUploadFail(messageItem);
			break;

		// The media message is resent only when the item has a media id or url; otherwise the
		// result is ignored.
		case 10013:
			if (SingleChatManager.hasMediaIdOrUrl(messageItem)) {
				service.sendNewMediaMessage(messageItem);
			}
			break;
		// Upload finished: the item is retried through the shared instance only if its file
		// attributes are present.
		case 10086:
			MessageItem uploadMessage = (MessageItem) msg.obj;
			Logger.log(service.logTag, "in IfHimMessageImpl. upload file success.");
			if (SingleChatManager.hasFileAttributes(uploadMessage)) {
				SingleChatManager.getInstance().retryMessage(uploadMessage);
			}
			break;
		default:
			break;
		}

	}
}
