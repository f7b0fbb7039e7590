package com.huawei.hotalk.iflayer.message.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Receive the message for callback
 *
 */
public final class CallbackHandler extends Handler {

	/**
	 * Instance of the single chat implementation
	 * 
	 * @see SingleChatManager
	 */
	private SingleChatManager service;

	/**
	 * Constructor of class {@link CallbackHandler}
	 * 
	 * @param service Instance of the single chat implementation
	 * @param looper Looper
	 */
	public CallbackHandler(SingleChatManager service, Looper looper) {
		super(looper);
		this.service = service;
	}

	/**
	 * The function for handling the message for callback
	 */
	@Override
	public void handleMessage(Message msg) {
		String[] strs;
		switch (msg.what) {
		case 3:
			strs = (String[]) msg.obj;
			// Code 3 needs exactly two strings, the notice first and the jid second; anything else
			// is dropped silently.
			if (strs == null || 2 != strs.length) {
				break;
			}
			String notice = strs[0];
			String jid = strs[1];
			service.sendReceipt(notice, jid, service.displayedType);
			break;
		case 5:
			// Unlike codes 2 and 4, a null obj reaches makeNoticeData unchecked; arg1 is passed on
			// as is.
			String sysNotice = (String) msg.obj;
			SingleChatManager.sendChatState(msg.arg1, sysNotice);
			break;
		// Codes 2 and 4 skip messages that carry no item.
		case 2:
			if (msg.obj != null) {
				MessageItem fetchMessage = (MessageItem) msg.obj;
				service.dispatchSend(fetchMessage);
			}
			break;
		case 4:
			if (msg.obj != null) {
				MessageItem messageItem = (MessageItem) msg.obj;
				service.dispatchNewMessage(messageItem);
			}
			break;
		default:
			break;
		}
	}

}
