/*
 * Turns numeric message codes into changes to the NewMessageActivity's views and fields, reading
 * and writing those fields directly. The codes cover the recipients list, voice recording
 * feedback, pending messages, picture attachments, presence probe replies, the SMS tip banner,
 * progress dialogs and the start of sending. Several cases post follow-up codes. Presence replies
 * post 121725 and 121600, and 121725 reposts 120107 to rebuild recipients. Both 121600 and the
 * presence path can post 81529, which schedules 81530, which in turn schedules 81531 to hide the
 * banner.
 */
package com.huawei.hotalk.ui.message;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

final class NewMessageHandler extends Handler {
  final NewMessageActivity activity;

  NewMessageHandler(NewMessageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);
    if (msg != null) {
      switch (msg.what) {
        // Code 0 shows the full recipient set; code 1 hides the list and empties its items,
        // checking the adapter for null first.
        case 0:
          activity.recipientsAdapter.setItems(activity.allRecipients);
          activity.recipientsAdapter.notifyDataSetChanged();
          break;
        case 1:
          activity.recipientsListView.setVisibility(View.INVISIBLE);
          if (activity.recipientsAdapter != null) {
            activity.recipientsAdapter.setItems(new ArrayList<String>());
            activity.recipientsAdapter.notifyDataSetChanged();
          }
          break;
        case 2:
          activity.toggleInputMode(true, false);
          break;
        case 3:
          activity.loadRecipients();
          break;
        // Code 111 ends a voice recording, with lastSendTime as its length in seconds. A negative
        // value does nothing. A value of 0, while the alert is still shown, puts the too-short
        // hint in the alert and posts ApplyPendingRunnable two seconds later. Any other case turns
        // the recording into the voice attachment.
        case 111:
          if (0 <= activity.lastSendTime) {
            if (1 > activity.lastSendTime && activity.alertLayout != null) {
              activity.speakAndTextLayout.setVisibility(View.VISIBLE);
              activity.messageBody.setVisibility(View.GONE);
              activity.txtEnterButton.setVisibility(View.VISIBLE);
              final ImageView amp = (ImageView) activity.alertLayout
                  .findViewById(R.id.chat_record_ani);
              final TextView text = (TextView) activity.alertLayout
                  .findViewById(R.id.chat_voice_text);
              amp.setImageResource(R.drawable.icon_voice_chat_short_mic);
              text.setText(R.string.chat_too_short);
              activity.alertLayout.invalidate();
              activity.uiHandler.postDelayed(new ApplyPendingRunnable(this), 2000L);
            } else {
              activity.hideAnimAlert(activity.alertLayout);
              activity.multiTextLayout.setVisibility(View.VISIBLE);
              activity.imageAndTextLayout.setVisibility(View.VISIBLE);
              activity.messageBody.setVisibility(View.VISIBLE);
              activity.messageBody.setOnClickListener(activity);
              activity.speakAndTextLayout.setVisibility(View.GONE);
              activity.txtEnterButton.setVisibility(View.GONE);
              activity.sendButton.setVisibility(View.VISIBLE);
              final String title;
              // The title is mm:ss capped at one minute: 7 gives "00:07", 42 gives "00:42", and 60
              // or more gives "01:00".
              if (activity.lastSendTime < 10) {
                title = "00:0" + activity.lastSendTime;
              } else if (10 <= activity.lastSendTime && 60 > activity.lastSendTime) {
                title = "00:" + activity.lastSendTime;
              } else {
                title = "01:00";
              }

              activity.attachTitle = title;

              File voiceFile = new File(activity.voicePath);
              // Size in kilobytes shown with one decimal, e.g. a 2560-byte file gives 2.5 and the
              // label "2.5KB".
              final float size = voiceFile.length() / 1024f;
              DecimalFormat df = new DecimalFormat("##0.0");
              final TextView attachSize = (TextView) activity.imageAndTextLayout
                  .findViewById(R.id.message_right);

              // When the preference checked by MediaUtil.isEnabledPref is off and there is no SMS
              // recipient, the file size is stored and checkMmsLimit is consulted; a true result
              // leaves this case without attaching anything.
              if (!MediaUtil.isEnabledPref(activity.appContext5) && !activity.hasSmsRecipient) {
                activity.attachmentSize = voiceFile.length();
                if (activity.checkMmsLimit()) {
                  break;
                }
              }
              // An existing attachment is replaced only after the user confirms the dialog;
              // ImageSizeDialogListener gets the size label, format, size and title for the
              // confirm path, and IgnoreClickListener handles cancel.
              if (activity.hasAttachment()) {
                SolnoraDialogBuilder dialog = new SolnoraDialogBuilder(activity);
                dialog.setTitleRes(R.string.dialog_title).setMessageRes(R.string.new_message_isreplace)
                    .setPositiveButtonRes(R.string.business_ok,
                        new ImageSizeDialogListener(this, attachSize, df, size, title))
                    .setNegativeButtonRes(R.string.business_cancel, new IgnoreClickListener(this))
                    .show();
              } else {
                attachSize.setText(df.format(size) + "KB");
                // Both attachUrl and playerPath point at the recorded file, and messageType
                // becomes 3 before showAttachment displays the title with the sound icon.
                activity.attachUrl = activity.voicePath;
                activity.playerPath = activity.voicePath;
                Resources res = activity.getResources();
                activity.messageType = 3;
                activity
                    .showAttachment(title, BitmapFactory.decodeResource(res, R.drawable.fumeiti_sound));
              }
            }
          }
          break;
        // Code 116 inflates a fresh voice alert view whose microphone icon fades from 10% to full
        // opacity over one second, then hands it to animAlert.
        case 116: {
          final LayoutInflater inflater = LayoutInflater.from(activity);
          View v = inflater.inflate(R.layout.chat_voice, null);
          final ImageView amp = (ImageView) v.findViewById(R.id.chat_record_ani);
          amp.setImageResource(R.drawable.icon_voice_chat_mic);
          AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
          anim.setDuration(1000L);
          amp.setAnimation(anim);
          anim.start();
          activity.animAlert(v);
          break;
        }
        case 120:
          activity.hideAnimAlert(activity.alertLayout);
          break;
        case 126:
          activity.dispatchCallback(0);
          break;
        // Code 135 carries the remaining seconds as an Integer in obj and rewrites the countdown
        // text; it is ignored once the alert is gone.
        case 135:
          if (activity.alertLayout != null) {
            final int interval = (Integer) msg.obj;
            final TextView text = (TextView) activity.alertLayout
                .findViewById(R.id.chat_voice_text);
            text.setText(activity.getString(R.string.cound_down_have) + interval
                + activity.getString(R.string.second_to_finish));
            activity.alertLayout.invalidate();
          }
          break;
        // Code 136 maps the voice level in obj to icon alpha: 0 gives 25, 1 gives 51, 2 gives 102,
        // 3 gives 153, 4 gives 204, and any other value, negatives included, gives fully opaque
        // 255.
        case 136:
          if (activity.alertLayout != null) {
            final ImageView amp = (ImageView) activity.alertLayout
                .findViewById(R.id.chat_record_ani);
            amp.setImageResource(R.drawable.icon_voice_chat_mic);
            final int voiceLevel = (Integer) msg.obj;
            if (voiceLevel == 0) {
              amp.setAlpha(25);
            } else if (voiceLevel == 1) {
              amp.setAlpha(51);
            } else if (voiceLevel == 2) {
              amp.setAlpha(102);
            } else if (voiceLevel == 3) {
              amp.setAlpha(153);
            } else if (voiceLevel == 4) {
              amp.setAlpha(204);
            } else {
              amp.setAlpha(255);
            }
            activity.alertLayout.invalidate();
          }
          break;
        case 137:
          activity.toggleInputMode(false, false);
          break;
        case 144: {
          boolean show = (Boolean) msg.obj;
          activity.animateRecipientsList(show);
          break;
        }
        case 158: {
          HotMessage hotMessage = (HotMessage) msg.obj;
          if (hotMessage != null) {
            activity.showHotMessage(hotMessage);
          }
          break;
        }
        // Code 160 restores a pending HotMessage into the body. It switches from the speak layout
        // to text input with the send button active, puts the cursor after the restored text, and
        // posts DelayedFocusRunnable after 500 ms.
        case 160:
          activity.pendingMessage = (HotMessage) msg.obj;
          if (activity.pendingMessage != null) {
            activity.speakAndTextLayout.setVisibility(View.GONE);
            activity.speakAndTextLayout.setOnClickListener(null);
            activity.sendButton.setVisibility(View.VISIBLE);
            activity.sendButton.setOnClickListener(activity);
            activity.multiTextLayout.setVisibility(View.VISIBLE);
            activity.txtEnterButton.setVisibility(View.GONE);
            activity.txtEnterButton.setOnClickListener(null);
            activity.messageBody.setVisibility(View.VISIBLE);
            activity.messageBody.setOnClickListener(activity);
            activity.messageBody.setText(activity.pendingMessage.msgContent);
            int length = activity.pendingMessage.msgContent.length();
            activity.messageBody.setSelection(length);
            activity.uiHandler.postDelayed(new DelayedFocusRunnable(this), 500L);
          }
          break;
        // Code 1021 carries a Bitmap, which becomes the attachment with messageType 4. It is
        // labelled with recipientInput, or with the loading-location string while recipientInput
        // is the empty string, and is then saved to a file.
        case 1021:
          activity.photoBitmap = (Bitmap) msg.obj;
          activity.messageType = 4;
          if ("".equals(activity.recipientInput)) {
            String contactName = activity.getResources().getString(R.string.loading_location);
            activity.showAttachment(contactName, activity.photoBitmap);
          } else {
            activity.showAttachment(activity.recipientInput, activity.photoBitmap);
          }
          activity.saveBitmapToFile();
          break;
        case 10029:
          Toast.makeText(activity, R.string.chat_recorder_error, Toast.LENGTH_SHORT).show();
          break;
        // Code 12222 toggles input mode only when more than 300 ms have passed since
        // lastTouchTime, so a message arriving right after a touch is dropped.
        case 12222:
          if (System.currentTimeMillis() - activity.lastTouchTime > 300L) {
            activity.toggleInputMode(false, true);
          }
          break;
        // A presence probe reply. The id is mapped through ContactInfoManager and formatted, and
        // that formatted string is the key used in onlineUsers, offlineUsers, usersInChecking and
        // recipientStatus.
        case probePresenceState.MESSAGE_PPSTATE: {
          final probePresenceState pps = (probePresenceState) msg.obj;
          if (pps == null) {
            Logger.debug("NewMessageActivity",
                "the param prob is null in myHandle of message probePresenceState.MESSAGE_PPSTATE.");
            break;
          }
          final String userID = pps.solnoraId;
          final String phoneNum = ContactInfoManager.getInstance(activity.getApplicationContext())
              .getSolnoraIdByPhone(userID);
          final String showNumTime = StringUtil.formatPhoneNumber(phoneNum);
          final probePresenceState.stateType status = pps.getStateType();
          if (probePresenceState.stateType.offline.equals(status)) {
            final String lastOnlineTime = pps.getLastStamp();
            Logger.debug("NewMessageActivity", "the user " + showNumTime
                + " is offline, and last online time is " + lastOnlineTime);
            // An offline reply without a non-blank last-online stamp is added to neither set.
            if (lastOnlineTime != null && !"".equals(lastOnlineTime.trim())) {
              // A true result from isUserOffline files the user under onlineUsers. A false result
              // files them under offlineUsers and, if the user was being checked, updates the
              // recipient state.
              if (activity.isUserOffline(Long.valueOf(lastOnlineTime).longValue())) {
                activity.onlineUsers.add(showNumTime);
              } else {
                activity.offlineUsers.add(showNumTime);
                if (activity.usersInChecking.contains(showNumTime)) {
                  // The checked user gets status 1. A recipients rebuild (121725) follows after
                  // 500 ms, and the SMS state is refreshed at once (121600). With exactly one
                  // recipient status entry, sendMode 3 picks the offline tip shown by 81529.
                  activity.recipientStatus.put(showNumTime, 1);
                  sendEmptyMessageDelayed(121725, 500L);
                  sendEmptyMessage(121600);
                  if (activity.recipientStatus != null && 1 == activity.recipientStatus.size()) {
                    activity.sendMode = 3;
                    activity.uiHandler.sendEmptyMessage(81529);
                  }
                  Logger.debug("NewMessageActivity", "and the user " + phoneNum
                      + " is in usersInChecking List.");
                }
              }
            }
          } else if (probePresenceState.stateType.online.equals(status)) {
            activity.onlineUsers.add(showNumTime);
            Logger.debug("NewMessageActivity", "the user phoneNum = " + phoneNum + " is online.");
          } else {
            Logger.debug("NewMessageActivity", "the user phoneNum = " + phoneNum + " status is invalid.");
          }
          // Every non-null reply, whatever its state, ends the pending check for that user.
          if (activity.usersInChecking.contains(showNumTime)) {
            activity.usersInChecking.remove(showNumTime);
          }
          break;
        }
        // Code 77914 shows progress seconds in the attachment text with the same mm:ss rule as
        // code 111, e.g. 65 gives "01:00".
        case 77914: {
          int progerss = (Integer) msg.obj;
          String title = null;
          if (progerss < 10) {
            title = "00:0" + progerss;
          } else if (10 <= progerss && 60 > progerss) {
            title = "00:" + progerss;
          } else {
            title = "01:00";
          }
          TextView progressText = (TextView) activity.imageAndTextLayout.findViewById(R.id.text_tt);
          progressText.setText(title);
          break;
        }
        // Code 77915 puts attachTitle and the sound icon back into the attachment area, with a
        // transparent background behind the icon.
        case 77915: {
          ImageView locationImage = (ImageView) activity.imageAndTextLayout
              .findViewById(R.id.image_ii);
          TextView locationText = (TextView) activity.imageAndTextLayout.findViewById(R.id.text_tt);
          locationText.setText(activity.attachTitle);
          locationImage.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
              R.drawable.fumeiti_sound));
          locationImage.setBackgroundResource(R.color.transparent);
          break;
        }
        // Code 77916 copies a known locationAddress into recipientInput and the attachment label;
        // with no address the text is left as is, and the recipients list is animated either way.
        case 77916: {
          TextView positionFailedText = (TextView) activity.imageAndTextLayout.findViewById(R.id.text_tt);
          if (activity.locationAddress != null) {
            activity.recipientInput = activity.locationAddress;
            positionFailedText.setText(activity.recipientInput);
          }
          activity.animateRecipientsList(true);
          break;
        }
        // Code 81529 shows the SMS mask and tip banner and cancels any pending hide steps 81530
        // and 81531. It then picks the tip text and schedules the hide 10 seconds later. A login
        // state of -1 takes priority over sendMode. Modes 0, 1, 2 and 3 each have their own text.
        // Any other mode leaves the banner showing its previous text with no hide scheduled.
        case 81529: {
          int mode = activity.sendMode;
          activity.chatIsSmsMask.setVisibility(View.VISIBLE);
          activity.smsTipLayout.setVisibility(View.VISIBLE);
          activity.uiHandler.removeMessages(81530);
          activity.uiHandler.removeMessages(81531);
          activity.smsTipLayout.setVisibility(View.VISIBLE);
          if (-1 == CommonUtil.getLoginState(activity.context)) {
            activity.smsTipText.setText(R.string.chat_single_not_yanzheng);
            sendEmptyMessageDelayed(81530, 10000L);
            break;
          }
          if (mode == 0) {
            activity.smsTipText.setText(R.string.chat_single_unknown);
            sendEmptyMessageDelayed(81530, 10000L);
            break;
          }
          if (mode == 2) {
            SpannableStringBuilder builder = new SpannableStringBuilder(activity.getResources()
                .getString(R.string.chat_single_no_solnoraUser));
            int length = activity.getResources().getString(R.string.chat_single_no_solnoraUser).length();
            // highlight the last four characters
            int spanStart = length - 4;
            builder.setSpan(new ForegroundColorSpan(Color.argb(255, 90, 97, 247)), spanStart, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new UnderlineSpan(), spanStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            activity.smsTipText.setText(builder);
            sendEmptyMessageDelayed(81530, 10000L);
            break;
          }
          if (mode == 1) {
            activity.smsTipText.setText(R.string.chat_single_no_netWork);
            sendEmptyMessageDelayed(81530, 10000L);
            break;
          }
          if (mode == 3) {
            activity.smsTipText.setText(R.string.chat_single_offline_two_days);
            sendEmptyMessageDelayed(81530, 10000L);
          }
          break;
        }
        // Code 81530 slides the banner up by its own height over 500 ms and only then, through
        // 81531, hides the mask; when the mask is already hidden nothing happens.
        case 81530:
          if (activity.chatIsSmsMask.getVisibility() == View.VISIBLE) {
            activity.smsTipAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
            activity.smsTipAnimation.setDuration(500L);
            activity.smsTipLayout.startAnimation(activity.smsTipAnimation);
            activity.uiHandler.sendEmptyMessageDelayed(81531, 500L);
          }
          break;
        case 81531:
          activity.chatIsSmsMask.setVisibility(View.GONE);
          break;
        // Code 81532 hides the mask at once, without the slide.
        case 81532:
          activity.chatIsSmsMask.setVisibility(View.GONE);
          break;
        // Code 91954 clears the isBusy flag.
        case 91954:
          activity.isBusy = false;
          break;
        // After a draft is saved, the screen goes to Launcher when GlobalState.messageVector is
        // null or empty, and otherwise just finishes.
        case 91955:
          Toast.makeText(activity, R.string.draftsaved, Toast.LENGTH_SHORT).show();
          if (GlobalState.messageVector == null || GlobalState.messageVector.size() == 0) {
            activity.launchActivity(Launcher.class, null, false, 0, true);
          } else {
            activity.finish();
          }
          break;
        // Code 120107 rebuilds the recipients editor from recipientList entries arg1 up to arg1 +
        // arg2, with the end clamped to the list size; 121725 asks for the first 30. An empty list
        // or empty range clears the editor and hides the contact manager icon.
        case 120107: {
          int start = msg.arg1;
          int offset = msg.arg2;
          int chatReciverCount = activity.recipientList.size();
          int end = offset + start;
          if (end > chatReciverCount) {
            end = chatReciverCount;
          }
          if (chatReciverCount == 0 || start >= end) {
            activity.recipientsEditor.setText("");
            activity.contactManagerIcon.setVisibility(View.INVISIBLE);
          } else {
            ArrayList<String> allRecipientStrings = new ArrayList<String>();
            String chatReciverPhone = null;
            String chatDisplayReciver = null;
            for (int i = start; i < end; i++) {
              if (activity.recipientList.size() > i) {
                RecipientItem chatReciver = activity.recipientList.get(i);
                if (chatReciver != null) {
                  // values of the previous recipient must not carry over
                  chatReciverPhone = null;
                  chatDisplayReciver = null;
                  if (chatReciver.displayName != null) {
                    chatDisplayReciver = chatReciver.displayName.toString();
                  }
                  if (chatReciver.number != null) {
                    chatReciverPhone = chatReciver.number.toString();
                  }
                  String address = chatReciver.address;
                  // A non-blank address marks the recipient with source 2; null entries are
                  // skipped without removal.
                  if (address != null && !"".equals(address.trim())) {
                    chatReciver.source = 2;
                  }
                  if (chatReciverPhone != null && !"".equals(chatReciverPhone)) {
                    chatReciverPhone = StringUtil.formatPhoneNumber(chatReciverPhone);
                    // Without a display name the formatted number is shown instead.
                    if (chatDisplayReciver == null || "".equals(chatDisplayReciver.trim())) {
                      chatDisplayReciver = chatReciverPhone;
                    }
                    allRecipientStrings.add(chatReciverPhone);
                    // The editor is cleared only when the range starts at index 0, so a later
                    // range adds to what is already shown.
                    if (i == 0) {
                      activity.recipientsEditor.setText("");
                    }
                    activity.addRecipient(chatDisplayReciver, chatReciverPhone, address);
                  } else {
                    // A recipient without a number is removed, and i and end step back so that the
                    // entry shifted into index i is still visited and the range ends at the same
                    // original entry. With range 0 to 3 and entry 1 numberless, entries 0 and 2
                    // are added and entry 3 stays outside.
                    activity.recipientList.remove(chatReciver);
                    i--;
                    end--;
                  }
                }
              }
            }
            activity.recipientsEditor.setSelection(0);
            // The icon is visible only if the editor ended up with some text.
            if (activity.recipientsEditor.getText() == null
                || "".equals(activity.recipientsEditor.getText().toString())) {
              activity.contactManagerIcon.setVisibility(View.INVISIBLE);
            } else {
              activity.contactManagerIcon.setVisibility(View.VISIBLE);
            }
          }
          break;
        }
        // Code 121600 recomputes hasSmsRecipient and swaps the send button background and body
        // hint. When it is true, the tip banner is told to hide via 81530. When it is false and
        // there is exactly one recipient status entry, sendMode 0 selects the unknown-state tip
        // through 81529.
        case 121600:
          activity.hasSmsRecipient = activity.hasSmsRecipients();
          if (activity.hasSmsRecipient) {
            activity.sendTextButton.setBackgroundDrawable(activity.getResources().getDrawable(
                R.drawable.chat_send_button));
            activity.messageBody.setHint(R.string.app_name);
            activity.uiHandler.sendEmptyMessage(81530);
          } else {
            activity.sendTextButton.setBackgroundDrawable(activity.getResources().getDrawable(
                R.drawable.chat_send_sms_button));
            activity.messageBody.setHint(R.string.chat_edit_sms);
            if (activity.recipientStatus != null && 1 == activity.recipientStatus.size()) {
              activity.sendMode = 0;
              activity.uiHandler.sendEmptyMessage(81529);
            }
          }
          break;
        // Removes any 120107 still queued so that only this freshly posted rebuild of entries 0 to
        // 29 remains pending.
        case 121725:
          removeMessages(120107);
          sendMessage(activity.uiHandler.obtainMessage(120107, 0, 30));
          break;
        // Code 171421 shows a non-cancelable progress dialog; 171422 dismisses it only if it is
        // showing and then drops the reference.
        case 171421:
          activity.progressDialog = (ProgressDialog) activity.createProgressDialog();
          activity.progressDialog.setCancelable(false);
          activity.progressDialog.show();
          break;
        case 171422:
          if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
          }
          break;
        // Code 171443 starts sending. With at least one recipient and the MMS limit not hit, it
        // leaves input mode and starts NewMessageThread; the limit is checked under the same
        // condition as in code 111. With no recipients, it shows the no-recipient toast only while
        // showTooShortHint is set, clearing that flag and calling scheduleHint, and it re-enables
        // the text send button.
        case 171443:
          if (activity.recipientList != null && activity.recipientList.size() != 0) {
            if (Integer.MAX_VALUE < activity.recipientList.size()) {
              Toast.makeText(GlobalState.context,
                  activity.getString(R.string.chat_broadcast_member_more), Toast.LENGTH_LONG).show();
            } else {
              boolean hasContentAndSend = true;
              if (!MediaUtil.isEnabledPref(activity.appContext5) && !activity.hasSmsRecipient) {
                if (activity.checkMmsLimit()) {
                  hasContentAndSend = false;
                }
              }
              if (hasContentAndSend) {
                activity.toggleInputMode(false, false);
                new NewMessageThread(activity).start();
              }
            }
          } else {
            if (activity.showTooShortHint) {
              activity.showTooShortHint = false;
              activity.scheduleHint();
              Toast.makeText(GlobalState.context,
                  activity.getString(R.string.no_recipient), Toast.LENGTH_LONG).show();
            }
            activity.sendTextButton.setClickable(true);
          }
          break;
        default:
          break;
      }
    }
  }
}
