package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.lorvitro.android.util.json.JsonException;
import com.lorvitro.android.util.json.JsonObject;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.Paths;
import com.huawei.hotalk.config.UiSizes;
import com.huawei.hotalk.iflayer.event.IfLayerListener;
import com.huawei.hotalk.iflayer.sms.sender.SmsSender;
import com.huawei.hotalk.iflayer.transfer.download.FileDownloader;
import com.huawei.hotalk.logic.data.DataListener;
import com.huawei.hotalk.logic.event.LogicListener;
import com.huawei.hotalk.logic.mms.MmsStore;
import com.huawei.hotalk.logic.model.ChatMessage;
import com.huawei.hotalk.logic.model.Conversation;
import com.huawei.hotalk.logic.model.MmsRecord;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.sms.SmsStore;
import com.huawei.hotalk.logic.storage.MessageStore;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.message.RecipientList;
import com.huawei.hotalk.util.CommonUtils;
import com.huawei.hotalk.util.ImageAlternateButton;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Builds contact-card and audio-record rows for a one-to-one chat, and sends messages as stored
 * SMS or MMS.
 */
public class SingleChatActivity extends ChatCommonActivity implements View.OnClickListener, View.OnTouchListener,
        IfLayerListener, LogicListener, DataListener {
    /**
     * Holds the ChatMessageAdapter that sendBySms adds rows to.
     */
    public SoftReference adapterRef;
    boolean editMode;
    RecordPlayState playState;
    Conversation conversation;
    /**
     * lastReceived and lastSent are the reference messages that shouldShowTime compares against
     * for incoming and outgoing rows.
     */
    ChatMessage lastReceived;
    ChatMessage lastSent;
    RecipientList recipients;
    long lastMessageTime;
    /**
     * Holds messages stored with status 1, keyed by message key.
     */
    HashMap pendingMessages;
    Instrumentation instrumentation;
    public Handler uiHandler;
    public Handler messageHandler;

    private View createCardView(ChatMessage message) {
        View view;
        // Incoming cards (direction 0) use the left layout. The code after these blocks needs view
        // set, so direction must be 0 or 1.
        if (message.direction == 0) {
            view = LayoutInflater.from(this).inflate(com.solnora.R.layout.chat_card_left_item_single, null, false);
            // Visibility 4 is INVISIBLE, so the time keeps its space when shouldShowTime says it
            // repeats the previous received message's slot.
            if (!shouldShowTime(message, lastReceived)) {
                TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
                if (timeText.getVisibility() == 0) {
                    timeText.setVisibility(4);
                }
            }
            // Incoming messages with status 0 or 2 post message 221930 with the message as obj.
            if (message.status == 0 || 2 == message.status) {
                messageHandler.sendMessage(messageHandler.obtainMessage(221930, message));
            }
        } else {
            view = null;
        }
        if (message.direction == 1) {
            view = LayoutInflater.from(this).inflate(com.solnora.R.layout.chat_card_right_item, null, false);
            LinearLayout cardLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_card_content_layout);
            // Channels 1 and 2 use the SMS bubble. Every other channel uses the default bubble.
            if (1 != message.channel && 2 != message.channel) {
                cardLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.chat_right_dialog_box));
            } else {
                cardLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.chat_sms_right_dialog_box));
            }
            // Padding is set after the background because setting a background drawable replaces
            // the view's padding with the drawable's own.
            setScaledPadding(cardLayout, 5, 7, 10, 7);
            TextView stateText = (TextView) view.findViewById(com.solnora.R.id.chat_state);
            stateText.setTextSize(UiSizes.timeTextSize);
            TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
            LinearLayout timeLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_time_layout);
            // Status 1 hides the time row and shows a progress bar. Statuses 2, 3 and 4 show the
            // delivered, sent or read label only when shouldShowTime allows it against lastSent.
            if (message.status == 1) {
                timeLayout.setVisibility(4);
                ((ProgressBar) view.findViewById(com.solnora.R.id.chat_pic_progress)).setVisibility(0);
            } else if (message.status == 3) {
                if (!shouldShowTime(message, lastSent)) {
                    if (timeLayout.getVisibility() == 0) {
                        timeLayout.setVisibility(4);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_sended);
                    timeLayout.setVisibility(0);
                    timeText.setVisibility(0);
                    stateText.setVisibility(0);
                }
            } else if (message.status == 2) {
                if (!shouldShowTime(message, lastSent)) {
                    if (timeLayout.getVisibility() == 0) {
                        timeLayout.setVisibility(4);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_delivered);
                    timeLayout.setVisibility(0);
                    timeText.setVisibility(0);
                    stateText.setVisibility(0);
                }
            } else if (message.status == 4) {
                if (!shouldShowTime(message, lastSent)) {
                    if (timeLayout.getVisibility() == 0) {
                        timeLayout.setVisibility(4);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_readed);
                    timeLayout.setVisibility(0);
                    timeText.setVisibility(0);
                    stateText.setVisibility(0);
                }
            } else if (message.status == 5) {
                // Status 5 shows a resend button wired to this message.
                timeLayout.setVisibility(4);
                ImageAlternateButton repeatButton = (ImageAlternateButton) view.findViewById(com.solnora.R.id.chat_message_repeat_btn);
                repeatButton.setVisibility(0);
                repeatButton.setOnClickListener(new CardResendClickListener(this, repeatButton, message));
            } else if (message.status == 6) {
                timeLayout.setVisibility(0);
                stateText.setVisibility(0);
                stateText.setText(com.solnora.R.string.chat_detail_waitting);
                // Swapping to the waiting background resets the padding again, so the same 5, 7,
                // 10, 7 padding is reapplied on the next line.
                cardLayout.setBackgroundResource(com.solnora.R.drawable.chat_right_dialog_box_waiting);
                setScaledPadding(cardLayout, 5, 7, 10, 7);
            }
        }
        ImageAlternateButton pictureButton = (ImageAlternateButton) view.findViewById(com.solnora.R.id.chat_body_pic);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_card_content_layout);
        TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
        timeText.setTextSize(UiSizes.timeTextSize);
        timeText.setText(CommonUtils.formatTime(message.time));
        TextView nameText = (TextView) view.findViewById(com.solnora.R.id.chat_card_name_txt);
        if (message.content != null) {
            try {
                JsonObject json = new JsonObject(message.content);
                String phones;
                // A missing or null "phones" leaves phones null here.
                if (json.has("phones") && !json.isNull("phones")) {
                    phones = json.getString("phones");
                } else {
                    phones = null;
                }
                String name;
                // The name falls back to the first comma-separated phone, then to "". For example,
                // phones "123,456" with no name gives "123".
                if (json.has("name") && !json.isNull("name")) {
                    name = json.getString("name");
                } else if (phones != null) {
                    if (phones.contains(",")) {
                        name = phones.split(",")[0];
                    } else {
                        name = phones;
                    }
                } else {
                    name = "";
                }
                nameText.setText(name);
                nameText.setOnClickListener(new CardNameClickListener(this, message, name, phones));
                pictureButton.setOnClickListener(new CardPictureClickListener(this, message, name, phones));
                contentLayout.setOnClickListener(new CardContentClickListener(this, message, name, phones));
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        // Card rows register their menus with code 4, record rows with code 5.
        registerItemMenu(view, message, pictureButton, 4);
        registerItemMenu(view, message, nameText, 4);
        registerItemMenu(view, message, contentLayout, 4);
        view.setTag(Integer.valueOf(message.id));
        return view;
    }

    /** Turns a contact card's JSON into "name: phones" text. */
    private static String formatCard(String card) {
        // Null input or malformed JSON returns null.
        String result = null;
        if (card != null) {
            try {
                JsonObject json = new JsonObject(card);
                String phones;
                if (json.has("phones") && !json.isNull("phones")) {
                    phones = json.getString("phones");
                } else {
                    // Unlike createCardView, a missing "phones" becomes "" here.
                    phones = "";
                }
                String name;
                if (json.has("name") && !json.isNull("name")) {
                    name = json.getString("name");
                } else if (phones != null) {
                    if (phones.contains(",")) {
                        name = phones.split(",")[0];
                    } else {
                        name = phones;
                    }
                } else {
                    name = "";
                }
                // This yields "name: phones", for example {"name":"Ann","phones":"1,2"} gives
                // "Ann: 1,2" and {"phones":"5,6"} gives "5: 5,6". If both name and phones are
                // empty, the result is a single space.
                result = name != null && !name.equals("") || phones != null && !phones.equals("")
                        ? new StringBuilder(String.valueOf(name)).append(": ").append(phones).toString() : " ";
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private View createRecordView(ChatMessage message) {
        LinearLayout rightLayout;
        LinearLayout leftLayout;
        View view;
        if (message.direction == 0) {
            view = LayoutInflater.from(this).inflate(com.solnora.R.layout.chat_record_left_item_single, null, false);
            if (!shouldShowTime(message, lastReceived)) {
                TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
                if (timeText.getVisibility() == 0) {
                    timeText.setVisibility(4);
                }
            }
            if (message.status == 0 || 2 == message.status) {
                messageHandler.sendMessage(messageHandler.obtainMessage(221930, message));
            }
            if (view != null) {
                leftLayout = (LinearLayout) view.findViewById(com.solnora.R.id.rl_record);
                rightLayout = null;
            } else {
                rightLayout = null;
                leftLayout = null;
            }
        } else if (message.direction == 1) {
            view = LayoutInflater.from(this).inflate(com.solnora.R.layout.chat_record_right_item, null, false);
            LinearLayout bodyLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_record_body_layout);
            if (1 != message.channel && 2 != message.channel) {
                bodyLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.chat_right_dialog_box));
            } else {
                bodyLayout.setBackgroundDrawable(getResources()
                        .getDrawable(com.solnora.R.drawable.chat_sms_right_dialog_box));
            }
            setScaledPadding(bodyLayout, 15, 5, 22, 5);
            TextView stateText = (TextView) view.findViewById(com.solnora.R.id.chat_state);
            stateText.setTextSize(UiSizes.timeTextSize);
            TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
            LinearLayout timeLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_time_layout);
            if (message.status == 1) {
                timeLayout.setVisibility(4);
                ((ProgressBar) view.findViewById(com.solnora.R.id.chat_pic_progress)).setVisibility(0);
            }
            if (message.status == 3) {
                if (!shouldShowTime(message, lastSent)) {
                    if (timeLayout.getVisibility() == 0) {
                        timeLayout.setVisibility(4);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_sended);
                    timeLayout.setVisibility(0);
                    timeText.setVisibility(0);
                    stateText.setVisibility(0);
                }
            } else if (message.status == 2) {
                if (!shouldShowTime(message, lastSent)) {
                    if (timeLayout.getVisibility() == 0) {
                        timeLayout.setVisibility(4);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_delivered);
                    timeLayout.setVisibility(0);
                    timeText.setVisibility(0);
                    stateText.setVisibility(0);
                }
            } else if (message.status == 4) {
                if (!shouldShowTime(message, lastSent)) {
                    if (timeLayout.getVisibility() == 0) {
                        timeLayout.setVisibility(4);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_readed);
                    timeLayout.setVisibility(0);
                    timeText.setVisibility(0);
                    stateText.setVisibility(0);
                }
            } else if (message.status == 5) {
                timeLayout.setVisibility(4);
                ImageAlternateButton repeatButton = (ImageAlternateButton) view.findViewById(com.solnora.R.id.chat_message_repeat_btn);
                repeatButton.setVisibility(0);
                repeatButton.setOnClickListener(new RecordResendClickListener(this, repeatButton, message));
            } else if (message.status == 6) {
                timeLayout.setVisibility(0);
                stateText.setVisibility(0);
                stateText.setText(com.solnora.R.string.chat_detail_waitting);
                // The waiting background resets padding, so the 15, 5, 22, 5 padding is set again
                // after it.
                bodyLayout.setBackgroundResource(com.solnora.R.drawable.chat_right_dialog_box_waiting);
                setScaledPadding(bodyLayout, 15, 5, 22, 5);
            }
            if (view != null) {
                rightLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_record_body_layout);
                leftLayout = null;
            } else {
                leftLayout = null;
                rightLayout = null;
            }
        } else {
            rightLayout = null;
            leftLayout = null;
            view = null;
        }
        ImageView progressImage = (ImageView) view.findViewById(com.solnora.R.id.chat_body_progress);
        ImageView pictureImage = (ImageView) view.findViewById(com.solnora.R.id.chat_body_pic);
        TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
        timeText.setTextSize(UiSizes.timeTextSize);
        timeText.setText(CommonUtils.formatTime(message.time));
        ImageView noSdcardImage = (ImageView) view.findViewById(com.solnora.R.id.chat_record_nosdcard);
        TextView durationText = (TextView) view.findViewById(com.solnora.R.id.chat_record_time_txt);
        RecordClickListener recordListener = new RecordClickListener(this, message);
        // The duration and playback state are shown only for an existing local file or a content:
        // URI.
        if (message.content != null && (new File(message.content).exists() || message.content.startsWith("content"))) {
            if (message.duration != null) {
                durationText.setText(message.duration);
            } else {
                try {
                    MediaPlayer player = new MediaPlayer();
                    // Paths under /data are opened through a FileInputStream descriptor, content:
                    // URIs through the ContentResolver, and anything else by path.
                    if (message.content.substring(0, 5).equals("/data")) {
                        player.setDataSource(new FileInputStream(new File(message.content)).getFD());
                    } else if (message.content.startsWith("content")) {
                        Uri uri = Uri.parse(message.content);
                        FileDescriptor fileDescriptor;
                        try {
                            fileDescriptor = getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            fileDescriptor = null;
                        }
                        player.setDataSource(fileDescriptor);
                    } else {
                        player.setDataSource(message.content);
                    }
                    player.prepare();
                    int duration = player.getDuration();
                    // Integer division on milliseconds. For example 125000 ms gives 2 minutes and
                    // 5 seconds, each passed through twoDigits and joined with ":".
                    message.duration = new StringBuilder(String.valueOf(CommonUtils.twoDigits(duration / 1000 / 60)))
                            .append(":").append(CommonUtils.twoDigits(duration / 1000 % 60)).toString();
                    player.release();
                    // The computed duration is saved so that MediaPlayer only has to prepare this
                    // file once; later binds take the branch above.
                    MessageStore.getInstance(getApplicationContext()).update(message);
                    durationText.setText(message.duration);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // An unreadable file stores "0%" as the duration, so later binds show that
                    // text and do not probe the file again. An IllegalStateException leaves
                    // duration null, so the next bind tries again.
                    message.duration = "0%";
                    e.printStackTrace();
                }
            }
            // Only the row whose id matches playState.message and whose playing flag is set shows
            // the animation. The other rows show the static picture.
            if (playState.message != null && message.playing && playState.message.id == message.id) {
                durationText.setText(playState.message.playTime);
                pictureImage.setVisibility(8);
                progressImage.setVisibility(0);
                // Incoming playback uses the _right icon set and outgoing playback uses the plain
                // set.
                if (playState.message.direction == 0) {
                    // frame % 3 cycles through three drawables, so frames 0, 1, 2, 3 show icons 1,
                    // 2, 3, 1.
                    if (playState.frame % 3 == 0) {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_right_1));
                    } else if (playState.frame % 3 == 1) {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_right_2));
                    } else {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_right_3));
                    }
                } else if (playState.message.direction == 1) {
                    if (playState.frame % 3 == 0) {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_1));
                    } else if (playState.frame % 3 == 1) {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_2));
                    } else {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_3));
                    }
                }
            } else {
                durationText.setText(message.duration);
                pictureImage.setVisibility(0);
                progressImage.setVisibility(8);
            }
        } else if (message.direction == 0 && CommonUtils.needsDownload(message) && CommonUtils.isSdCardAvailable()) {
            TextView recordTimeText = (TextView) view.findViewById(com.solnora.R.id.chat_record_time_txt);
            TextView progressText = (TextView) view.findViewById(com.solnora.R.id.chat_left_record_progress_txt);
            if (recordTimeText.getVisibility() == 0) {
                recordTimeText.setVisibility(8);
            }
            if (progressText.getVisibility() == 8) {
                progressText.setVisibility(0);
            }
            // The record directory is created before the download is queued.
            CommonUtils.makeDirs(Paths.recordDirectory);
            if (message.downloadState == 0) {
                // downloadState moves from 0 to 1 before the download starts, so rebinding this
                // row while it downloads does not start a second download.
                message.downloadState = 1;
                message.transferType = 4;
                FileDownloader.getInstance().download(message);
            }
        }
        // Without an SD card the time and playback views are hidden, and the no-SD-card images are
        // shown instead.
        if (!CommonUtils.isSdCardAvailable()) {
            if (message.direction == 1) {
                ((LinearLayout) view.findViewById(com.solnora.R.id.chat_time_layout)).setVisibility(4);
            } else {
                timeText.setVisibility(4);
            }
            ((ImageView) view.findViewById(com.solnora.R.id.chat_nosdcard_imgage)).setVisibility(0);
            noSdcardImage.setVisibility(0);
            pictureImage.setVisibility(8);
            progressImage.setVisibility(8);
            durationText.setVisibility(8);
        }
        // leftLayout ends up holding whichever body got the click listener, or null. That is the
        // view that gets the item menu.
        if (message.direction == 0 && leftLayout != null) {
            leftLayout.setOnClickListener(recordListener);
        } else if (message.direction == 1 && rightLayout != null) {
            rightLayout.setOnClickListener(recordListener);
            leftLayout = rightLayout;
        } else {
            leftLayout = null;
        }
        // No item menu is registered in edit mode.
        if (!editMode) {
            registerItemMenu(view, message, leftLayout, 5);
        }
        // The row is tagged with the message id.
        view.setTag(Integer.valueOf(message.id));
        return view;
    }

    final void sendBySms(ChatMessage message) {
        String none = null;
        Uri uri = null;
        // Nothing is stored or sent unless at least one recipient number exists.
        if (recipients != null && recipients.numbers != null && recipients.numbers.size() != 0) {
            // Each send gets a URL ending in a 6-character random code. Only the types sent
            // through SmsSender keep it, in downloadUrl.
            String downloadUrl = "http://m.chatapp.example/" + CommonUtils.randomCode(6);
            Logger.d("zhang.san", "the download path--->" + downloadUrl);
            if (!TextUtils.isEmpty(message.extraText)) {
                // The extra text is stored as its own SMS first. Its URI is kept on the message so
                // that text is added to the list as a separate row after the main message.
                Uri textUri = saveSms(message.extraText);
                message.extraTextUri = textUri == null ? null : textUri.toString();
            }
            if (conversation != null) {
                conversation.sendState = 1;
            }
            switch (message.type) {
                case 1:
                    uri = saveSms(message.content);
                    sendSms(message.content, uri == null ? null : uri.toString(), null);
                    break;
                case 2:
                    // Types 2, 3, 5 and 9 are stored with saveMms using kind codes 1, 4, 2 and 3,
                    // and then handed to SmsSender with the recipient list.
                    uri = saveMms(message.content, 1, null, null, null);
                    message.localUri = uri != null ? uri.toString() : none;
                    message.downloadUrl = downloadUrl;
                    SmsSender.getInstance().send(message, recipients);
                    break;
                case 3:
                    uri = saveMms(message.description, 4, message.content, null, null);
                    message.localUri = uri != null ? uri.toString() : none;
                    message.downloadUrl = downloadUrl;
                    SmsSender.getInstance().send(message, recipients);
                    break;
                case 4:
                    {
                        // A contact card is sent as plain SMS text built by formatCard.
                        String cardText = formatCard(message.content);
                        uri = saveSms(cardText);
                        sendSms(cardText, uri == null ? null : uri.toString(), null);
                        // The card's extra text goes out as a second SMS, but only if it was
                        // stored above.
                        if (!TextUtils.isEmpty(message.extraTextUri) && !TextUtils.isEmpty(message.extraText)) {
                            sendSms(message.extraText, uri != null ? uri.toString() : none, message.extraTextUri);
                        }
                        break;
                    }
                case 5:
                    uri = saveMms(message.content, 2, null, null, null);
                    message.localUri = uri != null ? uri.toString() : none;
                    message.downloadUrl = downloadUrl;
                    SmsSender.getInstance().send(message, recipients);
                    break;
                case 9:
                    uri = saveMms(message.content, 3, null, message.description, message.duration);
                    message.localUri = uri != null ? uri.toString() : none;
                    message.downloadUrl = downloadUrl;
                    SmsSender.getInstance().send(message, recipients);
                    break;
                default:
                    break;
            }
            // A null URI means nothing was stored, including for unhandled types. In that case no
            // row is added to the list.
            if (uri != null) {
                if (uri.toString().startsWith("content://sms")) {
                    SmsStore.init(getApplicationContext());
                    SmsRecord smsRecord = SmsStore.load(uri);
                    // The conversation takes the thread id of the stored record. It is assigned
                    // again from sent.threadId below.
                    if (conversation != null && conversation.threadId <= 0) {
                        conversation.threadId = smsRecord.threadId;
                    }
                    ChatMessage sent = new ChatMessage(smsRecord, (byte) 0);
                    // Extra-text fields are carried over so the row and the follow-up step keep
                    // the separate text part.
                    sent.extraTextUri = message.extraTextUri;
                    sent.extraText = message.extraText;
                    if (conversation != null) {
                        conversation.threadId = sent.threadId;
                    }
                    // Only messages stored with status 1 are tracked in pendingMessages, keyed by
                    // their key.
                    if (1 == sent.status) {
                        pendingMessages.put(sent.key, sent);
                    }
                    lastMessageTime = sent.time;
                    onMessageAdded();
                    ((ChatMessageAdapter) adapterRef.get()).add((Object) sent);
                    ((ChatMessageAdapter) adapterRef.get()).refresh();
                    ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
                    // Message 110 is posted after every row added by this method.
                    messageHandler.sendMessage(messageHandler.obtainMessage(110));
                    // message now points at the stored copy. Its extraTextUri was copied from the
                    // original, so the extra-text step below still sees it.
                    message = sent;
                } else if (uri.toString().startsWith("content://mms")) {
                    MmsStore.init(getApplicationContext());
                    MmsRecord mmsRecord = MmsStore.load(uri);
                    if (conversation != null && conversation.threadId <= 0) {
                        conversation.threadId = mmsRecord.threadId;
                    }
                    ChatMessage sent = new ChatMessage(mmsRecord, (byte) 0);
                    sent.extraTextUri = message.extraTextUri;
                    sent.extraText = message.extraText;
                    if (conversation != null) {
                        conversation.threadId = sent.threadId;
                    }
                    if (1 == sent.status) {
                        pendingMessages.put(sent.key, sent);
                    }
                    lastMessageTime = sent.time;
                    onMessageAdded();
                    ((ChatMessageAdapter) adapterRef.get()).add((Object) sent);
                    ((ChatMessageAdapter) adapterRef.get()).refresh();
                    ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
                    messageHandler.sendMessage(messageHandler.obtainMessage(110));
                    message = sent;
                }
                if (!TextUtils.isEmpty(message.extraTextUri)) {
                    Uri textUri = Uri.parse(message.extraTextUri);
                    SmsStore.init(getApplicationContext());
                    SmsRecord smsRecord = SmsStore.load(textUri);
                    if (conversation != null && conversation.threadId <= 0) {
                        conversation.threadId = smsRecord.threadId;
                    }
                    ChatMessage sent = new ChatMessage(smsRecord, (byte) 0);
                    if (conversation != null) {
                        conversation.threadId = sent.threadId;
                    }
                    if (1 == sent.status) {
                        pendingMessages.put(sent.key, sent);
                    }
                    lastMessageTime = sent.time;
                    onMessageAdded();
                    ((ChatMessageAdapter) adapterRef.get()).add((Object) sent);
                    ((ChatMessageAdapter) adapterRef.get()).refresh();
                    ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
                    messageHandler.sendMessage(messageHandler.obtainMessage(110));
                }
            }
        }
    }

    final void sendDirectBySms(ChatMessage message) {
        // Uses the same recipient guard as sendBySms. This path writes no SMS or MMS record here
        // and adds no row to the list.
        if (recipients != null && recipients.numbers != null && recipients.numbers.size() != 0) {
            SmsSender.getInstance().sendDirect(message, recipients);
        }
    }
}
