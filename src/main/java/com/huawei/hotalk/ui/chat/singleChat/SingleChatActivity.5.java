package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lorvitro.android.common.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.util.MediaUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for one-to-one chat. Each message row is built by protocol (1/13 text, 2 picture, 9
 * video, 10/11 slide, 3 position, 4 card, 5 record, 8 writing) and by type (0 received, 1 sent).
 */
public class SingleChatActivity extends ChatCommonActivity implements
View.OnClickListener, View.OnTouchListener,ResultCallback,AvatarListener,Callback {
    final Handler handler;
    public Handler callbackHandler;
    public Handler handler2;
    public SoftReference adapterRef;
    boolean deleteMode;
    Instrumentation instrumentation;
    MessageHolder chatHelper;
    /**
     * Compared with sent rows to decide whether their time line is shown.
     */
    MessageItem lastItem;
    /**
     * Items whose slide download is in progress. Protocol 11 rows check it to choose their label.
     */
    ArrayList downloadingItems;
    ContactItem chatSession;
    /**
     * Selected items keyed by dateMillis. It drives the highlight and the delete count.
     */
    HashMap selectedItems;
    /**
     * Compared with received rows to decide whether their time line is shown.
     */
    MessageItem lastReceivedMsg;
    /**
     * Created on the first text row and passed to every emoji-span call after that.
     */
    private HashMap attachmentMap;

    // Builds the list row view for one chat message, choosing the layout and its bindings
    // by the message's protocol and direction.
    public final View createItemView(final MessageItem item) {
        View itemView = null;
        // A null item yields no view. Callers must also handle null for an unlisted protocol, and
        // for a picture or slide item whose type is neither 0 nor 1.
        if (item == null) {
            return null;
        }

        switch (item.protocol) {
            case 1:
            case 13: {
                // This runs only while the session count is not 1 and the message has direction 1.
                // It switches the session once, sets position to the message's channel, saves the
                // change and posts 8801 to registry 5. Later rows skip it until count changes
                // again.
                if (chatSession != null && chatSession.count != 1 &&
                        item.direction == 1) {
                    chatSession.count = 1;
                    chatSession.position = item.channel;
                    ChatListManager.getInstance(getApplicationContext()).updateChat(chatSession);
                    HandlerRegistry.sendEmpty(5, 8801);
                }

                TextView chatBodyText = null, chatTimeText;
                LinearLayout timeLayout;

                if (item.type == 0) {
                    // receive message
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_text_left_item_single, (ViewGroup)null, false);

                    chatBodyText = (TextView) itemView.findViewById(R.id.chat_body_text);
                    chatTimeText = (TextView) itemView.findViewById(R.id.chat_time_text);

                    chatBodyText.setTextSize(GlobalState.chatTextSize);
                    chatTimeText.setTextSize(GlobalState.chatTimeTextSize);

                    chatBodyText.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_left_dialog_box));
                    // Received bubbles get the wider padding on the left (19) and sent bubbles on
                    // the right (19). The same values are used again after each background swap.
                    setScaledPadding(chatBodyText, 19, 11, 10, 10);
                    // 0 is View.VISIBLE. The time stays visible only when isSameDay returns true
                    // against the last received message.
                    if (!isSameDay(item, lastReceivedMsg) && chatTimeText.getVisibility() == 0) {
                        chatTimeText.setVisibility(View.INVISIBLE);
                    }

                    // Received text with subtype 0 or 2 posts 221930 to handler2, carrying the
                    // item.
                    if (item.subtype == 0 || 2 == item.subtype) {
                        handler2.sendMessage(handler2.obtainMessage(221930, item));
                    }
                }

                if (item.type == 1) {
                    // Send message.
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_text_right_item, (ViewGroup)null, false);
                    chatBodyText = (TextView) itemView.findViewById(R.id.chat_body_text);
                    if (1 == item.direction || 2 == item.direction) {
                        chatBodyText.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_sms_right_dialog_box));
                    } else {
                        chatBodyText.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_right_dialog_box));
                    }
                    setScaledPadding(chatBodyText, 10, 11, 19, 10);
                    TextView chatState = (TextView) itemView.findViewById(R.id.chat_state);
                    chatTimeText = (TextView) itemView.findViewById(R.id.chat_time_text);
                    timeLayout = (LinearLayout) itemView.findViewById(R.id.chat_time_layout);
                    chatBodyText.setTextSize(GlobalState.chatTextSize);
                    chatTimeText.setTextSize(GlobalState.chatTimeTextSize);
                    chatState.setTextSize(GlobalState.chatTimeTextSize);

                    // Sent-message subtypes: 1 sending, 3 sent, 2 delivered, 4 read, 5 failed with
                    // a retry button, 6 waiting. For 2, 3 and 4 the state label is set only when
                    // the time line is shown.
                    if (1 == item.subtype) {
                        // Sending message.
                        timeLayout.setVisibility(View.INVISIBLE);
                        ProgressBar sendingProgress = (ProgressBar) itemView.findViewById(R.id.chat_pic_progress);
                        sendingProgress.setVisibility(View.VISIBLE);
                    } else if (3 == item.subtype) {
                        // The message has been sent.
                        if (!isSameDay(item, lastItem)) {
                            if (timeLayout.getVisibility() == View.VISIBLE) {
                                timeLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            timeLayout.setVisibility(View.VISIBLE);
                            chatTimeText.setVisibility(View.VISIBLE);
                            chatState.setVisibility(View.VISIBLE);
                            chatState.setText(R.string.chat_body_sended);
                        }
                    } else if(2 == item.subtype) {
                        // The message has been received.
                        if (!isSameDay(item, lastItem)) {
                            if (timeLayout.getVisibility() == View.VISIBLE) {
                                timeLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            timeLayout.setVisibility(View.VISIBLE);
                            chatTimeText.setVisibility(View.VISIBLE);
                            chatState.setVisibility(View.VISIBLE);
                            chatState.setText(R.string.chat_body_delivered);
                        }
                    } else if (4 == item.subtype) {
                        // the message has been readed
                        if (!isSameDay(item, lastItem)) {
                            if (timeLayout.getVisibility() == View.VISIBLE) {
                                timeLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            timeLayout.setVisibility(View.VISIBLE);
                            chatTimeText.setVisibility(View.VISIBLE);
                            chatState.setVisibility(View.VISIBLE);
                            chatState.setText(R.string.chat_body_readed);
                        }
                    } else if (5 == item.subtype) {
                        timeLayout.setVisibility(View.INVISIBLE);
                        final ImageAlternateButton retryButton = (ImageAlternateButton)itemView.findViewById(R.id.chat_message_repeat_btn);
                        retryButton.setVisibility(View.VISIBLE);
                        retryButton.setOnClickListener(new SecondaryAlternateButtonListener(this, retryButton, item));
                    } else if (6 == item.subtype) {
                        timeLayout.setVisibility(View.VISIBLE);
                        chatState.setText(R.string.chat_detail_waitting);
                        chatState.setVisibility(View.VISIBLE);
                        // Setting a new background drawable replaces the view's padding with the
                        // drawable's own. The padding is set again right after, and the same
                        // pairing follows every background change in this method.
                        chatBodyText.setBackgroundResource(R.drawable.chat_right_dialog_box_waiting);
                        setScaledPadding(chatBodyText, 10, 11, 19, 10);
                    }
                }

                // If multiple selected mode, set the item onclick listener for selection.
                if(deleteMode) {
                    // A mask of 0 turns off auto-linking, so a tap on a URL or number toggles
                    // selection and does not open the link.
                    chatBodyText.setAutoLinkMask(0);
                    chatBodyText.setOnClickListener(new MultiSelectToggleListener(this, item));

                    // Selection is keyed by dateMillis, so items that share a timestamp share one
                    // selection state. The highlight colour follows direction: green for direction
                    // 1, blue otherwise.
                    if (item.type == 1 && selectedItems.containsKey(item.dateMillis)) {
                        if (item.direction == 1) {
                            chatBodyText.setBackgroundResource(R.drawable.chat_bubble_send_green_on);
                        } else {
                            chatBodyText.setBackgroundResource(R.drawable.chat_bubble_send_blue_on);
                        }
                        setScaledPadding(chatBodyText, 10, 11, 19, 10);
                    }

                    if (item.type == 0 && selectedItems.containsKey(item.dateMillis)) {
                        chatBodyText.setBackgroundResource(R.drawable.chat_bubble_receive_on);
                        setScaledPadding(chatBodyText, 19, 11, 10, 10);
                    }
                } else {
                    // Outside delete mode the mask is 15, Linkify's web, email, phone and map
                    // links together.
                    chatBodyText.setAutoLinkMask(15);
                }

                TextView chatTimeTextView = (TextView) itemView.findViewById(R.id.chat_time_text);
                chatTimeTextView.setText(CommonUtil.formatTimeOfDay(item.dateMillis));

                // Show the message text.
                if (item.text != null) {
                    SpannableString segment = new SpannableString(item.text);
                    int skippedCharIndex[] = CommonUtil.findBracketPositions(segment);
                    if (chatBodyText != null) {
                        // The attachment map is created lazily, on the first text row that has a
                        // body.
                        if (attachmentMap == null) {
                            attachmentMap = new HashMap();
                        }

                        // Emoji spans are built at size 20 from the bracket positions found above.
                        // attachmentMap is shared by every text row.
                        chatBodyText.setText(CommonUtil.setEmojiSpans(segment, skippedCharIndex, this, 20,
                                attachmentMap));
                        if (!deleteMode) {
                            // The long-click menu is bound only outside delete mode, so a long
                            // press does not open it while items are being selected.
                            bindLongClickListener(itemView, item, chatBodyText, 1);
                        }
                    }
                }

                // Each row's tag holds the item's mediaType.
                itemView.setTag(item.mediaType);
                break;
            }

            case 2:
                String path;
                String measurement;
                if (item.type == 0) {
                    // receive pic message.
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_pic_left_item_single, (ViewGroup)null, false);
                    LinearLayout chatBottomLayout = (LinearLayout) itemView.findViewById(R.id.chat_pic_bottom_image_layout);
                    TextView recvDateView = (TextView) itemView.findViewById(R.id.chat_time_text);
                    TextView recvPicSize = (TextView) itemView.findViewById(R.id.chat_imgage_size);
                    RelativeLayout flLayout = (RelativeLayout) itemView.findViewById(R.id.fl_pic_layout);
                    RelativeLayout picThumbnailLayout = (RelativeLayout) itemView.findViewById(R.id.chat_pic_thumbnail_layout);
                    ImageView recvPicThumbnailView = (ImageView) itemView.findViewById(R.id.chat_thumbnail_pic);
                    TextView recvPicBgTextView = (TextView) itemView.findViewById(R.id.chat_thumbnail_bg);
                    TextView shadowView = (TextView) itemView.findViewById(R.id.chat_thumbnail_shadow);
                    TextView recvPicWidthView = (TextView) itemView.findViewById(R.id.chat_thumbnail_height);
                    ImageView cameraPic = (ImageView) itemView.findViewById(R.id.chat_imgage_camera);
                    // quote "1" and "2" choose between two camera icons. Any other value, or null,
                    // keeps the layout's default icon.
                    if (item.quote != null && item.quote.equals("1")) {
                        cameraPic.setImageDrawable(getResources().getDrawable(R.drawable.icon_chat_picture));
                    } else if (item.quote != null && item.quote.equals("2")) {
                        cameraPic.setImageDrawable(getResources().getDrawable(R.drawable.icon_chat_photograph));
                    }

                    if (!isSameDay(item, lastReceivedMsg)) {
                        recvDateView.setVisibility(View.INVISIBLE);
                    } else {
                        recvDateView.setVisibility(View.VISIBLE);
                        measurement = CommonUtil.formatTimeOfDay(item.dateMillis);
                        recvDateView.setText(measurement);
                    }

                    recvDateView.setTextSize(GlobalState.chatTimeTextSize);

                    if (0 == item.subtype) {
                        handler2.sendMessage(handler2.obtainMessage(221930, item));
                    }

                    Bitmap picBitmap = null;
                    // The thumbnail is looked up in this order: an existing peer file, then a
                    // local file named in text (compressed and saved as the new peer), then a
                    // content URI.
                    if (item.peer != null && new File(item.peer).exists()) {
                        flLayout.setVisibility(View.GONE);
                        picThumbnailLayout.setVisibility(View.VISIBLE);
                        picBitmap = CommonUtil.loadScaledBitmap(item.peer, GlobalState.thumbnailMaxSize);
                    } else {
                        flLayout.setVisibility(View.VISIBLE);
                        picThumbnailLayout.setVisibility(View.GONE);
                        if (item.text != null && new File(item.text).exists()) {
                            // The compressed copy's path goes into peer, but the item is saved
                            // only if that file also decodes to a bitmap.
                            path = saveCompressedPicture(item.text);
                            if (path != null && path.length() > 0) {
                                item.peer = path;
                                picBitmap = CommonUtil.loadScaledBitmap(item.peer, GlobalState.thumbnailMaxSize);
                                if (picBitmap != null) {
                                    // Store the new thumbnail path.
                                    ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                }
                            }
                        } else if (item.text != null && item.text.startsWith("content")) {
                            // A content URI always ends with a bitmap, the default picture if
                            // decoding fails. So only items with no local source reach the
                            // download branch below.
                            picBitmap = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(activityContext, Uri.parse(item.text)));
                            flLayout.setVisibility(View.GONE);
                            picThumbnailLayout.setVisibility(View.VISIBLE);
                            if (picBitmap == null) {
                                picBitmap = getBitmapResource(getResources(), R.drawable.attachment_default_pic);
                            }
                        }
                    }
                    // No local picture: download it when possible.
                    if (picBitmap == null) {
                        // With no bitmap, the row first shows the placeholder layout. Which of the
                        // three states follows depends on message text, mounted storage and the
                        // XMPP connection, checked in that order.
                        flLayout.setVisibility(View.VISIBLE);
                        picThumbnailLayout.setVisibility(View.GONE);
                        // Downloading needs message text, mounted external storage and a live
                        // connection. The thumbnail directory is created before the request.
                        if (CommonUtil.hasMessageText(item)
                                && CommonUtil.isExternalStorageMounted() && XmppConnectionManager.getInstance().isConnected()) {
                            CommonUtil.createDirectory(AppConstants.thumbnailDir);

                            recvDateView.setVisibility(View.INVISIBLE);
                            final ProgressBar recvProgressBar = (ProgressBar) itemView.findViewById(R.id.chat_pic_progress_yuan);
                            // slot 1 marks an item whose download failed. Such rows get a manual
                            // download button and no automatic request.
                            if (1 != item.slot) {
                                recvProgressBar.setVisibility(View.VISIBLE);
                                if (item.retryCount == 0) {
                                    Logger.debug("SingleChatActivity", "begin downloadFile~~ there is no thumbnail in local, cid or mediaUrl is not null, "
                                            + "and sdcard is exist. and cid = " + item.target + " item.mediaUrl:" + item.label);
                                    // retryCount is set to 1 before the request is sent, so
                                    // building this row again while the download runs starts no
                                    // second request.
                                    item.retryCount = 1;
                                    item.requestCode = 2;
                                    int result = SingleChatManager.getInstance().sendMessage(item);
                                    // The download could not start: mark the item as failed.
                                    if (-2 == result || -1 == result) {
                                        // A result of -1 or -2 means the request did not start.
                                        // Resetting retryCount to 0 and setting slot to 1 puts the
                                        // row in its retry state, and the change is saved so it
                                        // lasts past this view.
                                        item.retryCount = 0;
                                        item.priority = 0;
                                        item.slot = 1;
                                        ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                        handler2.sendMessage(handler2.obtainMessage(21541, item));
                                    }
                                }
                            } else {
                                ImageView downloadBtn = (ImageView) itemView.findViewById(R.id.chat_message_repeat_btn);
                                downloadBtn.setVisibility(View.VISIBLE);
                                downloadBtn.setOnClickListener(new MarkReadAltClickListener(this, item));

                                if (!deleteMode) {
                                    recvProgressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                            // There is no sdcard, show error message.
                        } else if (!CommonUtil.isExternalStorageMounted()) {
                            // With storage unmounted, the no-sdcard image replaces the time. This
                            // is checked before the offline case, so unmounted storage wins when
                            // both apply.
                            ImageView errorImage = (ImageView) itemView.findViewById(R.id.chat_nosdcard_imgage);
                            errorImage.setVisibility(View.VISIBLE);
                            recvDateView.setVisibility(View.INVISIBLE);
                            // Not connected: offer a manual retry.
                        } else if (CommonUtil.hasMessageText(item) && !XmppConnectionManager.getInstance().isConnected()) {
                            // Reached only with storage mounted, text present and no connection.
                            if (recvDateView != null) {
                                recvDateView.setVisibility(View.INVISIBLE);
                            }

                            ImageView button = (ImageView) itemView.findViewById(R.id.chat_message_repeat_btn);
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(new MarkReadClickListener(this, item));
                            // Mark the item as failed and refresh it.
                            if (item.slot != 1) {
                                // The slot check means the item is marked failed, saved and posted
                                // only once, not again on every rebuild of the row while offline.
                                item.priority = 0;
                                item.slot = 1;
                                ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                handler2.sendMessage(handler2.obtainMessage(21541, item));
                            }
                        }
                    }

                    if (picBitmap != null) {
                        int picWidth = picBitmap.getWidth();
                        int picHeight = picBitmap.getHeight();
                        recvPicBgTextView.setWidth(picWidth);
                        shadowView.setWidth(picWidth);
                        recvPicBgTextView.setHeight(picHeight);
                        shadowView.setHeight(picHeight);
                        recvPicWidthView.setHeight(picHeight - GlobalState.thumbnailHeightOffset);
                        // The frame takes the bitmap's size. The size label is shorter by
                        // thumbnailWidthOffset, so a 120-pixel-wide thumbnail with an offset of 12
                        // gives a 108-pixel label.
                        recvPicSize.setWidth(picWidth - GlobalState.thumbnailWidthOffset);
                        chatBottomLayout.setVisibility(View.GONE);
                        if (item.peer != null && new File(item.peer).exists()) {
                            CommonUtil.isExternalStorageMounted();
                        }
                        recvPicThumbnailView.setImageBitmap(picBitmap);
                    } else {
                        chatBottomLayout.setVisibility(View.GONE);
                    }

                    shadowView.setOnClickListener(new PhotoClickListener(this, item));
                    if(!deleteMode){
                        bindLongClickListener(itemView, item, shadowView, 2);
                    }
                    // The selection highlight is applied whenever the item is in selectedItems,
                    // not only in delete mode.
                    if (selectedItems.containsKey(item.dateMillis)) {
                        shadowView.setBackgroundResource(R.drawable.chat_choose_receive_transparent_sc_on);
                    }

                    itemView.setTag(item.mediaType);
                } else if (item.type == 1) {
                    // Send pic message.
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_pic_right_item_single, (ViewGroup)null, false);
                    LinearLayout chatTimeLayout = (LinearLayout) itemView.findViewById(R.id.chat_time_layout);
                    TextView chatstate = (TextView) itemView.findViewById(R.id.chat_state);
                    TextView timeView = (TextView) itemView.findViewById(R.id.chat_time_text);
                    ImageAlternateButton altButton = (ImageAlternateButton) itemView.findViewById(R.id.chat_message_repeat_btn);
                    ProgressBar sendProgressBar = (ProgressBar) itemView.findViewById(R.id.chat_pic_progress);
                    ImageView bodyPic = (ImageView) itemView.findViewById(R.id.chat_body_pic);
                    TextView picBgTextView = (TextView) itemView.findViewById(R.id.chat_thumbnail_bg);
                    TextView picWidthView = (TextView) itemView.findViewById(R.id.chat_thumbnail_shadow);
                    ImageView picType = (ImageView) itemView.findViewById(R.id.chat_message_type);
                    RelativeLayout picLayout = (RelativeLayout) itemView.findViewById(R.id.chat_pic_body_right_layout);
                    LinearLayout body_pic_no_image = (LinearLayout) itemView.findViewById(R.id.fl_pic_layout);

                    timeView.setTextSize(GlobalState.chatTimeTextSize);
                    chatstate.setTextSize(GlobalState.chatTimeTextSize);

                    // Direction 0 shows no type icon and uses the plain bubble. Other directions
                    // show the MMS icon when valid is true, and the SMS icon otherwise.
                    if (item.direction == 0) {
                        picType.setVisibility(View.GONE);
                        body_pic_no_image.setBackgroundResource(R.drawable.chat_right_dialog_box);
                    } else {
                        picType.setVisibility(View.VISIBLE);
                        if (item.valid) {
                            picType.setImageResource(R.drawable.icon_chat_mms);
                        } else {
                            picType.setImageResource(R.drawable.icon_chat_sms);
                        }
                    }

                    // Sent rows compare against lastItem, and received rows against
                    // lastReceivedMsg.
                    if (!isSameDay(item, lastItem)) {
                        if (chatTimeLayout.getVisibility() == View.VISIBLE) {
                            chatTimeLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        chatTimeLayout.setVisibility(View.VISIBLE);
                        chatstate.setVisibility(View.VISIBLE);
                        timeView.setVisibility(View.VISIBLE);
                        String time = CommonUtil.formatTimeOfDay(item.dateMillis);
                        timeView.setText(time);
                    }

                    if (1 == item.subtype) {
                        chatTimeLayout.setVisibility(View.INVISIBLE);
                        sendProgressBar.setVisibility(View.VISIBLE);
                    } else if (3 == item.subtype) {
                        // The state text is set only when the label is visible, which the same-day
                        // branch above ensures.
                        if (chatstate.getVisibility() == View.VISIBLE) {
                            chatstate.setText(R.string.chat_body_sended);
                        }
                    } else if (2 == item.subtype) {
                        if (chatstate.getVisibility() == View.VISIBLE) {
                            chatstate.setText(R.string.chat_body_delivered);
                        }
                    } else if (4 == item.subtype) {
                        if (chatstate.getVisibility() == View.VISIBLE) {
                            chatstate.setText(R.string.chat_body_readed);
                        }
                    } else if (5 == item.subtype) {
                        chatTimeLayout.setVisibility(View.INVISIBLE);
                        altButton.setVisibility(View.VISIBLE);
                        altButton.setOnClickListener(new DownloadClickListener(this, altButton, sendProgressBar, item));
                    } else if (6 == item.subtype) {
                        chatTimeLayout.setVisibility(View.VISIBLE);
                        chatstate.setVisibility(View.VISIBLE);
                        chatstate.setText(R.string.chat_detail_waitting);
                    }

                    String picPath = null;
                    Bitmap picBitmap = null;
                    if (item.peer != null && new File(item.peer).exists()) {
                        picPath = item.peer;
                    }

                    if (picPath != null) {
                        picBitmap = CommonUtil.loadScaledBitmap(picPath, GlobalState.thumbnailMaxSize);
                    }

                    String uriPath = null;
                    // The local-file and content-URI fallbacks run only when no peer thumbnail
                    // decoded.
                    if (picBitmap == null) {
                        if (item.text != null && new File(item.text).exists()) {
                            uriPath = saveCompressedPicture(item.text);
                            if (uriPath != null && uriPath.length() > 0) {
                                item.peer = uriPath;
                                picBitmap = CommonUtil.loadScaledBitmap(item.peer, GlobalState.thumbnailMaxSize);
                                if (picBitmap != null) {
                                    // Store the new thumbnail path.
                                    ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                }
                            }
                        } else if (item.text != null && item.text.startsWith("content")) {
                            // A content URI is used directly. Its center-cropped bitmap may be
                            // null, which leads to the placeholder.
                            uriPath = item.text;
                            picBitmap = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(activityContext, Uri.parse(uriPath)));
                        }
                    }

                    // This comes after the subtype block, so unmounted storage hides the state and
                    // time even for subtypes that showed them.
                    if (!CommonUtil.isExternalStorageMounted()) {
                        ImageView errorImage = (ImageView) itemView.findViewById(R.id.chat_nosdcard_imgage);
                        errorImage.setVisibility(View.VISIBLE);
                        chatstate.setVisibility(View.INVISIBLE);
                        chatTimeLayout.setVisibility(View.INVISIBLE);
                    }

                    // No picture available: show the placeholder layout.
                    if (picBitmap == null) {
                        // A null bitmap shows the placeholder layout in place of the picture
                        // frame.
                        picLayout.setVisibility(View.GONE);
                        body_pic_no_image.setVisibility(View.VISIBLE);
                    } else {
                        picLayout.setVisibility(View.VISIBLE);
                        body_pic_no_image.setVisibility(View.GONE);
                        // Size the frame to the picture.
                        int picWidth = picBitmap.getWidth();
                        int picHeight = picBitmap.getHeight();
                        picBgTextView.setWidth(picWidth);
                        picWidthView.setWidth(picWidth);
                        picBgTextView.setHeight(picHeight);
                        picWidthView.setHeight(picHeight);
                        bodyPic.setImageBitmap(picBitmap);
                    }

                    picWidthView.setOnClickListener(new ImageClickListener(this, item));
                    if(!deleteMode){
                        bindLongClickListener(itemView, item, picWidthView, 2);
                    }

                    if (selectedItems.containsKey(item.dateMillis)) {
                        picWidthView.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
                    }

                    itemView.setTag(item.mediaType);
                }
                break;
            case 9: {
                TextView recv_video_time = null;
                TextView recv_bgTextView = null;
                LinearLayout recv_videoImageLayout = null;
                RelativeLayout recv_videoNotImageLayout = null;
                RelativeLayout recv_video_image_Layout = null;
                RelativeLayout progressLayout = null;
                ImageView progressImage = null;

                if (item.type == 0) {
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_video_left_item_single, (ViewGroup)null, false);
                    recv_video_time = (TextView) itemView.findViewById(R.id.video_time);
                    recv_bgTextView = (TextView) itemView.findViewById(R.id.chat_thumbnail_shadow);
                    recv_videoImageLayout = (LinearLayout) itemView.findViewById(R.id.chat_pic_bottom_image_layout);
                    recv_videoNotImageLayout = (RelativeLayout) itemView.findViewById(R.id.chat_video_notImage_layout);
                    recv_video_image_Layout = (RelativeLayout) itemView.findViewById(R.id.chat_video_image_layout);
                    TextView video_time_lenght = (TextView) itemView.findViewById(R.id.video_time_lenght);

                    recv_video_image_Layout.setVisibility(View.GONE);
                    recv_videoNotImageLayout.setVisibility(View.VISIBLE);

                    // The video duration is cached in folder, read from the content URI only while
                    // folder is null. It is not saved here.
                    if (item.folder == null && item.text != null && item.text.startsWith("content")) {
                        item.folder = MediaUtil.getMediaDuration(activityContext, Uri.parse(item.text));
                    }
                    String duration = item.folder;
                    // An empty or null duration hides the overlay time and shows the separate
                    // length label.
                    if (TextUtils.isEmpty(item.folder)) {
                        recv_video_time.setVisibility(View.INVISIBLE);
                        video_time_lenght.setVisibility(View.VISIBLE);
                    }

                    recv_video_time.setText(duration);
                    video_time_lenght.setText(duration);

                    TextView recvDateView = (TextView) itemView.findViewById(R.id.chat_time_text);
                    if (!isSameDay(item, lastReceivedMsg)) {
                        if (recvDateView.getVisibility() == View.VISIBLE) {
                            recvDateView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The image layout is used only when the peer file exists and storage is
                    // mounted. Otherwise the no-image layout gets the click handler.
                    if (item.peer != null && new File(item.peer).exists() && CommonUtil.isExternalStorageMounted() ) {
                        recv_video_image_Layout.setVisibility(View.VISIBLE);
                        recv_videoNotImageLayout.setVisibility(View.GONE);
                        recv_videoImageLayout.setVisibility(View.GONE);
                        recv_videoImageLayout.setOnClickListener(new MessageDetailClickListener(this, item));
                    } else {
                        bindClickListener(recv_videoNotImageLayout,item);
                    }

                    // Received videos with subtype 0 or 2 post 221930, as received text does.
                    if (item.subtype == 0 || 2 == item.subtype) {
                        handler2.sendMessage(handler2.obtainMessage(221930, item));
                    }

                    if (selectedItems.containsKey(item.dateMillis)) {
                        recv_bgTextView.setBackgroundResource(R.drawable.chat_choose_receive_transparent_sc_on);
                    }
                }

                if (item.type == 1) {
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_video_right_item, (ViewGroup)null, false);
                    recv_videoNotImageLayout = (RelativeLayout) itemView.findViewById(R.id.chat_video_notImage_layout);
                    recv_video_image_Layout = (RelativeLayout) itemView.findViewById(R.id.chat_video_image_layout);
                    TextView video_time_lenght = (TextView) itemView.findViewById(R.id.video_time_lenght);
                    ImageView messageType = (ImageView) itemView.findViewById(R.id.chat_message_type);

                    recv_video_image_Layout.setVisibility(View.GONE);
                    recv_videoNotImageLayout.setVisibility(View.VISIBLE);

                    // Direction 0 means the plain bubble with no type icon. Otherwise the MMS or
                    // SMS icon depends on valid, on the SMS bubble.
                    if (item.direction == 0) {
                        messageType.setVisibility(View.GONE);
                        recv_videoNotImageLayout.setBackgroundResource(R.drawable.chat_right_dialog_box);
                    } else {
                        messageType.setVisibility(View.VISIBLE);
                        if (item.valid) {
                            messageType.setImageResource(R.drawable.icon_chat_mms);
                        } else {
                            messageType.setImageResource(R.drawable.icon_chat_sms);
                        }
                        recv_videoNotImageLayout.setBackgroundResource(R.drawable.chat_sms_right_dialog_box);
                    }

                    if (item.peer != null && new File(item.peer).exists() && CommonUtil.isExternalStorageMounted()) {
                        recv_video_image_Layout.setVisibility(View.VISIBLE);
                        recv_videoNotImageLayout.setVisibility(View.GONE);
                    } else {
                       bindClickListener(recv_videoNotImageLayout,item);
                    }

                    TextView chatstate = (TextView) itemView.findViewById(R.id.chat_state);
                    chatstate.setTextSize(GlobalState.chatTimeTextSize);
                    TextView chatTimeText = (TextView) itemView.findViewById(R.id.chat_time_text);
                    LinearLayout timeLayout = (LinearLayout) itemView.findViewById(R.id.chat_time_layout);
                    recv_video_time = (TextView) itemView.findViewById(R.id.video_time);

                    recv_bgTextView = (TextView) itemView.findViewById(R.id.chat_thumbnail_shadow);
                    recv_videoImageLayout = (LinearLayout) itemView.findViewById(R.id.chat_pic_bottom_image_layout);

                    // The same duration caching as for received videos.
                    if (item.folder == null && item.text != null && item.text.startsWith("content")) {
                        item.folder = MediaUtil.getMediaDuration(activityContext, Uri.parse(item.text));
                    }
                    String duration = item.folder;
                    recv_video_time.setText(duration);
                    video_time_lenght.setText(duration);
                    recv_videoImageLayout.setOnClickListener(new MessageMenuClickListener(this, item));

                    // Subtype 1 hides the time and the bottom image layout while the progress bar
                    // is shown.
                    if (1 == item.subtype) {
                        chatstate.setText(R.string.chat_detail_sending);
                        timeLayout.setVisibility(View.INVISIBLE);
                        ProgressBar sendProgressBar = (ProgressBar) itemView.findViewById(R.id.chat_pic_progress);
                        sendProgressBar.setVisibility(View.VISIBLE);
                        recv_videoImageLayout.setVisibility(View.GONE);
                    }

                    if (3 == item.subtype) {
                        if (!isSameDay(item, lastItem)) {
                            if (timeLayout.getVisibility() == View.VISIBLE) {
                                timeLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            chatstate.setText(R.string.chat_body_sended);
                            timeLayout.setVisibility(View.VISIBLE);
                            chatTimeText.setVisibility(View.VISIBLE);
                            chatstate.setVisibility(View.VISIBLE);
                        }
                    } else if(2 == item.subtype) {
                        if (!isSameDay(item, lastItem)) {
                            if (timeLayout.getVisibility() == View.VISIBLE) {
                                timeLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            chatstate.setText(R.string.chat_body_delivered);
                            timeLayout.setVisibility(View.VISIBLE);
                            chatTimeText.setVisibility(View.VISIBLE);
                            chatstate.setVisibility(View.VISIBLE);
                        }
                    } else if(4 == item.subtype) {
                        if (!isSameDay(item, lastItem)) {
                            if (timeLayout.getVisibility() == View.VISIBLE) {
                                timeLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            chatstate.setText(R.string.chat_body_readed);
                            timeLayout.setVisibility(View.VISIBLE);
                            chatTimeText.setVisibility(View.VISIBLE);
                            chatstate.setVisibility(View.VISIBLE);
                        }

                        // Once a sent video reaches read status (4), drafts for its non-empty
                        // origin are removed.
                        if (item.origin != null && item.origin.length() > 0) {
                            ChatManager.getInstance(getApplicationContext()).removeDraftsFor(item.origin);
                        }
                    } else if (5 == item.subtype) {
                        chatstate.setText(R.string.chat_detail_waitting);
                        timeLayout.setVisibility(View.INVISIBLE);
                        ImageAlternateButton altButton = (ImageAlternateButton) itemView.findViewById(R.id.chat_message_repeat_btn);
                        altButton.setVisibility(View.VISIBLE);
                        altButton.setOnClickListener(new RetryClickListener(this, altButton, item));
                    } else if (6 == item.subtype) {
                        timeLayout.setVisibility(View.VISIBLE);
                        chatstate.setVisibility(View.VISIBLE);
                        chatstate.setText(R.string.chat_detail_waitting);
                    }

                    if (selectedItems.containsKey(item.dateMillis)) {
                        recv_bgTextView.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
                    }

                    // This follows the subtype block, so unmounted storage hides the time line
                    // whatever the status showed.
                    if (!CommonUtil.isExternalStorageMounted()) {
                        ImageView nothumbnimage = (ImageView) itemView.findViewById(R.id.chat_nosdcard_imgage);
                        nothumbnimage.setVisibility(View.VISIBLE);
                        timeLayout.setVisibility(View.INVISIBLE);
                    }
                }

                TextView video_timeView = (TextView) itemView.findViewById(R.id.chat_time_text);
                video_timeView.setTextSize(GlobalState.chatTimeTextSize);
                video_timeView.setText(CommonUtil.formatTimeOfDay(item.dateMillis));

                // When isSendAllowed returns false, the time is forced visible regardless of the
                // visibility set earlier.
                if (!isSendAllowed()) {
                    video_timeView.setVisibility(View.VISIBLE);
                }

                ImageView videoThumbnail = (ImageView) itemView.findViewById(R.id.chat_body_video);

                Bitmap b = null;
                if (item.type == 1) {
                    if (item.peer != null && new File(item.peer).exists() ) {
                        b = CommonUtil.loadScaledBitmap(item.peer, GlobalState.thumbnailMaxSize);
                    }
                    // On API level 10 or later, a content URI frame replaces any peer thumbnail
                    // loaded just above. A null frame leaves b null.
                    if (item.text != null && item.text.startsWith("content") && Build.VERSION.SDK_INT >= 10) {
                        b = MediaUtil.getVideoFrame(this, Uri.parse(item.text));
                        if ( b != null ) {
                            recv_video_image_Layout.setVisibility(View.VISIBLE);
                            recv_videoNotImageLayout.setVisibility(View.GONE);
                        }
                    }

                    // Sent videos always show something: the default play icon when no thumbnail
                    // was found.
                    if (b == null) {
                        b = getBitmapResource(getResources(), R.drawable.attachment_default_play_min);
                    }

                    videoThumbnail.setImageBitmap(b);
                    itemView.findViewById(R.id.video_downloaded);
                    bindClickListener(recv_bgTextView, item);
                } else if (item.type == 0) {
                    progressImage = (ImageView) itemView.findViewById(R.id.video_downloaded);

                    if (item.peer != null && new File(item.peer).exists() ) {
                        b = CommonUtil.loadScaledBitmap(item.peer, GlobalState.thumbnailMaxSize);
                    }
                    // Received videos use the same order, peer first and then the content URI
                    // frame, which wins when present.
                    if (item.text != null && item.text.startsWith("content") && Build.VERSION.SDK_INT >= 10) {
                        b = MediaUtil.getVideoFrame(this, Uri.parse(item.text));
                        if ( b != null ) {
                            recv_video_image_Layout.setVisibility(View.VISIBLE);
                            recv_videoNotImageLayout.setVisibility(View.GONE);
                        }
                    }

                    // Without a bitmap, received videos go through the same download, no-storage
                    // and offline states as pictures.
                    if (b == null) {
                        recv_video_image_Layout.setVisibility(View.GONE);
                        recv_videoNotImageLayout.setVisibility(View.VISIBLE);
                        if (CommonUtil.hasMessageText(item)
                                && CommonUtil.isExternalStorageMounted() && XmppConnectionManager.getInstance().isConnected()) {
                            String filePath = "/sdcard/solnora/videoThumbnail";
                            CommonUtil.createDirectory(filePath);
                            Bitmap defaultPic = getBitmapResource(getResources(), R.drawable.attachment_default_pic);
                            progressLayout = (RelativeLayout) itemView.findViewById(R.id.chat_pic_progress_layout_yuan);
                            TextView bgTextYuan = (TextView) itemView.findViewById(R.id.chat_bg_text_yuan);
                            bgTextYuan.setWidth(defaultPic.getWidth());
                            bgTextYuan.setHeight(defaultPic.getHeight());
                            progressLayout.setVisibility(View.VISIBLE);
                            video_timeView.setVisibility(View.INVISIBLE);
                            ProgressBar recvProgressBar = (ProgressBar) itemView.findViewById(R.id.chat_pic_progress_yuan);

                            // As with pictures, slot 1 shows a manual retry button and no
                            // automatic download.
                            if (1 != item.slot) {
                                recvProgressBar.setVisibility(View.VISIBLE);
                                recv_videoImageLayout.setVisibility(View.GONE);
                                if (item.retryCount == 0) {
                                    Logger.debug("downloadFile", "begin downloadFile~~ there is no thumbnail in local, cid or mediaUrl is not null, "
                                            + "and sdcard is exist. and cid = " + item.target + " item.mediaUrl = " + item.label);
                                    // As with pictures, retryCount is raised first so a rebuilt
                                    // row does not start the download again.
                                    item.retryCount = 1;
                                    // peer is cleared before the request, so the file check below
                                    // fails until the download writes a new thumbnail path.
                                    item.peer = null;
                                    // Video thumbnails use request code 5, while picture downloads
                                    // use 2.
                                    item.requestCode = 5;
                                    int result = SingleChatManager.getInstance().sendMessage(item);
                                    // The download could not start: mark the item as failed.
                                    if (-2 == result || -1 == result) {
                                        // The same failure handling as for pictures: reset the
                                        // retry count, mark slot 1 and save the item.
                                        item.retryCount = 0;
                                        item.priority = 0;
                                        item.slot = 1;
                                        // Update the UI
                                        ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                        handler2.sendMessage(handler2.obtainMessage(21541, item));
                                    }
                                }
                            } else {
                                ImageView button = (ImageView) itemView.findViewById(R.id.chat_message_repeat_btn);
                                button.setVisibility(View.VISIBLE);
                                button.setOnClickListener(new VideoDownloadRetryListener(this, item));

                                recvProgressBar.setVisibility(View.INVISIBLE);
                            }
                        } else if (!CommonUtil.isExternalStorageMounted()) {
                            recv_videoImageLayout.setVisibility(View.GONE);
                            b = getBitmapResource(getResources(), R.drawable.attachment_default_play_min);
                            ImageView nothumbnimage = (ImageView) itemView.findViewById(R.id.chat_nosdcard_imgage);
                            nothumbnimage.setVisibility(View.VISIBLE);
                            video_timeView.setVisibility(View.INVISIBLE);
                        } else if (CommonUtil.hasMessageText(item) && !XmppConnectionManager.getInstance().isConnected()) {
                            if (video_timeView != null) {
                                video_timeView.setVisibility(View.INVISIBLE);
                            }

                            ImageView button = (ImageView) itemView.findViewById(R.id.chat_message_repeat_btn);
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(new VideoDownloadClickListener(this, item));
                            // As with pictures, the guard keeps the offline mark-failed step from
                            // running on each rebuild.
                            if (1 != item.slot) {
                                item.priority = 0;
                                item.slot = 1;
                                ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                handler2.sendMessage(handler2.obtainMessage(21541, item));
                            }
                        }
                    }

                    // The no-storage branch sets b to the play icon, so that case also gets a
                    // thumbnail and click handler. The downloaded marker shows only for a mounted
                    // peer file or a content URI.
                    if((b != null) || (item.text != null && item.text.startsWith("content"))){
                        if((item.peer != null && new File(item.peer).exists() && CommonUtil.isExternalStorageMounted() )||(item.text != null && item.text.startsWith("content")))
                            progressImage.setVisibility(View.VISIBLE);
                        videoThumbnail.setImageBitmap(b);
                        bindClickListener(recv_bgTextView,item);
                    }
                }

                if(!deleteMode){
                    bindLongClickListener(itemView, item, recv_bgTextView, 9);
                }
                itemView.setTag(item.mediaType);
                break;
            }
            case 5:
                itemView = createRecordItem(item);
                break;
            case 3:
                itemView = createPositionItemView(item);
                break;
            case 4:
                itemView = createCardItem(item);
                break;

            case 10:
            case 11: {
                String mmsPath;
                String mmsSubject;
                if (item.type == 0) {
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_slide_left_item_single, (ViewGroup)null, false);
                    LinearLayout chatBottomLayout = (LinearLayout) itemView.findViewById(R.id.chat_pic_bottom_image_layout);
                    TextView recvDateView = (TextView) itemView.findViewById(R.id.chat_time_text);
                    TextView recvPicSize = (TextView) itemView.findViewById(R.id.chat_imgage_size);
                    ImageView recvPicThumbnailView = (ImageView) itemView.findViewById(R.id.chat_thumbnail_pic);
                    TextView recvPicBgTextView = (TextView) itemView.findViewById(R.id.chat_thumbnail_bg);
                    TextView shadowView = (TextView) itemView.findViewById(R.id.chat_thumbnail_shadow);

                    recvDateView.setTextSize(GlobalState.chatTimeTextSize);
                    if (!isSameDay(item, lastReceivedMsg)) {
                        recvDateView.setVisibility(View.INVISIBLE);
                    } else {
                        recvDateView.setVisibility(View.VISIBLE);
                        recvDateView.setText(CommonUtil.formatTimeOfDay(item.dateMillis));
                    }

                    if (0 == item.subtype) {
                        handler2.sendMessage(handler2.obtainMessage(221930, item));
                    }

                    Bitmap mmsBitmap = null;
                    if (item.text != null && item.text.startsWith("content")) {
                        mmsBitmap = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(activityContext, Uri.parse(item.text)));
                    }


                    // Protocol 11 shows a download label that depends on whether downloadingItems
                    // contains the item. Protocol 10 shows the subject taken from thumb.
                    if (item.protocol == 11) {
                        if (downloadingItems.contains(item)) {
                            recvPicSize.setText(getString(R.string.mms_down_loading));
                        } else {
                            recvPicSize.setText(getString(R.string.mms_down_click));
                        }
                    } else {
                        // A null or empty thumb shows the subject prefix followed by the
                        // empty-subject text.
                        mmsPath = item.thumb;
                        if (mmsPath != null && mmsPath.length() > 0) {
                            mmsSubject = getString(R.string.mms_subject) + mmsPath;
                            recvPicSize.setText(mmsSubject);
                        } else {
                            mmsSubject = getString(R.string.mms_subject) + getString(R.string.mms_subject_empty);
                            recvPicSize.setText(mmsSubject);
                        }
                    }

                    if (mmsBitmap != null) {
                        int picWidth = mmsBitmap.getWidth();
                        int picHeight = mmsBitmap.getHeight();
                        recvPicBgTextView.setWidth(picWidth);
                        shadowView.setWidth(picWidth);
                        recvPicBgTextView.setHeight(picHeight);
                        shadowView.setHeight(picHeight);
                        recvPicSize.setWidth(picWidth - 12);
                        recvPicThumbnailView.setImageBitmap(mmsBitmap);
                    } else {
                        // With no image, a 160-pixel square is used, and the label gets 148
                        // pixels. That keeps the same 12-pixel margin as picWidth - 12.
                        recvPicBgTextView.setWidth(160);
                        shadowView.setWidth(160);
                        recvPicBgTextView.setHeight(160);
                        shadowView.setHeight(160);
                        recvPicSize.setWidth(148);
                    }

                    // The bottom layout of a received slide row is always shown, with or without
                    // an image.
                    chatBottomLayout.setVisibility(View.VISIBLE);
                    shadowView.setOnClickListener(new MmsItemClickListener(this, item, recvPicSize));
                    if(!deleteMode){
                        shadowView.setOnLongClickListener(new SlideReceiveLongClickListener(this, itemView, item));
                    }
                    if (selectedItems.containsKey(item.dateMillis)) {
                        shadowView.setBackgroundResource(R.drawable.chat_choose_receive_transparent_sc_on);
                    }

                    itemView.setTag(item.mediaType);
                } else if (item.type == 1) {
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_slide_right_item_single, (ViewGroup)null, false);
                    LinearLayout chatTimeLayout = (LinearLayout) itemView.findViewById(R.id.chat_time_layout);
                    TextView chatstate = (TextView) itemView.findViewById(R.id.chat_state);
                    TextView timeView = (TextView) itemView.findViewById(R.id.chat_time_text);
                    ImageAlternateButton altButton = (ImageAlternateButton) itemView.findViewById(R.id.chat_message_repeat_btn);
                    ProgressBar sendProgressBar = (ProgressBar) itemView.findViewById(R.id.chat_pic_progress);
                    ImageView mmsBodyPic = (ImageView) itemView.findViewById(R.id.chat_body_pic);
                    TextView mmsPicBgTextView = (TextView) itemView.findViewById(R.id.chat_thumbnail_bg);
                    TextView shadowView = (TextView) itemView.findViewById(R.id.chat_thumbnail_shadow);
                    ImageView picType = (ImageView) itemView.findViewById(R.id.chat_message_type);
                    TextView bodyText = (TextView) itemView.findViewById(R.id.chat_map_txt);

                    // Directions 1 and 2 show the type icon, and all others hide it.
                    if (1 == item.direction || 2 == item.direction) {
                        picType.setVisibility(View.VISIBLE);
                    } else {
                        picType.setVisibility(View.GONE);
                    }

                    timeView.setTextSize(GlobalState.chatTimeTextSize);
                    chatstate.setTextSize(GlobalState.chatTimeTextSize);
                    if (!isSameDay(item, lastItem)) {
                        if (chatTimeLayout.getVisibility() == View.VISIBLE) {
                            chatTimeLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        chatTimeLayout.setVisibility(View.VISIBLE);
                        chatstate.setVisibility(View.VISIBLE);
                        timeView.setVisibility(View.VISIBLE);
                        String time = CommonUtil.formatTimeOfDay(item.dateMillis);
                        timeView.setText(time);
                    }

                    if (1 == item.subtype) {
                        chatTimeLayout.setVisibility(View.INVISIBLE);
                        sendProgressBar.setVisibility(View.VISIBLE);
                    } else if (3 == item.subtype) {
                        if (chatstate.getVisibility() == View.VISIBLE) {
                            chatstate.setText(R.string.chat_body_sended);
                        }
                    } else if (2 == item.subtype) {
                        if (chatstate.getVisibility() == View.VISIBLE) {
                            chatstate.setText(R.string.chat_body_delivered);
                        }
                    } else if (4 == item.subtype) {
                        if (chatstate.getVisibility() == View.VISIBLE) {
                            chatstate.setText(R.string.chat_body_readed);
                        }
                    } else if (5 == item.subtype) {
                        chatTimeLayout.setVisibility(View.INVISIBLE);
                        altButton.setVisibility(View.VISIBLE);
                        altButton.setOnClickListener(new ButtonProgressClickListener(this, altButton, sendProgressBar, item));
                    } else if (6 == item.subtype) {
                        chatTimeLayout.setVisibility(View.VISIBLE);
                        chatstate.setVisibility(View.VISIBLE);
                        chatstate.setText(R.string.chat_detail_waitting);
                    }

                    Bitmap mmsImage = null;
                    if (item.text != null && item.text.startsWith("content")) {
                        mmsImage = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(activityContext, Uri.parse(item.text)));
                    }

                    mmsSubject = item.thumb;
                    if (mmsSubject != null && mmsSubject.length() > 0) {
                        mmsPath = getString(R.string.mms_subject) + mmsSubject;
                        bodyText.setText(mmsPath);
                    } else {
                        mmsPath = getString(R.string.mms_subject) + getString(R.string.mms_subject_empty);
                        bodyText.setText(mmsPath);
                    }
                    if (mmsImage != null) {
                        int picWidth = mmsImage.getWidth();
                        int picHeight = mmsImage.getHeight();
                        mmsPicBgTextView.setWidth(picWidth);
                        shadowView.setWidth(picWidth);
                        mmsPicBgTextView.setHeight(picHeight);
                        shadowView.setHeight(picHeight);
                        bodyText.setWidth(picWidth - 12);
                        mmsBodyPic.setImageBitmap(mmsImage);
                    } else {
                        mmsPicBgTextView.setWidth(160);
                        shadowView.setWidth(160);
                        mmsPicBgTextView.setHeight(160);
                        shadowView.setHeight(160);
                        bodyText.setWidth(148);
                    }

                    shadowView.setOnClickListener(new SlideShowClickListener(this, item));
                    if(!deleteMode){
                        shadowView.setOnLongClickListener(new SlideSendLongClickListener(this, itemView, item));
                    }
                    if (selectedItems.containsKey(item.dateMillis)) {
                        shadowView.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
                    }

                    itemView.setTag( item.mediaType);
                }
                break;
            }

            // Protocol 8 rows use the writing view and ignore direction.
            case 8:
                itemView = createWritingView();
                break;
            default:
                break;
        }

        // In delete mode every row built here also refreshes the selected count and the delete
        // button. The row background is highlighted when its dateMillis is selected.
        if (deleteMode && itemView != null) {
            RelativeLayout itemRelLayout = (RelativeLayout) itemView.findViewById(R.id.chat_item_view);

            if (selectedItems.containsKey(item.dateMillis)) {
                itemRelLayout.setBackgroundResource(R.drawable.delete_list_button_on);
            }

            // The count is the size of selectedItems, so it covers all selected items and not just
            // visible rows.
            int chooseNum = selectedItems.size();
            deleteMsgChooseNumber.setText(String.valueOf(chooseNum));

            // With nothing selected, the button is disabled and greyed out with
            // delete_statr_color.
            if (chooseNum > 0) {
                deleteMsgButton.setTextColor(getResources().getColor(R.color.white));
                deleteMsgButton.setEnabled(true);
                deleteMsgChooseNumber.setTextColor(getResources().getColor(R.color.white));

            } else {
                deleteMsgButton.setTextColor(getResources().getColor(R.color.delete_statr_color));
                deleteMsgButton.setEnabled(false);
                deleteMsgChooseNumber.setTextColor(getResources().getColor(R.color.delete_statr_color));
            }
        }

        return itemView;
    }
}
