package com.huawei.hotalk.iflayer.sms.broadcast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorvitro.android.core.NetException;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.PacketCallback;
import com.huawei.hotalk.iflayer.PacketResponse;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.sms.SmsTask;
import com.huawei.hotalk.iflayer.sms.SmsSender;
import com.huawei.hotalk.iflayer.sms.mms.MmsDownloadRequest;
import com.huawei.hotalk.iflayer.sms.mms.MmsReceiveRequest;
import com.huawei.hotalk.iflayer.sms.mms.MmsTaskQueue;
import com.huawei.hotalk.iflayer.sms.mms.MmsUploadRequest;
import com.huawei.hotalk.iflayer.sms.mms.SmsDispatch;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.welvelix.com.solnora.packet.UploadCode;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.ReSendMsgManager;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import lib.mms.pdu.codec.text.value.EncodedText;

/**
 * 广播管理者， 单例模式
 *
 */
public final class MessageSender implements PacketCallback, SmsSender {
    /**
     * Created when the class loads, so the constructor runs at that point. The upload file thread
     * and the connection manager's context must already be available then.
     */
    private static MessageSender instance = new MessageSender(); 
                                    // the only instance
    
    /** the sms sent listener list. */
    static ArrayList listeners = null;
    
    // You can transmit information with this object
    volatile Handler handler; 
    
    /**
     * handles the results of the upload code requests.
     */
    private UploadResultHandler messageHandler = null;
    
    /**
     * mUploadPacketMap.
     * key is packetId.
     * value is SmsDispatch.
     */
    HashMap pendingUploads = null;
    
    /**
     * urls of the mms that are being received.
     */
    private volatile ArrayList receivingUrls = new ArrayList();
    Context context = null;
    
    
    
    
    /**
     * Return the only object of MessageSender
     * 
     * @return MessageSender
     */
    public static MessageSender getInstance() {
        if (instance == null) {
            instance = new MessageSender();
        }
        
        return instance;
    }
    
    
    /**
     * The fields are assigned before the worker thread starts, so the thread sees the handler, the
     * pending map and the context already set.
     */
    public MessageSender() {
        messageHandler = new UploadResultHandler(this, 
                SolnoraService.getUploadFileThread().getLooper());
        
        pendingUploads = new HashMap();
        context = XmppConnectionManager.getInstance().getContext();
        
        
        
        workerThread.start();
        // the worker sets the handler once its looper is prepared; the first caller may send at once
        while (handler == null && workerThread.isAlive()) {
            Thread.yield();
        }
    }
    
    
    /**
     * Field initializers run before the constructor body, so this thread already exists when the
     * constructor calls start().
     */
    private Thread workerThread = new BroadcastSender(MessageSender.this);
    
    
    /**
     * Registers a callback for the results.
     * 
     * @param object callback that implment the listener.
     * @return always 0
     */
    @Override
    public int sendRequest(ResultCallback object) {
        // The list is created on the first registration. cancelRequest does nothing until then.
        if (listeners == null) {
            listeners = new ArrayList();
        }
        
        synchronized (listeners) {
            listeners.add(object);
        }
        
        return 0;
    }
    
    


