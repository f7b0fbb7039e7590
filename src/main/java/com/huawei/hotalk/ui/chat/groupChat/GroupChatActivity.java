/*
 * Runs a group conversation screen. onCreate reduces the intent's room_id to a node name, resolves
 * a display name from the intent, the stored session or the address, and points local fields at
 * the input and list views inherited from ChatCommonActivity. Rows are read through ChatManager
 * into a MessageListAdapter held by a SoftReference, so callers go through ensureAdapter before
 * each get(). Outgoing messages are stored, added to the list and handed to GroupChatImpl; its
 * results reach onResult on other threads and are turned only into messages for uiHandler, the
 * GroupChatMessageHandler that calls back into the package-visible methods here. Maps keyed by
 * message code tie rows to their status, picture, place and voice views, so later handler messages
 * can update them in place.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.group.GroupRequest;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.group.GroupManager;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.chat.ChatMessageDetailActivity;
import com.huawei.hotalk.ui.chat.FaceGridAdapter;
import com.huawei.hotalk.ui.chat.MyEditText;
import com.huawei.hotalk.ui.chat.ScrollLayout;
import com.huawei.hotalk.ui.chat.VideoActivity;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.invite.EditMyGroupActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * 群聊界面
 *
 * The group counterpart of SingleChatActivity and BroadcastChatActivity. Messages are
 * OutboxMessage rows: msgType 1 is sent by this user and 0 received; mode is the content type (1
 * text, 2 picture, 3 location, 4 card, 5 voice, 9 video, others are notices). Sending and the
 * group requests go through GroupChatImpl, whose results come back in onResult and are handed to
 * GroupChatMessageHandler.
 */
