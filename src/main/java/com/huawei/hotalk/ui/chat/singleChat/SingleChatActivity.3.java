package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.solnora.R;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.chat.ChatMessageDetailActivity;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.chat.PositionTextLoader;
import com.huawei.hotalk.logic.store.MessageStore;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.iflayer.sms.sender.MmsSender;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.core.log.Logger;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.contact.Callback;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.TimerTask;

/**
 * Chat screen for a single conversation: resends failed messages, keeps the chat list preview for
 * this contact up to date and builds the list rows for position messages.
 */
public class SingleChatActivity extends ChatCommonActivity implements View.OnClickListener, 
View.OnTouchListener, ResultCallback, AvatarListener, Callback{
    
    public SoftReference adapterRef;
    boolean deleteMode;
    MessageHolder chatHelper;
    /**
     * Keyed by a message's dateMillis, so two messages with the same timestamp share one selection
     * state.
     */
    HashMap selectedItems;
    MessageItem lastReceivedMsg;
    MessageItem lastItem;
    MessageItem currentMessage2;
    private final int pictureUriPrefix;
    private final int mapUriPrefix;
    MessageRecord messageList2;
    /**
     * Keyed by smsId; resendMessage puts every resent SMS or MMS here, whatever its direction
     * value.
     */
    HashMap loadedItems;
    
    Instrumentation instrumentation;
    
    TimerTask refreshTask;
    
    public Handler handler2;
    
    /**
     * 重新发送一条消息：普通消息直接重发，短信和彩信重新写入系统库后再发送。
     */
    static void resendMessage(SingleChatActivity activity, MessageItem msg) {
        if (msg == null) {
            Logger.log("SingleChatActivity",
                    "the param for reSendMessage is null. there may be something wrong.");
        } else if (msg.direction == 0) {
            if (msg == null) {
                Logger.log("SingleChatActivity",
                        "the param for reSendSolnoraMessage is null. there may be something wrong.");
            } else {
                // The message is marked as sending (subtype 1), stored and shown before the send
                // call, so the list shows progress while sendMessage runs. Any result other than
                // -1 or -2 leaves it at subtype 1 for later status updates.
                msg.subtype = 1;
                MessageStore.getInstance(activity.getApplicationContext()).updateMessage(msg);
                CommonUtil.updateMessageStatus(msg.sender, msg.mediaType, 1);
                activity.updateLastMessage();
                ((SingleChatAdapter) activity.adapterRef.get()).updateStatus(1, msg.mediaType);
                ((SingleChatAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                int result = SingleChatManager.getInstance().sendMessage(msg);
                if (-1 == result) {
                    // Subtype 5 is what createPositionItemView draws with a resend button, so a
                    // failed send can be retried from the same row.
                    msg.subtype = 5;
                    MessageStore.getInstance(activity.getApplicationContext()).updateMessage(msg);
                    CommonUtil.updateMessageStatus(msg.sender, msg.mediaType, msg.subtype);
                    activity.updateLastMessage();
                    ((SingleChatAdapter) activity.adapterRef.get()).updateMessage(msg);
                    ((SingleChatAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                } else if (-2 == result) {
                    Logger.log("SingleChatActivity",
                            "the param for sendSolnoraMessage is null. there may be something wrong.");
                    msg.subtype = 5;
                    MessageStore.getInstance(activity.getApplicationContext()).updateMessage(msg);
                    CommonUtil.updateMessageStatus(msg.sender, msg.mediaType, msg.subtype);
                    activity.updateLastMessage();
                    ((SingleChatAdapter) activity.adapterRef.get()).updateMessage(msg);
                    ((SingleChatAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                }
            }
        } else {
            // Every direction other than 0 lands here and is marked as sending even if neither
            // branch below sends it, for example a direction of 3.
            msg.subtype = 1;
            MessageStore.getInstance(activity.getApplicationContext());
            MessageStore.markSmsSending(msg.smsId);
            activity.updateLastMessage();
            ((SingleChatAdapter) activity.adapterRef.get()).refreshItem(msg);
            ((SingleChatAdapter) activity.adapterRef.get()).notifyDataSetChanged();
            if (msg.direction == 1) {
                // The content Uri is the SMS prefix followed by the row id. With smsId 42 the
                // result is the prefix plus "42".
                Uri uri = Uri.parse(String.valueOf(GlobalState.smsUriPrefix) + msg.smsId);
                activity.sendSmsMessage(msg.text, uri == null ? null : uri.toString(), null);
            } else if (msg.direction == 2) {
                Uri.parse(String.valueOf(GlobalState.mmsUriPrefix) + msg.smsId);
                // MMS is only sent when there is a non-null first recipient; otherwise the message
                // stays marked as sending.
                if (activity.messageList2 != null && activity.messageList2.recipients != null
                        && activity.messageList2.recipients.size() != 0
                        && (RecipientItem) activity.messageList2.recipients.get(0) != null) {
                    // Each MMS resend gets a new link whose code comes from generateCode(6), so
                    // the resent message does not reuse its old link.
                    String link = "http://m.messenger.example/" + CommonUtil.generateCode(6);
                    msg.subtype = 1;
                    MessageStore.getInstance(activity.getApplicationContext());
                    MessageStore.markSmsSending(msg.smsId);
                    activity.updateLastMessage();
                    ((SingleChatAdapter) activity.adapterRef.get()).refreshItem(msg);
                    ((SingleChatAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                    Uri mmsUri = Uri.parse(String.valueOf(GlobalState.mmsUriPrefix) + msg.smsId);
                    MmsHelper.getInstance(activity);
                    // The message box is updated before sendMms so the stored MMS and the message
                    // passed on point at the same Uri.
                    MmsHelper.updateMessageBox(mmsUri, 4);
                    msg.contentUri = mmsUri != null ? mmsUri.toString() : null;
                    msg.linkUrl = link;
                    MmsSender.getInstance().sendMms(msg, activity.messageList2);
                }
            }
            activity.loadedItems.put(msg.smsId, msg);
        }
    }
    
    static void showMessageDetail(SingleChatActivity activity, MessageItem item) {
        Intent intent = new Intent();
        intent.setClass(activity, ChatMessageDetailActivity.class);
        // The item goes over in a static field, not in the intent, so it must be set before
        // startActivity. A second call replaces it for any detail screen that has not read it yet.
        ChatMessageDetailActivity.message = item;
        activity.startActivity(intent);
    }
    
    /**
     * 刷新聊天列表中联系人的头部消息。
     */
    private void updateConversation(String from){
        ContactItem conv = ChatListManager.getInstance(getApplicationContext()).getChatByAddress(from);
        // With split mode the preview shows the newer of the last received and last sent message.
        // Otherwise it shows currentMessage2.
        if(GlobalState.splitSentReceived)
        {
            if(null == lastReceivedMsg || null == lastItem)
            {
                // With no message at all the preview is cleared: status and weight become -1.
                // signature, name and flags keep their old values.
                if(null == lastReceivedMsg && (null == lastItem))
                {
                    if (conv != null) {
                        conv.avatarUrl = null;
                        conv.status = -1;
                        conv.weight = -1;
                        conv.sortOrder = 1;
                        ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                        // The same notification is sent after every change to the preview. When no
                        // chat entry exists for the address, nothing is written and nothing is
                        // sent.
                        HandlerRegistry.sendEmpty(5, 8801);
                    }
                }else{
                    MessageItem msg = null;
                    if(null == lastReceivedMsg)
                    {
                        msg = lastItem;
                    }else{
                        msg = lastReceivedMsg;
                    }
                    if (conv != null) {
                        // The chat entry fields hold the preview: text goes into avatarUrl, the
                        // timestamp into signature as a decimal string, type into status, sender
                        // into name, protocol into weight and subtype into flags.
                        conv.avatarUrl = msg.text;
                        conv.signature = msg.dateMillis + "";
                        conv.status = msg.type;
                        conv.name = msg.sender;
                        conv.weight = msg.protocol;
                        conv.sortOrder = 1;
                        conv.flags = msg.subtype;
                        ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                        HandlerRegistry.sendEmpty(5, 8801);
                    }
                }
            }else{
                MessageItem lastConversationMsg;
                // When both timestamps are equal, the received message wins.
                if(lastReceivedMsg.dateMillis < lastItem.dateMillis)
                {
                    lastConversationMsg = lastItem;
                }else{
                    lastConversationMsg = lastReceivedMsg;
                }
                if (conv != null) {
                    conv.avatarUrl = lastConversationMsg.text;
                    conv.signature = lastConversationMsg.dateMillis + "";
                    conv.status = lastConversationMsg.type;
                    conv.name = lastConversationMsg.sender;
                    conv.weight = lastConversationMsg.protocol;
                    conv.sortOrder = 1;
                    conv.flags = lastConversationMsg.subtype;
                    ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                    HandlerRegistry.sendEmpty(5, 8801);
                }
            }
        }else{
            if (null != currentMessage2) {
                if (conv != null) {
                    conv.avatarUrl = currentMessage2.text;
                    conv.signature = currentMessage2.dateMillis + "";
                    conv.status = currentMessage2.type;
                    conv.name = currentMessage2.sender;
                    conv.weight = currentMessage2.protocol;
                    conv.sortOrder = 1;
                    conv.flags = currentMessage2.subtype;
                    ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                    HandlerRegistry.sendEmpty(5, 8801);
                }
            }else{
                if(null == currentMessage2)
                {
                    if (conv != null) {
                        conv.avatarUrl = null;
                        conv.status = -1;
                        conv.weight = -1;
                        conv.sortOrder = 1;
                        ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                        HandlerRegistry.sendEmpty(5, 8801);
                    }
                }else{
                    if (conv != null) {
                        conv.avatarUrl = currentMessage2.text;
                        conv.signature = currentMessage2.dateMillis + "";
                        conv.status = currentMessage2.type;
                        conv.name = currentMessage2.sender;
                        conv.weight = currentMessage2.protocol;
                        conv.sortOrder = 1;
                        conv.flags = currentMessage2.subtype;
                        ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                        HandlerRegistry.sendEmpty(5, 8801);
                    }
                }
            }
        }
    }
    /**
     * Saves the message for the single recipient and returns its Uri.
     *
     * @param message
     * @return Uri, or null if there is not exactly one recipient
     */
    private Uri buildSmsUri(String message) {
        if (messageList2 == null || messageList2.recipients == null || messageList2.recipients.size() == 0) {
            return null;
        }
        Uri uri = null;
        SmsFacade.getInstance(getApplicationContext());
        long date = System.currentTimeMillis();

        // Only one recipient is handled. With two or more, nothing is saved and null is returned.
        if (messageList2.recipients.size() == 1) {
            try {
                RecipientItem rientfrom = (RecipientItem) messageList2.recipients.get(0);
                // A recipient with a null number also gives null. Callers must handle a null Uri.
                if (rientfrom != null && rientfrom.number != null) {
                    uri = SmsFacade.saveMessage(null, rientfrom.number.toString(), message, 6, date);
                }
            } catch (IllegalArgumentException e) {
                // A rejected save shows a toast and returns null instead of throwing.
                Toast.makeText(context, R.string.sms_module_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
        return uri;
    }
    
    /**
     * Returns null unless mi.type is 0 (received, left layout) or 1 (sent, right layout). It also
     * returns null when the content has no "position" value, or when that value has fewer than two
     * comma-separated parts.
     */
    private View createPositionItemView(MessageItem mi) {
        Logger.log("SingleChatActivity", "in getPosView. and mi.packetId = "+mi.origin+", mi.solnoraId = "+mi.sender+", mi.msgStatus = "+mi.type+", mi.id = "+mi.mediaType);
        View item = null;
        if (mi.type == 0) {
            item = LayoutInflater.from(this).inflate(
                    R.layout.chat_map_left_item_single, null,
                    false);

            //左边位置视图
            final TextView map_left_showshp = (TextView) item.findViewById(R.id.map_left_showshp);
            if (!isSameDay(mi, lastReceivedMsg)) {
                final TextView txtTime = (TextView) item
                        .findViewById(R.id.chat_time_text);
                if (txtTime.getVisibility() == View.VISIBLE){
                    // INVISIBLE rather than GONE, so the bubble keeps its height when the time is
                    // hidden.
                    txtTime.setVisibility(View.INVISIBLE);
                }
            }
            
            if (mi.subtype == 0 || 2 == mi.subtype) {
                handler2.sendMessage(handler2.obtainMessage(221930, mi));
            }
            // Selection is looked up by timestamp, matching how selectedItems is keyed.
            if (selectedItems.containsKey(mi.dateMillis)) {
                map_left_showshp.setBackgroundResource(R.drawable.chat_choose_receive_transparent_sc_on);
            }

        } else if (mi.type == 1) {
            item = LayoutInflater.from(this).inflate(
                    R.layout.chat_map_right_item_single, null,
                    false);
            // 右边位置视图
            final TextView txtState = (TextView) item
                    .findViewById(R.id.chat_state);
            txtState.setTextSize(GlobalState.smallTextSize);

            final TextView txtTime = (TextView) item
                    .findViewById(R.id.chat_time_text);
            final LinearLayout time_layout = (LinearLayout) item
                    .findViewById(R.id.chat_time_layout);
            final ImageView img_type = (ImageView) item
                    .findViewById(R.id.chat_message_type);

            final TextView map_right_showshp = (TextView) item.findViewById(R.id.map_right_showshp);
            
            // The type icon is only shown for directions 1 and 2, the SMS and MMS cases in
            // resendMessage.
            if (1 != mi.direction && 2 != mi.direction) {
                img_type.setVisibility(View.GONE);
            } else {
                img_type.setVisibility(View.VISIBLE);
            }

            // While sending (subtype 1), the progress bar replaces the time and state row.
            if (mi.subtype == 1) {
                time_layout.setVisibility(View.INVISIBLE);
                ProgressBar progresss = (ProgressBar) item.findViewById(R.id.chat_pic_progress);
                progresss.setVisibility(View.VISIBLE);
            }
            // 消息状态为已发送时
            if (mi.subtype == 3) {
            	// The sent, delivered and read states are only written when isSameDay with
            	// lastItem holds; otherwise the time row is hidden.
            	if (!isSameDay(mi, lastItem)) {
                    if (time_layout.getVisibility() == View.VISIBLE) {
                        time_layout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    txtState.setText(R.string.chat_body_sended);
                    time_layout.setVisibility(View.VISIBLE);
                    txtTime.setVisibility(View.VISIBLE);
                    txtState.setVisibility(View.VISIBLE);
                }
            } else if (mi.subtype == 2) {
                if (!isSameDay(mi, lastItem)) {
                    if (time_layout.getVisibility() == View.VISIBLE) {
                        time_layout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    txtState.setText(R.string.chat_body_delivered);
                    time_layout.setVisibility(View.VISIBLE);
                    txtTime.setVisibility(View.VISIBLE);
                    txtState.setVisibility(View.VISIBLE);
                }
            } else if (mi.subtype == 4) {
                if (!isSameDay(mi, lastItem)) {
                    if (time_layout.getVisibility() == View.VISIBLE) {
                        time_layout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    txtState.setText(R.string.chat_body_readed);
                    time_layout.setVisibility(View.VISIBLE);
                    txtTime.setVisibility(View.VISIBLE);
                    txtState.setVisibility(View.VISIBLE);
                }

            } else if (mi.subtype == 5) {
                time_layout.setVisibility(View.INVISIBLE);
                ImageAlternateButton resendbtn = (ImageAlternateButton) item
                        .findViewById(R.id.chat_message_repeat_btn);
                resendbtn.setVisibility(View.VISIBLE);
                // 重新发送消息
                resendbtn
                        .setOnClickListener(new PrimaryAlternateButtonListener(
                                this, resendbtn, mi));
            }else if (mi.subtype == 6) {//向服务器发送信息
                time_layout.setVisibility(View.VISIBLE);
                txtState.setVisibility(View.VISIBLE);
                txtState.setText(R.string.chat_detail_waitting);
            }
            
            if (selectedItems.containsKey(mi.dateMillis)) {
            	map_right_showshp.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
            }
        }

        final ImageView pv_map = (ImageView) item
                .findViewById(R.id.chat_body_pic);
        final TextView txtTime = (TextView) item
                .findViewById(R.id.chat_time_text);
        txtTime.setTextSize(GlobalState.smallTextSize);
        txtTime.setText(CommonUtil.formatTimeOfDay(mi.dateMillis));

        final TextView map_txt = (TextView) item
                .findViewById(R.id.chat_map_txt);
        
        String position = null;
        String positionText = null;
        if (null != mi.text && mi.text.length() > 0) {
            try {
                final ExtraJson msgContentJson = new ExtraJson(mi.text);
                if (msgContentJson.has("position") && !msgContentJson.isNull("position")) {
                    position = msgContentJson.getString("position");
                }

                if (msgContentJson.has("positionText") && !msgContentJson.isNull("positionText")) {
                    positionText = msgContentJson.getString("positionText");
                }
            } catch (NetException ne) {
                ne.printStackTrace();
            }
        }
        
        if (null != position) {
            String[] posDf2 = position.split(",");
            if (null == posDf2 || 2 > posDf2.length) {
                Logger.log("SingleChatActivity", "sendPositionMsg error, the param of postion is error.");
                return null;
            }
            
            String filename = null;
           
            final RelativeLayout pd = (RelativeLayout) item.findViewById(R.id.chat_pic_progress_layout);
            // A local image in mi.peer takes priority over the cached or downloaded map thumbnail.
            if (null != mi.peer && new File(mi.peer).exists()) {
                Bitmap bitmap = CommonUtil.loadScaledBitmap(mi.peer, 280);
                pv_map.setBackgroundDrawable(new BitmapDrawable(bitmap));
            } else {
                filename = CommonUtil.getCachedAvatarPath(posDf2[0], posDf2[1]);
                if("".equals(filename) && CommonUtil.hasMessageText(mi) 
                        && CommonUtil.isExternalStorageMounted()
                        && XmppConnectionManager.getInstance().isConnected())
                {
                    // retryCount makes sure only one download request is made per message across
                    // rebinds of the row. It is set before the call, and reset to 0 when the call
                    // fails with -1 or -2, so the next bind can try again.
                    if (mi.retryCount == 0) {
                        CommonUtil.createDirectory(AppConstants.mapDir);
                        pd.setVisibility(View.VISIBLE);
                        Logger.log("downloadFile", "begin downloadFile~~ item.cid=" + 
                                 mi.target + " item.mediaUrl: " + mi.label);
                        mi.retryCount = 1; 
                        mi.requestCode = 7;
                        int result = SingleChatManager.getInstance().downloadFile(mi);
                        if(-2 == result || -1 == result)
                        {
                            mi.retryCount = 0;
                        }
                    }
                }else if(!CommonUtil.isExternalStorageMounted()){
                    pd.setVisibility(View.VISIBLE);
                    ImageView icon = (ImageView)item.findViewById(R.id.chat_nosdcard_imgage);
                    icon.setVisibility(View.VISIBLE);
                    if(mi.type == 1){
                        final LinearLayout time_layout = (LinearLayout) item.findViewById(R.id.chat_time_layout);
                        time_layout.setVisibility(View.INVISIBLE);
                    }else{
                        txtTime.setVisibility(View.INVISIBLE);
                    }
                }else if(CommonUtil.hasMessageText(mi) && "".equals(filename)){
                    XmppConnectionManager.getInstance().isConnected();
                }else{
                    pd.setVisibility(View.VISIBLE);
                    Logger.log("SingleChatActivity", "in getPosView before calling getMapThumb. and mi.packetId = "+mi.origin+", mi.solnoraId = "+mi.sender+", mi.msgStatus = "+mi.type+", mi.id = "+mi.mediaType);
                    getMapThumb(item, mi, this);
                }
            }
            
            // In delete mode a tap toggles selection instead of opening the location, and no
            // long-click handlers are bound.
            if (deleteMode) {
                // 以下方法主要处理多选模式下,单击进行选中，非选中状态，
                pv_map.setOnClickListener(new MultiSelectToggleClickListener(
                        this, mi));
            } else {
                if (null != position) {
                    // The listener gets position before it is reformatted below; replace returns a
                    // new string, so this copy stays in plain "lat,lon" form.
                    pv_map.setOnClickListener(new LocationOpenClickListener(
                            this, posDf2, position, mi));
                }
            }
            
            // When the content has a "positionText" key with no usable value, the raw coordinates
            // are shown. When there is no key at all, PositionTextLoader is started to fill the
            // text in later.
            if (null != positionText && positionText.length() > 0) {
                map_txt.setText(positionText);
            } else if (null != mi.text && -1 < mi.text.indexOf("positionText")) {
                // Every comma becomes "N,": "39.9,116.4" is shown as "39.9N,116.4E". A third part
                // would also get an N.
                position = position.replace(",", "N,");
                map_txt.setText(position + "E");
            } else if (null != mi.text && -1 == mi.text.indexOf("positionText")) {
                final PositionTextLoader ptl = new PositionTextLoader(this, mi);
                ptl.start();
            }

            if (!deleteMode) {
                bindLongClickListener(item, mi, pv_map, 3);
                bindLongClickListener(item, mi, map_txt, 3);
            }

            // The tag holds mediaType boxed as an Integer; code reading the tag gets that value,
            // not a position.
            item.setTag(Integer.valueOf(mi.mediaType));

        } else {
            return null;
        }

        return item;
    }

    
}
