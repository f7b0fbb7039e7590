/*
 * Sends queued broadcast SMS one recipient at a time on the BroadcastSender thread, pacing each
 * send by message length and scheduling a timeout for each broadcast. Message 271120 adds an item
 * to the sender's waitingList and triggers 271121. That message takes the head item, sends to
 * every recipient, re-posts itself to drain the next item, and posts 271122 after the configured
 * overtime. Message 271122 updates the broadcast records and notifies listeners with state 3.
 */
package com.huawei.hotalk.iflayer.sms.broadcast;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.iflayer.sms.SmsTask;
import com.huawei.hotalk.iflayer.sms.sms.SmsSender;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.CommonUtil;

import java.util.ArrayList;

final class BroadcastHandler extends Handler {

	private BroadcastSender owner;

	/**
	 * The no-argument Handler constructor binds to the Looper of the constructing thread, which
	 * BroadcastSender.run prepares beforehand.
	 */
	BroadcastHandler(BroadcastSender broadcastSender) {
		super();
		owner = broadcastSender;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 271120: {
			BroadcastItem item = (BroadcastItem) msg.obj;
			if (item != null) {
				owner.waitingList.add(item);
				Logger.info("IfMessageImpl",
						"receive a broadcastchat sms in broadcast_sms_send_thread. and save it to broadcastSmsWaitingToSendList.");
			}
			// Triggered even when obj is null, so a bare 271120 just resumes draining the list.
			sendEmptyMessage(271121);
			break;
		}
		case 271121: {
			if (owner.waitingList == null) {
				return;
			} else {
				if (owner.waitingList.size() <= 0) {
					return;
				} else {
					BroadcastItem item = (BroadcastItem) owner.waitingList.getFirst();
					// The item is removed before it is validated, so an invalid item is dropped;
					// returning here does not re-post 271121, so later items wait for the next
					// 271120.
					owner.waitingList.removeFirst();
					if (item == null || item.message == null
							|| item.recipients == null) {
						Logger.warn(
								"IfMessageImpl",
								"the recipients or sms message are null when sending broadcast sms.");
						return;
					} else {
						ArrayList list = item.recipients;
						OutboxMessage message = item.message;
						int recipientSize = list.size();
						double parts = 1;

						int smsCount = SmsSender.getInstance().countParts(
								message.sid);
						// Each extra SMS part adds divideCoefficient of a base delay: with 3
						// parts, a coefficient of 0.5 and delayPerSms of 2000, parts becomes 2.0
						// and each pause is 4000 ms.
						parts += ((smsCount - 1) * owner.divideCoefficient);
						long currentDelayTime = Math.round(parts * owner.delayPerSms);
						Logger.info(
								"IfMessageImpl",
								"send broadcastchat sms and the delayTime per sms is "
										+ currentDelayTime);

						for (int i = 0; i < recipientSize; i++) {
							RecipientItem recipient = (RecipientItem) list.get(i);
							if (recipient == null
									|| recipient.number == null
									|| "".equals(recipient.number.toString()
											.trim())) {
								Logger.warn(
										"IfMessageImpl",
										"one of the recipients' phone is null or \"\", and continue to next recipient.");
								continue;
							}

							String uriStr = recipient.searchKey;
							if (uriStr != null && !"".equals(uriStr.trim())) {
								// The SMS row id is the text after the last '/', for example 42
								// from a key ending in "/sms/42"; it must parse as an int.
								int beginIndex = uriStr.lastIndexOf("/") + 1;
								String smsIDStr = uriStr
										.substring(beginIndex);
								int smsID = Integer.parseInt(smsIDStr);

								BroadcastChatManager.getInstance(
										owner.owner.context).updateStatus(smsID, 1);
								Logger.info(
										"IfMessageImpl",
										"in broadcastchat sms sending logic. update the sms id = "
												+ smsID
												+ " to SENDING_STATUS, and send this sms.");

								SmsSender.getInstance().sendSms(recipient,
										message.sid);

								SmsTask smsTask = new SmsTask();
								smsTask.setBroadcastSmsId(smsID);
								// State 4 together with the row id is reported once for each
								// recipient that is sent.
								smsTask.setState(4);
								MessageSender.notifyListeners(0, 
										                                   smsTask);

								try {
									// Sleeping blocks this handler's thread, so newly queued items
									// wait until the whole recipient list is done; an interrupt
									// only prints the stack trace and the loop continues.
									Thread.sleep(currentDelayTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Logger.info("IfMessageImpl",
										"the uri is null or \"\" when send sms.");
							}
						}

						this.sendEmptyMessage(271121);
						// The timeout message carries the message content as obj, and 271122 reads
						// that value as its packet id.
						Message nMsg = obtainMessage(271122,
								item.message.content);
						sendMessageDelayed(nMsg, owner.overtime);
					}
				}
			}

			break;

		}
		case 271122: {
			String packetId = (String) msg.obj;
			if (packetId == null || "".equals(packetId.trim())) {
				Logger.warn(
						"IfMessageImpl",
						"the param packetId is nul or \"\" when dealing with broadcast sms sending overtime.");
				return;
			}
			String msgBodyIndex;
			int groupId;
			// The count taken after the removal is used as the group id for both the body update
			// and the chat status call, so reordering these calls changes the values passed on.
			BroadcastChatManager.getInstance(owner.owner.context).removeMessage(packetId);
			groupId = BroadcastChatManager.getInstance(owner.owner.context).getMessageCount(packetId);
			BroadcastChatManager.getInstance(owner.owner.context).updateMessageBody(groupId, packetId);
			msgBodyIndex = BroadcastChatManager.getInstance(owner.owner.context).getMessageBody(packetId);
			CommonUtil.setChatStatusIfOwner(msgBodyIndex, packetId, groupId);

			SmsTask smsTask = new SmsTask();
			smsTask.setPacketId(packetId);
			smsTask.setState(3);
			MessageSender.notifyListeners(0, 
					                                   smsTask);
		}
		}
	}

}