public class GroupChatActivity extends ChatCommonActivity implements View.OnClickListener,
        View.OnTouchListener, ResultCallback {

    /**
     * Tag passed to Logger when onCreate finds no room.
     */
    private static final String TAG = "GroupChatActivity";

    /** Request codes of the screens opened for a result. */
    private static final int REQUEST_PICK_PICTURE = 1;
    private static final int REQUEST_TAKE_PICTURE = 2;
    private static final int REQUEST_VCARD = 3;
    private static final int REQUEST_LOCATION = 4;
    /**
     * onActivityResult checks this code before it looks at the result code, so the group info is
     * reloaded however the edit screen closes.
     */
    private static final int REQUEST_GROUP_EDIT = 1999;

    /** Voice playback of this screen: the clip last started, its animation step and updates. */
    static final class VoicePlayState {
        /**
         * Compared by code in createVoiceView; a row is drawn as playing only while the shared
         * media player is also playing.
         */
        OutboxMessage current;
        int step;
        /**
         * Picks the listening frame as playCount % 3: 0, 1 and 2 give frames 1, 2 and 3, so 7
         * gives frame 2.
         */
        int playCount;
    }

    /** The group: its JID (the key of the session and the stored messages) and its room node. */
    String groupId;
    /**
     * Set equal to groupId in onCreate. It becomes the ident of every outgoing message and goes to
     * the video screen as its target id.
     */
    String groupAddress;
    /**
     * Filled from the intent, then the session nick or name, then the address. onResult and
     * refreshGroupInfo replace it when a new name arrives.
     */
    String groupName;
    /** The conversation the voice and location messages are built for, and its name. */
    String ownerId;
    /**
     * ownerId and ownerName are the group address and name, so messages built for the "owner" go
     * to the group itself.
     */
    String ownerName;
    /**
     * Reassigned whenever refreshConversation, refreshSessionSummary or refreshGroupInfo look the
     * group up again.
     */
    SessionItem session;

    /**
     * Every code posted in this class goes to this one handler. onResume registers it in
     * HandlerRegistry under two keys, so other components can post to it too.
     */
    public Handler uiHandler = new GroupChatMessageHandler(this);
    /**
     * mainHandler and chatHandler are the same object as uiHandler, so a message posted to any of
     * the three goes to GroupChatMessageHandler.
     */
    Handler mainHandler = uiHandler;
    Handler chatHandler = uiHandler;
    /**
     * A separate handler object, unlike the three aliases above.
     */
    Handler indicatorHandler = new MessageIndicatorHandler(this);

    /**
     * Held softly, so the system may clear it under memory pressure. Code here calls ensureAdapter
     * before each get(), which builds a new adapter when the reference is empty.
     */
    SoftReference<MessageListAdapter> adapterRef;
    /**
     * The same list object the adapter shows. ensureAdapter and refreshMessages keep the two
     * pointing at one list.
     */
    ArrayList<OutboxMessage> messageList;
    ListView messageListView;
    OutboxMessage lastMessage;
    OutboxMessage latestMessage;
    OutboxMessage typeZeroMessage;
    OutboxMessage typeOneMessage;
    OutboxMessage foregroundMessage;
    OutboxMessage backgroundMessage;
    OutboxMessage pendingMessage;
    HotMessage topicMessage;

    /** Messages chosen in delete mode, by code; pendingMessages is the same map. */
    HashMap selectedMessages = new HashMap();
    /**
     * Writing through either name changes the delete selection.
     */
    HashMap pendingMessages = selectedMessages;
    /**
     * Filled on every send and resend. bindSendState shows the progress bar only for rows whose
     * code is in this map.
     */
    HashMap<Integer, OutboxMessage> sendingMessages = new HashMap<Integer, OutboxMessage>();
    /**
     * bindSendState files the status label of each outgoing row here by code, so later updates can
     * find it without rebuilding the row.
     */
    HashMap<Integer, TextView> statusTextViews = new HashMap<Integer, TextView>();
    /**
     * Location rows that show only the raw position are filed here until 121 brings the address
     * text.
     */
    HashMap<Integer, TextView> positionTextViews = new HashMap<Integer, TextView>();
    /**
     * Received picture rows drawn without a thumbnail. These two maps let 138 put the image and
     * clear the progress layout of the right row.
     */
    HashMap<Integer, ImageView> pendingImageViews = new HashMap<Integer, ImageView>();
    HashMap<Integer, RelativeLayout> pendingProgressLayouts = new HashMap<Integer, RelativeLayout>();
    /**
     * Every voice row is filed here by code when it is built, whichever direction it has.
     */
    HashMap<Integer, View> voicePlayViews = new HashMap<Integer, View>();
    HashMap<Integer, Integer> voicePlayRates = new HashMap<Integer, Integer>();
    HashMap<Integer, Timer> voicePlayTimers = new HashMap<Integer, Timer>();
    VoicePlayState voicePlayState = new VoicePlayState();
    /**
     * Another name for voicePlayState, not a second state object.
     */
    VoicePlayState playbackState = voicePlayState;

    /**
     * These fields point at views inherited from ChatCommonActivity and are assigned in onCreate.
     * Several pairs name the same view, such as attachPanel and attachMenuView or inputEdit and
     * inputEditText.
     */
    View titleBar;
    View deleteTitleBar;
    View deleteBar;
    TextView deleteCountText;
    View inputBar;
    View voiceBar;
    View attachBar;
    View attachPanel;
    View attachMenuView;
    View sendLayout;
    View recordButton;
    /**
     * Holds the microphone overlay while a recording runs; hideRecordView sets it back to null.
     */
    View recordView;
    /**
     * voiceButton and voiceModeButton are both the inherited sendButton. onClick tells it apart
     * from the other buttons by identity before it switches on ids.
     */
    View voiceButton;
    View voiceModeButton;
    View textModeButton;
    View clearButton;
    /**
     * Shown over the screen while input panels are open. A touch on it closes them and removes its
     * own touch listener.
     */
    View touchMask;
    View topMembersLayout;
    /**
     * Shadows the inherited sendButton: here it is sendTextButton, while the inherited one became
     * voiceModeButton.
     */
    Button sendButton;
    MyEditText inputEdit;
    MyEditText inputEditText;
    ImageView topAvatar1;
    ImageView topAvatar2;
    ImageView topAvatar3;
    ImageView topAvatar4;
    ScrollLayout pager;
    /**
     * The attach menu dialog. showAttachMenu builds it once and reuses it, and onDestroy dismisses
     * it if it is still showing.
     */
    Dialog dialog;
    ClipboardManager clipboard;
    Instrumentation instrumentation;

    /**
     * True only between onResume and onPause.
     */
    boolean resumed = false;
    boolean autoScroll = true;
    /**
     * updateGroupStatus scrolls to the newest row only when this or emotionPanelShown is true.
     */
    boolean atBottom = true;
    /**
     * Recorded by hideSoftKeyboard, onInputFocused, onLayoutResized and the static
     * refreshMessages; cleared by resetInputState.
     */
    boolean keepInputFocus = false;
    boolean voiceMode = false;
    boolean emotionPanelShown = false;
    boolean inputPanelShown = false;
    boolean pickMode = false;
    /**
     * Becomes true the first time measureFullScreen sees the layout shorter than its tallest
     * height, and nothing here resets it.
     */
    boolean resizeSupported = false;
    boolean earpieceMode = false;
    /**
     * Both flags are volatile because VoiceRecordThread reads them off the main thread. Clearing
     * isRecording ends the recording, and recordCancelled decides whether the clip is dropped.
     */
    volatile boolean isRecording = false;
    volatile boolean recordCancelled = false;
    long recordDuration = 0L;
    /**
     * Cleared at each press of the hold-to-talk button, so a path left over from an earlier clip
     * is not reused.
     */
    String voicePath;
    int cursorPosition = 0;
    long lastClickTime = 0L;
    /**
     * Stamped on every touch this class receives, before the view is checked.
     */
    long lastEventTime = 0L;
    /**
     * Set by the gallery result or by takePicture before the camera starts, and read back once
     * 291000 is posted.
     */
    Uri attachmentUri;
    /**
     * latitude, longitude and locationText come from the location screen's result and are stored
     * before 126 is posted.
     */
    double latitude;
    double longitude;
    String locationText;

    /**
     * The tallest mainLayout height measureFullScreen has seen; starts at zero, so the first
     * measurement always becomes the maximum.
     */
    private int fullScreenHeight = 0;
    private SensorManager sensorManager;
    /**
     * Registered in onResume only when the device has a proximity sensor, and unregistered in
     * onPause.
     */
    private SensorEventListener proximityListener = new ProximitySensorListener(this);
    /**
     * Passed to CommonUtil.setEmojiSpans for every text row, so each text row built here goes
     * through this one cache.
     */
    private HashMap emojiCache = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // A missing bundle is treated the same way as a missing or empty room_id.
        String roomId = bundle != null ? bundle.getString("room_id") : null;
        // Without a room there is nothing to show.
        if (TextUtils.isEmpty(roomId)) {
            Logger.log(TAG, "onCreate: no room_id in the intent.");
            // Calling finish() inside onCreate makes Android go straight to onDestroy, skipping
            // onResume, so the unset fields below are never read on resume.
            finish();
            return;
        }
        // GroupChatImpl adds the group domain itself, so the room node is kept.
        groupId = StringUtil.getNodeName(roomId);
        // From here on the group is known by this node name, both for the database and for the
        // GroupChatImpl calls.
        groupAddress = groupId;
        groupName = bundle.getString("room_name");
        session = ConversationManager.getInstance(this).findItem(groupId);
        // Example: room_name is empty and the session has a null nick and the name "Team", so
        // groupName becomes "Team"; with no session either, the next check falls back to the
        // address.
        if (TextUtils.isEmpty(groupName) && session != null) {
            groupName = session.nick != null ? session.nick : session.name;
        }
        if (groupName == null) {
            groupName = groupAddress;
        }
        ownerId = groupAddress;
        ownerName = groupName;

        // The aliases are set before any listener is attached, because the listeners and onClick
        // compare views against these fields.
        titleBar = topLayout;
        deleteTitleBar = deleteMsgTopLayout;
        deleteBar = deleteMsgBottomLayout;
        deleteCountText = deleteMsgChooseNumber;
        inputBar = bottomMenuLayout;
        attachPanel = chooseFunctionView;
        attachMenuView = chooseFunctionView;
        attachBar = selectButtonLayout;
        sendLayout = multiTextLayout;
        recordButton = speakAndTextLayout;
        voiceBar = speakAndTextLayout;
        voiceButton = super.sendButton;
        voiceModeButton = super.sendButton;
        textModeButton = enterSendButton;
        clearButton = textNumCountView;
        sendButton = sendTextButton;
        inputEdit = chatBodyInput;
        inputEditText = chatBodyInput;
        touchMask = smsMaskLayout;
        messageListView = chatListView;
        topMembersLayout = groupHeadBgLayout;
        topAvatar1 = groupHead1;
        topAvatar2 = groupHead2;
        topAvatar3 = groupHead3;
        topAvatar4 = groupHead4;
        pager = faceScrollLayout;
        clipboard = clipboardManager;
        // May be null; onResume and onPause both check it before use.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        chatName.setText(groupName);
        topMembersLayout.setVisibility(View.VISIBLE);
        topMembersLayout.setOnClickListener(this);
        // The invite controls and the guidelines image of the shared layout are hidden on this
        // screen.
        inviteFriendButton.setVisibility(View.GONE);
        addInviteFriendButton.setVisibility(View.GONE);
        guidelinesImage.setVisibility(View.GONE);

        menuButton.setOnClickListener(this);
        inputMethodButton.setVisibility(View.GONE);
        inputEdit.setOnClickListener(this);
        inputEdit.setOnEditorActionListener(new SendOnEditorActionListener(this));
        inputEdit.addTextChangedListener(new InputTextWatcher(this));
        inputEdit.setOnSoftInputHideListener(new SoftInputCallback(this));
        voiceModeButton.setOnClickListener(this);
        textModeButton.setOnClickListener(this);
        recordButton.setOnTouchListener(this);
        sendButton.setOnClickListener(this);
        // The send button stays hidden until the input has text; showInputArea and onInputChanged
        // swap it with the voice button.
        sendButton.setVisibility(View.GONE);
        sendPicButton.setOnClickListener(this);
        takePicButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        peopleCardButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        // The delete-mode bottom button has its own listener instead of going through onClick.
        deleteMsgButton.setOnClickListener(new DeleteChatClickListener(this));

        // Only the grid listeners are attached here; toggleAttachPanel creates the grid adapters
        // when the panel first opens.
        bindFaceGrids();
        pager.setOnTouchListener(new ChatTouchUpListener(this));
        mainLayout.setOnResizeListener(new KeyboardLayoutListener(this));

        messageListView.setOnScrollListener(new ScrollStateListener(this));
        messageListView.setOnItemClickListener(new MessageItemClickListener(this));
        // Delete mode sets the divider to 2 and resetDeleteState sets it back to 0.
        messageListView.setDividerHeight(0);

        // From here the activity receives the results of every group request, so onResult filters
        // them by state and, for most states, by isThisGroup. onDestroy removes the listener
        // again.
        GroupChatImpl.getInstance().addListener(this);
        // The stored members are shown at once; the owner list is asked for again.
        uiHandler.sendEmptyMessage(5501);
        // Posted right after 5501, the same pair onResult sends on a join and on a member change.
        uiHandler.sendEmptyMessage(5500);
        // The stored top member ids are drawn at once; showTopMembers draws heads only when there
        // are at least four.
        String[] tops = GroupManager.getInstance(this).getTopMemberIds(groupId);
        showTopMembers(tops, topMembersLayout);
    }

    /** The four emoticon pages share one listener; their adapters are made when first shown. */
    private void bindFaceGrids() {
        FaceGridClickListener faceListener = new FaceGridClickListener(this);
        faceGrid1.setOnItemClickListener(faceListener);
        faceGrid2.setOnItemClickListener(faceListener);
        faceGrid3.setOnItemClickListener(faceListener);
        faceGrid4.setOnItemClickListener(faceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // These GlobalState values name this group as the chat in front. onPause clears all of
        // them except isGroupLayout, which stays until onDestroy.
        GlobalState.currentChatId = groupId;
        GlobalState.currentChatType = 2;
        GlobalState.chatInForeground = true;
        GlobalState.isGroupLayout = true;
        // The same handler is registered under both the message key and the chat key.
        HandlerRegistry.register(HandlerRegistry.messageHandler, uiHandler);
        HandlerRegistry.register(HandlerRegistry.chatHandler, uiHandler);
        // Devices without a proximity sensor simply get no listener.
        Sensor proximity = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        if (proximity != null) {
            sensorManager.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        RemindMessageManager.getInstance(getApplicationContext()).cancelMessages(1, groupId, 0, true);
        // 117 reloads the list from the database.
        uiHandler.sendEmptyMessage(117);
    }

    @Override
    protected void onPause() {
        // Undoes the foreground state set in onResume.
        resumed = false;
        GlobalState.chatInForeground = false;
        GlobalState.currentChatId = null;
        GlobalState.currentChatType = 0;
        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
        }
        // The cancel flag is set before the loop flag. With both fields volatile, a read that sees
        // isRecording false also sees the cancel, so leaving the screen in the middle of a
        // recording drops the clip instead of sending it.
        if (isRecording) {
            recordCancelled = true;
            isRecording = false;
        }
        // Voice playback stops when the screen leaves the foreground.
        ChatCommonActivity.stopPlayer();
        hideSoftKeyboard(false, false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addListener call in onCreate.
        GroupChatImpl.getInstance().removeListener(this);
        GlobalState.isGroupLayout = false;
        // Closes the attach menu dialog if it was left open.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------
    // Results of GroupChatImpl. They arrive on its threads, so only handler messages are posted.
    // ---------------------------------------------------------------------------------------

    @Override
    public final void onResult(int code, RequestState state) {
        // Only GroupRequest results are used; any other RequestState is ignored.
        if (!(state instanceof GroupRequest)) {
            return;
        }
        GroupRequest request = (GroupRequest) state;
        OutboxMessage mi = request.getMessage();
        // Each result is only turned into a uiHandler message here, so all view work happens on
        // the main thread in GroupChatMessageHandler.
        switch (request.getState()) {
        case 1:
            // Joined (or created) the room: check its owners, then the members are reloaded.
            if (code == 0) {
                // Only a successful join or create continues with the owner check.
                uiHandler.sendEmptyMessage(5500);
            }
            break;
        case 3:
            // Cases 3, 6, 8, 53, 60 and the default branch need a message whose ident reduces to
            // this group's node name; the other cases forward whatever message they carry.
            if (code == 0 && mi != null && isThisGroup(mi.ident)) {
                uiHandler.sendEmptyMessage(5501);
                uiHandler.sendEmptyMessage(142);
            }
            break;
        case 6:
        case 8:
        case 53:
            if (code == 0 && mi != null && isThisGroup(mi.ident)) {
                // A new name is taken only when it is not empty, so a blank name from the server
                // keeps the current one.
                if (!TextUtils.isEmpty(mi.secondary)) {
                    groupName = mi.secondary;
                }
                uiHandler.sendEmptyMessage(1);
            }
            break;
        case 7:
        case 59:
            if (mi != null) {
                // 132 is also what deliver posts when a local send fails, so a failure reported by
                // the server and a local failure follow one path.
                uiHandler.sendMessage(uiHandler.obtainMessage(132, mi));
            }
            break;
        case 54:
            if (code == 0) {
                // On success the message is passed as is, even when it is null.
                uiHandler.sendMessage(uiHandler.obtainMessage(12200, mi));
            } else {
                // 405: the group is gone or this user is no longer in it.
                if (405 == request.getFlags()) {
                    // Flag 405 adds 291002, and when a message is present the 132 failure message
                    // still follows.
                    uiHandler.sendEmptyMessage(291002);
                }
                if (mi != null) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(132, mi));
                }
            }
            break;
        case 55:
        case 56:
        case 57:
        case 58:
            // Member presence: a notice row when one was made, then the member heads.
            if (mi != null && mi.code > 0) {
                // A code above zero marks a stored row. Without one only the head refresh below is
                // posted.
                uiHandler.sendMessage(uiHandler.obtainMessage(122, mi));
            }
            // Posted for every presence state, with or without a message.
            uiHandler.sendEmptyMessage(291003);
            break;
        case 60:
            // A thumbnail arrived: 138 puts it into the waiting row.
            if (code == 0 && mi != null && isThisGroup(mi.ident)) {
                uiHandler.sendMessage(uiHandler.obtainMessage(138, mi));
            }
            break;
        case 62:
            if (mi != null) {
                // Goes to the same handler code as the default branch, but without the success and
                // group checks.
                uiHandler.sendMessage(uiHandler.obtainMessage(291001, mi));
            }
            break;
        case 63:
            if (mi != null) {
                // This case passes only the message's content, not the message itself.
                uiHandler.sendMessage(uiHandler.obtainMessage(124, mi.content));
            }
            break;
        case 65:
            if (mi != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(65, mi));
            }
            break;
        default:
            // Any other state is forwarded only on success, for a stored row (code above zero) of
            // this group.
            if (code == 0 && mi != null && mi.code > 0 && isThisGroup(mi.ident)) {
                uiHandler.sendMessage(uiHandler.obtainMessage(291001, mi));
            }
            break;
        }
    }

    /**
     * ident goes through the same getNodeName call that produced groupId in onCreate, so both
     * sides are reduced the same way before they are compared. A null ident never matches.
     */
    private boolean isThisGroup(String ident) {
        return ident != null && groupId.equals(StringUtil.getNodeName(ident));
    }

    // ---------------------------------------------------------------------------------------
    // Clicks and touches
    // ---------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // voiceModeButton and textModeButton are checked by identity and by mode, so a tap on the
        // button of the mode already active falls through to the id switch below.
        if (view == voiceModeButton && !voiceMode) {
            setVoiceMode(true);
            return;
        }
        if (view == textModeButton && voiceMode) {
            setVoiceMode(false);
            return;
        }
        // A tap on the input closes the attach panel before the keyboard work in onInputFocused.
        if (view == inputEdit) {
            attachPanel.setVisibility(View.GONE);
            emotionPanelShown = false;
            onInputFocused();
            return;
        }
        // The member heads on the title bar open the group editor.
        if (view == topMembersLayout) {
            openGroupEdit();
            return;
        }
        switch (view.getId()) {
        case R.id.chat_menu:
            toggleAttachPanel();
            break;
        case R.id.chat_send_button: {
            String text = inputEdit.getText().toString();
            // Text that is only whitespace is not sent, while other text is sent untrimmed: "  "
            // sends nothing, " hi " sends " hi ".
            if (!"".equals(text.trim())) {
                // The third constructor argument is the mode, 1 for text here and 2 and 4 in
                // sendAttachment and sendVCard. sendMessage chooses between storing a new row and
                // resending a stored one.
                sendMessage(new OutboxMessage(1, 1, 1, text, System.currentTimeMillis(), null, null, null,
                        groupAddress, groupName, null));
                // The input is cleared only after a message was handed on.
                inputEdit.setText("");
            }
            break;
        }
        case R.id.chat_send_pic: {
            // The picture, video, location and camera actions each check external storage first.
            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(this, R.string.chat_pic_nosdcard, Toast.LENGTH_SHORT).show();
                break;
            }
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // The picked image comes back in onActivityResult as REQUEST_PICK_PICTURE.
            startActivityForResult(intent, REQUEST_PICK_PICTURE);
            break;
        }
        case R.id.chat_send_take_pic:
            takePicture();
            break;
        case R.id.chat_send_location:
            pickLocation();
            break;
        case R.id.chat_send_people_card:
            showAttachMenu();
            break;
        case R.id.chat_send_video: {
            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(this, R.string.chat_vid_nosdcard, Toast.LENGTH_SHORT).show();
                break;
            }
            // GroupChatMessageHandler (158) sends the recorded video and releases slot19.
            HandlerRegistry.register(HandlerRegistry.slot19, uiHandler);
            Bundle bundle = new Bundle();
            // The video screen gets the chat type, the group address as its id and the display
            // name.
            bundle.putString("chat_type", "groupChat");
            bundle.putString("solnora_id", groupAddress);
            bundle.putString("chat_name", groupName);
            launchActivity(VideoActivity.class, bundle, false, 0, false);
            break;
        }
        default:
            break;
        }
    }

    /** The hold-to-talk button records while pressed; the touch mask closes the input panels. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        lastEventTime = System.currentTimeMillis();
        // A touch on the mask closes the keyboard and the attach panel, hides the mask and removes
        // its listener; tapping the mask never reaches the list below it.
        if (view == touchMask) {
            hideSoftKeyboard(false, false);
            attachPanel.setVisibility(View.GONE);
            emotionPanelShown = false;
            touchMask.setVisibility(View.GONE);
            touchMask.setOnTouchListener(null);
            return true;
        }
        // Every event on the hold-to-talk button is consumed, so the button gets the whole
        // gesture.
        if (view == recordButton) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!CommonUtil.isExternalStorageMounted()) {
                    // Without storage the press only shows the no-sdcard dialog, and nothing is
                    // recorded.
                    showNoSdcardDialog();
                    return true;
                }
                // A second ACTION_DOWN while a recording is running does not start a second
                // thread.
                if (!isRecording) {
                    // Playback is stopped before recording starts.
                    ChatCommonActivity.stopPlayer();
                    // The flags and path are reset before the thread starts, so it does not see
                    // the state of the last clip.
                    recordCancelled = false;
                    voicePath = null;
                    isRecording = true;
                    recordButton.setBackgroundResource(R.drawable.button_voice_on);
                    new VoiceRecordThread(this).start();
                }
                return true;
            // Worked case: a release at y = -10, above the button's top edge, or any ACTION_CANCEL
            // drops the clip; a release at y = 30 keeps it. Either way clearing isRecording ends
            // the thread's recording.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release outside the button, or a cancel, drops the clip.
                recordCancelled = event.getAction() == MotionEvent.ACTION_CANCEL || event.getY() < 0;
                isRecording = false;
                recordButton.setBackgroundResource(R.drawable.button_voice);
                return true;
            default:
                // Other actions, such as moves, are consumed without changes.
                return true;
            }
        }
        // Touches on other views are left to them.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores key auto-repeat, so holding Back does not run the steps
        // below more than once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back first leaves delete mode and restores the normal bars. resetDeleteState does
            // not touch the bars, so they are switched here.
            if (isDeleteMode) {
                resetDeleteState();
                deleteBar.setVisibility(View.GONE);
                deleteTitleBar.setVisibility(View.GONE);
                inputBar.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
                showInputArea();
                ensureAdapter();
                // Redrawing rebuilds the rows without the delete-mode listeners and highlights.
                adapterRef.get().notifyDataSetChanged();
                return true;
            }
            // Next, Back closes an open attach panel. Only when neither applies does the normal
            // Back handling run.
            if (attachPanel != null && attachPanel.getVisibility() == View.VISIBLE) {
                attachPanel.setVisibility(View.GONE);
                emotionPanelShown = false;
                inputBar.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each call. Item ids 1 to 3 are the ones
        // onOptionsItemSelected switches on.
        menu.clear();
        menu.add(0, 1, 0, getString(R.string.member_open)).setIcon(R.drawable.icon_add_friend_menu);
        menu.add(0, 2, 1, getString(R.string.chat_menu_delete_msg)).setIcon(R.drawable.icon_delete_menu);
        menu.add(0, 3, 2, getString(R.string.chat_menu_clear)).setIcon(R.drawable.icon_empty_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            openGroupEdit();
            break;
        case 2:
            // Delete mode: rows are picked with a tap and deleted from the bottom bar.
            isDeleteMode = true;
            // Entering delete mode starts with an empty selection, a count of 0 in the start
            // color, and the title, input, panel and voice bars hidden.
            selectedMessages.clear();
            deleteCountText.setText("0");
            deleteCountText.setTextColor(getResources().getColor(R.color.delete_statr_color));
            titleBar.setVisibility(View.GONE);
            inputBar.setVisibility(View.GONE);
            attachPanel.setVisibility(View.GONE);
            voiceBar.setVisibility(View.GONE);
            deleteTitleBar.setVisibility(View.VISIBLE);
            deleteBar.setVisibility(View.VISIBLE);
            messageListView.setDividerHeight(2);
            hideSoftKeyboard(false, false);
            ensureAdapter();
            // The redraw matters because buildMessageView reads isDeleteMode and attaches
            // selection listeners instead of the normal ones.
            adapterRef.get().notifyDataSetChanged();
            break;
        case 3:
            // Clearing asks first; the positive button's ClearChatClickListener does the work.
            new SolnoraDialogBuilder(this).setTitle(getString(R.string.dialog_title))
                    .setMessage(getString(R.string.chat_clear_text))
                    .setPositiveButton(getString(R.string.business_ok), new ClearChatClickListener(this))
                    .setNegativeButton(getString(R.string.business_cancel), new DismissClickListener(this))
                    .create().show();
            break;
        default:
            break;
        }
        // Each item is also passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The group editor result is handled whatever the result code; 1 reloads the group info.
        if (requestCode == REQUEST_GROUP_EDIT) {
            uiHandler.sendEmptyMessage(1);
            return;
        }
        // Every other request is ignored unless it returned RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQUEST_PICK_PICTURE:
            // A picked picture needs a data uri. The 1 in the message tells sendAttachment's path
            // that it was picked rather than taken.
            if (intent != null && intent.getData() != null) {
                attachmentUri = intent.getData();
                uiHandler.sendMessage(uiHandler.obtainMessage(291000, Integer.valueOf(1)));
            }
            break;
        case REQUEST_TAKE_PICTURE:
            // The camera wrote to the uri set in takePicture, so its result intent is not read; 2
            // marks a taken picture.
            if (attachmentUri != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(291000, Integer.valueOf(2)));
            }
            break;
        case REQUEST_VCARD:
            if (intent != null && intent.getExtras() != null) {
                sendVCard(intent.getExtras());
            }
            break;
        case REQUEST_LOCATION:
            // A null intent means the location screen gave no answer, so the user sees a toast.
            if (intent == null) {
                Toast.makeText(this, R.string.location_null, Toast.LENGTH_SHORT).show();
                break;
            }
            // A result with "cancel" set sends nothing. Missing coordinates default to 0.0.
            if (!intent.getBooleanExtra("cancel", false)) {
                latitude = intent.getDoubleExtra("latitude", 0.0);
                longitude = intent.getDoubleExtra("longitude", 0.0);
                locationText = intent.getStringExtra("locationAddress");
                uiHandler.sendEmptyMessage(126);
            }
            break;
        default:
            break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Input area
    // ---------------------------------------------------------------------------------------

    /** Voice mode shows the hold-to-talk button in place of the text input. */
    private void setVoiceMode(boolean voice) {
        // Entering voice mode hides the keyboard, the attach panel and the text row, and shows the
        // record and text-mode buttons.
        voiceMode = voice;
        if (voice) {
            hideSoftKeyboard(false, false);
            attachPanel.setVisibility(View.GONE);
            emotionPanelShown = false;
            sendLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            voiceModeButton.setVisibility(View.GONE);
            // A hidden button also loses its click listener, and showInputArea or the other branch
            // attaches it again.
            voiceModeButton.setOnClickListener(null);
            recordButton.setVisibility(View.VISIBLE);
            textModeButton.setVisibility(View.VISIBLE);
            textModeButton.setOnClickListener(this);
        } else {
            textModeButton.setVisibility(View.GONE);
            textModeButton.setOnClickListener(null);
            recordButton.setVisibility(View.GONE);
            // Leaving voice mode rebuilds the text row from the current input, then focuses the
            // input.
            showInputArea();
            inputEdit.requestFocus();
        }
    }

    /** Restores the input row of the current mode. */
    final void showInputArea() {
        // In voice mode only the record and text-mode buttons show, as in setVoiceMode.
        if (voiceMode) {
            sendLayout.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            textModeButton.setVisibility(View.VISIBLE);
            textModeButton.setOnClickListener(this);
            voiceModeButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            sendLayout.setVisibility(View.VISIBLE);
            inputEdit.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.GONE);
            // With text in the input the send button shows, otherwise the voice-mode button does:
            // "hi" shows send, "" shows voice.
            if (inputEdit.getText().length() > 0) {
                voiceModeButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setOnClickListener(this);
            } else {
                sendButton.setVisibility(View.GONE);
                voiceModeButton.setVisibility(View.VISIBLE);
                voiceModeButton.setOnClickListener(this);
            }
        }
    }

    private void toggleAttachPanel() {
        // A second tap on the menu button closes the open panel.
        if (attachPanel.getVisibility() == View.VISIBLE) {
            attachPanel.setVisibility(View.GONE);
            emotionPanelShown = false;
            return;
        }
        // Each emoticon page gets its adapter only once, the first time the panel opens; pages are
        // numbered 1 to 4.
        if (faceAdapter1 == null) {
            faceAdapter1 = new FaceGridAdapter(this, 1);
            faceGrid1.setAdapter(faceAdapter1);
        }
        if (faceAdapter2 == null) {
            faceAdapter2 = new FaceGridAdapter(this, 2);
            faceGrid2.setAdapter(faceAdapter2);
        }
        if (faceAdapter3 == null) {
            faceAdapter3 = new FaceGridAdapter(this, 3);
            faceGrid3.setAdapter(faceAdapter3);
        }
        if (faceAdapter4 == null) {
            faceAdapter4 = new FaceGridAdapter(this, 4);
            faceGrid4.setAdapter(faceAdapter4);
        }
        // The panel shares space with the text row, so voice mode is left first.
        if (voiceMode) {
            setVoiceMode(false);
        }
        // Passing true shows the attach panel and its select bar as the keyboard is hidden.
        hideSoftKeyboard(true, false);
        // RefreshTimerTask posts 12222 after the keyboard had time to close.
        GlobalState.timer.schedule(new RefreshTimerTask(this), 300L);
    }

    /** Contact card or greeting SMS, handled by AttachMenuClickListener. */
    private void showAttachMenu() {
        // The dialog is built on first use and then kept, so later taps only show or dismiss it.
        if (dialog == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pop_item, null);
            GridView grid = (GridView) contentView.findViewById(R.id.gridview);
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            Map<String, Object> card = new HashMap<String, Object>();
            card.put("image", R.drawable.icon_chat_lianxiren);
            card.put("text", getString(R.string.concact_vcard));
            items.add(card);
            Map<String, Object> bless = new HashMap<String, Object>();
            bless.put("image", R.drawable.icon_chat_zhufuduanxin);
            bless.put("text", getString(R.string.bless_sms));
            items.add(bless);
            // The "image" and "text" keys of each item map to the ImageView and TextView of
            // pop_item_getitem.
            grid.setAdapter(new SimpleAdapter(this, items, R.layout.pop_item_getitem,
                    new String[] { "image", "text" }, new int[] { R.id.ImageView, R.id.TextView }));
            // Picks go to AttachMenuClickListener, and GroupBackKeyListener handles keys on the
            // grid.
            grid.setOnItemClickListener(new AttachMenuClickListener(this));
            grid.setOnKeyListener(new GroupBackKeyListener(this));
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            dialog.setCanceledOnTouchOutside(true);
        }
        // The same call toggles the menu: it closes an open dialog and opens a closed one.
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    private void takePicture() {
        if (!CommonUtil.isExternalStorageMounted()) {
            showNoSdcardDialog();
            return;
        }
        // Builds a unique jpg name in the picture folder so each shot gets its own file.
        CommonUtil.createDirectory(AppConstants.picDir);
        File picture = new File(AppConstants.picDir, CommonUtil.createUniqueTempName(".jpg", "photo"));
        // A failure to create the empty file is only logged; the camera is still started with its
        // uri.
        try {
            if (!picture.exists()) {
                picture.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The handler (291000) reads the picture back from this uri.
        attachmentUri = Uri.fromFile(picture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set the camera writes into this file, which is why onActivityResult
        // does not read the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentUri);
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    private void pickLocation() {
        // Storage is checked first; then the two position screens are tried in order; with neither
        // installed only a toast appears.
        if (!CommonUtil.isExternalStorageMounted()) {
            Toast.makeText(this, R.string.chat_loc_nosdcard, Toast.LENGTH_SHORT).show();
        } else if (CommonUtil.isGoogleMapsAvailable()) {
            startActivityForResult(new Intent("android.intent.action.GET_POSITION_VIEW"), REQUEST_LOCATION);
        } else if (CommonUtil.isSydedexAvailable()) {
            startActivityForResult(new Intent("android.intent.action.GET_POSITION_VIEW_AUTONAVI"), REQUEST_LOCATION);
        } else {
            Toast.makeText(this, R.string.load_position_not_support, Toast.LENGTH_SHORT).show();
        }
    }

    /** The contacts screen returns the chosen card as "name" and "phones". */
    private void sendVCard(Bundle extras) {
        // Builds a card JSON of "name", "size" and "phones". Example: phones ["123", "456"] gives
        // size 2 and phones "123,456", which createCardView later splits on commas.
        ExtraJson json = new ExtraJson();
        try {
            String name = extras.getString("name");
            ArrayList<String> phones = extras.getStringArrayList("phones");
            if (name != null) {
                json.put("name", name);
            }
            if (phones != null) {
                json.put("size", phones.size());
                json.put("phones", TextUtils.join(",", phones));
            }
        } catch (NetException e) {
            e.printStackTrace();
        }
        // Mode 4 makes the row a card in buildMessageView.
        sendMessage(new OutboxMessage(1, 1, 4, json.toString(), System.currentTimeMillis(), null, null, null,
                groupAddress, groupName, null));
    }

    final void hideSoftKeyboard(boolean showAttachPanel, boolean keepFocus) {
        // The focus flag is recorded even when no keyboard is open.
        keepInputFocus = keepFocus;
        View focus = getCurrentFocus();
        // The keyboard can only be hidden through a focused view that has a window token.
        if (focus != null && focus.getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Opening the attach panel and hiding the keyboard happen together, so the panel takes the
        // keyboard's place.
        if (showAttachPanel) {
            attachPanel.setVisibility(View.VISIBLE);
            attachBar.setVisibility(View.VISIBLE);
            emotionPanelShown = true;
        }
    }

    final void onInputChanged(String text) {
        autoScroll = true;
        // Typing turns auto scroll back on. Only the empty case is handled here: the voice button
        // comes back when the input is cleared.
        if (text.length() == 0) {
            sendButton.setVisibility(View.GONE);
            voiceModeButton.setVisibility(View.VISIBLE);
            voiceModeButton.setOnClickListener(this);
        }
    }

    final void onInputFocused() {
        inputPanelShown = true;
        keepInputFocus = true;
        // Focusing the input closes the attach panel so it and the keyboard are not open at once.
        if (attachPanel.getVisibility() == View.VISIBLE) {
            attachPanel.setVisibility(View.GONE);
        }
        emotionPanelShown = false;
        // Asks for a scroll to the newest row after a 300 ms delay, the same delay
        // toggleAttachPanel uses after hiding the keyboard.
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(110), 300L);
    }

    final void resetInputState() {
        // Clears both input flags when the keyboard is reported hidden.
        inputPanelShown = false;
        keepInputFocus = false;
    }

    final void onLayoutResized(boolean grown) {
        // A grown layout means the keyboard went away.
        inputPanelShown = !grown;
        // Example: grown true gives inputPanelShown false and clears the focus flag; grown false
        // only sets inputPanelShown.
        if (grown) {
            keepInputFocus = false;
        }
    }

    final void exitPickMode() {
        // Leaving pick mode also closes the attach panel.
        pickMode = false;
        attachPanel.setVisibility(View.GONE);
        emotionPanelShown = false;
    }

    /** Keeps the tallest height seen; a layout that reaches it again has no keyboard open. */
    final void measureFullScreen() {
        // Example: heights 1200 then 700 keep 1200 as the maximum and set resizeSupported, because
        // the layout shrank, which shows resizing works on this device.
        int height = mainLayout.getHeight();
        if (height > fullScreenHeight) {
            fullScreenHeight = height;
        } else if (height < fullScreenHeight) {
            resizeSupported = true;
        }
    }

    final void onListScrolled() {
        // Any scroll report counts as being at the bottom for updateGroupStatus.
        atBottom = true;
    }

    // ---------------------------------------------------------------------------------------
    // Voice recording (VoiceRecordThread)
    // ---------------------------------------------------------------------------------------

    /** 116: the recorder started, show the microphone overlay. */
    final void updateRecordState() {
        // When the button was released before the recorder started, no overlay is shown.
        if (!isRecording) {
            return;
        }
        // A fresh overlay is inflated for each recording.
        recordView = LayoutInflater.from(this).inflate(R.layout.chat_voice, null);
        ((ImageView) recordView.findViewById(R.id.chat_record_ani)).setImageResource(R.drawable.icon_voice_chat_mic);
        animAlert(recordView);
    }

    final void hideRecordView(View view) {
        // The overlay is hidden only when a view was passed and the animated layout exists;
        // recordView is cleared in any case.
        if (view != null && animAlertLayout != null) {
            hideAnimatedLayout(animAlertLayout);
        }
        recordView = null;
    }

    /** The 60 second cap was reached: ending the loop lets the thread send the clip. */
    static void onRecordTimeout(GroupChatActivity activity) {
        // Only the loop flag is cleared and recordCancelled stays false, so the clip is kept.
        activity.isRecording = false;
    }

    /** ReloadRunnable, after the "too short" hint: drop the overlay and redraw. */
    final void reloadMessage(OutboxMessage message) {
        hideRecordView(recordView);
        // A null message, or no adapter yet, only drops the overlay; no adapter is created just
        // for this.
        if (message != null && adapterRef != null) {
            ensureAdapter();
            adapterRef.get().updateMessage(message);
            adapterRef.get().notifyDataSetChanged();
        }
        // Called after the row was handled, so no pending message is left over.
        pendingMessage = null;
    }

    // ---------------------------------------------------------------------------------------
    // The message list
    // ---------------------------------------------------------------------------------------

    /** Makes the adapter when none exists or the soft reference was cleared. */
    final void ensureAdapter() {
        // An adapter that made its own list on the first add gets that list copied back, so
        // messageList and the adapter stay in step.
        if (adapterRef != null && adapterRef.get() != null && adapterRef.get().messages != null) {
            // The adapter makes its own list on the first add when it got none.
            messageList = adapterRef.get().messages;
        }
        // When the adapter was never made or its reference was cleared, the strongly held
        // messageList is reused, and the database is read only when there is none.
        if (adapterRef == null || adapterRef.get() == null) {
            if (messageList == null) {
                messageList = ChatManager.getInstance(this).getMessageListBySolnoraId(groupId);
            }
            if (messageList == null) {
                messageList = new ArrayList<OutboxMessage>();
            }
            // The activity is passed both as the context and as the screen the adapter calls back.
            adapterRef = new SoftReference<MessageListAdapter>(new MessageListAdapter(this, this, messageList));
            messageListView.setAdapter(adapterRef.get());
        }
    }

    final void prepareAdapter() {
        // Another name for ensureAdapter.
        ensureAdapter();
    }

    final void refreshMessages() {
        // Scrolls to the newest row and drops the input focus flag.
        refreshMessages(this, true, false);
    }

    /** Reloads the list from the database; scrollToEnd moves to the newest row. */
    static void refreshMessages(GroupChatActivity activity, boolean scrollToEnd, boolean keepFocus) {
        // Sets the focus flag from the caller before reloading.
        activity.keepInputFocus = keepFocus;
        // A null result from the database becomes an empty list, so the adapter never gets null
        // here.
        ArrayList<OutboxMessage> list = ChatManager.getInstance(activity).getMessageListBySolnoraId(activity.groupId);
        if (list == null) {
            list = new ArrayList<OutboxMessage>();
        }
        // ensureAdapter runs before the swap. If it has to build a new adapter on the old list,
        // the fresh list replaces it on the next lines.
        activity.ensureAdapter();
        activity.messageList = list;
        MessageListAdapter adapter = activity.adapterRef.get();
        // The field and the adapter end up on the same fresh list.
        adapter.messages = list;
        adapter.updateLatestMessages();
        adapter.notifyDataSetChanged();
        if (scrollToEnd) {
            // 110 is posted, the same code other methods here use to move to the newest row.
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
        }
    }

    /** The session of this group shows no unread messages any more. */
    final void refreshConversation() {
        SessionItem item = ConversationManager.getInstance(this).findItem(groupId);
        if (item != null) {
            session = item;
            // score holds the unread count. Example: score 3 and unreadGroupCount 10 leave 7 and a
            // score of 0, and slot14 is told with 1112.
            if (item.score > 0) {
                GlobalState.unreadGroupCount -= item.score;
                item.score = 0;
                ConversationManager.getInstance(this).update(item);
                HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1112);
            }
        }
    }

    /** The session summary follows the newest stored message after a delete. */
    final void refreshSessionSummary() {
        SessionItem item = ConversationManager.getInstance(this).findItem(groupId);
        if (item != null) {
            OutboxMessage newest = ChatManager.getInstance(this).getConversationBySolnoraId(groupId);
            // email holds the summary text: a newest text message gives its sid, while a picture,
            // a message without sid, or no message at all give "".
            item.email = newest != null && newest.mode == 1 && newest.sid != null ? newest.sid : "";
            ConversationManager.getInstance(this).update(item);
            session = item;
        }
    }

    final void refreshMoments() {
        // Another name for refreshSessionSummary.
        refreshSessionSummary();
    }

    static void refreshAfterDelete(GroupChatActivity activity) {
        // Static entry for other classes; it runs refreshSessionSummary.
        activity.refreshSessionSummary();
    }

    /** 1: the group name may have changed. */
    final void refreshGroupInfo() {
        SessionItem item = ConversationManager.getInstance(this).findItem(groupId);
        if (item != null) {
            session = item;
            // Only a non-empty nick replaces the name. The title and ownerName are set again even
            // when nothing changed.
            if (!TextUtils.isEmpty(item.nick)) {
                groupName = item.nick;
            }
        }
        ownerName = groupName;
        chatName.setText(groupName);
    }

    /** Member rows (AvatarInfo) of the group: their number goes under the name. */
    final void showGroupData(ArrayList members) {
        // The count is shown only when both the member list and the label exist. Example: five
        // members fill chat_send_number_subfix with 5.
        if (members != null && onlineText != null) {
            onlineText.setVisibility(View.VISIBLE);
            onlineText.setText(getString(R.string.chat_send_number_subfix, members.size()));
        }
    }

    /** Up to four member heads on the title bar. */
    final void showTopMembers(String[] memberIds, View layout) {
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
        // Heads are drawn only for four or more ids; with three, the layout is shown but no heads
        // are set.
        if (memberIds != null && memberIds.length >= 4) {
            setGroupHeadImages(memberIds, null);
        }
    }

    /** membersChanged reloads the heads and the member count; scroll moves to the newest row. */
    final void updateGroupStatus(boolean membersChanged, boolean scroll) {
        // A member change posts 142 and then 5501.
        if (membersChanged) {
            uiHandler.sendEmptyMessage(142);
            uiHandler.sendEmptyMessage(5501);
        }
        // A new message scrolls the list only when the user is at the bottom or the emoticon panel
        // is open.
        if (scroll && (atBottom || emotionPanelShown)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(110));
        }
    }

    /** Delete mode is left; the bars are switched back by the caller. */
    final void resetDeleteState() {
        isDeleteMode = false;
        // Empties the selection, which pendingMessages also sees.
        selectedMessages.clear();
        messageListView.setDividerHeight(0);
    }

    // ---------------------------------------------------------------------------------------
    // Sending
    // ---------------------------------------------------------------------------------------

    /** A new message is stored and sent; one already stored is sent again. */
    final void sendMessage(OutboxMessage message) {
        if (message == null) {
            return;
        }
        // A code above zero means the message is already stored, so it is sent again instead of
        // being stored a second time.
        if (message.code > 0) {
            resendMessage(message);
        } else {
            sendChatMessage(message);
        }
    }

    /** Stores the message, shows it and hands it to GroupChatImpl. */
    final void sendChatMessage(OutboxMessage message) {
        if (message == null) {
            return;
        }
        // Whatever the caller built, the message is made outgoing, addressed to this group and
        // marked sending (channel 1, status 1).
        message.msgType = 1;
        message.ident = groupAddress;
        // A name the caller already set is kept; only a missing one becomes the group name.
        if (message.secondary == null) {
            message.secondary = groupName;
        }
        if (message.createdAt == 0L) {
            message.createdAt = System.currentTimeMillis();
        }
        message.channel = 1;
        message.status = 1;
        // The returned code is used only when it is above zero. Otherwise the message keeps its
        // own code, and the map and adapter are keyed by that.
        int code = ChatManager.getInstance(this).addConversation(message);
        if (code > 0) {
            message.code = code;
            message.dbId = code;
        }
        // Entering the map before the row is drawn lets bindSendState show the progress bar for
        // it.
        sendingMessages.put(Integer.valueOf(message.code), message);
        ensureAdapter();
        adapterRef.get().addMessage(message);
        adapterRef.get().updateLatestMessages();
        adapterRef.get().notifyDataSetChanged();
        // The row is in the adapter before delivery, so a failure's 132 message can find it.
        deliver(message);
        refreshSessionSummary();
        // The new row is scrolled into view with 110.
        uiHandler.sendMessage(uiHandler.obtainMessage(110));
    }

    /** A failed message is marked sending again and handed to GroupChatImpl. */
    final void resendMessage(OutboxMessage message) {
        if (message == null) {
            return;
        }
        // The stored row is updated instead of added, with the same sending state as a new
        // message.
        message.channel = 1;
        message.status = 1;
        ChatManager.getInstance(this).updateConversation(message);
        sendingMessages.put(Integer.valueOf(message.code), message);
        ensureAdapter();
        adapterRef.get().updateMessage(message);
        adapterRef.get().notifyDataSetChanged();
        deliver(message);
    }

    private void deliver(OutboxMessage message) {
        // Any result other than 0 fails the message at once: channel 5, the row stored again, and
        // 132 posted as for a failure from the server.
        int result = GroupChatImpl.getInstance().sendGroupMessage(message);
        // -1: not connected; the row turns failed at once.
        if (result != 0) {
            message.channel = 5;
            ChatManager.getInstance(this).updateConversation(message);
            uiHandler.sendMessage(uiHandler.obtainMessage(132, message));
        }
    }

    /** Picture messages: 1 picked, 2 taken with the camera. */
    final void sendAttachment(String path, int subType) {
        // A missing path or file stops with a toast, before any compression.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        // The compressed copy is sent when compression gives a path; otherwise the original file
        // is sent.
        String sendPath = CommonUtil.compressImageToPath(path, subType);
        if (TextUtils.isEmpty(sendPath)) {
            sendPath = path;
        }
        // The thumbnail is made from the file actually sent. When none is written, the picture
        // itself stands in as its thumbnail.
        String thumbnail = saveCompressedPicture(sendPath);
        OutboxMessage message = new OutboxMessage(1, 1, 2, sendPath, System.currentTimeMillis(), null,
                TextUtils.isEmpty(thumbnail) ? sendPath : thumbnail, null, groupAddress, groupName, null);
        sendChatMessage(message);
    }

    /** A received media message that failed to load is fetched again. */
    final void retryMessage(OutboxMessage message) {
        if (message == null) {
            return;
        }
        // channel 0 and offset 1 mark the fetch as running; openMessage shows "downloading" while
        // offset is 1 instead of starting another fetch.
        message.channel = 0;
        message.offset = 1;
        // Counts each retry on the stored row.
        message.retries++;
        ChatManager.getInstance(this).updateConversation(message);
        // If GroupChatImpl refuses the fetch, the row goes back to failed and offset is cleared,
        // so the next tap can retry.
        if (GroupChatImpl.getInstance().retryGroupMessage(message) != 0) {
            message.offset = 0;
            message.channel = 5;
            Toast.makeText(this, R.string.chat_not_intent_fall, Toast.LENGTH_SHORT).show();
        }
        ensureAdapter();
        adapterRef.get().updateMessage(message);
        adapterRef.get().notifyDataSetChanged();
    }

    // ---------------------------------------------------------------------------------------
    // Message actions
    // ---------------------------------------------------------------------------------------

    /** In delete mode a tap picks the row; a failed message is sent again; others open. */
    final void onMessageClick(OutboxMessage message) {
        if (message == null) {
            return;
        }
        if (isDeleteMode) {
            // In delete mode a tap toggles the row by code. Example: tapping A gives count 1,
            // white text and an enabled button; tapping A again gives 0, the start color and a
            // disabled button.
            Integer key = Integer.valueOf(message.code);
            if (selectedMessages.containsKey(key)) {
                selectedMessages.remove(key);
            } else {
                selectedMessages.put(key, message);
            }
            int count = selectedMessages.size();
            deleteCountText.setText(String.valueOf(count));
            deleteCountText.setTextColor(getResources().getColor(count > 0 ? R.color.white : R.color.delete_statr_color));
            deleteMsgButton.setEnabled(count > 0);
            ensureAdapter();
            adapterRef.get().notifyDataSetChanged();
        } else if (message.msgType == 1 && (message.channel == 5 || message.status == 5)) {
            resendMessage(message);
        } else {
            openMessage(message);
        }
    }

    /** Opens a received media message, fetching it first when it is not here yet. */
    final void openMessage(OutboxMessage message) {
        if (message == null) {
            return;
        }
        // A file is present when its path exists or the sid is a "content" uri.
        boolean present = message.sid != null && (new File(message.sid).exists() || message.sid.startsWith("content"));
        // A received picture, voice or video without its file is fetched instead of opened, or the
        // user is told the fetch is running.
        if (message.msgType == 0 && !present && (message.mode == 2 || message.mode == 5 || message.mode == 9)) {
            if (message.offset == 1) {
                Toast.makeText(this, R.string.chat_file_downloading, Toast.LENGTH_SHORT).show();
            } else {
                retryMessage(message);
            }
            return;
        }
        switch (message.mode) {
        case 2:
            // The row listeners are called directly with a null view to open pictures, voice and
            // video the same way as a tap on the row.
            new PictureViewListener(this, message).onClick(null);
            break;
        case 5:
            new VoicePlayClickListener(this, message).onClick(null);
            break;
        case 9:
            new VideoPlayUriClickListener(this, message).onClick(null);
            break;
        default:
            showMessageDetail(message);
            break;
        }
    }

    /** The options of a failed message: send again or delete. */
    final void handleMessageAction(final OutboxMessage message) {
        if (message == null) {
            return;
        }
        // The item order matches MessageActionListener: 0 sends again and any other item deletes.
        new SolnoraDialogBuilder(this).setTitleRes(R.string.chat_text_title)
                .setItemsList(new String[] { getString(R.string.chat_use_sms_resend), getString(R.string.delete_string) },
                        new MessageActionListener(this, message)).create().show();
    }

    /** Item 0 sends the message again, item 1 deletes it. */
    private static final class MessageActionListener implements DialogInterface.OnClickListener {
        private final GroupChatActivity activity;
        private final OutboxMessage message;

        MessageActionListener(GroupChatActivity activity, OutboxMessage message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                activity.resendMessage(message);
            } else {
                // The stored row gets status 1 and is removed from the adapter, and the session
                // summary then follows the new newest message.
                ChatManager.getInstance(activity).setMessageStatus(message.code, 1);
                activity.ensureAdapter();
                activity.adapterRef.get().removeMessage(message.code);
                activity.adapterRef.get().updateLatestMessages();
                activity.adapterRef.get().notifyDataSetChanged();
                activity.refreshSessionSummary();
            }
        }
    }

    final void forwardMessage(OutboxMessage message) {
        Bundle bundle = new Bundle();
        // Maps mode to forward_type: text 0, card 1, picture 2, voice 3, location 4, video 5.
        // Other modes get no forward_type.
        switch (message.mode) {
        case 1:
            bundle.putInt("forward_type", 0);
            break;
        case 4:
            bundle.putInt("forward_type", 1);
            break;
        case 2:
        case 5:
        case 9:
            // A picture, voice or video without its file is not forwarded, and the user gets a
            // toast.
            if (message.sid == null || !(new File(message.sid).exists() || message.sid.startsWith("content"))) {
                Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            bundle.putInt("forward_type", message.mode == 2 ? 2 : message.mode == 5 ? 3 : 5);
            bundle.putString("forward_attachment_url", message.sid);
            bundle.putString("forward_attachment_text", message.sender);
            break;
        case 3:
            bundle.putInt("forward_type", 4);
            break;
        default:
            break;
        }
        // Every forward carries sid as its text and ext as its thumbnail, whatever the mode.
        bundle.putString("forward_text", message.sid);
        bundle.putString("forward_attachment_thum_url", message.ext);
        launchActivity(NewMessageActivity.class, bundle, false, 0, false);
    }

    final void showMessageDetail(OutboxMessage message) {
        // The detail screen reads the message from this static field, so it is set before the
        // launch.
        ChatMessageDetailActivity.pendingItem = message;
        launchActivity(ChatMessageDetailActivity.class, null, false, 0, false);
    }

    final void startActivityWithBundle(Class<?> cls, Bundle bundle) {
        // Launches with the same flags launchActivity gets for the other screens opened without a
        // result.
        launchActivity(cls, bundle, false, 0, false);
    }

    static void launchActivity(GroupChatActivity activity, Class<?> cls, Bundle bundle) {
        // Static entry so other classes can launch through the activity.
        activity.startActivityWithBundle(cls, bundle);
    }

    /** Opens the contact card with one extra, e.g. "solnoraId" or "smsphone". */
    static void runAction(GroupChatActivity activity, String key, String value) {
        // The contact card gets exactly one string extra under the given key.
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        activity.startActivityWithBundle(ContactCardActivity.class, bundle);
    }

    /** A number of a card message: call it or save it. */
    final void showPhoneActions(final String phoneNumber, String displayName) {
        // Falls back to the number as title when there is no name.
        new SolnoraDialogBuilder(this).setTitle(displayName != null ? displayName : phoneNumber)
                .setItemsList(new String[] { getString(R.string.chat_text_callphone, phoneNumber),
                        getString(R.string.chat_text_savephone, phoneNumber) },
                        new PhoneChoiceListener(this, phoneNumber)).create().show();
    }

    private static final class PhoneChoiceListener implements DialogInterface.OnClickListener {
        private final GroupChatActivity activity;
        private final String phoneNumber;

        PhoneChoiceListener(GroupChatActivity activity, String phoneNumber) {
            this.activity = activity;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Item 0 opens the dialer with the number; any other item opens a new contact with the
            // number filled in.
            if (which == 0) {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
            } else {
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                activity.startActivity(intent);
            }
        }
    }

    private void openGroupEdit() {
        Bundle bundle = new Bundle();
        bundle.putString("group_id", groupId);
        bundle.putString("room_name", groupName);
        // Opened for a result with REQUEST_GROUP_EDIT, so onActivityResult reloads the group info
        // when it returns.
        launchActivity(EditMyGroupActivity.class, bundle, true, REQUEST_GROUP_EDIT, false);
    }

    // ---------------------------------------------------------------------------------------
    // Rows (MessageListAdapter)
    // ---------------------------------------------------------------------------------------

    static View createDateHeader(GroupChatActivity activity, long time) {
        // Example: a time on 5 March gives MONTH 2, shown as 3, followed by the day and the
        // weekday name.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar.MONTH is 0-based.
        String text = c.get(Calendar.YEAR) + activity.getString(R.string.chat_year) + (c.get(Calendar.MONTH) + 1)
                + activity.getString(R.string.chat_month) + c.get(Calendar.DAY_OF_MONTH)
                + activity.getString(R.string.chat_day) + "    " + activity.getWeekdayName(c.get(Calendar.DAY_OF_WEEK));
        return activity.createTimeItemView(text);
    }

    static View createMessageView(GroupChatActivity activity, OutboxMessage message) {
        return activity.buildMessageView(message);
    }

    private View buildMessageView(OutboxMessage m) {
        if (m == null) {
            return null;
        }
        // msgType 1 chooses the right-hand (outgoing) layouts.
        boolean out = m.msgType == 1;
        View view;
        switch (m.mode) {
        case 1:
            view = createTextView(m, out);
            break;
        case 2:
            view = createPictureView(m, out);
            break;
        case 3:
            view = createLocationView(m, out);
            break;
        case 4:
            view = createCardView(m, out);
            break;
        case 5:
            view = createVoiceView(m, out);
            break;
        case 9:
            view = createVideoView(m, out);
            break;
        default:
            // Notices (members joining or leaving) are a centred line.
            String notice = m.sid != null ? m.sid : m.body;
            // A notice with neither sid nor body gives no view at all.
            if (notice == null) {
                return null;
            }
            return createTimeItemView(notice);
        }
        // Each mode's row gets its time and the shared text size here instead of in each builder.
        TextView timeView = (TextView) view.findViewById(R.id.chat_time_text);
        if (timeView != null) {
            timeView.setText(CommonUtil.formatTimeOfDay(m.createdAt));
            timeView.setTextSize(GlobalState.timeTextSize);
        }
        // Only outgoing rows get the send state.
        if (out) {
            bindSendState(view, m);
        }
        // Selected rows are highlighted only while delete mode is on.
        if (isDeleteMode) {
            View item = view.findViewById(R.id.chat_item_view);
            if (item != null && selectedMessages.containsKey(Integer.valueOf(m.code))) {
                item.setBackgroundResource(R.drawable.delete_list_button_on);
            }
        }
        // The tag is the message code, the key all the maps here use.
        view.setTag(Integer.valueOf(m.code));
        return view;
    }

    /**
     * The send state is kept in channel (1 sending, 3 sent, 5 failed); status follows the live
     * results. Sending shows the progress bar, sent the label, failed the resend button.
     */
    private void bindSendState(View view, OutboxMessage m) {
        TextView stateView = (TextView) view.findViewById(R.id.chat_state);
        View timeLayout = view.findViewById(R.id.chat_time_layout);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.chat_pic_progress);
        ImageAlternateButton repeat = (ImageAlternateButton) view.findViewById(R.id.chat_message_repeat_btn);
        // Layouts without a state label get no send state at all.
        if (stateView == null) {
            return;
        }
        stateView.setTextSize(GlobalState.timeTextSize);
        // Filed by code so later status messages can update this label.
        statusTextViews.put(Integer.valueOf(m.code), stateView);
        // A failure on channel or status wins over the other states. The time is hidden, and
        // outside delete mode the resend button gets the listener for its mode: text, picture, or
        // any other.
        if (m.channel == 5 || m.status == 5) {
            if (timeLayout != null) {
                timeLayout.setVisibility(View.INVISIBLE);
            }
            if (repeat != null && !isDeleteMode) {
                repeat.setVisibility(View.VISIBLE);
                if (m.mode == 1 || m.mode == 2) {
                    repeat.setOnClickListener(m.mode == 1 ? new SendingTextResendListener(this, repeat, stateView, m)
                            : new HideButtonResendListener(this, repeat, stateView, m));
                } else {
                    repeat.setOnClickListener(new HideSendButtonListener(this, repeat, m));
                }
            }
        } else if (m.channel == 3 || m.status == 3) {
            stateView.setText(R.string.chat_body_sended);
            stateView.setVisibility(View.VISIBLE);
        } else {
            stateView.setText(R.string.chat_detail_sending);
            stateView.setVisibility(View.VISIBLE);
            // A row loaded as sending but not sent in this session shows the label without the
            // progress bar.
            if (progress != null && sendingMessages.containsKey(Integer.valueOf(m.code))) {
                progress.setVisibility(View.VISIBLE);
            }
        }
    }

    private View inflate(int layout) {
        // Inflated without a parent; the adapter places the view.
        return LayoutInflater.from(this).inflate(layout, null, false);
    }

    private View createTextView(OutboxMessage m, boolean out) {
        View view = inflate(out ? R.layout.chat_text_right_item : R.layout.chat_text_left_item_single);
        TextView body = (TextView) view.findViewById(R.id.chat_body_text);
        body.setTextSize(GlobalState.bodyTextSize);
        // sid is the text, and a null sid gives an empty row.
        String text = m.sid != null ? m.sid : "";
        // Received rows name their sender first.
        if (!out && !TextUtils.isEmpty(m.tagName)) {
            text = StringUtil.toDisplayName(m.tagName) + ": " + text;
        }
        SpannableString spannable = new SpannableString(text);
        // Links are turned off in delete mode so a tap reaches the selection listener instead of
        // opening a link.
        body.setAutoLinkMask(isDeleteMode ? 0 : Linkify.ALL);
        // Bracket codes found in the text are replaced by emoticon spans at size 20, through the
        // shared cache.
        body.setText(CommonUtil.setEmojiSpans(spannable, CommonUtil.findBracketPositions(spannable), this, 20, emojiCache));
        if (isDeleteMode) {
            body.setOnClickListener(new MessageClickListener(this, m));
        } else {
            // The long press gets the links found after linkify, along with the message and row.
            URLSpan[] spans = body.getUrls();
            body.setOnLongClickListener(new LinkLongClickListener(this, spans, m, view));
        }
        return view;
    }

    private View createPictureView(OutboxMessage m, boolean out) {
        View view = inflate(out ? R.layout.chat_pic_right_item_single : R.layout.chat_pic_left_item_single);
        // Outgoing and received picture layouts use different image ids.
        ImageView picture = (ImageView) view.findViewById(out ? R.id.chat_body_pic : R.id.chat_thumbnail_pic);
        View shadow = view.findViewById(R.id.chat_thumbnail_shadow);
        Bitmap bitmap = null;
        // ext is preferred as thumbnail, then sid; nothing is loaded when neither file exists.
        String thumbnail = m.ext != null ? m.ext : m.sid;
        if (thumbnail != null && new File(thumbnail).exists()) {
            bitmap = CommonUtil.loadScaledBitmap(thumbnail, GlobalState.thumbnailSize);
        }
        if (bitmap != null) {
            picture.setImageBitmap(bitmap);
        } else if (!out) {
            // Filled in by 138 once the thumbnail is downloaded.
            pendingImageViews.put(Integer.valueOf(m.code), picture);
            View progressLayout = view.findViewById(R.id.chat_pic_thumbnail_layout);
            if (progressLayout instanceof RelativeLayout) {
                pendingProgressLayouts.put(Integer.valueOf(m.code), (RelativeLayout) progressLayout);
            }
        }
        // Without external storage the row shows its no-sdcard marker.
        if (!CommonUtil.isExternalStorageMounted()) {
            View noSdcard = view.findViewById(R.id.chat_nosdcard_imgage);
            if (noSdcard != null) {
                noSdcard.setVisibility(View.VISIBLE);
            }
        }
        // The shadow, when the layout has one, takes the taps in place of the picture.
        View target = shadow != null ? shadow : picture;
        if (isDeleteMode) {
            target.setOnClickListener(new PictureSelectClickListener(this, m));
        } else {
            if (out) {
                target.setOnClickListener(new PictureViewListener(this, m));
            } else if (m.channel == 5) {
                View retry = view.findViewById(R.id.chat_message_repeat_btn);
                if (retry != null) {
                    retry.setVisibility(View.VISIBLE);
                    retry.setOnClickListener(new RetryClickListener(this, m));
                }
                target.setOnClickListener(new OpenMessageListener(this, m));
            } else if (bitmap != null && m.sid != null && new File(m.sid).exists()) {
                target.setOnClickListener(new PicturePreviewListener(this, m));
            } else {
                target.setOnClickListener(new OpenMessageAltListener(this, m));
            }
            // Every picture row outside delete mode gets the same long-press handler, keyed by
            // code.
            target.setOnLongClickListener(new MessageLongClickListener(this, m, view, m.code));
        }
        return view;
    }

    private View createLocationView(OutboxMessage m, boolean out) {
        View view = inflate(out ? R.layout.chat_map_right_item_single : R.layout.chat_map_left_item_single);
        TextView place = (TextView) view.findViewById(R.id.chat_map_txt);
        String position = null;
        String placeText = null;
        try {
            // sid holds JSON with "position" and "positionText"; a missing or null key leaves that
            // value null.
            if (m.sid != null) {
                ExtraJson json = new ExtraJson(m.sid);
                if (json.has("position") && !json.isNull("position")) {
                    position = json.getString("position");
                }
                if (json.has("positionText") && !json.isNull("positionText")) {
                    placeText = json.getString("positionText");
                }
            }
        } catch (NetException e) {
            e.printStackTrace();
        }
        if (place != null) {
            // The address text wins. With only a position, the raw position shows and the label
            // waits for 121.
            if (!TextUtils.isEmpty(placeText)) {
                place.setText(placeText);
            } else if (position != null) {
                // 121 fills in the address text once it is known.
                place.setText(position);
                positionTextViews.put(Integer.valueOf(m.code), place);
            }
        }
        loadLocationImage(view, m, this);
        View picture = view.findViewById(R.id.chat_body_pic);
        if (isDeleteMode) {
            picture.setOnClickListener(new LocationSelectClickListener(this, m));
        } else {
            if (position != null) {
                // The position is split on commas: "1.5,2.5" gives ["1.5", "2.5"], passed along
                // with the whole string.
                picture.setOnClickListener(new LocationClickListener(this, position.split(","), position, m));
            }
            // Location rows offer only delete on long press.
            picture.setOnLongClickListener(new DeleteMenuLongClickListener(this, m, view));
        }
        return view;
    }

    private View createCardView(OutboxMessage m, boolean out) {
        View view = inflate(out ? R.layout.chat_card_right_item : R.layout.chat_card_left_item_single);
        TextView nameView = (TextView) view.findViewById(R.id.chat_card_name_txt);
        String name = null;
        String phones = null;
        try {
            if (m.sid != null) {
                ExtraJson json = new ExtraJson(m.sid);
                if (json.has("name") && !json.isNull("name")) {
                    name = json.getString("name");
                }
                if (json.has("phones") && !json.isNull("phones")) {
                    phones = json.getString("phones");
                }
            }
        } catch (NetException e) {
            e.printStackTrace();
        }
        // The card shows its name, or the phone string when it has no name.
        nameView.setText(name != null ? name : phones);
        View content = view.findViewById(R.id.chat_card_content_layout);
        if (isDeleteMode) {
            content.setOnClickListener(new MessageOptionClickListener(this, m));
        } else {
            // Only the first number is used: "123,456" gives "123".
            String firstPhone = phones != null ? phones.split(",")[0] : null;
            if (firstPhone != null) {
                // Outgoing cards open the phone actions and received ones the SMS actions; a tap
                // on the name passes "smsphone" with the number.
                if (out) {
                    content.setOnClickListener(new PhoneActionListener(this, firstPhone, name));
                } else {
                    content.setOnClickListener(new SmsActionListener(this, firstPhone, name));
                }
                nameView.setOnClickListener(new ActionClickListener(this, "smsphone", firstPhone));
            }
            // Card rows offer only delete on long press.
            content.setOnLongClickListener(new DeleteMenuLongClickListener(this, m, view));
        }
        return view;
    }

    private View createVoiceView(OutboxMessage m, boolean out) {
        View view = inflate(out ? R.layout.chat_record_right_item : R.layout.chat_record_left_item_single);
        View body = view.findViewById(out ? R.id.chat_record_body_layout : R.id.rl_record);
        TextView duration = (TextView) view.findViewById(R.id.chat_record_time_txt);
        ImageView icon = (ImageView) view.findViewById(R.id.chat_body_pic);
        ImageView progress = (ImageView) view.findViewById(R.id.chat_body_progress);
        // Received clips carry their length in sender.
        if (duration != null && m.sender != null) {
            // The duration text is shown only when sender is set.
            duration.setText(m.sender);
        }
        OutboxMessage playing = voicePlayState.current;
        // Only the row of the clip being played shows the listening animation, and only while the
        // player is playing.
        if (playing != null && playing.code == m.code && GlobalState.mediaPlayer != null
                && GlobalState.mediaPlayer.isPlaying()) {
            icon.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            int frame = voicePlayState.playCount % 3;
            progress.setImageResource(frame == 0 ? R.drawable.icon_listeneing_1
                    : frame == 1 ? R.drawable.icon_listeneing_2 : R.drawable.icon_listeneing_3);
        }
        if (!CommonUtil.isExternalStorageMounted()) {
            View noSdcard = view.findViewById(R.id.chat_record_nosdcard);
            if (noSdcard != null) {
                noSdcard.setVisibility(View.VISIBLE);
            }
        }
        // Filed before the listeners, in delete mode too.
        voicePlayViews.put(Integer.valueOf(m.code), view);
        if (isDeleteMode) {
            body.setOnClickListener(new MessageClickListener(this, m));
        } else {
            // A failed received clip retries on tap; every other voice row plays.
            if (!out && m.channel == 5) {
                body.setOnClickListener(new RetryClickListener(this, m));
            } else {
                body.setOnClickListener(new VoicePlayClickListener(this, m));
            }
            body.setOnLongClickListener(new MessageLongClickListener(this, m, view, m.code));
        }
        return view;
    }

    private View createVideoView(OutboxMessage m, boolean out) {
        View view = inflate(out ? R.layout.chat_video_right_item : R.layout.chat_video_left_item_single);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.chat_body_video);
        TextView length = (TextView) view.findViewById(R.id.video_time_lenght);
        // The thumbnail is drawn only from an existing ext file.
        if (m.ext != null && new File(m.ext).exists()) {
            Bitmap bitmap = CommonUtil.loadScaledBitmap(m.ext, GlobalState.thumbnailSize);
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
            }
        }
        if (length != null && m.sender != null) {
            length.setText(m.sender);
        }
        if (isDeleteMode) {
            thumbnail.setOnClickListener(new MessageClickListener(this, m));
        } else {
            // With its thumbnail here, a received clip opens the player, which fetches the clip.
            if (out || m.ext != null && new File(m.ext).exists()) {
                // The first test reads as out || (ext set and existing): outgoing clips and clips
                // with a thumbnail open the player; then a local clip, a failed clip's retry, or a
                // fetch through openMessage.
                thumbnail.setOnClickListener(new VideoPlayClickListener(this, m));
            } else if (m.sid != null && new File(m.sid).exists()) {
                thumbnail.setOnClickListener(new VideoFilePlayClickListener(this, m));
            } else if (m.channel == 5) {
                thumbnail.setOnClickListener(new RetryClickListener(this, m));
            } else {
                thumbnail.setOnClickListener(new OpenMessageListener(this, m));
            }
            // Video rows get the same long-press handler as picture and voice rows.
            thumbnail.setOnLongClickListener(new MessageLongClickListener(this, m, view, m.code));
        }
        return view;
    }
}
