package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import com.lorvitro.android.common.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.bless.impl.BlessSmsServiceImpl;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactManager2;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.chat.FaceGridAdapter;
import com.huawei.hotalk.ui.chat.VideoActivity;
import com.huawei.hotalk.ui.dialog.alert.DialogBuilder;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.invite.EditMyGroupActivity;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.MsgFormulaHelper;
import com.welvelix.com.solnora.packet.probePresenceState;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SingleChatActivity extends ChatCommonActivity implements View.OnClickListener, View.OnTouchListener,
        ResultCallback, AvatarListener, Callback {

    boolean inputFocused;

    String solnoraId;

    HashMap selectedItems;
    boolean paused;
    private boolean fromNotification;

    private long lastMenuClickTime;
    private long lastVideoClickTime;
    private long lastLocationClickTime;
    private long lastToolbarClickTime;
    private long lastPicClickTime;
    ContactItem chatSession;

    private MsgFormulaHelper contactLoader;
    private boolean fromLauncher;
    PopupWindow popupWindow;
    private GridView gridView;
    public SoftReference adapterRef;
    MessageHolder chatHelper;

    boolean loadingPending;
    boolean deleting;
    private final int maxLines;

    // for bless_sms
    HotMessage triggerRule;

    MessageRecord messageList2;
    ContactRecord contact;
    private boolean awaitingActivityResult;

    boolean hasLocalGuide;

    private int formulaIconRes;
    public Handler callbackHandler;
    public Handler handler2;
    boolean isPortrait;
    int bottomPadding;
    probePresenceState presenceState;
    String phoneNumber;
    private boolean locating;
    long timeStamp;
    boolean mediaPending;
    MessageItem pendingMessage;
    Uri originalUri;
    int chatType;
    private boolean pendingSmsSend;
    long lastPhotoClickTime;

    private TelephonyManager telephonyManager;
    private AbsListView.OnScrollListener listScrollListener;

    /**
     * ListView's onItemClickListener
     */
    private AdapterView.OnItemClickListener firstItemClickListener;

    private AdapterView.OnItemClickListener secondItemClickListener;

    private TextWatcher inputTextWatcher;

    private AdapterView.OnItemClickListener itemClickListener;

    @Override
    public void onClick(final View view) {
        // The input text is read once here, before the switch, so every branch works on the same
        // snapshot even if a branch clears the field later.
        final String textInChatInput = chatBodyInput.getText().toString();
        switch (view.getId()) {
            case R.id.delete_msg_button: {
                // The count shown in the confirmation is the number of entries in selectedItems at
                // the moment of the tap; the actual deletion happens in the confirm listener.
                final int size = selectedItems.size();
                final DialogBuilder deleteDialog = new DialogBuilder(this);
                deleteDialog.setTitle(R.string.dialog_title);
                deleteDialog.setMessage(getResources().getString(R.string.delete_chat_message, Integer.valueOf(size)));
                deleteDialog.setPositiveButton(getString(R.string.business_ok), new DeleteMessagesConfirmListener(this));
                deleteDialog.setNegativeButton(getString(R.string.business_cancel), new DeleteMessagesCancelListener(this));
                deleteDialog.create().show();
                break;
            }
            case R.id.chat_menu:
                // This tap time is what the photo, video and location branches compare against. A
                // tap on one of those within 500 ms of opening the menu is ignored, which stops a
                // double tap from opening the panel and firing an action at once.
                lastMenuClickTime = System.currentTimeMillis();

                // A menu tap within one second of the last toolbar click is dropped, and no panel
                // state changes.
                if (lastMenuClickTime - lastToolbarClickTime < 1000L)
                    break;
                // If the voice input layout is up, the text input comes back first so the function
                // panel opens over a normal text bar.
                if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
                    speakAndTextLayout.setVisibility(View.GONE);
                    enterSendButton.setVisibility(View.GONE);
                    chatBodyInput.setVisibility(View.VISIBLE);
                }

                switchInputMode(true);
                loadingPending = true;

                // This branch opens the panel when it is hidden. When it is already visible, the
                // code falls through to the hide below, so the menu button acts as a toggle.
                if (chooseFunctionView != null
                        && chooseFunctionView.getVisibility() != View.VISIBLE) {
                    // The four face grids get their adapters lazily, one page index each (1 to 4),
                    // and only on the first open; later opens reuse them.
                    if (faceAdapter1 == null) {
                        faceAdapter1 = new FaceGridAdapter(this, 1);
                        faceGrid1.setAdapter(faceAdapter1);
                    } // if (faceAdapter1 == null)
                    if (faceAdapter2 == null) {
                        faceAdapter2 = new FaceGridAdapter(this, 2);
                        faceGrid2.setAdapter(faceAdapter2);
                    } // if (faceAdapter2 == null)
                    if (faceAdapter3 == null) {
                        faceAdapter3 = new FaceGridAdapter(this, 3);
                        faceGrid3.setAdapter(faceAdapter3);
                    } // if (faceAdapter3 == null)
                    if (faceAdapter4 == null) {
                        faceAdapter4 = new FaceGridAdapter(this, 4);
                        faceGrid4.setAdapter(faceAdapter4);
                    } // if (faceAdapter4 == null)

                    // The soft keyboard is hidden before the panel is shown. The window token is
                    // checked because nothing may have focus.
                    if ((getCurrentFocus() != null)
                            && (getCurrentFocus().getWindowToken() != null)) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(getCurrentFocus()
                                                .getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    handler2.sendMessageDelayed(handler2
                                    .obtainMessage(12222),
                            300L);

                    toggleSendMode();

                    // The follow-up message is only queued when the chat list already has rows.
                    if (adapterRef != null
                            && ((ChatMessageAdapter) adapterRef.get()).getCount() > 0) {
                        handler2.sendMessageDelayed(handler2
                                        .obtainMessage(110), 500L);
                    } // if (adapterRef != null)
                    break;
                }
                if (chooseFunctionView != null) {
                    chooseFunctionView.setVisibility(View.GONE);
                }
                break;
            case R.id.chat_send_take_pic:
                lastPhotoClickTime = System.currentTimeMillis();
                // A tap within 500 ms of the menu tap is ignored. Note that the accessory toggle
                // and flag updates after the if chain still run in every case, including this skip
                // and the no-storage toast.
                if (lastPhotoClickTime - lastMenuClickTime < 500L) {
                    break;
                } else if (!CommonUtil.isExternalStorageMounted()) {
                    Toast.makeText(this, R.string.chat_photo_nosdcard, 0).show();
                } else {
                    final String picFilename = CommonUtil.createUniqueTempName(
                            ".jpg", "photo");
                    // The target file is created before the camera starts, and its Uri is passed
                    // as the output extra so the camera writes the full image there. If
                    // createNewFile fails, the error is only printed and the Uri is still used.
                    CommonUtil.createDirectory(AppConstants.picDir);
                    final File file = new File(AppConstants.picDir, picFilename);
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (final IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    originalUri = Uri.fromFile(file);
                    final Intent intent2 = new Intent(
                            "android.media.action.IMAGE_CAPTURE");
                    intent2.putExtra("output", originalUri);
                    // This flag marks that a result is expected back through onActivityResult.
                    // Request code 2 identifies the camera capture, 1 the gallery pick, and 125
                    // the location pick.
                    awaitingActivityResult = true;
                    startActivityForResult(intent2, 2);
                }
                toggleAccessoryButton();
                loadingPending = false;
                deleting = true;
                break;
            case R.id.chat_send_pic: // 打开相册
                if (!CommonUtil.isExternalStorageMounted()) {
                    Toast.makeText(this, R.string.chat_pic_nosdcard, 0).show();
                    break;
                } else {
                    lastPicClickTime = System.currentTimeMillis();
                    // The same 500 ms guard against the menu tap applies here, but it is checked
                    // only after the storage test, so the toast shows even on a fast tap.
                    if (lastPicClickTime - lastMenuClickTime >= 500L) {
                        final Intent intent = new Intent("android.intent.action.PICK");
                        intent.setType("image/*");
                        awaitingActivityResult = true;
                        startActivityForResult(
                                Intent.createChooser(intent, "Select Picture"), 1);
                        toggleAccessoryButton();
                    }
                }
                break;
            case R.id.chat_send_video:
                lastVideoClickTime = System.currentTimeMillis();
                if (lastVideoClickTime - lastMenuClickTime < 500L) {
                    break;
                } else if (!CommonUtil.isExternalStorageMounted()) {
                    Toast.makeText(this, R.string.chat_vid_nosdcard, 0).show();
                } else {
                    // The handler is registered before the video screen starts so that screen can
                    // post back to this chat. Any running video activity is finished first, so
                    // only one is open at a time.
                    HandlerRegistry.register(HandlerRegistry.VIDEO_HANDLER_KEY, handler2);
                    if (GlobalState.activeVideoActivity != null) {
                        GlobalState.activeVideoActivity.finish();
                        GlobalState.activeVideoActivity = null;
                    }
                    final Intent intent = new Intent();
                    final Bundle bundle = new Bundle();
                    bundle.putString("solnora_id", solnoraId);
                    bundle.putString("chat_type", "singleChat");
                    intent.putExtras(bundle);
                    intent.setClass(this, VideoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.chat_send_location: // 打开高德地图
                // Once a location request is under way, further taps are ignored while locating
                // stays true. The flag is set before the storage check, so it is also left true
                // when the no-storage toast shows.
                if (locating) {
                    break;
                }
                lastLocationClickTime = System.currentTimeMillis();
                if (lastLocationClickTime - lastMenuClickTime < 500L) {
                    break;
                } else {
                    locating = true;
                    if (!CommonUtil.isExternalStorageMounted()) {
                        Toast.makeText(this, R.string.chat_loc_nosdcard, 0).show();
                        break;
                    }
                    // The provider is probed only while locationType is still 0, and the result is
                    // kept in GlobalState for later taps. If both apps are present, type 1 wins
                    // because it is assigned last. locationPending ends true only when both checks
                    // succeed.
                    if (GlobalState.locationType == 0) {
                        GlobalState.locationPending = true;
                        if (CommonUtil.hasAutoNaviPositionApp()) {
                            // 有高德地图
                            GlobalState.locationType = 2;
                        } else {
                            GlobalState.locationPending = false;
                        }
                        if (CommonUtil.hasPositionViewApp()) {
                            GlobalState.locationType = 1;
                        } else {
                            GlobalState.locationPending = false;
                        }
                    }
                    if (GlobalState.locationType == 1) {
                        final Intent intent = new Intent(
                                "android.intent.action.GET_POSITION_VIEW");
                        awaitingActivityResult = true;
                        startActivityForResult(intent, 125);
                    } else if (GlobalState.locationType == 2) {
                        final Intent intent = new Intent(
                                "android.intent.action.GET_POSITION_VIEW_AUTONAVI");
                        awaitingActivityResult = true;
                        startActivityForResult(intent, 125);
                    } else {
                        Toast.makeText(this,
                                R.string.load_position_not_support,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.chat_send_people_card:
                // The popup and its grid are built once and reused. A later tap shows the popup if
                // it is hidden and dismisses it if it is showing.
                if (popupWindow == null) {
                    final View popunwindwow = getLayoutInflater().inflate(R.layout.pop_item, null);
                    popupWindow = new PopupWindow(popunwindwow, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    popupWindow.setFocusable(true);
                    popupWindow.setAnimationStyle(android.R.style.Animation_Toast);

                    gridView = (GridView) popunwindwow.findViewById(R.id.gridview);
                    final List items = new ArrayList();
                    final HashMap itemMap1 = new HashMap();
                    final HashMap itemMap2 = new HashMap();
                    itemMap1.put("image", R.drawable.icon_chat_lianxiren);
                    itemMap1.put("text", getString(R.string.concact_vcard));
                    items.add(itemMap1);
                    itemMap2.put("image", R.drawable.icon_chat_zhufuduanxin);
                    itemMap2.put("text", getString(R.string.bless_sms));
                    items.add(itemMap2);

                    // The keys "image" and "text" map in order onto ImageView and TextView in the
                    // row layout. The two lists must stay aligned.
                    final SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.pop_item_getitem,
                            new String[]{"image", "text"}, new int[]{R.id.ImageView, R.id.TextView});
                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(itemClickListener);
                    gridView.setOnKeyListener(new PopupGridKeyListener(this));
                }
                if (!popupWindow.isShowing()) {
                    popupWindow.showAtLocation(findViewById(R.id.chat_main), Gravity.CENTER, 0, 0);
                } else {
                    popupWindow.dismiss();
                }
                break;
            case R.id.chat_send_button:
                if (isSmsViewShown()) {
                    // A stored pending message is retried, with the typed text set as its extra,
                    // when sending is not allowed, direct sending is off, and there is either no
                    // pending media or the pending message's protocol is neither 3 nor 4.
                    // Otherwise the pending message is sent as it is, and any typed text goes out
                    // as a separate text message.
                    if (!isSendAllowed()
                            && !MediaUtil.shouldSendDirectly(this)
                            && (!mediaPending || mediaPending && 4 != pendingMessage.protocol && 3 != pendingMessage.protocol)) {
                        if (mediaPending)
                            pendingSmsSend = true;
                        pendingMessage.extra = chatBodyInput.getText().toString();
                        retryMessage(pendingMessage);
                    } else {
                        if (isSendAllowed())
                            pendingMessage.direction = 0;
                        sendMessage(pendingMessage);
                        if (!TextUtils.isEmpty(textInChatInput))
                            sendMessage(new MessageItem(
                                    1, 1, 1,
                                    textInChatInput, System.currentTimeMillis(),
                                    solnoraId, null, null, null));
                    }

                    // After either path the attachment preview is reset. The send button is
                    // disabled and dimmed, and the input goes back to at most 6 lines and is
                    // cleared.
                    imageAndTextLayout.setVisibility(View.GONE);
                    imageAndTextLayout.setTag("false");
                    sendTextButton.setClickable(false);
                    sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
                    chatBodyInput.setMaxLines(6);
                    chatBodyInput.setText("");
                    handler2.sendEmptyMessage(122333);
                    break;
                }
                if (null != textInChatInput
                        && textInChatInput.length() > 0) {
                    // check whether in bless_sms
                    if (null != triggerRule) {
                        final String sendMsg = triggerRule.msgContent;
                        if (null != sendMsg && sendMsg.length() > 0
                                && textInChatInput.contains(sendMsg)) {
                            BlessSmsServiceImpl.getInstance().addSentMessage(
                                    triggerRule);
                            BlessSmsServiceImpl.getInstance().addHotNum(triggerRule,
                                    1);
                        }
                    }
                    sendMessage(new MessageItem(
                            1, 1, 1,
                            textInChatInput, System.currentTimeMillis(),
                            solnoraId, null, null, null));
                    chatBodyInput.setText("");
                    handler2.sendEmptyMessage(122333);
                    // Removing before sending keeps at most one queued message of this code, so
                    // fast repeated sends trigger a single update.
                    handler2.removeMessages(281301);
                    handler2.sendEmptyMessage(281301);
                    // In landscape the input is collapsed after sending. In portrait it stays in
                    // text mode.
                    if (!isPortrait) {
                        setInputState(false, false);
                        switchInputMode(false);
                    } else {
                        switchInputMode(true);
                    }
                }
                break;
            case R.id.head_pic_single:
                final Bundle bundle2 = new Bundle();
                if (solnoraId != null) {
                    bundle2.putString("solnoraId", solnoraId);
                }
                // Only the first phone number of the chat contact is passed to the card screen.
                if (chatSession != null && chatSession.phoneNumbers != null
                        && chatSession.phoneNumbers.size() > 0) {
                    bundle2.putString("smsphone",
                            (String) chatSession.phoneNumbers.get(0));
                }
                bundle2.putString("singlechat_from", "singleChat");

                final Intent intent3 = new Intent();
                intent3.putExtras(bundle2);
                intent3.setClass(this, ContactCardActivity.class);
                startActivity(intent3);
                break;
            case R.id.singlechat_guidelines:
                guidelinesImage.setVisibility(View.GONE);
                break;
            case R.id.chat_input_method:
                setInputState(true, false);
                handler2.sendMessageDelayed(handler2.obtainMessage(110), 600L);
                break;
            case R.id.chat_invite_friend:
                setInputState(false, false);
                final Bundle bundle3 = new Bundle();
                bundle3.putString("solnoraId", solnoraId);
                bundle3.putString("name", contact.nickname);
                bundle3.putString("come_page", "singlechat_page");
                launchActivity(EditMyGroupActivity.class, bundle3, true, 1999, false);
                break;
            case R.id.chat_add_invite_friend:
                showContactDialog(contact);
                break;
            case R.id.chat_fomular_button:
                showFormulas();
                break;
            case R.id.chatSend_txtEnterChat:
                toggleInputBar();
                break;
            case R.id.chat_is_sms_layout:
                // The invite shortcut is only active for chat type 2. It sends a fixed invite text
                // as an ordinary text message.
                if (chatType == 2) {
                    sendMessage(new MessageItem(
                            1, 1, 1,
                            getString(R.string.invite_firend_message), System
                            .currentTimeMillis(), solnoraId, null, null,
                            null));
                    Toast.makeText(this,
                            getString(R.string.firend_invite_message_sended),
                            Toast.LENGTH_LONG).show();
                    handler2.sendEmptyMessage(81519);
                }
                break;
            case R.id.chat_send:
                toggleInputBar();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bottom bar is rearranged only while the input has focus. Otherwise only isPortrait
        // is updated and the layout waits until focus returns.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
            if (inputFocused) {
                selectButtonLayout.setVisibility(View.VISIBLE);
                sendTextButton.setVisibility(View.GONE);
                bottomPadding = GlobalState.landscapeBottomPadding;
                applyBottomPadding();
                sendButton.setVisibility(View.VISIBLE);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
            if (inputFocused) {
                selectButtonLayout.setVisibility(View.GONE);
                sendTextButton.setVisibility(View.VISIBLE);
                bottomPadding = GlobalState.portraitBottomPadding;
                applyBottomPadding();
                sendButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getIntent().getExtras();
        // Without extras the screen does nothing else. Returning here also means no listener below
        // is registered, so none needs removing.
        if (bundle == null) {
            Logger.log("SingleChatActivity", "onCreate: The bundle is null! ");
            return;
        }
        ContactManagerImpl.getInstance().addCallback(this);

        LocalContactManager2.getInstance((Context) this).addListener(this);

        AvatarCache.getInstance(this.getApplicationContext()).addListener(this);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The starting orientation is taken from display rotation: rotation 0 counts as portrait,
        // and any other rotation as landscape.
        if (windowManager.getDefaultDisplay().getOrientation() == Surface.ROTATION_0) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        if (null == SolnoRaPrefs.getInstance()) {
            SolnoRaPrefs.init(getBaseContext());
        }
        presenceState = new probePresenceState(handler2);

        contactLoader = new MsgFormulaHelper(this.getApplicationContext(),
                callbackHandler);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        headPicSingle.setOnClickListener(this);

        guidelinesImage.setOnClickListener(this);

        menuButton.setOnClickListener(this);
        menuButton.setOnTouchListener(this);

        chatBodyInput.setOnTouchListener(this);
        chatBodyInput.setOnEditorActionListener(new InputEditorActionListener(this));
        chatBodyInput.setChatPanelCallback(new InputPanelCallback(this));

        chatBodyInput.setOnKeyListener(new InputKeyListener(this));

        faceGrid1.setOnItemClickListener(secondItemClickListener);
        faceGrid2.setOnItemClickListener(secondItemClickListener);
        faceGrid3.setOnItemClickListener(secondItemClickListener);
        faceGrid4.setOnItemClickListener(secondItemClickListener);
        faceScrollLayout.setOnTouchListener(new FaceScrollTouchListener(this));

        chatBodyInput.addTextChangedListener(inputTextWatcher);
        speakAndTextLayout.setOnTouchListener(this);
        sendButton.setOnClickListener(this);
        enterSendButton.setOnClickListener(this);
        sendTextButton.setOnClickListener(null);
        sendTextButton.setVisibility(View.GONE);
        // The bar starts with landscape padding and the text send button hidden.
        // onConfigurationChanged switches these per orientation later.
        bottomPadding = GlobalState.landscapeBottomPadding;
        applyBottomPadding();

        sendTextButton.setOnClickListener(null);
        sendPicButton.setOnClickListener(SingleChatActivity.this);
        takePicButton.setOnClickListener(SingleChatActivity.this);
        locationButton.setOnClickListener(SingleChatActivity.this);
        peopleCardButton.setOnClickListener(SingleChatActivity.this);
        videoButton.setOnClickListener(this);

        inviteFriendButton.setOnClickListener(this);
        addInviteFriendButton.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
        selectButtonLayout.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        mainLayout.setKeyboardResizeListener(new KeyboardResizeHandler(this));

        chatListView.setOnItemClickListener(firstItemClickListener);
        chatListView.setOnScrollListener(listScrollListener);
        smsLayout.setOnClickListener(this);

        /**
         * Init bundle
         */
        if (bundle.containsKey("solnora_id")) {
            solnoraId = bundle.getString("solnora_id");
        }
        if (bundle.containsKey("phone")) {
            phoneNumber = bundle.getString("phone");
        }
        if (bundle.containsKey("time_stamp")) {
            timeStamp = bundle.getLong("time_stamp");
        }
        // Whichever of phone and solnoraId is missing is looked up from the other. A blank phone
        // with a non-empty id resolves the phone, and a present phone with a blank id resolves the
        // id. saveToDatabase then holds only when a non-blank solnoraId ends up known.
        if (phoneNumber == null || "".equals(phoneNumber.trim())) {
            if (solnoraId != null && !"".equals(solnoraId)) {
                phoneNumber = ContactInfoManager.getInstance(getApplicationContext()).getPhoneBySolnoraId(solnoraId);
            }
        } else if (solnoraId == null || "".equals(solnoraId.trim())) {
            solnoraId = ContactInfoManager.getInstance(getApplicationContext()).getSolnoraIdByPhone(phoneNumber);
        }
        if (solnoraId != null && !"".equals(solnoraId.trim())) {
            saveToDatabase = true;
        } else {
            saveToDatabase = false;
        }
        if (bundle.containsKey("is_notification")) {
            // Only the value 0 marks a launch from the launcher. In either case, the presence of
            // the key starts the service.
            if (bundle.getInt("is_notification", -1) == 0) {
                fromLauncher = true;
            }
            final Intent startIntent = new Intent("5");
            startIntent.setClass(this, SolnoraService.class);
            startService(startIntent);
        }
        if (bundle.containsKey("is_quickreply")) {
            if (bundle.getBoolean("is_quickreply")) {
                fromNotification = true;
            }
            final Intent startIntent = new Intent("5");
            startIntent.setClass(this, SolnoraService.class);
            startService(startIntent);
            // The quick reply text is prefilled with the cursor at its end, then sent by a
            // runnable after 1200 ms, once the screen has settled.
            if (bundle.containsKey("quickreply_input")) {
                final String inputString = bundle.getString("quickreply_input");
                chatBodyInput.setText(inputString);
                updateInputHint();
                chatBodyInput.setSelection(inputString.length());
                handler2.postDelayed(new QuickReplySendRunnable(this), 1200L);
            }
        }
        // The chat is keyed by solnoraId with type 0 when one is known, and by phone with type 1
        // otherwise. With neither, onCreate stops here, after the listeners and service start
        // above have already run.
        if (solnoraId != null && !"".equals(solnoraId.trim())) {
            chatSession = ChatListManager.getInstance(getApplicationContext()).getOrCreateChat(solnoraId, 0);
        } else {
            if (phoneNumber == null || "".equals(phoneNumber.trim())) {
                Logger.log("SingleChatActivity", "onCreate: There are neither solnoraId nor phone bundled in! ");
                return;
            }
            chatSession = ChatListManager.getInstance(getApplicationContext()).getOrCreateChat(phoneNumber, 1);
        }

        if (chatSession == null) {
            Logger.log("SingleChatActivity", "onCreate: The value returned from calling getSingleChat() is null! ");
        } else {
            Logger.log("SingleChatActivity", (new StringBuilder("currentChat.thread_id = ")).append(chatSession.threadId).toString());
        }

        // contact is used right away for the title, and later unguarded for the avatar, guide and
        // recipient setup.
        contact = getContact(solnoraId, phoneNumber);
        chatName.setText(contact.nickname);

        // The formula button is offered for chats with a solnoraId, or for a contact marked
        // changed.
        if (saveToDatabase || (contact != null && contact.changed)) {
            formularButton.setVisibility(View.VISIBLE);
            formularButton.setOnClickListener(this);
            formularButton.setImageResource(formulaIconRes);
            chatBodyInput.addTextChangedListener(inputTextWatcher);
            applyBottomPadding();
        }

        GlobalState.currentChatPhone = phoneNumber;

        final Bitmap avatar = AvatarCache.getInstance(this.getApplicationContext()).getAvatar(contact);
        headPicSingle.setVisibility(View.VISIBLE);
        groupHeadBgLayout.setVisibility(View.GONE);
        if (avatar != null) {
            headPicSingle.setImageBitmap(CommonUtil.scaleBitmap(avatar, 64, 64));
        }
        // A solnoraId unknown to the local contact store is qualified with a domain suffix and
        // added as a contact.
        if (solnoraId != null && !"".equals(solnoraId.trim()) && ContactInfoManager.getInstance(getApplicationContext()).getContactBySolnoraId(solnoraId) == null) {
            ContactManagerImpl.getInstance().addContact(String.valueOf(solnoraId) + "@" + "chat.example");
        }
        // A positive contactId means a local address book entry. Both invite buttons are then
        // hidden, and a different guide image and cache file are used than for a non-local chat.
        if (contact.contactId > 0) {
            hasLocalGuide = true;
            inviteFriendButton.setVisibility(View.GONE);
            addInviteFriendButton.setVisibility(View.GONE);
            CommonUtil.showGuideImage(
                    "http://media.example:8080/pic/single_chat_guideline_on.png",
                    "singleChatLocalGuide.txt", "SINGLE_CONTACT",
                    guidelinesImage);
        } else {
            hasLocalGuide = false;
            addInviteFriendButton.setVisibility(View.VISIBLE);
            inviteFriendButton.setVisibility(View.GONE);
            CommonUtil.showGuideImage(
                    "http://media.example:8080/pic/single_chat_guideline.png",
                    "singleChatNotLocalGuide.txt", "SINGLE", guidelinesImage);
        }
        // The shared pending record is taken and cleared in one step, so it is consumed by one
        // chat only. It is reused only when a non-zero time_stamp was passed. Otherwise a fresh
        // record is built with this contact as its only recipient.
        messageList2 = GlobalState.pendingMessageRecord;
        GlobalState.pendingMessageRecord = null;
        if (0L != timeStamp && null != messageList2) {
            saveToDatabase = messageList2.selected;
            updateInputHint();
        } else {
            final String contactName = contact.nickname;
            final String to = phoneNumber;
            messageList2 = new MessageRecord();
            final RecipientItem recipient = new RecipientItem();
            recipient.displayName = contactName;
            recipient.number = to;
            messageList2.recipients = new ArrayList();
            messageList2.recipients.add(recipient);
        }
        handler2.sendEmptyMessage(122333);
        contactLoader.onTelephoneNumber(phoneNumber);

        // Pending reminders are cleared under both keys, the solnoraId with type 0 and the phone
        // with type 1, since a chat's notifications may have been filed under either.
        if (!TextUtils.isEmpty(solnoraId)) {
            RemindMessageManager.getInstance(appContext).cancelMessages(
                    0, solnoraId,
                    0, false);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {

            RemindMessageManager.getInstance(appContext)
                                .cancelMessages(0, phoneNumber,
                                        1, false);
        }

        handler2.sendEmptyMessage(191004);
    }

}
