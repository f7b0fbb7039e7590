/*
 * Turns upload results for SmsDispatch entries into attachment uploads or failure notices on the
 * given Looper. What 1 uploads the dispatch's MMS item through uploadSingleMmsAttachment and its
 * outbox message through uploadGroupMmsAttachment, both addressed to the conversation's
 * recipients. What 2 notifies listeners with code -1 and a state-0 SmsTask for each of them. When
 * a jid is set, the dispatch is looked up in owner.pendingUploads by packet id and removed
 * afterwards.
 */
package com.huawei.hotalk.iflayer.sms.broadcast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.sms.SmsTask;
import com.huawei.hotalk.iflayer.sms.mms.SmsDispatch;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.util.CommonUtil;
import com.welvelix.com.solnora.packet.UploadCode;

/**
 * Handles upload results. msg.obj is a SmsDispatch when no user JID is set, and an UploadCode
 * otherwise.
 */
final class UploadResultHandler extends Handler{

	public UploadResultHandler(MessageSender messageSender , Looper looper) {
		super(looper);
		owner = messageSender;
	}
	
	private MessageSender owner;

	@Override
	public void handleMessage(Message msg)
	{	
		// The branch is chosen by GlobalState.jid when the message is handled, not when it was
		// posted, so obj has to match the sign-in state at that moment.
		if(TextUtils.isEmpty(GlobalState.jid))
		{
			SmsTask smsTask;
			SmsDispatch smsDispatch1 = (SmsDispatch)msg.obj;
			
			if(smsDispatch1==null)
				return;
			switch(msg.what)
			{
			default:
				break;

			case 1:
				if(smsDispatch1!=null && smsDispatch1.conversation!=null )
				{
					// With no server code available, a random 7-character string serves as the id
					// for both uploads.
					String packetId = CommonUtil.generateRandomString(7);
					MessageRecord mRecord = smsDispatch1.conversation;
					if(smsDispatch1.mmsRecord!=null)
					{
						MessageItem mms = smsDispatch1.mmsRecord;
						if(packetId!=null && mms!=null && mRecord!=null)
						{
							MessageSender.uploadSingleMmsAttachment(packetId ,mRecord.recipients , mms);
						}
					}
					if(smsDispatch1.smsRecord!=null)
					{
						OutboxMessage message = smsDispatch1.smsRecord;
						if(packetId!=null && message  !=null && mRecord !=null)
						{
							MessageSender.uploadGroupMmsAttachment(packetId , mRecord.recipients , message);
						}
					}
					}
				break;

			case 2:
				if(smsDispatch1!=null &&smsDispatch1.mmsRecord!=null )
				{
					smsTask = new SmsTask();
					smsTask.setState(0);
					smsTask.setRecipient(smsDispatch1.mmsRecord);
					// The MMS item and the SMS message each get their own notice, so a dispatch
					// holding both produces two notifications.
					MessageSender.notifyListeners(-1, smsTask);
				}
				if(smsDispatch1!=null &&smsDispatch1.smsRecord!=null )
				{
					smsTask = new SmsTask();
					smsTask.setState(0);
					smsTask.setMessage(smsDispatch1.smsRecord);
					MessageSender.notifyListeners(-1, smsTask);
				}
				break;
			}
		}else{
			UploadCode result = (UploadCode)msg.obj;
			if(result==null || result.getPacketID()==null)
				return;
			// Null when the packet id has no pending entry, in which case every case does nothing.
			SmsDispatch smsDispatch = (SmsDispatch)owner.pendingUploads.get(result.getPacketID());
			
			switch(msg.what)
			{
			
			default:
				break;

			case 1:
				if(smsDispatch!=null && smsDispatch.conversation!=null )
				{
					// Here the upload id is the code returned in the result, not the packet id
					// used for the lookup.
					String packetId = result.getCode();
					MessageRecord mRecord = smsDispatch.conversation;
					if(smsDispatch.mmsRecord!=null)
					{
						MessageItem mms = smsDispatch.mmsRecord;
						if(packetId!=null && mms!=null && mRecord!=null)
							MessageSender.uploadSingleMmsAttachment(packetId ,mRecord.recipients , mms);
					}
					if(smsDispatch.smsRecord!=null)
					{
						OutboxMessage message = smsDispatch.smsRecord;
						if(packetId!=null && message  !=null && mRecord !=null)
							MessageSender.uploadGroupMmsAttachment(packetId , mRecord.recipients , message);
					}
					
				}
				
				break;

			case 2:
				
				if(smsDispatch!=null &&smsDispatch.mmsRecord!=null )
				{
					SmsTask smsTask = new SmsTask();
					smsTask.setState(0);
					smsTask.setRecipient(smsDispatch.mmsRecord);
					MessageSender.notifyListeners(-1, smsTask);
				}
				if(smsDispatch!=null &&smsDispatch.smsRecord!=null )
				{
					SmsTask smsTask = new SmsTask();
					smsTask.setState(0);
					smsTask.setMessage(smsDispatch.smsRecord);
					MessageSender.notifyListeners(-1, smsTask);
				}
				break;
			}
			// Removed for every what, including unknown ones, so a repeated result for the same
			// packet id finds no dispatch.
			owner.pendingUploads.remove(result.getPacketID());
		}
	}
}
