/*
 * Background thread that sends a broadcast message as SMS. Through the activity it builds a
 * recipient record from the phone list and the outgoing packet, then has the activity send it. It
 * logs at the start and at the end.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import java.util.ArrayList;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.message.MessageRecord;

final class SendSmsThread extends Thread {
    private BroadcastChatActivity activity;
    private final OutboxMessage packet;
    private final ArrayList phones;

    SendSmsThread(BroadcastChatActivity activity, OutboxMessage packet, ArrayList phones) {
        this.activity = activity;
	    this.packet = packet;
	    this.phones = phones;
    }

   
    public final void run() {
        Logger.log("BroadcastChatActivity", "run new thread and message packetId = " + packet.content + "and phone list size = "
            + phones.size());
        
        MessageRecord record = new MessageRecord();
        // The record returned by buildRecipientRecord replaces the one created just before.
        record = activity.buildRecipientRecord(phones, packet);
        // Sending starts only once the record has been built from the whole phone list.
        activity.sendSmsRecords(packet, record);
        Logger.log("BroadcastChatActivity", "finish send sms !! ");
    }
}
