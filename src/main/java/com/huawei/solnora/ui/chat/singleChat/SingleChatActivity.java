package com.huawei.solnora.ui.chat.singleChat;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.lorvitro.android.common.json.JsonException;
import com.lorvitro.android.common.json.JsonObject;
import com.lorvitro.android.common.log.Logger;
import com.solnora.R;
import com.huawei.solnora.iflayer.message.handler.SingleChatManager;
import com.huawei.solnora.iflayer.base.ResultCallback;
import com.huawei.solnora.logic.avatar.AvatarListener;
import com.huawei.solnora.logic.broadcast.ChatManager;
import com.huawei.solnora.logic.chat2.ChatListManager;
import com.huawei.solnora.logic.mms.MmsHelper;
import com.huawei.solnora.logic.model.AttachmentRef;
import com.huawei.solnora.logic.model.ContactItem;
import com.huawei.solnora.logic.model.ContactRecord;
import com.huawei.solnora.logic.model.ImageRef;
import com.huawei.solnora.logic.model.MessageItem;
import com.huawei.solnora.logic.model.SmsRecord;
import com.huawei.solnora.logic.contact.Callback;
import com.huawei.solnora.logic.sms.SmsFacade;
import com.huawei.solnora.ui.chat.ChatCommonActivity;
import com.huawei.solnora.ui.message.MessageRecord;
import com.huawei.solnora.util.CommonUtil;
import com.huawei.solnora.util.MediaUtil;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * APP之间的单聊界面
 */
