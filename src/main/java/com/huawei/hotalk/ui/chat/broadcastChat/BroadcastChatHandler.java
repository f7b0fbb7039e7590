/*
 * Handles UI-thread events for the broadcast chat screen by switching on message.what and applying
 * each one to the owning activity's views, its message adapter and the broadcast message store.
 * Sent, delivered, display and failure events end in code 202174, which reads the current status
 * for a packet id from BroadcastChatManager, writes it back, and updates the matching adapter row.
 * Code 110 scrolls the list and is queued after reloads, resizes and appends. Before using
 * adapterRef, which is a SoftReference, most branches call activity.ensureAdapter(). Inputs such
 * as recordSeconds, cameraUri, latitude and longitude arrive through activity fields, not
 * message.obj.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.view.View;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.BroadcastChatItem;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.server.db.BroadcastChatContract;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.CommonUtil;

import java.lang.ref.SoftReference;

/**
 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread that
 * creates it and runs every case on that thread.
 */
final class BroadcastChatHandler extends Handler
{
  final BroadcastChatActivity activity;

  BroadcastChatHandler(BroadcastChatActivity broadcastchatactivity)
  {
    super();
    activity = broadcastchatactivity;
  }

  @Override
  public final void handleMessage(Message message)
  {
    // i is only the loop index for the phone list in case 190998; found stays 1 unless case 202195
    // finds no row with the same origin.
    int i = 0;
    int found = 1;
    String path = null;
    // A null message is ignored before anything else runs.
    if (message == null)
      return;
    super.handleMessage(message);
    Context context = activity.getApplicationContext();
    switch (message.what)
    {
    // Delivered (102), display (103) and sent (124) notices carry a packet id String and are
    // re-posted as 202174, so the status refresh is done in one place.
    case 102:
      Logger.debug("BroadcastChatActivity", "receive delivered status from service.");
      sendMessage(obtainMessage(202174, (String)message.obj));
      break;

    case 103:
      Logger.debug("BroadcastChatActivity", "receive display status from service.");
      sendMessage(obtainMessage(202174, (String)message.obj));
      break;

    case 110: // 'n'
      Logger.debug("BroadcastChatActivity", "FusionCode.SCROLLTOBOTTOM time = " + System.currentTimeMillis());
      activity.ensureAdapter();
      // Scrolls only when an adapter exists and has at least one row, using the row count as the
      // target position.
      if (activity.chatListView != null && activity.adapterRef != null && ((ChatMessageAdapter)activity.adapterRef.get()).getCount() > 0)
        activity.chatListView.setSelection(((ChatMessageAdapter)activity.adapterRef.get()).getCount());
      break;

    case 116:
      activity.showVoiceAnimation();
      break;

    case 117:
      // Reloads the list for this broadcast and recipient thread. With no adapter yet, one is
      // built and the list always scrolls. Otherwise the new list is swapped in, and the list
      // scrolls only if the row count changed while the user was at the bottom: 20 rows before and
      // 21 after with atListBottom true queues 110.
      activity.messageList = BroadcastChatManager.getInstance(activity.getApplicationContext()).getMessages(activity.broadcastId, activity.recipientThreadId);
      if (activity.adapterRef == null)
      {
        activity.adapterRef = new SoftReference<>(new ChatMessageAdapter(activity, activity, activity.messageList));
        activity.chatListView.setAdapter((ListAdapter)activity.adapterRef.get());
        ((ChatMessageAdapter)activity.adapterRef.get()).notifyDataSetChanged();
        activity.uiHandler.sendEmptyMessage(110);
      }
      else if (activity.messageList != null)
      {
        int count = ((ChatMessageAdapter)activity.adapterRef.get()).getCount();
        ((ChatMessageAdapter)activity.adapterRef.get()).messages = activity.messageList;
        ((ChatMessageAdapter)activity.adapterRef.get()).refreshLatestMessage();
        ((ChatMessageAdapter)activity.adapterRef.get()).notifyDataSetChanged();
        if (count != activity.messageList.size() && activity.atListBottom)
          activity.uiHandler.sendEmptyMessage(110);
      }
      // The pending item is cleared only when its time matches the recorded positive
      // timeStamp. This means the reloaded list is taken to contain that send.
      if (0L < activity.timeStamp && activity.messageRecord != null && activity.timeStamp == activity.messageRecord.timestamp)
      {
        activity.timeStamp = 0L;
      }
      // Each of the four page indicators loses its background only if it exists, and the title is
      // then redrawn from chatName.
      if (activity.pageIndicator1 != null)
        activity.pageIndicator1.setBackgroundDrawable(null);
      if (activity.pageIndicator2 != null)
        activity.pageIndicator2.setBackgroundDrawable(null);
      if (activity.pageIndicator3 != null)
        activity.pageIndicator3.setBackgroundDrawable(null);
      if (activity.pageIndicator4 != null)
        activity.pageIndicator4.setBackgroundDrawable(null);
      activity.updateTitle(null, activity.chatName);
      break;

    case 120:
      activity.hideAnimatedLayout(activity.animAlertLayout);
      break;

    case 123:
    {
      // Marks the item's origin with content status 5 in the store, then refreshes that row
      // through 202174.
      MessageItem messageitem = (MessageItem)message.obj;
      if (messageitem != null)
      {
        BroadcastChatManager.getInstance(context).updateMessageContent(5, messageitem.origin);
        sendMessage(obtainMessage(202174, messageitem.origin));
      }
      break;
    }

    case 124:
      Logger.debug("BroadcastChatActivity", "receive sent status from service.");
      sendMessage(obtainMessage(202174, (String)message.obj));
      break;

    case 135:
      // obj must be an Integer count, placed between two string resources to form the countdown
      // text.
      if (activity.animAlertLayout != null)
      {
        ((TextView)activity.animAlertLayout.findViewById(R.id.chat_voice_text)).setText(new StringBuilder(String.valueOf(activity.getString(R.string.cound_down_have))).append((Integer)message.obj).append(activity.getString(R.string.second_to_finish)).toString());
        activity.animAlertLayout.invalidate();
      }
      break;

    case 136:
      if (activity.animAlertLayout != null)
      {
        ImageView bchatimageview = (ImageView)activity.animAlertLayout.findViewById(R.id.chat_record_ani);
        bchatimageview.setImageResource(R.drawable.icon_voice_chat_mic);
        int level = (Integer)message.obj;
        // Maps the recording level to image alpha: 0 gives 25, 1 gives 51, 2 gives 102, 3 gives
        // 153, 4 gives 204. Any other value, negatives included, gives 255.
        if (level == 0)
          bchatimageview.setAlpha(25);
        else if (level == 1)
          bchatimageview.setAlpha(51);
        else if (level == 2)
          bchatimageview.setAlpha(102);
        else if (level == 3)
          bchatimageview.setAlpha(153);
        else if (level == 4)
          bchatimageview.setAlpha(204);
        else
          bchatimageview.setAlpha(255);
        activity.animAlertLayout.invalidate();
      }
      break;

    case 144:
    {
      // obj must be a Boolean, because unboxing a null throws NullPointerException. A scroll to
      // the bottom follows every resize.
      boolean resized = (Boolean)message.obj;
      activity.onLayoutResized(resized);
      activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
      Logger.debug("BroadcastChatActivity", "LAYOUT_RESIZING.... SCROLLTOBOTTOM");
      break;
    }

    case 158:
    {
      MessageItem messageitem = (MessageItem)message.obj;
      if (messageitem != null)
        activity.dispatchMessage(messageitem);
      break;
    }

    case 160:
      // Switches the input area to text mode for the given HotMessage. The enter-send button and
      // the voice layout are hidden and lose their listeners, the send button and text box are
      // shown, the text box is filled, and the cursor goes to the end. msgContent must be non-null
      // because its length is read.
      activity.hotMessage = (HotMessage)message.obj;
      activity.enterSendButton.setVisibility(View.GONE);
      activity.enterSendButton.setOnClickListener(null);
      activity.sendButton.setVisibility(View.VISIBLE);
      activity.sendButton.setOnClickListener(activity);
      activity.multiTextLayout.setVisibility(View.VISIBLE);
      activity.speakAndTextLayout.setVisibility(View.GONE);
      activity.speakAndTextLayout.setOnClickListener(null);
      activity.chatBodyInput.setVisibility(View.VISIBLE);
      activity.chatBodyInput.setOnClickListener(activity);
      activity.chatBodyInput.setText(activity.hotMessage.msgContent);
      int length = activity.hotMessage.msgContent.length();
      activity.chatBodyInput.setSelection(length);
      // The focus task runs 500 ms later, after the visibility changes above have been applied.
      activity.uiHandler.postDelayed(new EditTextFocusTask(this), 500L);
      break;

    case 10029:
      Toast.makeText(activity, R.string.chat_recorder_error, Toast.LENGTH_SHORT).show();
      break;

    case 12222:
      activity.toggleInputMethod(false, true);
      break;

    case 12345: // '30'
    {
      Logger.debug("BroadcastChatActivity", "--------->>\u83b7\u53d6\u4e0a\u4f20\u7801\u9519\u8bef\uff01\uff01\uff01\uff01");
      // obj may be a MessageItem or an OutboxMessage. Anything else, or null, changes nothing.
      Object item = message.obj;
      if (item != null)
      {
        if (item instanceof MessageItem)
        {
          MessageItem messageitem = (MessageItem)item;
          if (messageitem != null)
          {
            // Status 5 is stored on the item and in the store's summary for its origin, and the
            // row is refreshed through 202174.
            messageitem.subtype = 5;
            BroadcastChatManager.getInstance(context).updateMessageSummary(messageitem.subtype, messageitem.origin);
            sendMessage(obtainMessage(202174, messageitem.origin));
          }
          break;
        }
        if (item instanceof OutboxMessage)
        {
          OutboxMessage outboxmessage = (OutboxMessage)item;
          // For group chats or threads read from the MMS database, the status is read back from
          // the system provider. The URI prefix selects MMS or SMS, and the adapter row is updated
          // with 2 as the third argument for MMS and 1 for SMS. Other chats take the summary path
          // below.
          if (activity.currentChat != null && activity.currentChat.isGroup || activity.fromMmsDb)
          {
            if (outboxmessage != null && outboxmessage.recipient != null && (activity.currentChat != null && activity.currentChat.isGroup || activity.fromMmsDb))
            {
              activity.ensureAdapter();
              int status = -1;
              if (outboxmessage.recipient.startsWith(GlobalState.mmsUri))
              {
                MmsHelper.getInstance(activity.getApplicationContext());
                MmsHelper.setStatusForUri(Uri.parse(outboxmessage.recipient), 5);
                MmsHelper.getInstance(activity.getApplicationContext());
                AttachmentRef attachmentref = MmsHelper.getInfoForUri(Uri.parse(outboxmessage.recipient));
                int mmsStatus;
                // mmsStatus falls back to -1 when no attachment info is found, but the row is only
                // updated when attachmentref is non-null.
                if (attachmentref != null)
                {
                  BroadcastChatManager.getInstance(activity);
                  mmsStatus = BroadcastChatManager.convertStatus(attachmentref);
                }
                else
                {
                  mmsStatus = -1;
                }
                // A recipient matching neither prefix updates no row, but the adapter is still
                // notified.
                if (attachmentref != null)
                  ((ChatMessageAdapter)activity.adapterRef.get()).updateMessageStatusByIds(mmsStatus, attachmentref.id, 2);
              }
              else if (outboxmessage.recipient.startsWith(GlobalState.smsUri))
              {
                SmsFacade.getInstance(activity.getApplicationContext());
                SmsFacade.getStatusForUri(Uri.parse(outboxmessage.recipient), 5);
                SmsFacade.getInstance(activity.getApplicationContext());
                SmsRecord smsrecord = SmsFacade.getInfoForUri(Uri.parse(outboxmessage.recipient));
                if (smsrecord != null)
                {
                  BroadcastChatManager.getInstance(activity);
                  status = BroadcastChatManager.convertSmsType(smsrecord);
                }
                if (smsrecord != null)
                  ((ChatMessageAdapter)activity.adapterRef.get()).updateMessageStatusByIds(status, smsrecord.index, 1);
              }
              ((ChatMessageAdapter)activity.adapterRef.get()).notifyDataSetChanged();
            }
            break;
          }
          // Outside group and MMS-database chats, the outbox content string serves as the packet
          // id: channel is set to 5, the summary is updated, and the row is refreshed.
          OutboxMessage outboxmessage1 = (OutboxMessage)message.obj;
          if (outboxmessage1 != null)
          {
            outboxmessage1.channel = 5;
            BroadcastChatManager.getInstance(context).updateMessageSummary(outboxmessage1.channel, outboxmessage1.content);
            sendMessage(obtainMessage(202174, outboxmessage1.content));
          }
        }
      }
      break;
    }

    case 32768:
    {
      new RecipientItem();
      RecipientItem rec = (RecipientItem)message.obj;
      String uri = rec.searchKey;
      if (activity.fromMmsDb && uri != null)
      {
        activity.ensureAdapter();
        if (uri.startsWith("content://sms"))
        {
          SmsFacade.getInstance(activity);
          SmsRecord smsrecord = SmsFacade.getInfoForUri(Uri.parse(uri));
          if (smsrecord != null)
          {
            BroadcastChatManager.getInstance(activity);
            int status = BroadcastChatManager.convertSmsType(smsrecord);
            ((ChatMessageAdapter)activity.adapterRef.get()).updateMessageStatusByIds(status, smsrecord.index, 1);
          }
        }
        else if (uri.startsWith("content://mms"))
        {
          MmsHelper.getInstance(activity);
          AttachmentRef attachmentref = MmsHelper.getInfoForUri(Uri.parse(uri));
          if (attachmentref != null)
          {
            BroadcastChatManager.getInstance(activity);
            int status = BroadcastChatManager.convertStatus(attachmentref);
            ((ChatMessageAdapter)activity.adapterRef.get()).updateMessageStatusByIds(status, attachmentref.id, 2);
          }
        }
        ((ChatMessageAdapter)activity.adapterRef.get()).notifyDataSetChanged();
        break;
      }
      // Assumes searchKey is CONTENT_URI, then "/", then the id, then a last path segment. For
      // CONTENT_URI + "/abc/7" the result is "abc".
      String packetId = uri.substring(BroadcastChatContract.CONTENT_URI.toString().length() + 1, uri.lastIndexOf("/"));
      Logger.debug("BroadcastChatActivity", "packetId========" + packetId);
      sendMessage(obtainMessage(202174, packetId));
      Logger.debug("BroadcastChatActivity", "\u53d1\u9001\u77ed\u4fe1\u540e\u72b6\u6001\u5237\u65b0" + rec.searchKey);
      break;
    }

    case 91954:
      activity.onlineQueryPending = false;
      break;

    case 92016:
    {
      // The item is saved only when present, but the broadcast-chat handler entry is unregistered
      // in every case.
      BroadcastChatItem broadcastchatitem = (BroadcastChatItem)message.obj;
      if (broadcastchatitem != null)
        CommonUtil.saveIncomingMessage(broadcastchatitem, context);
      HandlerRegistry.unregister(HandlerRegistry.broadcastChat);
      break;
    }

    case 92022:
      // obj is the String formatted into the wait tip. The tip uses the application context and a
      // long duration.
      Toast.makeText(context, context.getString(R.string.chat_broadcast_wait_tip, (String)message.obj), Toast.LENGTH_LONG).show();
      break;

    case 100035:
      // Replaces the matching adapter row with the updated item. Audio mode is reset to normal
      // even when obj is not a MessageItem.
      if (message.obj != null && message.obj instanceof MessageItem)
      {
        MessageItem messageitem2 = (MessageItem)message.obj;
        activity.ensureAdapter();
        ((ChatMessageAdapter)activity.adapterRef.get()).replaceMessage(messageitem2);
        ((ChatMessageAdapter)activity.adapterRef.get()).notifyDataSetChanged();
      }
      ((AudioManager)activity.getSystemService("audio")).setMode(AudioManager.MODE_NORMAL);
      break;

    case 100036:
      if (message.obj != null && message.obj instanceof MessageItem)
      {
        MessageItem messageitem1 = (MessageItem)message.obj;
        activity.ensureAdapter();
        ((ChatMessageAdapter)activity.adapterRef.get()).replaceMessage(messageitem1);
        ((ChatMessageAdapter)activity.adapterRef.get()).notifyDataSetChanged();
        // After the row is replaced, the playing holder's msgStatus is advanced by one.
        activity.playingHolder.msgStatus++;
      }
      break;

    case 121150:
      // The recipient check decides both the send button look and the input hint: the app's own
      // send drawable when true, the SMS drawable and SMS hint when false. The result is kept in
      // saveToDatabase.
      activity.saveToDatabase = activity.checkSolnoraRecipients();
      if (activity.saveToDatabase)
      {
        activity.sendButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.chat_send_button));
        activity.chatBodyInput.setHint(R.string.app_name);
        break;
      }
      activity.sendButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.chat_send_sms_button));
      activity.chatBodyInput.setHint(R.string.chat_edit_sms);
      break;

    case 190996:
    {
      MessageItem messageitem = (MessageItem)message.obj;
      // A voice item is handled only when it has text and recordSeconds is zero or more. Under 1
      // second, the too-short icon and text are shown and cleared 2 s later, and nothing is sent.
      if (messageitem.text != null && 0L <= activity.recordSeconds)
      {
        if (activity.recordSeconds < 1L && activity.animAlertLayout != null)
        {
          ImageView bchatimageview2 = (ImageView)activity.animAlertLayout.findViewById(R.id.chat_record_ani);
          TextView bchattextview2 = (TextView)activity.animAlertLayout.findViewById(R.id.chat_voice_text);
          bchatimageview2.setImageResource(R.drawable.icon_voice_chat_short_mic);
          bchattextview2.setText(R.string.chat_too_short);
          activity.animAlertLayout.invalidate();
          activity.uiHandler.postDelayed(new ClearVoiceHintTask(this), 2000L);
          break;
        }
        activity.hideAnimatedLayout(activity.animAlertLayout);
        // Builds the duration label from whole seconds: 7 gives "00:07", 42 gives "00:42", and 60
        // or more gives "01:00".
        messageitem.folder = activity.recordSeconds < 10L ? "00:0" + activity.recordSeconds
            : 10L <= activity.recordSeconds && 60L > activity.recordSeconds ? "00:" + activity.recordSeconds : "01:00";
        activity.dispatchMessage(messageitem);
      }
      break;
    }

    case 190997:
    {
      // A null cameraUri is logged and nothing is sent.
      if (activity.cameraUri == null)
      {
        Logger.debug("BroadcastChatActivity", "error. the originalUri is null.");
        break;
      }
      int imageType = (Integer)message.obj;
      if (("" + String.valueOf(activity.cameraUri)).contains("/sdcard"))
      {
        path = activity.cameraUri.toString().substring(activity.cameraUri.toString().indexOf("/sdcard"));
      }
      else if (("" + String.valueOf(activity.cameraUri)).contains("/data"))
      {
        path = activity.cameraUri.toString().substring(activity.cameraUri.toString().indexOf("/data"));
      }
      else
      {
        path = null;
        // For other URIs the path is column 1 of the first row of a resolver query. It stays null
        // if the cursor is null or empty, and sendImage is still called with it.
        Cursor cursor = activity.getContentResolver().query(activity.cameraUri, null, null, null, null);
        if (cursor != null)
        {
          if (cursor.moveToFirst())
            path = cursor.getString(1);
          cursor.close();
        }
      }
      activity.sendImage(path, imageType);
      break;
    }

    case 190998: // ''v'
    {
      // Builds a contact-card payload from the Bundle's "name" and "phones". The JSON holds the
      // name, the phone count and the phones joined by commas. A null Bundle sends nothing.
      ProfileInfo profileinfo = new ProfileInfo();
      Bundle bundle1 = (Bundle)message.obj;
      if (bundle1 != null)
      {
        profileinfo.nickName = bundle1.getString("name");
        profileinfo.extras = bundle1.getStringArrayList("phones");
        ExtraJson json = new ExtraJson();
        try
        {
          if (profileinfo.nickName != null)
            json.put("name", profileinfo.nickName);
          if (profileinfo.extras != null)
          {
            json.put("size", profileinfo.extras.size());
            String phones = "";
            for (; i < profileinfo.extras.size(); i++)
              phones = new StringBuilder(String.valueOf(phones)).append((String)profileinfo.extras.get(i)).append(",").toString();
            // Drops the trailing comma: ["123","456"] builds "123,456," and stores "123,456". An
            // empty list leaves "" as is.
            json.put("phones", phones != null && !"".equals(phones) ? phones.substring(0, phones.length() - 1) : phones);
          }
        }
        catch (NetException netexception5)
        {
          netexception5.printStackTrace();
        }
        MessageItem messageitem5 = new MessageItem(1, 1, 4, json.toString(), System.currentTimeMillis(), null, null, null, null);
        activity.dispatchMessage(messageitem5);
      }
      break;
    }

    case 190999: // ''w'
    {
      // Both coordinates must lie strictly inside their ranges, so a latitude of exactly 90 or a
      // longitude of exactly -180 is rejected and nothing is sent.
      if (-180D >= activity.longitude || 180D <= activity.longitude || -90D >= activity.latitude || 90D <= activity.latitude)
      {
        Logger.debug("BroadcastChatActivity", "error. the latitude is not in (-90, 90) or the longitude is not in (-180, 180).");
        break;
      }
      // The last position is kept as floats in the "solnora_location" preferences, and commit()
      // writes them before the message is built.
      SharedPreferences.Editor editor = activity.getSharedPreferences("solnora_location", 0).edit();
      editor.putFloat("latitude", (float)activity.latitude);
      editor.putFloat("longitude", (float)activity.longitude);
      editor.commit();
      ExtraJson json = new ExtraJson();
      try
      {
        // position is "latitude,longitude". positionText is added only for a non-empty address,
        // removing any earlier value first.
        json.put("position", new StringBuilder(String.valueOf(activity.latitude)).append(",").append(activity.longitude).toString());
        if (activity.locationAddress != null && !"".equals(activity.locationAddress))
        {
          if (json.has("positionText"))
            json.remove("positionText");
          json.put("positionText", activity.locationAddress);
        }
      }
      catch (NetException netexception2)
      {
        netexception2.printStackTrace();
      }
      // The image path is looked up from the same coordinate strings used in the payload.
      String imagePath = CommonUtil.getCachedAvatarPath("" + activity.latitude, "" + activity.longitude);
      MessageItem messageitem5 = new MessageItem(1, 1, 3, json.toString(), System.currentTimeMillis(), null, imagePath, null, null);
      Logger.debug("BroadcastChatActivity", "send position from onActivityResult. and time = " + System.currentTimeMillis());
      activity.dispatchMessage(messageitem5);
      break;
    }

    case 202174:
    {
      // Blank or whitespace-only ids are ignored. Otherwise the status is read from the store,
      // written back with updateMessageBody, and applied to the adapter row with that packet id.
      String packetId = (String)message.obj;
      if (packetId != null && !"".equals(packetId.trim()))
      {
        Logger.debug("BroadcastChatActivity", "upDateMsgDisplayStatus-------by packetis = " + packetId);
        int status = BroadcastChatManager.getInstance(context).getMessageStatus(packetId);
        Logger.debug("BroadcastChatActivity", "upDateMsgDisplayStatus-------by newMessageStatus = " + status);
        BroadcastChatManager.getInstance(context).updateMessageBody(status, packetId);
        activity.ensureAdapter();
        ((ChatMessageAdapter)activity.adapterRef.get()).updateMessageStatusById(status, packetId);
        ((ChatMessageAdapter)activity.adapterRef.get()).notifyDataSetChanged();
      }
      break;
    }

    case 202195:
    {
      // Appends the item only if no row has the same origin, scanning from the last row backwards.
      // A null messages list counts as not found but skips the add. previousItem changes only on
      // an append, and a scroll is queued either way.
      MessageItem messageitem = (MessageItem)message.obj;
      if (messageitem != null)
      {
        activity.ensureAdapter();
        ChatMessageAdapter chatmessageadapter1 = (ChatMessageAdapter)activity.adapterRef.get();
        if (messageitem != null && chatmessageadapter1.messages != null)
        {
          int index = chatmessageadapter1.messages.size() - 1;
          while (true)
          {
            if (index < 0)
            {
              found = 0;
              break;
            }
            MessageItem existing = (MessageItem)chatmessageadapter1.messages.get(index);
            if (existing != null && existing.origin != null && existing.origin.equals(messageitem.origin))
              break;
            index--;
          }
        }
        else
        {
          found = 0;
        }
        if (found == 0)
        {
          ChatMessageAdapter chatmessageadapter2 = (ChatMessageAdapter)activity.adapterRef.get();
          if (chatmessageadapter2.messages != null)
            chatmessageadapter2.messages.add(messageitem);
          ((ChatMessageAdapter)activity.adapterRef.get()).notifyDataSetChanged();
          activity.previousItem = messageitem;
        }
        sendEmptyMessage(110);
      }
      break;
    }

    case 210995:
    {
      MessageItem messageitem = (MessageItem)message.obj;
      if (messageitem != null)
      {
        // Saves the item as a broadcast record built from this chat's id, recipients and room
        // name. The peer passed to the constructor is then replaced by the item's origin.
        BroadcastChatItem multichatitem2 = new BroadcastChatItem(activity.broadcastId, messageitem.dateMillis, messageitem.text, messageitem.protocol, activity.recipients, messageitem.peer, GlobalState.phoneNumber);
        multichatitem2.chatName = activity.roomName;
        multichatitem2.folder = messageitem.folder;
        multichatitem2.subtype = messageitem.subtype;
        multichatitem2.peer = messageitem.origin;
        CommonUtil.saveIncomingMessage(multichatitem2, activity.getApplicationContext());
      }
      break;
    }

    case 210996:
    {
      String packetId = (String)message.obj;
      // Marks the packet id with content status 5 in the store, then refreshes its row.
      BroadcastChatManager.getInstance(context).updateMessageContent(5, packetId);
      sendMessage(obtainMessage(202174, packetId));
      break;
    }

    case 210997:
      // Uses the static pendingBroadcastId and does nothing when it is null or empty. Otherwise it
      // sets status 1 in both the store and the adapter row, then sends the queued messages.
      if (BroadcastChatActivity.pendingBroadcastId != null && !"".equals(BroadcastChatActivity.pendingBroadcastId))
      {
        BroadcastChatManager.getInstance(context).updateMessageBody(1, BroadcastChatActivity.pendingBroadcastId);
        activity.ensureAdapter();
        ((ChatMessageAdapter)activity.adapterRef.get()).updateMessageStatusById(1, BroadcastChatActivity.pendingBroadcastId);
        activity.sendPendingMessages();
      }
      break;

    default:
      break;
    }
  }
}