    /**
     * Sends the message to all the recipients of msgObject.
     *
     * @param msgItem pay attention to the params below:<br>
     *      protocol.<br>
     *      content.<br></br>
     * @param msgObject pay attention to the bellow params:<br></br>
     *      smsRecipients.<br></br>
     * @return 0 if the message was dispatched, 1 if no sim card is available,
     *      -2 if a param is invalid.
     */
    @Override
    public int sendSmsMessage(final OutboxMessage msgItem, 
            final MessageRecord msgObject) {
        // Bad arguments return -2 before the SIM is checked, so a missing SIM is only reported for
        // valid input.
        if ((msgItem == null) || (msgObject == null)
                || (msgObject.recipients == null)) {
            Logger
                    .info(
                            "IfMessageImpl",
                            "the param msgItem is null, or msgObject is null, or msgObject.mSmsRcipients is null. and return.");
            return -2;
        }
        
        //check if sim card is available
        TelephonyManager telephoneManager = (TelephonyManager) this.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephoneManager.getSimState();

        // Only an absent or unknown SIM stops the send. Other states, such as locked, carry on.
        if ((simState == TelephonyManager.SIM_STATE_ABSENT)
                    || (simState == TelephonyManager.SIM_STATE_UNKNOWN)) {
            return 1;
        }
        
        
        // the share count, at most 19
        int recipientSize = msgObject.recipients.size();
        String shareContent = null;
        
        // The share count is the recipient count, capped at "19". For example, 5 recipients give
        // "5" and 25 give "19". Only the upload protocols use it.
        if (recipientSize >= 20) {
            shareContent = "19";
        } else {
            shareContent = String.valueOf(recipientSize * 1);
        }
        
        // Protocols 1 and 4 go to the worker thread as a plain send. Protocols 2, 3, 5 and 9 first
        // need an upload code. Any other protocol sends nothing but still returns 0.
        switch (msgItem.mode) {
        case 1:
        case 4:
            BroadcastItem sms = new BroadcastItem(this);
            sms.recipients = msgObject.recipients;
            sms.message = msgItem;

            Message msgToSms = handler.obtainMessage();
            msgToSms.what = 271120;
            msgToSms.obj = sms;
            handler.sendMessage(msgToSms);

            break;

        case 2:
        case 3:
        case 5:
        case 9:
            // get upload url first, this packet will be sent async
            if (!TextUtils.isEmpty(GlobalState.jid)) {
                UploadCode uploadCode = new UploadCode();
                uploadCode.setSharecount(shareContent);
                // The dispatch is stored under the packet id even when sending fails, and before
                // sending, as the answer may come back first. Both the reply and the failure
                // message carry this UploadCode, so either one can be matched back to the message.
                pendingUploads.put(uploadCode.getPacketID(), new SmsDispatch(
                        msgItem, msgObject));
                final int ret = XmppConnectionManager.getInstance()
                        .sendPacketWithResend(uploadCode, -1, false);

                if (ret != 0) {
                    Message msg = new Message();
                    // A what of 2 always carries the UploadCode whose request failed.
                    msg.what = 2;
                    msg.obj = uploadCode;
                    messageHandler.sendMessage(msg);
                }

            } else {
                // Without a user JID no upload code is requested. The dispatch goes straight to
                // the handler as what 1, so the handler must check whether obj is an UploadCode or
                // a SmsDispatch.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = new SmsDispatch(msgItem, msgObject);

                messageHandler.sendMessage(msg);
            }
            break;

        default:
            break;
        }
        
        
        
        return 0;
    }
    
    
    
    
    
    
    /**
     * Passes the reply to an upload code request on to the upload result handler.
     */
    @Override
    public void onResponse(final PacketResponse packetResponse) {
        if ((packetResponse == null) || (packetResponse.getPacket() == null)) {
            return;
        }
        
        Packet packet = packetResponse.getPacket();
        
        // Replies to any other packet type are ignored.
        if (packet instanceof UploadCode) {
            UploadCode uploadCode = (UploadCode) packet;

            int sendStatus = packetResponse.getStatus();

            // Only status 4 with an IQ result type counts as success. Every other combination is
            // passed on as a failure with what 2.
            if ((sendStatus != 4)
                        || (uploadCode.getType() != IQ.Type.RESULT)) {
                Logger
                            .error("john.doe",
                                        "IfMessageImpl --> sendSingleMessage(asyn) - get upload code error");

                Message msg = new Message();
                msg.what = 2;
                msg.obj = uploadCode;
                messageHandler.sendMessage(msg);

            } else {
                Logger.info("IfMessageImpl", "uploadCode:  " + uploadCode);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = uploadCode;
                messageHandler.sendMessage(msg);
            }
        }

    }
    
    
    
    
    
    /**
     * Sends the message to the first recipient, or requests an upload code
     * for the protocols that need an upload.
     * 
     * @param  item the message sent to recipient. pay attention to below params:<p>
     *         content.<p>
     *         protocol.<p>
     * @param msgObject the object. pay attention to the params below:<p>
     *         smsRecipients.<p>
     */
    @Override
    public void sendBroadcast(final MessageItem item, 
                final MessageRecord msgObject) {
        switch (item.protocol) {
        case 1:
        case 4: {
            String content = item.text;
            // Only the first recipient is sent to, so recipients must hold at least one item.
            RecipientItem recipient = (RecipientItem) msgObject.recipients.get(0);
            com.huawei.hotalk.iflayer.sms.sms.SmsSender.getInstance().sendSms(recipient, content);
            break;
        }

        case 2:
        case 3:
        case 5:
        case 9: {
            if (!TextUtils.isEmpty(GlobalState.jid)) {
                UploadCode uploadCode = new UploadCode();
                // This path serves a single message, so the share count is always "1".
                uploadCode.setSharecount("1");
                // kept before sending: the answer may come back before the send call returns
                pendingUploads.put(uploadCode.getPacketID(), new SmsDispatch(item, msgObject));
                final int ret = XmppConnectionManager.getInstance()
                        .sendPacketWithResend(uploadCode, -1, false);
                
                if (ret != 0) {
                    Logger.error("john.doe",
                            "IfMessageImpl --> sendSingleMessage(syn) - get upload code error");

                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = uploadCode;
                    messageHandler.sendMessage(msg);
                }
                
            } else {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = new SmsDispatch(item, msgObject);

                messageHandler.sendMessage(msg);
            }
            break;
        }

        default:
            break;
        }
    }

    
    
    
    
    
    /**
     * cancel the customer's request.
     *@see #sendRequest.
     */
    @Override
    public void cancelRequest(ResultCallback object) {
        // Does nothing if no callback has ever been registered.
        if (listeners == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(object);
        }
    }
    
    

