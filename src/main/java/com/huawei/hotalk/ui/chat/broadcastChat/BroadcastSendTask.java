/*
 * Runs off the UI thread to send one broadcast message: it stamps dateMillis and subtype 1, tags
 * each recipient item with routing values x and y, and appends numbers to the two caller-supplied
 * lists. Group chats, and chats with fromMmsDb set, send every recipient by SMS through
 * buildMessageRecord and sendSmsRecords. Other chats post the message for display with what 202195
 * and save a BroadcastChatItem through BroadcastChatManager. They then pass the solnora list to
 * sendSolnoraMessage, send the SMS list as a held outbox entry, and post the saved item with what
 * 92016. It reads and writes activity fields from this background thread.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Context;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.model.BroadcastChatItem;
import com.huawei.hotalk.logic.model.EmojiItem;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;

/**
 * Background thread that stamps one chat message and splits the broadcast's recipients between SMS
 * and solnora before handing each group to the activity.
 */
final class BroadcastSendTask extends Thread {
    private BroadcastChatActivity activity;
    private final MessageItem chatMessage;
    /**
     * Both lists are appended to and never cleared here, so any number already in one when run
     * starts is sent along with the new ones.
     */
    private final ArrayList<String> smsNumbers;
    private final ArrayList<String> solnoraNumbers;
    private final Context context;

    BroadcastSendTask(BroadcastChatActivity broadcastChatActivity, MessageItem chatMessage, ArrayList<String> smsNumbers, ArrayList<String> solnoraNumbers, Context context) {
        this.activity = broadcastChatActivity;
        this.chatMessage = chatMessage;
        this.smsNumbers = smsNumbers;
        this.solnoraNumbers = solnoraNumbers;
        this.context = context;
    }

