/*
 * Declares the SMS operations the rest of the code depends on: registering and cancelling result
 * callbacks, sending or broadcasting a message tied to its conversation record, saving an SMS
 * under a Uri, and checking by packet id whether an SMS was sent.
 */
package com.huawei.hotalk.iflayer.sms;

import android.net.Uri;

import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.message.MessageRecord;

public  interface SmsSender {
	abstract int  sendRequest(ResultCallback callback);
	abstract void cancelRequest(ResultCallback callback);
	abstract int sendSmsMessage(OutboxMessage outboxMessage,MessageRecord record);
	abstract void sendBroadcast(MessageItem messageItem,MessageRecord record);
	abstract void cancelBroadcast(MessageItem messageItem,MessageRecord record);
	abstract void saveSms(String content,Uri messageUri);
	abstract boolean isSmsSent(String packetId);
}