    /**  
     * Queues the download of the message's attachment for the recipients.
     * @param messageItem the message that holds the attachment
     * @param messageRecord holds the recipients.
     */
    @Override
    public void cancelBroadcast(final MessageItem messageItem, 
            final MessageRecord messageRecord) {
        AttachmentRef attach = messageItem.toOutgoing();
        if (attach == null) {
            Logger.info("john.doe", "getMms failed!");
            return;
        } else {
        	MmsDownloadRequest request = new MmsDownloadRequest(messageRecord.recipients, attach);
            MmsTaskQueue.getInstance().add(request);
        }
    }
    
    
    
    

    /**
     * Queues the receiving of the mms at url, unless it is already being received.
     */
    @Override
    public void saveSms(final String url, final Uri destinationUri) {
        if (TextUtils.isEmpty(url)) {
            Logger
                    .info("john.doe",
                            "recieve mms failed! The url can not be null!");
            return;
        }
        
        // A url stays in the list until isSmsSent is called with it. Until then, any new request
        // for that url is dropped with a warning.
        if (receivingUrls.contains(url)) {
            Logger.warn("john.doe", "the location is being received!!");
            
            
            return;
        }
        
        // receive the mms in background
        MmsReceiveRequest request = new MmsReceiveRequest(url, destinationUri);
        MmsTaskQueue.getInstance().add(request);
        // The url is recorded only after its request is queued.
        receivingUrls.add(url);
    }    
    
    
    
    /**
     * Removes the url from the urls that are being received.
     * 
     * @return whether the url was being received
     */
    @Override
    public boolean isSmsSent(String recipientPhone) {
        // The argument is matched against the urls added in saveSms, not against phone numbers.
        boolean ret = receivingUrls.remove(recipientPhone);

        return ret;
    }
    
    
    
    
    
    /**
     * Sends the chat packet still kept under packetId again, for solnoraId. Returns 0 when sent,
     * -2 for a missing argument or a packet no longer kept, -1 before the service is ready, -21
     * when not connected and -22 when not authenticated.
     */
    public int resend(String solnoraId, String packetId) {
        if (TextUtils.isEmpty(solnoraId) || TextUtils.isEmpty(packetId)) {
            return -2;
        }
        if (!GlobalState.serviceReady) {
            return -1;
        }
        XmppConnectionManager connection = XmppConnectionManager.getInstance();
        if (!connection.isConnected()) {
            return -21;
        }
        if (!connection.isAuthenticated2()) {
            return -22;
        }
        Packet packet = ReSendMsgManager.getInstance().getPacket(packetId);
        if (packet == null) {
            return -2;
        }
        return connection.sendPacketWithResend(packet,
                ReSendMsgManager.getInstance().getPacketAction(packetId), true);
    }

    /**
     * Reports the result to every registered callback.
     */
    static void notifyListeners(int result, SmsTask smsResult) {
        // Callbacks run while the list lock is held. A callback that registers or cancels from
        // inside onResult modifies the list during the loop, which throws
        // ConcurrentModificationException.
        if (listeners != null) {
            synchronized (listeners) {
                for (ResultCallback callback : (ArrayList<ResultCallback>) listeners) {
                    callback.onResult(result, smsResult);
                }
            }
        }
    }
    
    
    
    
    