    @Override
    public final void run() {
        Logger.log("BroadcastChatActivity", "sendMessage begin time = " + System.currentTimeMillis());
        // This one stamp dates the outbox entries and the saved BroadcastChatItem, so they share a
        // time.
        this.chatMessage.dateMillis = System.currentTimeMillis();
        this.chatMessage.subtype = 1;
        // Group chats and fromMmsDb chats skip the status lookup and route each recipient to SMS,
        // marking it with x and y both 1.
        if ((this.activity.currentChat != null && this.activity.currentChat.isGroup) || this.activity.fromMmsDb) {
            for (int i = 0; i < this.activity.recipientItems.size(); i++) {
                ((EmojiItem) this.activity.recipientItems.get(i)).x = 1;
                ((EmojiItem) this.activity.recipientItems.get(i)).y = 1;
                this.smsNumbers.add(((EmojiItem) this.activity.recipientItems.get(i)).label);
            }
            // With no recipients nothing is sent, and messageRecord keeps its earlier value.
            if (this.smsNumbers != null && this.smsNumbers.size() > 0) {
                // This entry carries chatMessage.peer and is not held, while the other branch's
                // entry has no peer and is held.
                OutboxMessage outboxMessage = new OutboxMessage(this.chatMessage.type, 1, this.chatMessage.protocol, this.chatMessage.text, this.chatMessage.dateMillis, null, this.chatMessage.peer, null, null, null, null);
                outboxMessage.held = false;
                outboxMessage.sender = this.chatMessage.folder;
                MessageRecord record = this.activity.buildMessageRecord(this.smsNumbers, this.chatMessage);
                this.activity.messageRecord = record;
                this.activity.sendSmsRecords(outboxMessage, record);
            }
        } else {
            // When an online query is still pending, what 91954 is posted to arrive 2000 ms later;
            // routing below still uses whatever userCheckStatus holds now.
            if (this.activity.onlineQueryPending) {
                this.activity.uiHandler.sendEmptyMessageDelayed(91954, 2000);
            }
            Logger.log("BroadcastChatActivity", "message displayed and begin to send at time = " + System.currentTimeMillis());
            // Starts at 1 and drops to 0 once any recipient is routed to solnora.
            this.chatMessage.direction = 1;
            // Each item gets x = 6, with y = 0 for solnora and y = 1 for SMS; null items are
            // skipped and join neither list.
            for (int i = 0; i < this.activity.recipientItems.size(); i++) {
                EmojiItem item = (EmojiItem) this.activity.recipientItems.get(i);
                if (item != null) {
                    String normalizeNumber = StringUtil.normalizeNumber(item.label);
                    // The lookup uses the normalized label, but the lists below get the raw label
                    // or text. A stored status of 2 means solnora; any other status means SMS.
                    if (this.activity.userCheckStatus.containsKey(normalizeNumber)) {
                        if (2 == ((Integer) this.activity.userCheckStatus.get(normalizeNumber)).intValue()) {
                            this.chatMessage.direction = 0;
                            item.x = 6;
                            item.y = 0;
                            // Solnora recipients are collected by item.text and SMS recipients by
                            // item.label.
                            this.solnoraNumbers.add(item.text);
                        } else {
                            item.x = 6;
                            item.y = 1;
                            this.smsNumbers.add(item.label);
                        }
                    } else if (!item.visible || 2 != item.index) {
                        item.x = 6;
                        item.y = 1;
                        this.smsNumbers.add(item.label);
                    } else {
                        this.chatMessage.direction = 0;
                        item.x = 6;
                        item.y = 0;
                        this.solnoraNumbers.add(item.text);
                    }
                }
            }
            Message message = new Message();
            // A new packet ID becomes the origin and links the saved item (packetId) and the SMS
            // outbox entry (content) to this one send.
            this.chatMessage.origin = message.getPacketID();
            // The display message is posted before the save and the sends, so the row can appear
            // before any sending finishes.
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(202195, this.chatMessage));
            Logger.log("BroadcastChatActivity", "save message begin time = " + System.currentTimeMillis());
            // The saved item takes recipientItems with their new x and y values and copies media
            // fields from chatMessage: subject, label, timestamp cast to int, folder and number.
            BroadcastChatItem broadcastChatItem = new BroadcastChatItem(this.activity.broadcastId, this.chatMessage.dateMillis, this.chatMessage.text, this.chatMessage.protocol, this.activity.roomName, this.chatMessage.peer, this.activity.recipientItems);
            broadcastChatItem.target = this.activity.broadcastId;
            broadcastChatItem.sendMsgStatus = 1;
            broadcastChatItem.packetId = this.chatMessage.origin;
            broadcastChatItem.mediaId = this.chatMessage.subject;
            broadcastChatItem.mediaUrl = this.chatMessage.label;
            broadcastChatItem.mediaSize = (int) this.chatMessage.timestamp;
            broadcastChatItem.mediaTime = this.chatMessage.folder;
            broadcastChatItem.mediaRemark = this.chatMessage.number;
            // Saving happens before either send, so the item is stored with sendMsgStatus 1 before
            // any send is tried.
            BroadcastChatManager.getInstance(this.context).saveMessageItem(broadcastChatItem);
            Logger.log("BroadcastChatActivity", "send solnora message time = " + System.currentTimeMillis());
            if (this.solnoraNumbers != null && this.solnoraNumbers.size() > 0) {
                // recipients is replaced by the solnora list, so afterwards chatMessage names only
                // those numbers.
                this.chatMessage.recipients = this.solnoraNumbers;
                this.activity.sendSolnoraMessage(this.chatMessage);
            }
            Logger.log("BroadcastChatActivity", "send sms message time = " + System.currentTimeMillis());
            if (this.smsNumbers != null && this.smsNumbers.size() > 0) {
                OutboxMessage outboxMessage = new OutboxMessage(this.chatMessage.type, 1, this.chatMessage.protocol, this.chatMessage.text, this.chatMessage.dateMillis, null, null, null, null, null, null);
                // This entry is held, has the packet ID as its content, and is built through
                // buildRecipientRecord rather than buildMessageRecord.
                outboxMessage.held = true;
                outboxMessage.content = this.chatMessage.origin;
                MessageRecord record = this.activity.buildRecipientRecord(this.smsNumbers, outboxMessage);
                this.activity.sendSmsRecords(outboxMessage, record);
                Logger.log("BroadcastChatActivity", "finish send sms !! ");
            }
            // Posted after both send steps, even when both lists were empty.
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(92016, broadcastChatItem));
        }
    }
}