public class SingleChatActivity extends ChatCommonActivity implements View.OnClickListener,
        View.OnTouchListener, ResultCallback, AvatarListener, Callback {
    String solnoraId;
    ProgressDialog progressDialog;
    public SoftReference adapterRef;
    boolean deleteMode;
    MessageHolder chatHelper;
    ContactItem chatSession;
    ContactRecord contact;
    double latitude;
    double locationLongitude;
    String phoneNumber;
    private int year;
    private int month;
    private int day;
    private int weekday;
    ArrayList messageList;
    MessageItem lastItem;
    MessageItem currentMessage;
    MessageRecord messageList2;
    Instrumentation instrumentation;
    boolean needsScroll;
    int mediaType;
    MessageItem pendingMessage;
    boolean hintVisible;
    private int sendMode;
    private int hintResId;
    private int menuIconRes;
    private int defaultAvatarRes;
    public Handler callbackHandler;
    final Handler handler;
    public Handler handler2;
    boolean mediaPending;
    private AttachmentRef mmsDraft;

    /**
     * Persists, shows and sends one Solnora message; a null item is only logged and nothing else
     * happens.
     */
    private void sendSolnoraMessage(MessageItem temp) {

        if (null == temp) {
            Logger.debug("SingleChatActivity",
                    "the param for sendSolnoraMessage is null. there may be something wrong.");

        } else {

            // The message is stored first so it carries its database id before the adapter and the
            // send manager see it.
            temp.msgId = ChatManager.getInstance(getApplicationContext())
                    .addMessage(temp);

            Logger.debug("SingleChatActivity", "mi.msgId = " + temp.msgId + ", solnoraId = " + temp.sender);

            lastItem = temp;
            currentMessage = temp;

            // The adapter sits behind a SoftReference and can be collected between uses, so
            // ensureAdapter runs before every get().
            ensureAdapter();
            ((ChatMessageAdapter) adapterRef.get()).addMessage(temp);

            int sendResult = SingleChatManager.getInstance().sendMessage(temp);

            // -1 and -2 mark a failed send
            if (-1 == sendResult) {
                // On failure the stored row and the visible row are both updated, so the list and
                // the database keep the same subtype.
                temp.subtype = 6;
                ChatManager.getInstance(getApplicationContext()).updateMessageItem(
                        temp);
                ensureAdapter();
                ((ChatMessageAdapter) adapterRef.get()).replaceMessage(temp);

            } else if (-2 == sendResult) {
                Logger.debug("SingleChatActivity",
                        "the param for sendSolnoraMessage is null. there may be something wrong.");
                temp.subtype = 5;
                ChatManager.getInstance(getApplicationContext()).updateMessageItem(
                        temp);
                ensureAdapter();
                ((ChatMessageAdapter) adapterRef.get()).replaceMessage(temp);
            }

            // Runs for every outcome, including sendResult values other than -1 and -2.
            ensureAdapter();
            ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();

            needsScroll = true;
            handler2.sendEmptyMessageDelayed(110, 100L);

            // The record is saved after the failure subtype is applied, so it holds the final
            // state.
            CommonUtil.saveMessageRecord(temp, getApplicationContext());
        }
    }

    /**
     * Static accessor so other classes can leave delete mode without reaching the field directly.
     */
    static void exitDeleteMode(SingleChatActivity activity) {
        activity.deleteMode = false;
    }

    /**
     * Restores the saved SMS or MMS draft of this conversation.
     */
    final void loadDraft() {
        // Looks up the one-to-one conversation for phoneNumber and restores its draft: an SMS
        // draft first, otherwise an MMS attachment.
        ContactItem chatItem;

        chatItem = ChatListManager.getInstance(context).findChatByMembers(
                new String[]{phoneNumber});

        if (null != chatItem) {
            // Both a non-empty title and a position above zero are needed; position 0 never
            // restores a draft.
            if (!TextUtils.isEmpty(chatItem.title) && chatItem.position > 0) {
                SmsFacade.getInstance(context);
                SmsRecord smsItem = SmsFacade.getItemAt(chatItem.position);
                if (null != smsItem) {
                    if (!TextUtils.isEmpty(smsItem.source)) {
                        chatBodyInput.setText(smsItem.source);
                        chatBodyInput.setSelection(smsItem.source.length());
                        handler2.sendEmptyMessageDelayed(191003, 1000L);
                    }
                    SmsFacade.getInstance(context);
                    // The draft flag is set whenever an SMS item exists, even if its text was
                    // empty and nothing was restored.
                    SmsFacade.setFlag(smsItem.index);
                } else {
                    MmsHelper.init(context);
                    mmsDraft = MmsHelper.getAttachment(chatItem.position);
                    if (null != mmsDraft) {
                        String path = "";
                        // This local shadows the mediaType field; the local becomes the message
                        // protocol, while the field receives the remapped category below.
                        int mediaType = -1;
                        MmsHelper.init(context);
                        // The attachment is written back before its category is remapped, so this
                        // call stores the category as it was read.
                        MmsHelper.updateAttachment(mmsDraft.id, mmsDraft);

                        int category = mmsDraft.category;

                        // Category remap with the matching protocol: 1 becomes 2 with protocol 2,
                        // 2 becomes 3 with protocol 5, 3 becomes 5 with protocol 9.
                        switch (category) {
                            case 1:
                                mmsDraft.category = 2;
                                mediaType = 2;
                                break;
                            case 2:
                                mmsDraft.category = 3;
                                mediaType = 5;
                                break;
                            case 3:
                                mediaType = 9;
                                mmsDraft.category = 5;
                                break;
                            case 5:
                                com.android.mms.a.c.a(context);
                                MmsHelper.init(context);
                                ArrayList<ImageRef> images = MmsHelper
                                        .getImageRefs(mmsDraft.id);
                                // Only a draft with exactly two image refs is resolved; any other
                                // count leaves mediaType at -1 and path empty.
                                if (null != images
                                        && (2 == images.size())) {
                                    for (ImageRef imageRef : images) {
                                        if (!TextUtils.isEmpty(imageRef.path)) {
                                            path = imageRef.path;
                                            mmsDraft.fileName = imageRef.path;
                                            break;
                                        }
                                    }
                                    // The kind is found by comparing the owner with localized
                                    // label strings, so it depends on the current locale matching
                                    // the one that wrote the draft.
                                    if (context.getString(R.string.chat_img).equals(mmsDraft.owner)) {
                                        mmsDraft.category = 2;
                                        mediaType = 2;
                                    } else {
                                        mediaType = -1;
                                    }
                                    // Sound or video can still override after the image check
                                    // reset mediaType to -1; an owner that matches none of the
                                    // three keeps -1.
                                    if (context.getString(R.string.chat_sound).equals(mmsDraft.owner)) {
                                        mmsDraft.category = 3;
                                        mediaType = 5;
                                    } else if (context.getString(R.string.chat_video).equals(mmsDraft.owner)) {
                                        mediaType = 9;
                                        mmsDraft.category = 5;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        this.mediaType = mmsDraft.category;
                        pendingMessage = new MessageItem(mmsDraft);

                        // A protocol of zero or below is never copied, so the constructor's value
                        // stays.
                        if (mediaType > 0) {
                            pendingMessage.protocol = mediaType;
                        }

                        if (!TextUtils.isEmpty(mmsDraft.path)) {
                            Bitmap thumb = MediaUtil.loadScaledBitmap(context, Uri.parse(mmsDraft.path));
                            DecimalFormat df = new DecimalFormat("###.0");
                            com.android.mms.a.c.a(context);

                            MmsHelper.init(context);
                            // Bytes to KB with one decimal, e.g. 1536 bytes gives 1.5 and shows
                            // "1.5KB"; the "###.0" pattern has no minimum integer digit, so 512
                            // bytes shows ".5KB".
                            float size = MmsHelper.getAttachmentSize(mmsDraft.id) / 1024.0F;
                            switch (mediaType) {
                                case 2: {
                                    mediaPending = true;
                                    showImagePreview(new StringBuilder(df.format(size)).append("KB").toString(), thumb);
                                }
                                break;
                                case 9: {
                                    mediaPending = true;
                                    Bitmap bmp2 = null;
                                    // A video frame is only requested on SDK 10 and above;
                                    // otherwise, or when it comes back null, the default play
                                    // drawable is shown.
                                    if (Build.VERSION.SDK_INT >= 10) {
                                        bmp2 = MediaUtil.getVideoFrame(context, mmsDraft.getUri());
                                    }
                                    String duration = MediaUtil.getMediaDuration(context, Uri.parse(mmsDraft.path));
                                    if (null != bmp2) {
                                        showImagePreview(TextUtils.isEmpty(duration) ? "" : duration, bmp2);
                                    } else {
                                        showImagePreview(TextUtils.isEmpty(duration) ? "" : duration, BitmapFactory.decodeResource(getResources(), R.drawable.bg_mms_default_play));
                                    }
                                    ((TextView) imageAndTextLayout.findViewById(R.id.message_right)).setText(
                                            new StringBuilder(df.format(size)).append("KB").toString());
                                }
                                break;
                                case 5: {
                                    mediaPending = true;
                                    String duration = MediaUtil.getMediaDuration(context, Uri.parse(mmsDraft.path));
                                    showImagePreview(TextUtils.isEmpty(duration) ? "" : duration, BitmapFactory.decodeResource(getResources(), R.drawable.fumeiti_sound));
                                    ((TextView) imageAndTextLayout.findViewById(R.id.message_right)).setText(
                                            new StringBuilder(df.format(size)).append("KB").toString());
                                }
                                break;
                                default:
                                    break;
                            }
                        }

                        // Only case 5 of the category switch sets path, so only that kind writes a
                        // file path into the input box.
                        if (!TextUtils.isEmpty(path)) {
                            chatBodyInput.setText(path);
                            chatBodyInput.setSelection(path.length());
                        }
                        // Posted whether or not a path was written, once an MMS draft was found.
                        handler2.sendEmptyMessageDelayed(191003, 1000L);
                    }
                }
            }
        }
    }

    static void dismissProgressDialog(SingleChatActivity activity) {
        // Dismissed only while showing; a missing or hidden dialog is left alone.
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }

    /**
     * Keeps exactly one of menuButton and inputMethodButton visible, and removes the click
     * listener from the hidden one.
     */
    final void toggleAccessoryButton() {
        if (null != chooseFunctionView
                && View.VISIBLE == chooseFunctionView.getVisibility()) {

            menuButton.setVisibility(View.GONE);
            menuButton.setOnClickListener(null);

            inputMethodButton.setVisibility(View.VISIBLE);
            inputMethodButton.setOnClickListener(SingleChatActivity.this);
        } else {
            inputMethodButton.setVisibility(View.GONE);
            inputMethodButton.setOnClickListener(null);

            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(SingleChatActivity.this);
        }
    }

    /**
     * Swaps between the text input row and the speak row; each hidden view also loses its click
     * listener.
     */
    private void toggleInputBar() {
        if (View.VISIBLE == chatBodyInput.getVisibility()) {

            chatBodyInput.setVisibility(View.GONE);
            chatBodyInput.setOnClickListener(null);

            imageAndTextLayout.setVisibility(View.GONE);
            multiTextLayout.setVisibility(View.GONE);

            sendButton.setVisibility(View.GONE);
            sendButton.setOnClickListener(null);

            enterSendButton.setVisibility(View.VISIBLE);
            enterSendButton.setOnClickListener(SingleChatActivity.this);

            speakAndTextLayout.setVisibility(View.VISIBLE);
            speakAndTextLayout.setOnClickListener(SingleChatActivity.this);
        } else {
            speakAndTextLayout.setVisibility(View.GONE);
            speakAndTextLayout.setOnClickListener(null);

            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(SingleChatActivity.this);

            multiTextLayout.setVisibility(View.VISIBLE);

            enterSendButton.setVisibility(View.GONE);
            enterSendButton.setOnClickListener(null);

            chatBodyInput.setVisibility(View.VISIBLE);
            chatBodyInput.setOnClickListener(SingleChatActivity.this);
            // The image-and-text strip comes back only when its tag marks the SMS view as shown.
            if (isSmsViewShown()) {
                imageAndTextLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    final void updateInputHint() {
        formularButton.setVisibility(View.GONE);
        // && binds tighter than ||, so this reads saveToDatabase || (contact != null &&
        // contact.changed).
        if (saveToDatabase || null != contact && contact.changed) {
            hintVisible = true;
            if (!isSmsViewShown()) {
                // The button stays hidden while the input has text or the SMS view is shown.
                formularButton.setVisibility(chatBodyInput.length() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Cycles the send mode: 1 or 2 goes to 0, and 0 goes to 1 when saveToDatabase is set,
     * otherwise to 2. Any other value skips both branches and reuses the current resource ids.
     */
    private void toggleSendMode() {
        hintVisible = true;
        if ((1 == sendMode || 2 == sendMode)) {
            sendMode = 0;
            menuIconRes = R.drawable.icon_manual_menu;
            if (saveToDatabase) {
                chatBodyInput.setHint(R.string.app_name);
                sendTextButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.chat_send_button));
            } else {
                chatBodyInput.setHint(R.string.chat_edit_sms);
                sendTextButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.chat_send_sms_button));

            }
            defaultAvatarRes = R.drawable.icon_chat_automatic;
            hintResId = R.string.chat_fomular_auto;
        } else if (sendMode == 0) {
            menuIconRes = R.drawable.icon_automatic_menu;
            defaultAvatarRes = R.drawable.icon_chat_manual;
            if (saveToDatabase) {
                sendMode = 1;
                chatBodyInput.setHint(R.string.chat_edit_sms);
                sendTextButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.chat_send_sms_button));
                hintResId = R.string.chat_fomular_sms_manual;
            } else {
                sendMode = 2;
                chatBodyInput.setHint(R.string.app_name);
                sendTextButton
                        .setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.chat_send_button));
                hintResId = R.string.chat_fomular_solnora_manual;
            }
        }

        formularButton.setImageResource(defaultAvatarRes);
        applyBottomPadding();
        formularAlert.setVisibility(View.VISIBLE);
        formularAlert.setText(hintResId);
        handler.sendEmptyMessageDelayed(101010, 3000L);
    }

    /**
     * The tag must be the String "true"; a Boolean tag never matches, because String.equals
     * returns false for a non-String.
     */
    final boolean isSmsViewShown() {
        return null != imageAndTextLayout && "true".equals(imageAndTextLayout.getTag());
    }

    /**
     * Rebuilds the adapter from messageList when the reference is missing or was collected;
     * anything held only by the old adapter is lost.
     */
    final void ensureAdapter() {
        if (null == adapterRef) {
            adapterRef = new SoftReference(new ChatMessageAdapter(this, this, messageList));
        } else if (null == adapterRef.get()) {
            adapterRef.clear();
            adapterRef = new SoftReference(new ChatMessageAdapter(this, this, messageList));
        }
    }

    static void showOnlineStatus(SingleChatActivity activity) {
        if (activity.statusView != null) {
            // A GONE view is shown as online; a visible view is switched only if its text starts
            // with the offline prefix, and other visible text is kept.
            if (activity.statusView.getVisibility() == View.GONE) {
                activity.statusView.setVisibility(View.VISIBLE);
                activity.statusView.setText(activity.getString(R.string.chat_status_online));
            } else if (activity.statusView.getVisibility() == View.VISIBLE && activity.statusView.getText().toString()
                    .startsWith(activity.getString(R.string.chat_status_offline_startwith))) {
                activity.statusView.setText(activity.getString(R.string.chat_status_online));
            }
            // The two handler messages are sent only on the transition to saveToDatabase being
            // true, not on every call.
            if (!activity.saveToDatabase) {
                activity.saveToDatabase = true;
                activity.handler2.sendEmptyMessage(122333);
                activity.handler2.sendEmptyMessage(81519);
            }
        }
    }

    public final View createDateView(long date) {
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(date);

        // Calendar field constants: 1 is YEAR, 2 is MONTH, 5 is DAY_OF_MONTH, 7 is DAY_OF_WEEK.
        // MONTH is zero-based, so March reads 2 and is shown as 3.
        year = nowCalendar.get(1);
        month = nowCalendar.get(2) + 1;
        day = nowCalendar.get(5);
        weekday = nowCalendar.get(7);

        return createTimeItemView(year + getString(R.string.chat_year) + month
                + getString(R.string.chat_month) + day + getString(R.string.chat_day)
                + "    " + getWeekdayName(weekday));
    }

    /**
     * Sends the pending content, over Solnora or as SMS/MMS.
     */
    final void sendPendingMessage() {
        MessageItem message = null;
        long sendTime;
        // A zero sendTime means none was set, and the current time is used; only the Solnora branch
        // uses this fallback.
        if (0L != messageList2.sendTime) {
            sendTime = messageList2.sendTime;
        } else {
            sendTime = System.currentTimeMillis();
        }
        // When selected, content goes over Solnora; otherwise a draft message is built and passed
        // to sendAttachment or retryMessage.
        if (messageList2.selected) {
            switch (messageList2.count) {
                case 0: {
                    sendSolnoraMessage(new MessageItem(1, 1, 1, messageList2.photoUri, sendTime, solnoraId, null, null, null));
                }
                break;
                case 1: {
                    sendSolnoraMessage(new MessageItem(1, 1, 4, messageList2.address, sendTime, solnoraId, null, null, null));
                }
                break;
                case 2: {
                    // With no thread and no body, an address goes out as SMS and, failing that, a
                    // displayNumber goes out as a contact item; with neither, nothing is sent.
                    if (null == messageList2.thread && null == messageList2.body) {
                        if (null != messageList2.address) {
                            sendSms(messageList2.address, messageList2.status, messageList2.displayNumber);
                            break;
                        }
                        if (null != messageList2.displayNumber) {
                            sendSolnoraMessage(new MessageItem(1, 1, 2, null, sendTime, solnoraId, messageList2.contactName, null, messageList2.displayNumber));
                        }
                        break;
                    }
                    MessageItem temp = new MessageItem(1, 1, 2, null, sendTime, solnoraId, messageList2.contactName, null, null);
                    temp.subject = messageList2.thread;
                    temp.label = messageList2.body;
                    sendSolnoraMessage(temp);
                }
                break;
                case 3: {
                    // Cases 3 and 5 take chatSession.name as the sender, not solnoraId.
                    MessageItem temp = new MessageItem(1, 1, 5, messageList2.address, sendTime, chatSession.name, null, null, null);
                    temp.folder = messageList2.title;
                    temp.subject = messageList2.thread;
                    temp.label = messageList2.body;
                    sendSolnoraMessage(temp);
                }
                break;
                case 4: {
                    String position;
                    try {
                        position = new JsonObject(messageList2.subject).getString("position");
                    } catch (JsonException e) {
                        e.printStackTrace();
                        position = null;
                    }
                    // The position is split at the first comma, e.g. "39.9,116.4" gives latitude
                    // 39.9 and longitude 116.4; without a comma both fields keep their earlier
                    // values.
                    if ((position != null) && (!"".equals(position))) {
                        int position2 = position.indexOf(",");
                        if (-1 != position2) {
                            latitude = Double.parseDouble(position.substring(0, position2));
                            locationLongitude = Double.parseDouble(position.substring(position2 + 1));
                        }
                    }
                    MessageItem temp = new MessageItem(1, 1, 3, messageList2.subject, sendTime, solnoraId, null, null, null);
                    temp.subject = messageList2.thread;
                    temp.label = messageList2.body;
                    sendSolnoraMessage(temp);
                }
                break;
                case 5: {
                    MessageItem temp = new MessageItem(1, 1, 9, messageList2.address, sendTime, chatSession.name, messageList2.contactName, null, null);
                    temp.folder = messageList2.title;
                    temp.subject = messageList2.thread;
                    temp.label = messageList2.body;
                    sendSolnoraMessage(temp);
                }
                break;
                default:
                    break;
            }
            // Count 0 has already sent this photo above, so it is excluded here; for the other
            // kinds the photo goes out as its own message after the main one.
            if (!"".equals(messageList2.photoUri) && (0 != messageList2.count)) {
                sendSolnoraMessage(new MessageItem(1, 1, 1, messageList2.photoUri, sendTime, solnoraId, null, null, null));
            }
        } else {
            switch (messageList2.count) {
                case 0: {
                    // This branch passes the raw sendTime, so a zero value is kept rather than
                    // replaced by the current time.
                    message = createDraftMessage(messageList2.photoUri, 1, 1, messageList2.sendTime);
                }
                break;
                case 1: {
                    message = createDraftMessage(messageList2.address, 4, 1, messageList2.sendTime);
                }
                break;
                case 2: {
                    message = createDraftMessage(messageList2.address, 2, 2, messageList2.sendTime);
                    message.thumb = getString(R.string.chat_img);
                }
                break;
                case 3: {
                    message = createDraftMessage(messageList2.address, 5, 2, messageList2.sendTime);
                    message.thumb = getString(R.string.chat_sound);
                }
                break;
                case 4: {
                    message = new MessageItem();
                    message.protocol = 3;

                    message.text = messageList2.subject;
                    message.peer = messageList2.address;

                    message.dateMillis = messageList2.sendTime;

                    message.type = 1;
                    message.direction = 2;
                }
                break;
                case 5: {
                    message = createDraftMessage(messageList2.address, 9, 2, messageList2.sendTime);
                    message.peer = messageList2.contactName;
                    message.folder = messageList2.type;

                    message.thumb = getString(R.string.chat_video);
                }
                break;
                default:
                    break;
            }
            // Here the photo rides on the same message as its extra field instead of being sent
            // separately.
            if (!TextUtils.isEmpty(messageList2.photoUri) && (0 != messageList2.count)) {
                message.extra = messageList2.photoUri;
            }
            boolean flag = MediaUtil.isEnabledPref(this);
            if (!flag) {
                // With the preference off, counts 2, 3 and 5 go through retryMessage and the
                // others through sendAttachment; with it on, everything goes through
                // sendAttachment.
                if ((2 != messageList2.count) && (3 != messageList2.count) && (5 != messageList2.count)) {
                    sendAttachment(message);
                } else {
                    retryMessage(message);
                }
            } else {
                sendAttachment(message);
            }
        }
    }
}
