/*
 * Handles the sent-result broadcast that SmsSender attaches to outgoing SMS parts, and writes the
 * outcome back to the stored message. The intent's data URI picks the store. An SMS URI goes to
 * SmsFacade. An MMS URI goes to MmsHelper, plus SmsFacade for a companion SMS URI when the
 * mmstextUri extra carries one. A broadcast-chat URI goes to BroadcastChatManager, which also
 * refreshes the chat summary. The outcome is getResultCode compared with Activity.RESULT_OK, and
 * after each update a Message is dispatched through HandlerRegistry so listeners can refresh.
 */
package com.huawei.hotalk.iflayer.sms.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.server.db.BroadcastChatContract;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

/**
 * Receives the sent result of sms and mms messages and updates their status.
 */
public class MsgStateReceiver extends BroadcastReceiver {

    /**
     * Log tag used by the broadcast-chat branch; the other log calls pass the same text as a
     * literal.
     */
    private String TAG = "MsgStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("MsgStateReceiver", "MsgStateReceiver=====================================");
        if (intent != null) {
            SolnoRaPrefs.setContext(context);
            if (intent.getAction().equals("SENT_SMS_ACTION")) {
                String mmstextUri = intent.getStringExtra("mmstextUri");

                Uri data = intent.getData();
                RecipientItem recipientItem = new RecipientItem();
                // The system's result code for the send is kept on the item; only
                // Activity.RESULT_OK counts as success below, and any other code is treated as
                // failure.
                recipientItem.typeCode = this.getResultCode();
                // An empty URI string leaves searchKey null, so none of the branches below match
                // and nothing is updated or dispatched.
                if (data != null && !"".equals(data.toString())) {
                    recipientItem.searchKey = data.toString();
                }

                // normalizedNumber here holds the mmstextUri extra, a URI string rather than a
                // phone number, and stays null when the sender set no extra.
                recipientItem.normalizedNumber = mmstextUri;

                // Both helpers are given the context before their static update methods are
                // called; the getInstance result itself is discarded.
                SmsFacade.getInstance(context);
                MmsHelper.initialize(context);

                // status codes: 2 = sent, 5 = failed
                Message message = null;
                // Branches are tried in order by URI prefix, and a URI matching none of them is
                // ignored without notifying any handler.
                if (recipientItem.searchKey != null
                        && recipientItem.searchKey.startsWith("content://sms")) {
                    Uri smsUri = Uri.parse(recipientItem.searchKey);
                    if (recipientItem.typeCode == Activity.RESULT_OK) {
                        SmsFacade.getStatusForUri(smsUri, 2);
                    } else {
                        SmsFacade.getStatusForUri(smsUri, 5);
                    }

                    // notify the UI of the state change
                    message = new Message();
                    message.what = 32768;
                    message.obj = recipientItem;
                    HandlerRegistry.dispatch(HandlerRegistry.slot21, message);
                } else if (recipientItem.searchKey != null
                        && recipientItem.searchKey.startsWith("content://mms")) {

                    Uri mmsUri = Uri.parse(recipientItem.searchKey);
                    // Without a companion URI only the MMS record gets the status.
                    if (recipientItem.normalizedNumber == null) {

                        if (recipientItem.typeCode == Activity.RESULT_OK) {
                            // modify mms status
                            MmsHelper.updateStatus(mmsUri, 2);
                        } else {
                            // modify mms status
                            MmsHelper.updateStatus(mmsUri, 5);
                        }
                    } else { // send a mms to recipients of group, one mms + many sms

                        // The MMS record and its companion SMS record always receive the same
                        // status value.
                        Uri smsUri = Uri.parse(recipientItem.normalizedNumber);
                        if (recipientItem.typeCode == Activity.RESULT_OK) {
                            // modify mms status
                            MmsHelper.updateStatus(mmsUri, 2);

                            SmsFacade.getStatusForUri(smsUri, 2);
                        } else {
                            // modify mms status
                            MmsHelper.updateStatus(mmsUri, 5);
                            SmsFacade.getStatusForUri(smsUri, 5);
                        }
                    }

                    // notify the UI of the state change
                    message = new Message();
                    message.what = 32768;
                    message.obj = recipientItem;
                    HandlerRegistry.dispatch(HandlerRegistry.slot21, message);

                } else if (recipientItem.searchKey != null
                        && recipientItem.searchKey.startsWith(BroadcastChatContract.CONTENT_URI
                                .toString())) {

                    String broadcastSmsUri = recipientItem.searchKey;
                    // The last path segment is the numeric row id of the broadcast SMS, so a URI
                    // ending in /7/42 gives 42; a non-numeric segment makes parseInt throw.
                    int broadcastSmsContentUri = Integer.parseInt(broadcastSmsUri
                            .substring(broadcastSmsUri.lastIndexOf("/") + 1));
                    Logger.log(TAG,
                            "receive a sms report of broadcastChat. and the sms uri = "
                                    + broadcastSmsUri);
                    // The broadcast id is the text between the content-URI prefix plus its slash
                    // and the last slash, so prefix/7/42 gives 7 and prefix/a/b/42 gives a/b.
                    String broadcastId = broadcastSmsUri.substring(
                            BroadcastChatContract.CONTENT_URI.toString().length() + 1,
                            broadcastSmsUri.lastIndexOf("/"));

                    if (recipientItem.typeCode == Activity.RESULT_OK) {

                        Logger.log(TAG, "send sms success. and the report result == -1.");

                        // Success gives the row status 3; the failure branch below gives it 5.
                        BroadcastChatManager.getInstance(context).updateStatus(
                                broadcastSmsContentUri, 3);

                        int messageCount = BroadcastChatManager.getInstance(context)
                                .getMessageCount(broadcastId);
                        int unreadCount = BroadcastChatManager.getInstance(context).getUnreadCount(
                                broadcastId);

                        // When the chat holds exactly 5 messages and all of them count as unread,
                        // the method returns here, so neither the summary update nor any handler
                        // dispatch happens.
                        if (5 == messageCount && messageCount == unreadCount) {
                            Logger.log("MsgStateReceiver",
                                    "the status is BROADCAST_STATUS_SUCCESS_PART and no need update");
                            return;
                        }

                        // update the message infomation.
                        BroadcastChatManager.getInstance(context).updateMessageBody(messageCount,
                                broadcastId);
                        // The chat status comes from the content of the row just updated together
                        // with the current message count.
                        CommonUtil.setChatStatusWithContext(BroadcastChatManager
                                .getInstance(context).getMessageContent(broadcastSmsContentUri),
                                broadcastId, messageCount, context);

                        // notify the UI of the state change
                        message = new Message();
                        message.what = 32768;
                        message.obj = recipientItem;
                        HandlerRegistry.dispatch(HandlerRegistry.slot21, message);

                        Logger.log(TAG, "set status to ==================ENDED");

                    } else {

                        // Same sequence as the success branch, differing only in status 5 and the
                        // log text.
                        BroadcastChatManager.getInstance(context).updateStatus(
                                broadcastSmsContentUri, 5);
                        int messageCount = BroadcastChatManager.getInstance(context)
                                .getMessageCount(broadcastId);
                        int unreadCount = BroadcastChatManager.getInstance(context).getUnreadCount(
                                broadcastId);

                        if (5 == messageCount && messageCount == unreadCount) {
                            Logger.log("MsgStateReceiver",
                                    "the status is BROADCAST_STATUS_SUCCESS_PART and no need update");
                            return;
                        }

                        // update the message infomation.
                        BroadcastChatManager.getInstance(context).updateMessageBody(messageCount,
                                broadcastId);
                        CommonUtil.setChatStatusWithContext(BroadcastChatManager
                                .getInstance(context).getMessageContent(broadcastSmsContentUri),
                                broadcastId, messageCount, context);

                        // notify the UI of the state change
                        message = new Message();
                        message.what = 32768;
                        message.obj = recipientItem;
                        HandlerRegistry.dispatch(HandlerRegistry.slot21, message);

                        Logger.log("MsgStateReceiver", "set status to ==================FAIL");
                    }

                    // notify the broadcast handler of the state change
                    message = new Message();
                    message.what = 32768;
                    message.obj = recipientItem;
                    // This second dispatch reaches slot24 for either outcome, but only when the
                    // early return above was not taken.
                    HandlerRegistry.dispatch(HandlerRegistry.slot24, message);
                }
            }
        }
    }
}
