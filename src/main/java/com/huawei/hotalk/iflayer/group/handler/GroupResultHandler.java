package com.huawei.hotalk.iflayer.group.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.logic.model.OutboxMessage;

/**
 * Receive the result after sending
 *
 */
final class GroupResultHandler extends Handler {

	/**
	 * Instance of the group chat implementation
	 * 
	 * @see GroupChatImpl
	 */
	private GroupChatImpl owner;

	/**
	 * Constructor of class {@link GroupResultHandler}
	 * 
	 * @param service Instance of the group chat implementation
	 * @param looper Looper
	 */
	public GroupResultHandler(GroupChatImpl service, Looper looper) {
		super(looper);
		this.owner = service;
	}

	/**
	 * The function for handling the result after sending
	 */
	@Override
	public void handleMessage(Message msg) {

		// Every branch uses the outbox message, so a message without one is ignored.
		if (msg.obj == null) {
			return;
		}

		OutboxMessage outboxMessage = (OutboxMessage) msg.obj;

		switch (msg.what) {

		// Unlike the single chat result handler, 104 also marks the upload failed here.
		case 104:

			RegManagerImpl.getInstance().requestVerifyCode();
			RegManagerImpl.getInstance().requestExtraData();

			this.owner.setUploadFailed(outboxMessage);
			break;

		// The multimedia message is resent only when a media id is present; otherwise the result
		// is dropped.
		case 10013:
			if (GroupChatImpl.hasMediaId(outboxMessage)) {
				this.owner.sendSolnoraMultimedia(outboxMessage);
			}

			break;

		// Upload done: the message is resent through the shared instance only when its file
		// attributes exist.
		case 10086:
			if (GroupChatImpl.hasFileAttributes(outboxMessage)) {
				GroupChatImpl.getInstance().sendGroupMessage(outboxMessage);
			}
			break;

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

			this.owner.setUploadFailed(outboxMessage);
			break;

		case 111111:

			RegManagerImpl.getInstance().requestMcode();

			this.owner.setUploadFailed(outboxMessage);
			break;

		default:
			break;

		}
	}

}
