package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.common.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.widget.dialog.DialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.PhoneUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Single chat screen. The static helpers let other classes in this package reach its private state
 * and methods without extra accessors.
 */
public class SingleChatActivity extends ChatCommonActivity implements
		View.OnClickListener, View.OnTouchListener, ResultCallback, AvatarListener,
		Callback {
    boolean isPortrait;
    boolean deleting;
    int mediaType;
    int bottomPadding;
    boolean inputFocused;
    String solnoraId;
    boolean loadingPending;
    final Handler handler;
    public Handler uiHandler;
    Instrumentation instrumentation;
    boolean resumedOnce;
    MessageItem currentMessage2;
    /**
     * A soft reference can be cleared by the collector under memory pressure, so get() may return
     * null at any time.
     */
    public SoftReference adapterRef;
    MessageHolder chatHelper;
    ProgressDialog progressDialog;
    MessageItem pendingMessage;

    // Builds the long-press menu: a call and a save entry for every number found, then the
    // entries that fit the kind of menu.
    static void showMessageMenu(SingleChatActivity activity, int menuType, View view, MessageItem message,
            int messageType, ArrayList list) {
        // A null message shows no menu. The list of numbers must not be null, since its size fixes
        // the array length.
        if (message != null) {
            switch (menuType) {
                case 0:
                    {
                        // Each number adds two entries (call, save), and 5 fixed entries follow.
                        // With 2 numbers that is 4 + 5 = 9 slots, and details lands at index 8.
                        // The last write does not advance the index, so the array is filled
                        // exactly. Adding or removing a fixed entry means changing the constant.
                        String[] items = new String[list.size() * 2 + 5];
                        int index = 0;
                        for (String phone : (ArrayList<String>) list) {
                            items[index++] = activity.getString(R.string.chat_text_callphone, phone);
                            items[index++] = activity.getString(R.string.chat_text_savephone, phone);
                        }
                        items[index++] = activity.getString(R.string.chat_copy);
                        items[index++] = activity.getString(R.string.chat_forward);
                        items[index++] = activity.getString(R.string.delete_string);
                        items[index++] = activity.getString(R.string.chat_use_sms_resend);
                        items[index] = activity.getString(R.string.chat_detail);
                        new DialogBuilder(activity).setTitle(R.string.chat_text_title)
                                .setItems(items, new ResendMenuListener(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 1:
                    {
                        // Four fixed entries: copy, forward, delete and details. No resend entry
                        // in this menu.
                        String[] items = new String[list.size() * 2 + 4];
                        int index = 0;
                        for (String phone : (ArrayList<String>) list) {
                            items[index++] = activity.getString(R.string.chat_text_callphone, phone);
                            items[index++] = activity.getString(R.string.chat_text_savephone, phone);
                        }
                        items[index++] = activity.getString(R.string.chat_copy);
                        items[index++] = activity.getString(R.string.chat_forward);
                        items[index++] = activity.getString(R.string.delete_string);
                        items[index] = activity.getString(R.string.chat_detail);
                        new DialogBuilder(activity).setTitle(R.string.chat_text_title)
                                .setItems(items, new TextMenuListener(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 2:
                    {
                        String[] items = new String[list.size() * 2 + 5];
                        int index = 0;
                        for (String phone : (ArrayList<String>) list) {
                            items[index++] = activity.getString(R.string.chat_text_callphone, phone);
                            items[index++] = activity.getString(R.string.chat_text_savephone, phone);
                        }
                        items[index++] = activity.getString(R.string.chat_copy);
                        items[index++] = activity.getString(R.string.chat_forward);
                        items[index++] = activity.getString(R.string.delete_string);
                        items[index++] = activity.getString(R.string.chat_use_sms_to_resend);
                        items[index] = activity.getString(R.string.chat_detail);
                        new DialogBuilder(activity).setTitle(R.string.chat_text_title)
                                .setItems(items, new SmsResendMenuListener(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 3:
                    {
                        // No copy entry here, so only three fixed entries follow the number pairs.
                        String[] items = new String[list.size() * 2 + 3];
                        int index = 0;
                        for (String phone : (ArrayList<String>) list) {
                            items[index++] = activity.getString(R.string.chat_text_callphone, phone);
                            items[index++] = activity.getString(R.string.chat_text_savephone, phone);
                        }
                        items[index++] = activity.getString(R.string.chat_forward);
                        items[index++] = activity.getString(R.string.delete_string);
                        items[index] = activity.getString(R.string.chat_detail);
                        new DialogBuilder(activity).setTitle(R.string.chat_text_title)
                                .setItems(items, new ForwardMenuListener(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 4:
                    {
                        String[] items = new String[list.size() * 2 + 4];
                        int index = 0;
                        for (String phone : (ArrayList<String>) list) {
                            items[index++] = activity.getString(R.string.chat_text_callphone, phone);
                            items[index++] = activity.getString(R.string.chat_text_savephone, phone);
                        }
                        items[index++] = activity.getString(R.string.chat_forward);
                        items[index++] = activity.getString(R.string.delete_string);
                        items[index++] = activity.getString(R.string.chat_use_sms);
                        items[index] = activity.getString(R.string.chat_detail);
                        new DialogBuilder(activity).setTitle(R.string.chat_text_title)
                                .setItems(items, new SmsMenuListener(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 5:
                    {
                        // Only delete and details follow the numbers. With an empty list the menu
                        // has exactly two entries.
                        String[] items = new String[list.size() * 2 + 2];
                        int index = 0;
                        for (String phone : (ArrayList<String>) list) {
                            items[index++] = activity.getString(R.string.chat_text_callphone, phone);
                            items[index++] = activity.getString(R.string.chat_text_savephone, phone);
                        }
                        items[index++] = activity.getString(R.string.delete_string);
                        items[index] = activity.getString(R.string.chat_detail);
                        new DialogBuilder(activity).setTitle(R.string.chat_text_title)
                                .setItems(items, new DeleteMenuListener(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Action 0 processes the message, 1 runs the message action for the view, and 2 resends a
     * copy. Any other action does nothing.
     */
    static void handleMenuAction(SingleChatActivity activity, int action, MessageItem message, View view,
            int messageType) {
        switch (action) {
            case 0:
                if (message != null) {
                    activity.processMessage(message);
                }
                break;
            case 1:
                if (message != null && view != null) {
                    activity.handleMessageAction(messageType, view, message);
                }
                break;
            case 2:
                if (message != null) {
                    // The copy gets the current time, so a resent message sorts as new. An unknown
                    // messageType leaves it null and nothing is sent.
                    MessageItem newItem = null;
                    switch (messageType) {
                        case 1:
                            newItem = buildMessage(message.content, 1, 1, System.currentTimeMillis());
                            newItem.direction = 1;
                            break;
                        case 2:
                            // When there is no content, the thumbnail path is used instead. This
                            // also changes the original message item, not just the copy.
                            if (message.content == null && message.thumbnailPath != null) {
                                message.content = message.thumbnailPath;
                            }
                            newItem = new MessageItem(1, 1, 2, message.content, System.currentTimeMillis(),
                                    message.contactId, message.thumbnailPath, null, null);
                            // Types 2, 3 and 5 are given direction 2, while types 1 and 4 get
                            // direction 1.
                            newItem.direction = 2;
                            break;
                        case 3:
                            newItem = new MessageItem(1, 1, 3, message.content, System.currentTimeMillis(),
                                    message.contactId, message.thumbnailPath, message.attachment, null);
                            newItem.direction = 2;
                            break;
                        case 4:
                            newItem = new MessageItem(1, 1, 4, message.content, System.currentTimeMillis(),
                                    message.contactId, null, message.attachment, null);
                            newItem.direction = 1;
                            break;
                        case 5:
                            newItem = new MessageItem(1, 1, 5, message.content, System.currentTimeMillis(),
                                    message.contactId, message.thumbnailPath, message.attachment, null);
                            // Only type 5 carries attachmentExtra over to the copy.
                            newItem.attachmentExtra = message.attachmentExtra;
                            newItem.direction = 2;
                            break;
                        default:
                            break;
                    }
                    if (newItem != null) {
                        activity.resendMessage(newItem);
                    }
                }
                break;
            default:
                break;
        }
    }

    // Odd menu items save the number as a new contact, even items open the dialer with it.
    static void handlePhoneItem(SingleChatActivity activity, int index, ArrayList phones) {
        if (phones != null && phones.size() > 0) {
            // Items come in pairs per number. Index 0 dials number 0 and index 1 saves number 0.
            // Index 2 dials number 1 and index 3 saves number 1. So (3 + 1) / 2 - 1 = 1 and 2 / 2
            // = 1 both point at the second number.
            if (index % 2 == 1) {
                Intent intent = new Intent("android.intent.action.INSERT",
                        Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType("vnd.android.cursor.dir/contact");
                intent.setType("vnd.android.cursor.dir/raw_contact");
                intent.putExtra("phone_type", 2);
                intent.putExtra("phone", PhoneUtil.formatNumber((String) phones.get((index + 1) / 2 - 1)));
                // setClass makes the intent explicit, so AddContactActivity opens rather than
                // whichever app would resolve the action.
                intent.setClass(activity.getApplicationContext(), AddContactActivity.class);
                activity.startActivity(intent);
            } else {
                Uri uri = Uri.parse("tel:" + (String) phones.get(index / 2));
                activity.startActivity(new Intent("android.intent.action.DIAL", uri));
            }
        }
    }

    static void runDefaultMessageAction(SingleChatActivity activity, View view, MessageItem message) {
        activity.handleMessageAction(10, view, message);
    }

    static void startSendPicture(SingleChatActivity activity, String originalPath, int compressQuality) {
        activity.sendPicture(originalPath, compressQuality, null);
    }

    static void previewImage(SingleChatActivity activity, String length, Bitmap bitmap) {
        activity.showImagePreview(length, bitmap);
    }

    static void updateInputState(SingleChatActivity activity, boolean softInputVisible,
            boolean chooseFunctionVisible) {
        activity.setInputState(softInputVisible, chooseFunctionVisible);
    }

    /**
     * Checks run in order: null path, storage, extension, then image type. Each failure stops the
     * send with a log, dialog or toast.
     */
    private void sendPicture(String originalPath, int compressQuality, String msgText) {
        if (originalPath == null) {
            Logger.log("SingleChatActivity", "error. the originalPath is null.");
        } else if (!CommonUtil.isExternalStorageMounted()) {
            showNoSdcardDialog();
        } else {
            // Both directories are made before either copy of the picture is produced.
            CommonUtil.createDirectory(AppConstants.picDir);
            CommonUtil.createDirectory(AppConstants.thumbnailDir);
            if (!hasFileExtension(originalPath)) {
                Toast.makeText(this, getResources().getString(R.string.upload_file_format_error), 0).show();
            } else if (originalPath != null && originalPath.length() > 0) {
                // The extension is the text after the last dot, lowercased, so "Photo.JPG" gives
                // "jpg". A name with no extension is already rejected above.
                String mimeType = originalPath.substring(originalPath.lastIndexOf(".") + 1).toLowerCase();
                if (mimeType.equals("gif") || mimeType.equals("png") || mimeType.equals("jpeg") || mimeType.equals("tiff") || mimeType.equals("jpg") || mimeType.equals("bmp")) {
                    // The small copy is only used for the preview bitmap and the item's thumbnail
                    // path. The big copy must exist, or the user is told the picture is missing.
                    String filePathSmall = saveCompressedPicture(originalPath);
                    String filePathBig = CommonUtil.compressImageToPath(originalPath, compressQuality);
                    if (filePathBig != null && new File(filePathBig).exists()) {
                        if (filePathBig != null && filePathBig.length() > 0) {
                            MessageItem newItem = new MessageItem(1, 1, 2, filePathBig, System.currentTimeMillis(), solnoraId, filePathSmall, null, msgText);
                            // The quality is kept as text on the item, so 80 is stored as "80".
                            newItem.quote = new StringBuilder(String.valueOf(compressQuality)).toString();
                            // If neither the media preference nor isSendAllowed() permits a direct
                            // send, the picture is staged as pendingMessage for preview rather
                            // than sent now.
                            if (!MediaUtil.isEnabledPref(this) && !isSendAllowed()) {
                                // Visibility 0 is VISIBLE and 8 is GONE. The voice layout is
                                // swapped for the text input so the preview can show.
                                if (speakAndTextLayout.getVisibility() == 0) {
                                    speakAndTextLayout.setVisibility(8);
                                    enterSendButton.setVisibility(8);
                                    chatBodyInput.setVisibility(0);
                                    imageAndTextLayout.setVisibility(0);
                                }
                                // Size in KB, for example 153600 bytes / 1024 = 150.0. Anything
                                // above 100 KB is refused and nothing is staged.
                                final float f = new File(filePathBig).length() / 1024.0f;
                                if (f > 100.0f) {
                                    Toast.makeText(this, getResources().getString(R.string.mms_limit), 1).show();
                                } else {
                                    // "###.0" always keeps one decimal but drops a leading zero.
                                    // 51200 bytes gives "50.0KB", and 512 bytes gives ".5KB".
                                    DecimalFormat df = new DecimalFormat("###.0");
                                    final String length = new StringBuilder(String.valueOf(df.format(f))).append("KB").toString();
                                    mediaType = 2;
                                    showImagePreview(length, BitmapFactory.decodeFile(filePathSmall));
                                    // The staged item is sent later, not here. Calling this again
                                    // replaces any earlier pending picture.
                                    pendingMessage = newItem;
                                    pendingMessage.thumb = getString(R.string.chat_img);
                                }
                            } else {
                                sendMessage(newItem);
                            }
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.chat_pic_not_exites), 0).show();
                    }
                } else {
                    Logger.log("SingleChatActivity", "the item is not a picture. there may be something wrong.");
                    Toast.makeText(this, getResources().getString(R.string.upload_file_format_error), 0).show();
                }
            }
        }
    }

	private void showImagePreview(String length, final Bitmap bitmap) {
		// A null size text leaves the preview untouched.
		if (length != null) {
			((ImageView) this.imageAndTextLayout.findViewById(R.id.image_ii)).setImageBitmap(bitmap);
			((TextView) this.imageAndTextLayout.findViewById(R.id.text_tt)).setText(length);
			TextView textView = (TextView) this.imageAndTextLayout.findViewById(R.id.message_right);
			ImageView imageView = (ImageView) this.imageAndTextLayout.findViewById(R.id.message_right_image);
			// Type 2 (picture) shows the image marker, while types 3 and 5 show the text marker.
			// Any other type hides both markers but still shows the layout.
			if (mediaType == 2 || mediaType == 3 || mediaType == 5) {
				if (mediaType == 2) {
					textView.setVisibility(8);
					imageView.setVisibility(0);
				} else {
					textView.setVisibility(0);
					imageView.setVisibility(8);
				}
				this.imageAndTextLayout.setVisibility(0);
				this.imageAndTextLayout.setTag("true");
				updateInputHint();
				// The reload runs 500 ms later on uiHandler, after the layout change above.
				this.uiHandler.postDelayed(new ReloadRunnable(this), 500);
				this.chatBodyInput.setMaxLines(5);
				this.uiHandler.sendEmptyMessage(122333);
				return;
			}
			textView.setVisibility(8);
			imageView.setVisibility(8);
			this.imageAndTextLayout.setVisibility(0);
			this.imageAndTextLayout.setTag("true");
			updateInputHint();
			this.uiHandler.postDelayed(new ReloadRunnable(this), 500);
			this.chatBodyInput.setMaxLines(5);
			this.uiHandler.sendEmptyMessage(122333);
		}
	}

    /**
     * With sms true, the text send button is used. Otherwise the plain send button comes back only
     * when the enter-send button, the voice layout and input focus are all absent. Every path ends
     * by posting 122333 to uiHandler.
     */
    private void switchInputMode(boolean sms) {
        if (multiTextLayout != null) {
            multiTextLayout.setVisibility(0);
        }
        if (isSmsViewShown()) {
            imageAndTextLayout.setVisibility(0);
        } else {
            imageAndTextLayout.setVisibility(8);
        }
        String obj = chatBodyInput.getText().toString();
        if (sms) {
            // The hidden button also loses its listener, so a stale click cannot fire it.
            sendButton.setVisibility(8);
            sendButton.setOnClickListener(null);
            enterSendButton.setVisibility(8);
            sendTextButton.setVisibility(0);
            bottomPadding = GlobalState.MODE_DAY;
            applyBottomPadding();
            
            updateCharCount(chatBodyInput.getText().toString());
            sendTextButton.setOnClickListener(this);
            // The send button is enabled only when there is text or the SMS view is shown. The
            // disabled look is white at alpha 80 of 255. -1 is opaque white.
            if ((obj != null && obj.length() > 0) || isSmsViewShown()) {
                sendTextButton.setClickable(true);
                sendTextButton.setTextColor(-1);
            } else {
                sendTextButton.setClickable(false);
                sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
            }
        } else if (enterSendButton.getVisibility() != 0
                && speakAndTextLayout.getVisibility() != 0 && !inputFocused) {
            sendTextButton.setVisibility(8);
            bottomPadding = GlobalState.MODE_MONTH;
            applyBottomPadding();
            sendTextButton.setOnClickListener(null);
            enterSendButton.setVisibility(8);
            textNumCountView.setVisibility(8);
            sendButton.setVisibility(0);
            sendButton.setOnClickListener(this);
        } else if (speakAndTextLayout.getVisibility() == 0) {
            // The voice layout stays in charge, and the text input and multi-line area are hidden.
            speakAndTextLayout.setVisibility(0);
            enterSendButton.setVisibility(0);
            sendTextButton.setVisibility(8);
            chatBodyInput.setVisibility(8);
            multiTextLayout.setVisibility(8);
        }
        uiHandler.sendEmptyMessage(122333);
    }

    private void setInputState(boolean softInputVisible,
            boolean chooseFunctionVisible) {
        // Nothing happens unless both the input and the function panel exist.
        if (chatBodyInput != null && chooseFunctionView != null) {
            if (softInputVisible) {
                chooseFunctionView.setVisibility(8);
                chatBodyInput.requestFocus();
                ((InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE)).showSoftInput(
                        chatBodyInput, 0);
                inputFocused = true;
            } else {
				// The keyboard can only be hidden from a focused view that is attached to a
				// window.
				if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

				}
                if (chooseFunctionVisible) {
                    chooseFunctionView.setVisibility(0);
                } else {
                    if (chooseFunctionView != null) {
                        chooseFunctionView.setVisibility(8);
                    }
                }
            }
            // Portrait and landscape differ only when neither the keyboard nor the panel is
            // requested. In landscape the select buttons stay visible by default.
            toggleAccessoryButton();
            if (isPortrait) {
                if (softInputVisible) {
                    selectButtonLayout.setVisibility(8);
                    selectButtonLayout.setOnTouchListener(null);
                    switchInputMode(true);
                } else {
                    if (chooseFunctionVisible) {
                        selectButtonLayout.setVisibility(0);
                        selectButtonLayout.setOnTouchListener(this);
                        switchInputMode(true);
                    } else {
                        // When the voice layout is showing, it is kept with the enter-send button,
                        // and the text input is hidden.
                        if (speakAndTextLayout == null
                                || speakAndTextLayout.getVisibility() != 0) {
                            switchInputMode(false);
                        } else {
                            speakAndTextLayout.setVisibility(0);
                            enterSendButton.setVisibility(0);
                            sendTextButton.setVisibility(8);
                            bottomPadding = GlobalState.MODE_MONTH;
                            applyBottomPadding();
                            chatBodyInput.setVisibility(8);
                            multiTextLayout.setVisibility(8);
                        }
                    }
                }
            } else if (chooseFunctionVisible) {
                selectButtonLayout.setVisibility(0);
                selectButtonLayout.setOnTouchListener(this);
                switchInputMode(true);
            } else if (speakAndTextLayout != null
                    && speakAndTextLayout.getVisibility() == 0) {
                speakAndTextLayout.setVisibility(0);
                enterSendButton.setVisibility(0);
                sendTextButton.setVisibility(8);
                bottomPadding = GlobalState.MODE_MONTH;
                applyBottomPadding();
                chatBodyInput.setVisibility(8);
                multiTextLayout.setVisibility(8);
            } else {
                selectButtonLayout.setVisibility(0);
                selectButtonLayout.setOnTouchListener(this);
                switchInputMode(false);
            }
        }
    }

    public static boolean isSameMessage(MessageItem message1,
            MessageItem message2) {
        // Either argument null gives false.
        if (message1 == null || message2 == null) {
            return false;
        }
        // Only message1's direction decides the comparison. Direction 0 matches on mediaType and
        // direction 2 matches on threadId. Any other direction is never the same.
        return (message1.direction == 0 && message1.mediaType == message2.mediaType)
                || (message1.direction == 2 && message1.threadId == message2.threadId);
    }

    static void clearLoadingPending(SingleChatActivity activity) {
        activity.loadingPending = false;
    }

    static void clearDeleting(SingleChatActivity activity) {
        activity.deleting = false;
    }

    static void showDeletingDialog(SingleChatActivity activity) {
        // Each call makes a new dialog and replaces the earlier reference. Style 0 is the spinner.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(0);
        activity.progressDialog.setMessage(activity.getResources().getString(R.string.chat_deleteing));
        activity.progressDialog.setOnKeyListener(GlobalState.DIALOG_KEY_LISTENER);
        activity.progressDialog.show();
    }

    static void clearResumedOnce(SingleChatActivity activity) {
        activity.resumedOnce = false;
    }

    static void dispatchSettingAction(SingleChatActivity activity, int action) {
        activity.dispatchSetting(action);
    }

    static void handleTextFor(SingleChatActivity activity, String text) {
        activity.handleText(text);
    }

    static void openContactCard(SingleChatActivity activity, String name, String phone) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("smsphone", phone);
        bundle.putString("comepage", "sendVcard");
        activity.openActivity(ContactCardActivity.class, bundle, false, 0, false);
    }

    /**
     * With IS_ID_COMPARE set, this matches on ids, not on dates. Otherwise thisMessage's date is
     * compared with currentMessage2, and lastMessage plays no part.
     */
    final boolean isSameDay(MessageItem thisMessage, MessageItem lastMessage) {
        boolean result = false;
        if (thisMessage != null) {
            if (GlobalState.IS_ID_COMPARE) {
                if (thisMessage.direction == 1
                    || thisMessage.direction == 2) {
                    if (lastMessage != null
                        && thisMessage.threadId == lastMessage.threadId) {
                        result = true;
                    }
                } else if (lastMessage != null
                    && thisMessage.mediaType == lastMessage.mediaType) {
                    result = true;
                }
            } else {
                MessageItem backMessageItem = currentMessage2;

                if (thisMessage != null && backMessageItem != null) {
                    // A date of 0 is treated as unknown, and the result is never the same day.
                    if (thisMessage.dateMillis == 0
                        || backMessageItem.dateMillis == 0) {
                        return false;
                    }
                    // Days are taken in the device's default time zone. 23:30 and 00:10 the next
                    // local day differ, even though they are 40 minutes apart.
                    Calendar oldCalendar = Calendar.getInstance();
                    oldCalendar.setTimeInMillis(thisMessage.dateMillis);
                    Calendar newCalendar = Calendar.getInstance();
                    newCalendar.setTimeInMillis(backMessageItem.dateMillis);
                    if (newCalendar.get(Calendar.YEAR) == oldCalendar
                        .get(Calendar.YEAR)
                        && newCalendar.get(Calendar.MONTH) == oldCalendar
                        .get(Calendar.MONTH)
                        && newCalendar.get(Calendar.DAY_OF_MONTH) == oldCalendar
                        .get(Calendar.DAY_OF_MONTH)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only 191230 and 191231 send a notice, with argument 0 and 1 respectively. Any other value is
     * ignored.
     */
    private void dispatchSetting(int action) {
        if (191230 == action) {
            SingleChatManager.getInstance().sendNotice(0, solnoraId);
        } else if (191231 == action) {
            SingleChatManager.getInstance().sendNotice(1, solnoraId);
        }
    }
}