    /**
     * Queues the upload of the attachment of a single message.
     * 
     * @param uploadUrl the url the attachment is uploaded to
     * @param recipients the recipients of the message
     * @param item the message
     */
    static void uploadSingleMmsAttachment(String uploadUrl, ArrayList recipients,
            MessageItem item) {
        Logger.info("IfMessageImpl", "uploadSingleMMSattachment");
        
        String from;
        if (TextUtils.isEmpty(GlobalState.jid)) {
            // A fixed sender address is used when no user JID is set.
            from = "default@messaging.example/client";
        } else {
            from = GlobalState.jid;
        }
        
        // the link sendBySms made for this message (downloadUrl) goes up as its path
        String subject = item.downloadUrl;
        MmsUploadRequest request;
        
        // The protocol selects the fourth request argument: 2 gives 0, 5 gives 1, 3 gives 2 and 9
        // gives 3. Any other protocol queues nothing.
        switch (item.protocol) {
        case 2:
            try {
                request = new MmsUploadRequest(new EncodedText(from),
                        new EncodedText(uploadUrl), new EncodedText(subject), 0, recipients);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
            }
            request.setContent(item.text);
            break;

        case 3: {
            try {
                request = new MmsUploadRequest(new EncodedText(from),
                        new EncodedText(uploadUrl), new EncodedText(subject), 2, recipients);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
            }
            
            // the position is kept as json in the message content
            String position = null;
            // The position is read from the "position" key of the JSON content. For example,
            // {"position":"x"} gives "x". Empty content, malformed JSON, a missing key or a null
            // value all leave it null.
            if ((item.text != null) && (item.text.length() > 0)) {
                try {
                    ExtraJson json = new ExtraJson(item.text);
                    if (json.has("position") && !json.isNull("position")) {
                        position = json.getString("position");
                    }
                } catch (NetException e) {
                    e.printStackTrace();
                }
            }
            
            try {
                // A missing position becomes an empty string, so setPosition always receives a
                // value.
                if (position == null) {
                    position = "";
                    Logger.warn("IfMessageImpl", "the position is null.");
                }
                request.setPosition(new EncodedText(position));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            break;
        }

        case 5:
            try {
                request = new MmsUploadRequest(new EncodedText(from),
                        new EncodedText(uploadUrl), new EncodedText(subject), 1, recipients);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
            }
            request.setContent(item.text);
            break;

        case 9:
            try {
                request = new MmsUploadRequest(new EncodedText(from),
                        new EncodedText(uploadUrl), new EncodedText(subject), 3, recipients);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
            }
            request.setContent(item.text);
            break;

        default:
            request = null;
            break;
        }
        
        if (request != null) {
            request.setMessageId(item.messageId);
            request.setUri(item.contentUri);
            request.setConversationId(item.conversationId);
            // Single messages always use send mode 1 and carry a conversation id, while group
            // messages carry a group id instead.
            request.setSendMode(1);
            if (!TextUtils.isEmpty(item.nickName)) {
                request.setNickName(item.nickName);
            }
            MmsTaskQueue.getInstance().add(request);
        }
    }
    
    
    
    
    
    /**
     * Queues the upload of the attachment of a group message.
     * 
     * @param uploadUrl the url the attachment is uploaded to
     * @param recipients the recipients of the message
     * @param msgItem the message
     */
    static void uploadGroupMmsAttachment(String uploadUrl, ArrayList recipients,
            OutboxMessage msgItem) {
        Logger.info("IfMessageImpl", "uploadGroupMMSattachment");
        
        String from;
        if (TextUtils.isEmpty(GlobalState.jid)) {
            from = "default@messaging.example/client";
        } else {
            from = GlobalState.jid;
        }
        
        String subject = msgItem.downloadUrl;
        MmsUploadRequest request;
        
        switch (msgItem.mode) {
        case 2:
            try {
                request = new MmsUploadRequest(new EncodedText(from),
                        new EncodedText(uploadUrl), new EncodedText(subject), 0, recipients);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
            }
            request.setContent(msgItem.sid);
            break;

        case 3: {
            try {
                request = new MmsUploadRequest(new EncodedText(from),
                        new EncodedText(uploadUrl), new EncodedText(subject), 2, recipients);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
            }
            
            Logger.info("IfMessageImpl", "msgItem.msgContent--->" + msgItem.sid);
            
            // the position is kept as json in the message content
            String position = null;
            if ((msgItem.sid != null) && (msgItem.sid.length() > 0)) {
                try {
                    ExtraJson json = new ExtraJson(msgItem.sid);
                    if (json.has("position") && !json.isNull("position")) {
                        position = json.getString("position");
                    }
                } catch (NetException e) {
                    e.printStackTrace();
                }
            }
            
            try {
                if (position == null) {
                    position = "";
                    Logger.warn("IfMessageImpl", "the position is null.");
                }
                request.setPosition(new EncodedText(position));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            break;
        }

        case 5:
            try {
                request = new MmsUploadRequest(new EncodedText(from),
                        new EncodedText(uploadUrl), new EncodedText(subject), 1, recipients);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
            }
            request.setContent(msgItem.sid);
            break;

        case 9:
            try {
                request = new MmsUploadRequest(new EncodedText(from),
                        new EncodedText(uploadUrl), new EncodedText(subject), 3, recipients);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
            }
            request.setContent(msgItem.sid);
            break;

        default:
            request = null;
            break;
        }
        
        if (request != null) {
            if (!TextUtils.isEmpty(msgItem.tagName)) {
                request.setNickName(msgItem.tagName);
            }
            request.setGroupId(msgItem.groupId);
            request.setMessageId(msgItem.messageId);
            // Group messages use send mode 2 when marked as broadcast and 0 otherwise.
            if (msgItem.held) {
                request.setSendMode(2);
            } else {
                request.setSendMode(0);
            }
            MmsTaskQueue.getInstance().add(request);
        }
    }
}
