package com.huawei.hotalk.iflayer.group.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

/**
 * Receive the message about group
 *
 */
final class GroupPacketHandler extends Handler {

	/**
	 * Instance of the group chat implementation
	 * 
	 * @see GroupChatImpl
	 */
	private GroupChatImpl owner;
	private int requestCode = 1001;
	private int responseCode = 1002;

	/**
	 * Constructor of class {@link GroupPacketHandler}
	 * 
	 * @param service Instance of the group chat implementation
	 * @param looper Looper
	 */
	public GroupPacketHandler(GroupChatImpl service, Looper looper) {

		super(looper);

		this.owner = service;
	}

	/**
	 * The function for handling the message about group
	 */
	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);

		switch (msg.what) {

		// Codes 1 to 9 except 7 go to parseMessage along with the code itself, so the code picks
		// the parse path.
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
			GroupChatImpl.sendPacketAndNotify(this.owner, (Packet) msg.obj, msg.what);
			break;

		// Unlike 1001, code 1002 hands obj to callbackResult even when it is null.
		case 1002:
			GroupChatImpl.doDownload(this.owner, (OutboxMessage) msg.obj);
			break;

		case 1001:
			if (msg.obj != null) {
				OutboxMessage outboxMessage = (OutboxMessage) msg.obj;
				this.owner.doSendMessage(outboxMessage);
			}
			break;

		default:
			break;
		}
	}
}
