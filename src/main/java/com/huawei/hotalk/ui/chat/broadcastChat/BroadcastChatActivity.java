/*
 * Runs the screen of a broadcast chat, where one message goes to a list of phone numbers. Numbers
 * that map to a solnoraId are reached through SingleChatManager, and the rest by sms or mms
 * through MessageSender. onCreate consumes the record in GlobalState.pendingMessageRecord, reads
 * the extras through restoreState, restores a draft and sends the handed-over record. onResume
 * registers uiHandler and the service listeners that onPause releases, and rebuilds the title.
 * Taps lead to dispatchMessage, sendSmsRecords and sendBroadcastSms; replies arrive in onResult
 * and are posted to uiHandler as numbered messages. createMessageView builds the rows that
 * ChatMessageAdapter shows, and ensureAdapter rebuilds that adapter over the shared messageList.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.huawei.hotalk.iflayer.bless.impl.BlessSmsServiceImpl;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.message.MessageRequest;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.iflayer.sms.SmsTask;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.iflayer.sms.sms.SmsSender;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.chat.PositionTextLoader;
import com.huawei.hotalk.logic.chat.VoicePlayer;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.idgen.IdGenerator;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.BroadcastChatItem;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.EmojiItem;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.MmsRecord;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.server.db.BroadcastChatContract;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.chat.ChatMessageDetailActivity;
import com.huawei.hotalk.ui.chat.ChatMessageResendActivity;
import com.huawei.hotalk.ui.chat.FaceGridAdapter;
import com.huawei.hotalk.ui.chat.ImagePreviewActivity;
import com.huawei.hotalk.ui.chat.VideoActivity;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.MsgFormulaHelper;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements ResultCallback so service replies reach onResult, and AvatarListener so avatar
 * changes redraw the group head. onCreate registers the avatar and contact listeners and onDestroy
 * removes them. The chat and send listeners are tied to onResume and onPause instead.
 */
public class BroadcastChatActivity extends ChatCommonActivity implements View.OnClickListener, View.OnTouchListener,
        ResultCallback, AvatarListener {

    /**
     * Static, so every instance shares it. When set, the next onResume with a non-empty member
     * list posts 210997 to uiHandler and clears the flag, so the notice fires only once.
     */
    public static boolean pendingSendNotice = false;
    /**
     * Static id read by sendPendingMessages. A null or empty value makes that method do nothing,
     * and nothing in this class clears it.
     */
    public static String pendingBroadcastId = "";
    /**
     * Comes from the thread_id extra. Together with broadcastId it selects currentChat in
     * restoreState. A null broadcastId with a value of 0 or less leaves currentChat null.
     */
    private int threadId;
    /**
     * Key of this broadcast in BroadcastChatManager and in the chat list. It comes from the extra,
     * or restoreState takes it from an existing chat with the same phones or makes a new
     * IdGenerator id.
     */
    String broadcastId;
    /**
     * Title text. When it is null or blank, onResume builds it from the members' contact names.
     */
    String roomName;
    int extraCount;
    /**
     * These click and touch times are in milliseconds. The handlers compare pairs of them to
     * ignore a tap that follows the menu button or the voice button within 500 ms or 1000 ms.
     */
    private long lastTouchTime;
    private long lastMenuClickTime;
    private long lastTakePicTime;
    private long lastPicClickTime;
    private long lastLocationClickTime;
    private long lastBodyTouchTime;
    private long lastVideoClickTime;
    /**
     * Built on the first people card tap and reused after that. onPause dismisses it while it is
     * showing.
     */
    PopupWindow peopleCardPopup;
    private GridView popupGrid;
    MsgFormulaHelper formulaHelper;
    // number of recipients from which the estimated sending time is shown
    private long recipientToastThreshold;
    private int delayPerSms;
    private Double longSmsCoefficient;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private SensorEventListener proximityListener;
    public SoftReference adapterRef;
    private final String logTag = "BroadcastChatActivity";
    /**
     * Request code whose OK result makes onActivityResult finish this screen.
     */
    private final int REQUEST_CLOSE = 1999;
    public boolean selectionFlag = false;
    /**
     * Characters per sms part: 70 when the input needs more than one byte per character, 160
     * otherwise. updateCharCount uses both limits.
     */
    private final int unicodeSmsLimit = 70;
    private final int gsmSmsLimit = 160;
    /**
     * Recipient phone numbers as strings. restoreState fills the list, and onResume reloads it
     * from the stored members unless fromMmsDb is set.
     */
    ArrayList recipients = null;
    /**
     * Starts as the record handed over in GlobalState. createMmsUri, sendAttachmentMessage and
     * sendBroadcastSms case 9 later replace it or fill in its recipients.
     */
    MessageRecord messageRecord = new MessageRecord();
    /**
     * Set from the display rotation in onCreate and from onConfigurationChanged. toggleInputMethod
     * and the send button use it to choose the bottom bar layout.
     */
    boolean portrait = true;
    /**
     * Set by toggleInputMethod, by the resize listener and by the soft input callbacks.
     * updateBottomBar does not fall back to the plain send button while it is true.
     */
    boolean keyboardShown = false;
    boolean paused = false;
    boolean menuOpened = false;
    /**
     * Set once the camera button passes its debounce, even when no storage is mounted and no
     * camera was started.
     */
    boolean cameraPending = false;
    /**
     * True from the press on the voice button until its release. If voicePath is still null at
     * release, onTouch treats the touch as too short.
     */
    boolean voiceRecording = false;
    String voicePath = null;
    long recordStartTime = 0L;
    /**
     * createRecordView reads the holder's message and msgStatus to show the playback animation on
     * the row whose id matches.
     */
    MessageHolder playingHolder = new MessageHolder(this);
    /**
     * File uri given to the camera as output, or the picked image uri on the preview path.
     * onActivityResult does not post a send while it is null.
     */
    Uri cameraUri = null;
    /**
     * Cache passed to CommonUtil.setEmojiSpans for text rows. createMessageView recreates it if
     * the field was set to null.
     */
    private HashMap emojiCache = new HashMap();
    /**
     * Blocks a second location request until onActivityResult runs or the launch fails.
     */
    private boolean locationPending = false;
    private final int REQUEST_LOCATION = 125;
    /**
     * Position taken from the location screen, or parsed from the "position" value of a pending
     * record.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    String locationAddress = null;
    /**
     * Chat list entry found by restoreState. Its isGroup flag sends deletes and resends through
     * the uri-keyed path.
     */
    ContactItem currentChat = null;
    /**
     * Selected messages keyed by dateMillis, for items without a channel or without a uri. Two
     * items with the same time share one key.
     */
    HashMap selectedByDate = new HashMap();
    /**
     * Comes from the time_stamp extra. Only when it equals messageRecord.timestamp is the
     * handed-over record used for the recipients and sent.
     */
    long timeStamp = 0L;
    /**
     * When set, a sent text that contains its msgContent is counted through BlessSmsServiceImpl.
     */
    HotMessage hotMessage = null;
    /**
     * Date parts of the last separator built by createDateHeader.
     */
    private int curYear = -1;
    private int curMonth = -1;
    private int curDay = -1;
    private int curWeekday = -1;
    /**
     * isSameChatSegment compares rows against this item, and updateDraftEntry uses it as the last
     * message. A null value means the chat has no messages left.
     */
    MessageItem previousItem = null;
    /**
     * Backs ChatMessageAdapter. ensureAdapter passes this same list to every new adapter, so
     * recreating the adapter keeps the rows.
     */
    ArrayList messageList = new ArrayList();
    /**
     * Holds one entry per non-blank recipient, with its label, text and type index. resendMessage
     * updates their status and protocol.
     */
    ArrayList recipientItems = new ArrayList();
    /**
     * True while the delete mode from the options menu is active. Row taps then toggle selection
     * instead of opening content.
     */
    boolean selectMode = false;
    HashMap userMap = new HashMap();
    /**
     * Normalized phone number to user type: 2 for a solnora user, 1 otherwise or after an offline
     * check.
     */
    HashMap userCheckStatus = new HashMap();
    /**
     * Numbers still waiting for a presence answer. onResult removes each number it hears about and
     * gives offline ones status 1 in userCheckStatus.
     */
    ArrayList usersInChecking = new ArrayList();
    /**
     * onResult fills offlineUsers and onlineUsers from the presence replies.
     */
    ArrayList offlineUsers = new ArrayList();
    ArrayList onlineUsers = new ArrayList();
    /**
     * Cleared by onResult when either kind of presence reply arrives.
     */
    boolean onlineQueryPending = false;
    boolean chatLoaded = false;
    // true while the list shows its last row; new rows then scroll it to the bottom
    boolean atListBottom = true;
    // cursor position in the input where a picked face is inserted
    int cursorPosition = 0;
    // set by the proximity sensor while the phone is held to the ear
    boolean earphoneMode = false;
    // length of the last voice recording in whole seconds
    long recordSeconds = 0L;
    private Handler formulaHandler = new MsgFormulaHandler(this);
    // true when the recipients come from the mms database
    boolean fromMmsDb = false;
    /**
     * Thread id read from the extras when the recipients come from the bundle. It is passed on to
     * BroadcastMemberActivity.
     */
    int recipientThreadId = 0;
    /**
     * Selected messages keyed by uri, for items sent over sms or mms.
     */
    HashMap selectedByUri = new HashMap();
    /**
     * Public handler that onResume registers under four HandlerRegistry slots. Service callbacks
     * and worker classes post numbered messages to it, so the view work runs on its thread.
     */
    public Handler uiHandler = new BroadcastChatHandler(this);
    Handler levelIndicatorHandler = new LevelIndicatorHandler(this);
    /**
     * These listeners keep a reference to this activity and are created once per instance.
     */
    private AdapterView.OnItemClickListener selectionItemClickListener = new SelectionItemClickListener(this);
    private AdapterView.OnItemClickListener broadcastItemClickListener = new BroadcastChatItemClickListener(this);
    private AdapterView.OnItemClickListener shareMenuItemListener = new ShareMenuItemClickListener(this);
    private TextWatcher inputTextWatcher = new InputTextWatcher(this);
    private AbsListView.OnScrollListener scrollStateListener = new ScrollStateListener(this);

    /**
     * Sets up the screen from the extras and the handed-over record, wires the controls, restores
     * a draft and sends a pending record when its time stamp matches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(logTag, "broadcast chat activity on creat !!!");
        // Without extras the method returns here, so no listeners, wiring or recipients are set
        // up.
        Bundle bundle = getIntent().getExtras();

        if (null == bundle) {
            Logger.info(logTag, "onCreate: The bundle is null! ");
            return;
        }

        // Registered here and removed in onDestroy, so avatar and contact changes are reported for
        // the whole life of the activity.
        AvatarCache.getInstance(getApplicationContext()).addListener((AvatarListener) this);
        ContactManagerImpl.getInstance().addListener(this);

        // Rotation 0 counts as portrait and any other rotation as landscape.
        if (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation() == Surface.ROTATION_0) {
            portrait = true;
        } else {
            portrait = false;
        }
        Logger.info(logTag, "on creat the isPortrait" + portrait);

        // The handed-over record is read once and cleared in GlobalState. It must be in place
        // before restoreState, which compares its timestamp with the time_stamp extra.
        messageRecord = GlobalState.pendingMessageRecord;
        GlobalState.pendingMessageRecord = null;
        restoreState(bundle);

        // Wires the controls to this activity. updateBottomBar, switchInputMode and
        // updateMenuState later set and clear several of these listeners along with the visibility
        // of their views.
        addInviteFriendButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        menuButton.setOnTouchListener(this);
        chatBodyInput.setOnTouchListener(this);
        chatBodyInput.setOnEditorActionListener(new ComposeEditorActionListener(this));
        chatBodyInput.setOnSoftInputHideListener(new SoftInputHideListener(this));
        faceGrid1.setOnItemClickListener(this.broadcastItemClickListener);
        faceGrid2.setOnItemClickListener(this.broadcastItemClickListener);
        faceGrid3.setOnItemClickListener(this.broadcastItemClickListener);
        faceGrid4.setOnItemClickListener(this.broadcastItemClickListener);
        faceScrollLayout.setOnTouchListener(new ActionUpTouchListener(this));
        chatBodyInput.addTextChangedListener(inputTextWatcher);
        speakAndTextLayout.setOnTouchListener(this);
        sendButton.setOnClickListener(this);
        enterSendButton.setOnClickListener(this);
        // The text send button starts hidden and without a listener. updateBottomBar(true) shows
        // it and attaches this activity.
        sendTextButton.setOnClickListener(null);
        sendTextButton.setVisibility(View.GONE);
        sendTextButton.setOnClickListener(null);
        sendPicButton.setOnClickListener(this);
        takePicButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        peopleCardButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        inviteFriendButton.setOnClickListener(this);
        groupHeadBgLayout.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
        selectButtonLayout.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        mainLayout.setOnResizeListener(new KeyboardResizeListener(this));
        chatListView.setOnItemClickListener(this.selectionItemClickListener);
        chatListView.setOnScrollListener(this.scrollStateListener);
        smsLayout.setOnClickListener(this);

        addInviteFriendButton.setVisibility(View.GONE);
        groupHeadBgLayout.setVisibility(View.VISIBLE);
        inviteFriendButton.setVisibility(View.GONE);
        sendTextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_send_button));
        chatBodyInput.setHint(R.string.app_name);
        // Read once here. sendSmsRecords uses these three values for its estimate of the sending
        // time.
        recipientToastThreshold =
                getResources().getInteger(R.integer.broadcastchat_sms_num_of_recipient_to_toast);
        delayPerSms = getResources().getInteger(R.integer.broadcastchat_delay_time_per_sms);
        longSmsCoefficient =
                Double.valueOf(getResources().getString(R.string.broadcastchat_long_sms_divide_coefficient));

        // formulaHandler receives what MsgFormulaHelper reports for the loaded numbers.
        formulaHelper = new MsgFormulaHelper(getApplicationContext(), formulaHandler);
        if (recipients != null) {
            formulaHelper.onNumbersLoaded((String[]) recipients.toArray(new String[0]));
            // With a known broadcast, the saved draft goes back into the input with the cursor at
            // its end. The chat entry's summary is then rolled back from the draft to the last
            // message.
            if (!TextUtils.isEmpty(broadcastId)) {
                ContactItem chat = ChatListManager.getInstance(appContext).getChatByAddress(broadcastId);
                if (chat != null && !TextUtils.isEmpty(chat.draftText)) {
                    chatBodyInput.setText(chat.draftText);
                    chatBodyInput.setSelection(chat.draftText.length());
                    uiHandler.postDelayed(new DelayedRefreshTask(this), 1000L);
                    // The draft is cleared on the entry so it is not restored twice.
                    // SendItemRunnable takes the changed entry 100 ms later.
                    chat.chatType = 2;
                    chat.draftText = "";
                    // restore the summary of the last message instead of the draft
                    MessageItem item = BroadcastChatManager.getInstance(this).getMultimediaInfo(broadcastId);
                    if (item != null) {
                        chat.mediaType = item.protocol;
                        chat.status = item.subtype;
                        chat.snippet = item.text;
                        chat.date = new StringBuilder(String.valueOf(item.dateMillis)).toString();
                    } else {
                        chat.snippet = null;
                        chat.flag = -1;
                        chat.mediaType = -1;
                    }
                    uiHandler.postDelayed(new SendItemRunnable(this, chat), 100L);
                }
            } else if (recipients != null && recipients.size() > 0) {
                ContactItem chat = ChatListManager.getInstance(appContext).findChatByMembers(
                        (String[]) recipients.toArray(new String[recipients.size()]));
                if (chat != null && chat.position > 0) {
                    SmsFacade.getInstance(appContext);
                    SmsRecord record = SmsFacade.getItemAt(chat.position);
                    if (record != null) {
                        SmsFacade.getInstance(appContext);
                        // The stored draft record is flagged by its index before its text is
                        // reused.
                        SmsFacade.setFlag(record.index);
                        if (!TextUtils.isEmpty(record.source)) {
                            chatBodyInput.setText(record.source);
                            chatBodyInput.setSelection(record.source.length());
                            uiHandler.postDelayed(new DelayedRefreshTask(this), 1000L);
                        }
                    }
                }
            }
            // A message handed over from NewMessageActivity under the same time stamp is sent now.
            if (0L < timeStamp && messageRecord != null && timeStamp == messageRecord.timestamp) {
                sendPendingRecord();
            }
        } else {
            Logger.info(logTag, "ERROR! the recipients is null in BroadcastChatActivity.");
        }
    }

    /**
     * When the screen turns while the keyboard is up, swaps the bottom buttons. Landscape shows
     * the button layout and the plain send button; portrait shows the text send button instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
            if (keyboardShown) {
                selectButtonLayout.setVisibility(View.VISIBLE);
                sendTextButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
            if (keyboardShown) {
                selectButtonLayout.setVisibility(View.GONE);
                sendTextButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the proximity sensor, handler slots and service listeners that onPause releases. It
     * posts 117 to uiHandler, then refreshes the member list and the title.
     */
    @Override
    protected void onResume() {
        Logger.info(logTag, "onResume");
        super.onResume();
        // The sensor objects are created once. getDefaultSensor gives null on a device without a
        // proximity sensor, and then no listener is registered.
        if (sensorManager == null || proximitySensor == null || proximityListener == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            proximityListener = new ProximitySensorListener(this);
        }
        if (sensorManager != null && proximitySensor != null && proximityListener != null) {
            sensorManager.registerListener(proximityListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Marks this broadcast, chat type 2, as the open chat in GlobalState.
        GlobalState.currentActivity = this;
        GlobalState.currentChatId = new StringBuilder(String.valueOf(broadcastId)).toString();
        GlobalState.currentChatType = 2;
        // onPause unregisters the same four slots, so messages sent to them reach this screen only
        // while it is in front.
        HandlerRegistry.register(2, uiHandler);
        HandlerRegistry.register(3, uiHandler);
        HandlerRegistry.register(12, uiHandler);
        HandlerRegistry.register(HandlerRegistry.slot21, uiHandler);
        SingleChatManager.getInstance().addListener(this);
        MessageSender.getInstance().sendRequest(this);
        uiHandler.sendEmptyMessage(117);
        // Members are read back from storage on each resume, so edits made elsewhere show up.
        // Recipients that came from the mms database are kept as handed over.
        if (!fromMmsDb) {
            recipients = BroadcastChatManager.getInstance(appContext).getBroadcastMembers(broadcastId);
        }
        if (recipients != null && recipients.size() > 0) {
            // The title is built only when no room_name was passed. It joins contact names with
            // commas, using the number itself when no contact or no name is found.
            if (this.roomName == null || "".equals(this.roomName.trim())) {
                this.roomName = "";
                // Example: recipients "123" and "456", where "456" belongs to a contact named
                // "Office", give "123,Office". Once built and non-empty, roomName is kept on later
                // resumes and only the count is refreshed.
                for (int index = 0; index < recipients.size(); index++) {
                    if (recipients.get(index) != null && ((String) recipients.get(index)).length() > 0) {
                        ContactRecord contact =
                                LocalContactCache.getInstance(appContext).findContactOrRemote((String) recipients.get(index));
                        if (contact == null || TextUtils.isEmpty(contact.nickname)) {
                            contact = new ContactRecord();
                            contact.phones.put((String) recipients.get(index), null);
                            contact.nickname = (String) recipients.get(index);
                        }
                        this.roomName =
                                new StringBuilder(String.valueOf(this.roomName)).append(contact.nickname).toString();
                    }
                    if (recipients.size() - 1 != index) {
                        this.roomName = new StringBuilder(String.valueOf(this.roomName)).append(",").toString();
                    }
                }
            }
            // the member count after the room name is drawn smaller and grey
            int size = recipients.size();
            // Example: roomName "123,Office" with 2 members gives "123,Office(2)". start 10 and
            // end 13 cover "(2)".
            int start = this.roomName.length();
            int end =
                    new StringBuilder(String.valueOf(this.roomName)).append("(").append(size).append(")")
                            .toString().length();
            SpannableString ss =
                    new SpannableString(new StringBuilder(String.valueOf(this.roomName)).append("(")
                            .append(size).append(")").toString());
            ss.setSpan(new ForegroundColorSpan(0xFFB2B2B2), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            chatName.setText(ss);
            // Checked only after the title is drawn, so the notice waits for a non-empty member
            // list.
            if (pendingSendNotice) {
                uiHandler.sendEmptyMessage(210997);
                pendingSendNotice = false;
            }
        }
    }

    /**
     * Releases what onResume took: the sensor listener, the handler slots, the chat listener and
     * the send request. It also stops voice playback and marks the screen as paused before the
     * superclass call.
     */
    @Override
    protected void onPause() {
        if (sensorManager != null && proximitySensor != null && proximityListener != null) {
            sensorManager.unregisterListener(proximityListener, proximitySensor);
        }
        // A playing voice message is stopped so it does not go on after the screen leaves.
        if (GlobalState.mediaPlayer != null && GlobalState.mediaPlayer.isPlaying()) {
            VoicePlayer.getInstance(getApplicationContext()).stop();
        }
        HandlerRegistry.unregister(2);
        HandlerRegistry.unregister(3);
        HandlerRegistry.unregister(12);
        HandlerRegistry.unregister(HandlerRegistry.slot21);
        SingleChatManager.getInstance().removeListener(this);
        MessageSender.getInstance().cancelRequest(this);
        paused = true;
        // The share popup is dismissed so it is not left showing while the screen is paused.
        if (peopleCardPopup != null && peopleCardPopup.isShowing()) {
            peopleCardPopup.dismiss();
        }
        super.onPause();
    }

    // saves the unsent input text as a draft
    @Override
    protected void onDestroy() {
        ContactManagerImpl.getInstance().removeListener(this);
        AvatarCache.getInstance(getApplicationContext()).removeListener(this);
        // Only text with at least one non-space character is kept; input of spaces only is
        // dropped.
        if (!TextUtils.isEmpty(chatBodyInput.getText().toString())
                && !"".equals(chatBodyInput.getText().toString().trim())) {
            // A known broadcast stores the draft on its chat list entry with status 8 and media
            // type 1, then posts 8801 to slot 5. The toast shows even when no entry is found.
            if (!TextUtils.isEmpty(broadcastId)) {
                ContactItem chat = ChatListManager.getInstance(appContext).getChatByAddress(broadcastId);
                if (null != chat) {
                    chat.draftText = chatBodyInput.getText().toString();
                    chat.chatType = 2;
                    chat.snippet = chatBodyInput.getText().toString();
                    chat.date = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
                    chat.status = 8;
                    chat.mediaType = 1;
                    ChatListManager.getInstance(appContext).updateChat(chat);
                    HandlerRegistry.sendEmpty(5, 8801);
                }
                Toast.makeText(this, R.string.draftsaved, Toast.LENGTH_SHORT).show();
            } else if (recipients != null && recipients.size() > 0) {
                ContactItem chat = ChatListManager.getInstance(appContext).findChatByMembers(
                        (String[]) recipients.toArray(new String[recipients.size()]));
                if (chat != null && chat.position > 0) {
                    StringBuilder builder = new StringBuilder("");
                    for (int i = 0; i < recipients.size(); i++) {
                        builder.append((String) recipients.get(i));
                        if (i < recipients.size() - 1) {
                            builder.append(",");
                        }
                    }
                    SmsFacade.getInstance(appContext);
                    SmsFacade.saveMessage(new StringBuilder(String.valueOf(chat.position)).toString(),
                            builder.toString(), chatBodyInput.getText().toString(), 3, System.currentTimeMillis());
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Reads the extras into fields and finds currentChat. It fills recipients and recipientItems
     * either from the handed-over record or from the stored members, falling back to the extras.
     * onCreate calls it once.
     */
    private void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Each key is read only when present, so a missing extra keeps the field's default.
        if (bundle.containsKey("time_stamp")) {
            timeStamp = bundle.getLong("time_stamp");
        }
        if (bundle.containsKey("broadcast_id")) {
            broadcastId = bundle.getString("broadcast_id");
        }
        if (bundle.containsKey("thread_id")) {
            threadId = bundle.getInt("thread_id");
        }
        if (bundle.containsKey("room_name")) {
            roomName = bundle.getString("room_name");
        }
        // findChat needs a broadcast id or a positive thread id. Without either, currentChat stays
        // null.
        if (broadcastId == null && threadId <= 0) {
            Logger.info(logTag,
                    "the broadcastId is null and the threadId is less than 0, so it can't find the chat.");
        } else {
            currentChat = ChatListManager.getInstance(appContext).findChat(broadcastId, threadId);
            if (null != currentChat) {
                Logger.info(logTag, "currentChat is not null. and currentChat.id = " + currentChat.id);
            } else {
                Logger.info(logTag, "the currentChat is null.");
            }
        }
        // The handed-over record is used only when its timestamp matches the extra and it has
        // recipients. Each recipient's type is then copied as is.
        if (0L < timeStamp && messageRecord != null && timeStamp == messageRecord.timestamp
                && messageRecord.recipients != null) {
            recipients = new ArrayList();
            for (int idx = 0; idx < messageRecord.recipients.size(); idx++) {
                RecipientItem item = (RecipientItem) messageRecord.recipients.get(idx);
                BroadcastChatItem chatItem = new BroadcastChatItem();
                String tempnum = StringUtil.normalizePhone(item.phone);
                chatItem.entry.label = item.phone;
                chatItem.entry.text = item.solnoraId;
                chatItem.entry.visible = item.isSolnoraUser;
                chatItem.entry.index = item.userType;
                recipientItems.add(chatItem.entry);
                // Only this path fills userCheckStatus, keyed by the normalized phone number.
                // checkSolnoraRecipients reads that map.
                userCheckStatus.put(tempnum, item.userType);
                recipients.add(item.phone);
            }
            // A broadcast handed over without an id gets one here, and its members are stored
            // under it, so its messages can be saved and listed.
            if (TextUtils.isEmpty(broadcastId) && recipients.size() > 0) {
                ContactItem chat = BroadcastChatManager.getInstance(appContext).findChatByPhones(recipients);
                if (chat != null && !TextUtils.isEmpty(chat.address)) {
                    broadcastId = chat.address;
                } else {
                    broadcastId = String.valueOf(IdGenerator.generateId());
                    BroadcastChatManager.getInstance(appContext).saveBroadcastMembers(broadcastId, recipients);
                }
            }
        } else {
            // Otherwise the stored members of the broadcast are used, then the phone_list extra.
            recipients = BroadcastChatManager.getInstance(appContext).getBroadcastMembers(broadcastId);
            // fall back to the recipients handed over by the caller
            if (recipients == null || recipients.size() == 0) {
                if (bundle.containsKey("is_from_mmsdb")) {
                    fromMmsDb = bundle.getBoolean("is_from_mmsdb");
                }
                if (bundle.containsKey("phone_list")) {
                    recipients = bundle.getStringArrayList("phone_list");
                }
                // thread_id is read a second time, into recipientThreadId, only on this fallback.
                if (bundle.containsKey("thread_id")) {
                    recipientThreadId = bundle.getInt("thread_id");
                }
            }
            if (recipients != null && recipients.size() > 0) {
                for (int idx = 0; idx < recipients.size(); idx++) {
                    if (recipients.get(idx) != null && !"".equals(((String) recipients.get(idx)).trim())) {
                        BroadcastChatItem chatItem = new BroadcastChatItem();
                        // Looks the number up with ContactInfoManager. The result becomes the
                        // entry's text and decides its type below.
                        String solnoraId =
                                ContactInfoManager.getInstance(getApplicationContext()).getPhoneBySolnoraId(
                                        (String) recipients.get(idx));
                        // A number that maps to a solnora id gets type 2, any other number type 1.
                        // Blank numbers are skipped.
                        if (solnoraId != null && !"".equals(solnoraId.trim())) {
                            chatItem.entry.visible = true;
                            chatItem.entry.index = 2;
                        } else {
                            chatItem.entry.visible = false;
                            chatItem.entry.index = 1;
                        }
                        chatItem.entry.text = solnoraId;
                        chatItem.entry.label = (String) recipients.get(idx);
                        recipientItems.add(chatItem.entry);
                    }
                }
            }
        }
        if (recipients == null || recipients.size() == 0) {
            Logger.info(logTag, "onCreate:  But the phone delived in is null");
        }
    }

    /**
     * With show true, switches to the text send button and updates the character counter. With
     * show false, it restores the plain send button only when neither voice mode nor the keyboard
     * is active; in voice mode it keeps the voice layout.
     */
    void updateBottomBar(boolean show) {
        String previousBody = chatBodyInput.getText().toString();
        if (show) {
            sendButton.setVisibility(View.GONE);
            sendButton.setOnClickListener(null);
            enterSendButton.setVisibility(View.GONE);
            sendTextButton.setVisibility(View.VISIBLE);
            updateCharCount(chatBodyInput.getText().toString());
            sendTextButton.setOnClickListener(this);
            // The text send button is clickable and white only when there is input. Empty input
            // gives a grey button (alpha 80 of 255) that cannot be clicked.
            if (previousBody != null && previousBody.length() > 0) {
                sendTextButton.setClickable(true);
                sendTextButton.setTextColor(Color.WHITE);
            } else {
                sendTextButton.setClickable(false);
                sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
            }
        } else if (enterSendButton.getVisibility() != View.VISIBLE
                && speakAndTextLayout.getVisibility() != View.VISIBLE && !keyboardShown) {
            sendTextButton.setVisibility(View.GONE);
            sendTextButton.setOnClickListener(null);
            enterSendButton.setVisibility(View.GONE);
            textNumCountView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(this);
        } else if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
            speakAndTextLayout.setVisibility(View.VISIBLE);
            enterSendButton.setVisibility(View.VISIBLE);
            sendTextButton.setVisibility(View.GONE);
            chatBodyInput.setVisibility(View.GONE);
            multiTextLayout.setVisibility(View.GONE);
        }
    }

    /** Shows or hides the input method and the function menu. */
    void toggleInputMethod(boolean showIm, boolean showMenu) {
        Logger.info(logTag, "showOrHideInputMethod");
        // Returns before any state changes when either view is missing.
        if (chooseFunctionView == null || chatBodyInput == null) {
            return;
        }
        if (showIm) {
            chooseFunctionView.setVisibility(View.GONE);
            chatBodyInput.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(chatBodyInput, 0);
            // keyboardShown is set here, but only the soft input and resize callbacks clear it.
            keyboardShown = true;
        } else {
            // hideSoftInputFromWindow needs the focused view's window token. Without a focused
            // view the keyboard is left as it is.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (showMenu) {
                chooseFunctionView.setVisibility(View.VISIBLE);
            } else if (chooseFunctionView != null) {
                chooseFunctionView.setVisibility(View.GONE);
            }
        }
        // Keeps the menu button and the input method button in step with the function panel before
        // the bottom bar is chosen.
        updateMenuState();
        // Portrait hides the button layout while typing. Landscape keeps it visible in both
        // branches and only chooses the send bar.
        if (portrait) {
            if (showIm) {
                selectButtonLayout.setVisibility(View.GONE);
                selectButtonLayout.setOnTouchListener(null);
                updateBottomBar(true);
            } else if (showMenu) {
                selectButtonLayout.setVisibility(View.VISIBLE);
                selectButtonLayout.setOnTouchListener(this);
                updateBottomBar(true);
            } else {
                updateBottomBar(false);
            }
        } else if (showMenu) {
            selectButtonLayout.setVisibility(View.VISIBLE);
            selectButtonLayout.setOnTouchListener(this);
            updateBottomBar(true);
        } else {
            selectButtonLayout.setVisibility(View.VISIBLE);
            selectButtonLayout.setOnTouchListener(this);
            updateBottomBar(false);
        }
    }

    /**
     * Builds the row view for one sent message by protocol. Protocols 1 (text) and 2 (picture) are
     * built inline; 3, 4, 5 and 9 go to the map, card, voice and video methods; any other protocol
     * gives null. Each branch sets the state line from the subtype and tags the view with the item
     * id. In selectMode the row background and the delete counter follow the selection maps.
     */
    public final View createMessageView(MessageItem messageItem) {
        View view = null;
        if (messageItem == null) {
            return null;
        }
        switch (messageItem.protocol) {
        case 1: {
            Logger.info(logTag,
                    "getTextView begin time = " + System.currentTimeMillis() + ", item.sms_id = "
                            + messageItem.smsId + ", item.id = " + messageItem.id);
            view = LayoutInflater.from(this).inflate(R.layout.chat_text_right_item, null, false);
            TextView msgText = (TextView) view.findViewById(R.id.chat_body_text);
            msgText.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_right_dialog_box));
            setScaledPadding(msgText, 10, 11, 19, 10);
            TextView stateView = (TextView) view.findViewById(R.id.chat_state);
            TextView timeView = (TextView) view.findViewById(R.id.chat_time_text);
            LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.chat_time_layout);
            // messages sent over sms or mms use the green bubble
            if (messageItem.channel > 0) {
                msgText.setBackgroundResource(R.drawable.chat_bubble_send_green_on);
                setScaledPadding(msgText, 10, 11, 19, 10);
            } else {
                msgText.setBackgroundResource(R.drawable.chat_bubble_send_blue_on);
                setScaledPadding(msgText, 10, 11, 19, 10);
            }
            msgText.setTextSize(GlobalState.bodyTextSize);
            timeView.setTextSize(GlobalState.timeTextSize);
            stateView.setTextSize(GlobalState.timeTextSize);
            // The subtype decides the state line. 1 shows the progress bar; 2 shows the sent text
            // only within the same segment; 3 and 5 show a repeat or detail button; 4 shows the
            // waiting text on a waiting bubble.
            if (messageItem.subtype == 1) {
                timeLayout.setVisibility(View.INVISIBLE);
                ((ProgressBar) view.findViewById(R.id.chat_pic_progress)).setVisibility(View.VISIBLE);
            } else if (messageItem.subtype == 2) {
                if (!isSameChatSegment(messageItem, previousItem)) {
                    timeLayout.setVisibility(View.INVISIBLE);
                } else {
                    stateView.setText(R.string.chat_body_sended);
                    timeLayout.setVisibility(View.VISIBLE);
                    timeView.setVisibility(View.VISIBLE);
                    stateView.setVisibility(View.VISIBLE);
                }
            } else if (messageItem.subtype == 3) {
                timeLayout.setVisibility(View.INVISIBLE);
                ImageAlternateButton menuBtn =
                        (ImageAlternateButton) view.findViewById(R.id.chat_message_repeat_btn);
                menuBtn.setVisibility(View.VISIBLE);
                menuBtn.setOnClickListener(new HideButtonAndRemoveListener(this, menuBtn, messageItem));
            } else if (messageItem.subtype == 5) {
                timeLayout.setVisibility(View.INVISIBLE);
                ImageAlternateButton detailBtn =
                        (ImageAlternateButton) view.findViewById(R.id.chat_message_detail_btn);
                detailBtn.setVisibility(View.VISIBLE);
                detailBtn.setOnClickListener(new NotSelectingResendListener(this, messageItem));
            } else if (messageItem.subtype == 4) {
                timeLayout.setVisibility(View.VISIBLE);
                stateView.setText(R.string.chat_detail_waitting);
                stateView.setVisibility(View.VISIBLE);
                msgText.setBackgroundResource(R.drawable.chat_right_dialog_box_waiting);
                setScaledPadding(msgText, 10, 11, 19, 10);
            }
            // In selectMode, links are turned off so a tap reaches the selection listener. A
            // selected item with msgStatus 1 is drawn with the blue bubble.
            if (selectMode) {
                msgText.setAutoLinkMask(0);
                msgText.setOnClickListener(new ToggleSelectClickListener(this, messageItem));
                if (messageItem.msgStatus == 1) {
                    // Items with a channel are looked up by uri and the others by dateMillis, the
                    // same keys toggleSelection uses.
                    if (messageItem.channel > 0) {
                        if (selectedByUri.containsKey(messageItem.uri)) {
                            msgText.setBackgroundResource(R.drawable.chat_bubble_send_blue_on);
                            setScaledPadding(msgText, 10, 11, 19, 10);
                        }
                    } else if (selectedByDate.containsKey(messageItem.dateMillis)) {
                        msgText.setBackgroundResource(R.drawable.chat_bubble_send_blue_on);
                        setScaledPadding(msgText, 10, 11, 19, 10);
                    }
                }
            } else {
                msgText.setAutoLinkMask(Linkify.ALL);
            }

            ((TextView) view.findViewById(R.id.chat_time_text)).setText(CommonUtil.formatTimeOfDay(messageItem.dateMillis));

            // The text is scanned for bracketed emoji codes, which setEmojiSpans turns into images
            // at size 20.
            if (null != messageItem.text) {
                SpannableString spannableString = new SpannableString(messageItem.text);
                int[] positions = CommonUtil.findBracketPositions(spannableString);
                if (msgText != null) {
                    if (null == emojiCache) {
                        emojiCache = new HashMap();
                    }
                    RelativeLayout datalayout = (RelativeLayout) view.findViewById(R.id.chat_text_body_layout);
                    msgText.setText(CommonUtil.setEmojiSpans(spannableString, positions, this, 20, emojiCache));
                    // Both layouts are measured unbounded to get their natural widths. Example:
                    // screenWidth 480 and a text width of 400 leave 460 - 400 = 60 after the 20
                    // margin; a time width of 70 then stacks the time under the text.
                    datalayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int dataWidth = datalayout.getMeasuredWidth();
                    timeLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int timeWidth = timeLayout.getMeasuredWidth();
                    // put the time below the text when both don't fit in one row
                    if (messageItem.subtype == 5 && GlobalState.screenWidth - dataWidth - 20 < timeWidth) {
                        timeLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                    // getUrls reads the link spans that setText created under the auto link mask,
                    // so it has to come after setText.
                    URLSpan[] spans = msgText.getUrls();
                    msgText.setOnLongClickListener(new PhoneNumberLongClickListener(this, spans, messageItem, view));
                }
            }
            // The tag marks the view as a message row. handleMenuAction deletes through the
            // channel only for tagged views.
            view.setTag(Integer.valueOf(messageItem.id));
            Logger.info(logTag, "getTextView end  time = " + System.currentTimeMillis());
            break;
        }
        case 2: {
            Logger.info(logTag, "getPicView begin time = " + System.currentTimeMillis());
            Logger.info(logTag, "getPicView s1 begin time = " + System.currentTimeMillis());
            view = LayoutInflater.from(this).inflate(R.layout.chat_pic_right_item_single, null, false);
            Logger.info(logTag, "getPicView s2 begin time = " + System.currentTimeMillis());
            LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.chat_time_layout);
            TextView stateView = (TextView) view.findViewById(R.id.chat_state);
            TextView timeView = (TextView) view.findViewById(R.id.chat_time_text);
            ImageAlternateButton detailsBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_repeat_btn);
            ProgressBar pic_progress = (ProgressBar) view.findViewById(R.id.chat_pic_progress);
            ImageView picture = (ImageView) view.findViewById(R.id.chat_body_pic);
            TextView picDM = (TextView) view.findViewById(R.id.chat_thumbnail_bg);
            TextView ppt = (TextView) view.findViewById(R.id.chat_thumbnail_shadow);
            ImageView mPlatIcon = (ImageView) view.findViewById(R.id.chat_message_type);
            RelativeLayout pic_body_right_layout =
                    (RelativeLayout) view.findViewById(R.id.chat_pic_body_right_layout);
            LinearLayout fl_pic_layout = (LinearLayout) view.findViewById(R.id.fl_pic_layout);

            // The row starts with the chat-service frame and no channel icon. A nonzero channel
            // then switches to the sms frame and shows the icon.
            mPlatIcon.setVisibility(View.GONE);
            fl_pic_layout.setBackgroundResource(R.drawable.chat_right_dialog_box);
            timeLayout.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(CommonUtil.formatTimeOfDay(messageItem.dateMillis));

            if (messageItem.channel == 0) {
                mPlatIcon.setVisibility(View.GONE);
                fl_pic_layout.setBackgroundResource(R.drawable.chat_right_dialog_box);
            } else {
                mPlatIcon.setVisibility(View.VISIBLE);
                fl_pic_layout.setBackgroundResource(R.drawable.chat_sms_right_dialog_box);
            }

            timeView.setTextSize(GlobalState.timeTextSize);
            stateView.setTextSize(GlobalState.timeTextSize);

            // Same subtype rules as the text row. For subtype 3 the repeat button gets
            // OnlineCheckClickListener along with the progress bar.
            if (messageItem.subtype == 1) {
                timeLayout.setVisibility(View.INVISIBLE);
                pic_progress.setVisibility(View.VISIBLE);
            } else if (messageItem.subtype == 2) {
                if (!isSameChatSegment(messageItem, previousItem)) {
                    timeLayout.setVisibility(View.INVISIBLE);
                } else {
                    timeLayout.setVisibility(View.VISIBLE);
                    stateView.setVisibility(View.VISIBLE);
                    stateView.setText(R.string.chat_body_sended);
                    timeView.setVisibility(View.VISIBLE);
                    timeView.setText(CommonUtil.formatTimeOfDay(messageItem.dateMillis));
                }
            } else if (messageItem.subtype == 5) {
                timeLayout.setVisibility(View.INVISIBLE);
                ImageAlternateButton detailBtn =
                        (ImageAlternateButton) view.findViewById(R.id.chat_message_detail_btn);
                detailBtn.setVisibility(View.VISIBLE);
                detailBtn.setOnClickListener(new NotSelectingCancelListener(this, messageItem));
            } else if (messageItem.subtype == 3) {
                timeLayout.setVisibility(View.INVISIBLE);
                detailsBtn.setVisibility(View.VISIBLE);
                detailsBtn.setOnClickListener(new OnlineCheckClickListener(this, detailsBtn, pic_progress, messageItem));
            } else if (messageItem.subtype == 4) {
                timeLayout.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setText(R.string.chat_detail_waitting);
            }

            Bitmap bitmap;
            // Load the thumbnail.
            if (null != messageItem.peer && new File(messageItem.peer).exists()) {
                Logger.info(logTag, "getPicView s3 begin time = " + System.currentTimeMillis());
                bitmap = CommonUtil.loadScaledBitmap(messageItem.peer, GlobalState.thumbnailSize);
                Logger.info(logTag, "getPicView s31 begin time = " + System.currentTimeMillis());
            } else {
                bitmap = null;
            }

            // Create a thumbnail from the original picture when there is none.
            if (null == bitmap) {
                if (null != messageItem.text && new File(messageItem.text).exists()) {
                    // A thumbnail made from the original file replaces peer. It is written back
                    // with updateThumbnail only when it loads, so the next bind reads it directly.
                    String thumbnailPath = saveCompressedPicture(messageItem.text);
                    if (null != thumbnailPath && thumbnailPath.length() > 0) {
                        messageItem.peer = thumbnailPath;
                        bitmap = CommonUtil.loadScaledBitmap(messageItem.peer, GlobalState.thumbnailSize);
                        if (bitmap != null) {
                            BroadcastChatManager.getInstance(getApplicationContext()).updateThumbnail(
                                    messageItem.origin, messageItem.peer);
                        }
                    }
                } else if (null != messageItem.text && messageItem.text.startsWith("content")) {
                    bitmap = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(appContext, Uri.parse(messageItem.text)));
                }
            }

            // Without mounted storage, the no-sd-card icon shows and the state line is hidden.
            if (!CommonUtil.isExternalStorageMounted()) {
                ((ImageView) view.findViewById(R.id.chat_nosdcard_imgage)).setVisibility(View.VISIBLE);
                stateView.setVisibility(View.INVISIBLE);
            }

            // With no bitmap, the plain frame shows instead of the thumbnail. With one, the two
            // overlay views take its exact size so they cover it.
            if (null == bitmap) {
                pic_body_right_layout.setVisibility(View.GONE);
                fl_pic_layout.setVisibility(View.VISIBLE);
            } else {
                pic_body_right_layout.setVisibility(View.VISIBLE);
                fl_pic_layout.setVisibility(View.GONE);
                int thumbnailWidth = bitmap.getWidth();
                int thumbnailHeight = bitmap.getHeight();
                picDM.setWidth(thumbnailWidth);
                ppt.setWidth(thumbnailWidth);
                picDM.setHeight(thumbnailHeight);
                ppt.setHeight(thumbnailHeight);
                picture.setImageBitmap(bitmap);
            }
            ppt.setOnClickListener(new PictureClickListener(this, messageItem, ppt));

            // The long press menu is bound only outside selectMode.
            if (!selectMode) {
                bindLongClick(view, messageItem, ppt, 2);
            }
            if (messageItem.channel > 0) {
                if (selectedByUri.containsKey(messageItem.uri)) {
                    ppt.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
                }
            } else if (selectedByDate.containsKey(messageItem.dateMillis)) {
                ppt.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
            }
            view.setTag(Integer.valueOf(messageItem.id));
            Logger.info(logTag, "getPicView end  time = " + System.currentTimeMillis());
            break;
        }
        case 3:
            view = createMapView(messageItem);
            break;
        case 4:
            view = createVCardView(messageItem);
            break;
        case 5:
            view = createRecordView(messageItem);
            break;
        case 9:
            view = createVideoView(messageItem);
            break;
        default:
            view = null;
            break;
        }
        // In selectMode, the counter shows the size of the map this item's kind uses. The delete
        // button is enabled only when that count is above 0.
        if (selectMode && view != null) {
            RelativeLayout cLayout = (RelativeLayout) view.findViewById(R.id.chat_item_view);
            int selectedNumber;
            if (messageItem.channel > 0 && messageItem.uri != null) {
                if (selectedByUri.containsKey(messageItem.uri)) {
                    cLayout.setBackgroundResource(R.drawable.delete_list_button_on);
                }
                selectedNumber = selectedByUri.size();
            } else {
                if (selectedByDate.containsKey(messageItem.dateMillis)) {
                    cLayout.setBackgroundResource(R.drawable.delete_list_button_on);
                }
                selectedNumber = selectedByDate.size();
            }
            String num = String.valueOf(selectedNumber);
            deleteMsgChooseNumber.setText(num);
            if (selectedNumber > 0) {
                deleteMsgButton.setTextColor(getResources().getColor(R.color.white));
                deleteMsgButton.setEnabled(true);
                deleteMsgChooseNumber.setTextColor(getResources().getColor(R.color.white));
            } else {
                deleteMsgButton.setTextColor(getResources().getColor(R.color.delete_statr_color));
                deleteMsgButton.setEnabled(false);
                deleteMsgChooseNumber.setTextColor(getResources().getColor(R.color.delete_statr_color));
            }
        }
        return view;
    }

    /**
     * Turns the handed-over record into one or two sends by contentType: 0 text, 1 card (protocol
     * 4), 2 picture, 3 voice, 4 location, 5 video. Any other type sends only its text. The
     * record's timestamp is the message time, or the current time when it is 0.
     */
    final void sendPendingRecord() {
        long msgStamp;
        if (0L != messageRecord.timestamp) {
            msgStamp = messageRecord.timestamp;
        } else {
            msgStamp = System.currentTimeMillis();
        }

        switch (messageRecord.contentType) {
        case 0:
            // Each MessageItem here carries the protocol as its third argument and the content as
            // its fourth.
            dispatchMessage(new MessageItem(1, 1, 1, messageRecord.text, msgStamp, null, null, null, null));
            break;
        case 1:
            dispatchMessage(new MessageItem(1, 1, 4, messageRecord.path, msgStamp, null, null, null, null));
            break;
        case 2: {
            // A picture without server ids is a local file, compressed and sent through
            // attachPicture. With only a caption it goes as a thumbnail message; with neither,
            // nothing is sent.
            if (null == messageRecord.mediaId && null == messageRecord.mediaUrl) {
                if (messageRecord.path != null) {
                    attachPicture(messageRecord.path, messageRecord.mediaSize, messageRecord.caption);
                    break;
                }
                if (null != messageRecord.caption) {
                    dispatchMessage(new MessageItem(1, 1, 2, null, msgStamp, null, messageRecord.thumbnailPath,
                            null, messageRecord.caption));
                }
                break;
            }
            // the picture is already stored on the server
            MessageItem item = new MessageItem(1, 1, 2, null, msgStamp, null, messageRecord.thumbnailPath, null, null);
            item.subject = messageRecord.mediaId;
            item.label = messageRecord.mediaUrl;
            dispatchMessage(item);
            break;
        }
        case 3: {
            MessageItem item = new MessageItem(1, 1, 5, messageRecord.path, msgStamp, null, null, null, null);
            // folder carries the attachment text, which createRecordView shows as the duration.
            // subject and label carry the server media id and url.
            item.folder = messageRecord.attachmentText;
            item.subject = messageRecord.mediaId;
            item.label = messageRecord.mediaUrl;
            dispatchMessage(item);
            break;
        }
        case 4: {
            // the position is kept in the extension json of the record
            String pos = null;
            try {
                pos = new ExtraJson(messageRecord.extra).getString("position");
                Logger.info("bjones", "pos:  " + pos);
            } catch (NetException e) {
                e.printStackTrace();
            }
            if (pos != null && !"".equals(pos)) {
                // Example: "39.9,116.4" splits at index 4 into latitude 39.9 and longitude 116.4.
                // A value without a comma leaves the previous coordinates.
                int index = pos.indexOf(",");
                if (-1 != index) {
                    latitude = Double.parseDouble(pos.substring(0, index));
                    index++;
                    longitude = Double.parseDouble(pos.substring(index));
                }
            }
            // The whole extra json becomes the message text, so createMapView can read position
            // and positionText from it.
            MessageItem mapItem = new MessageItem(1, 1, 3, messageRecord.extra, msgStamp, null, null, null, null);
            mapItem.subject = messageRecord.mediaId;
            mapItem.label = messageRecord.mediaUrl;
            dispatchMessage(mapItem);
            break;
        }
        case 5: {
            MessageItem videoItem = new MessageItem(1, 1, 9, messageRecord.path, msgStamp, null,
                    messageRecord.thumbnailPath, null, null);
            videoItem.folder = messageRecord.attachmentText;
            videoItem.subject = messageRecord.mediaId;
            videoItem.label = messageRecord.mediaUrl;
            dispatchMessage(videoItem);
            break;
        }
        default:
            break;
        }

        // Any text other than the empty string is sent after the attachment as its own text
        // message, with the same time.
        if (!"".equals(messageRecord.text) && messageRecord.contentType != 0) {
            dispatchMessage(new MessageItem(1, 1, 1, messageRecord.text, msgStamp, null, null, null, null));
        }
    }

    /**
     * Handles the responses of the chat, contact and sms services and forwards them to the ui handler.
     */
    @Override
    public final void onResult(int requestType, RequestState state) {
        Logger.info(logTag, "receive handleEvent`````````````````````");
        if (state == null) {
            return;
        }
        // getState gives the kind of reply, and requestType chooses further within each kind.
        int errcode = state.getState();
        if (state instanceof MessageRequest) {
            MessageRequest messageRequest = (MessageRequest) state;
            switch (errcode) {
            case 1: {
                Logger.info(logTag,
                        "receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.SENDMSG_RES");
                MessageRequest sendResponse = (MessageRequest) state;
                // Codes -1 and -20 to -24 all post 210996 with the packet id, which this reply
                // returns through getFilePath.
                switch (requestType) {
                case -24:
                case -23:
                case -22:
                case -21:
                case -20:
                case -1: {
                    String packetId = sendResponse.getFilePath();
                    uiHandler.sendMessage(uiHandler.obtainMessage(210996, packetId));
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 5: {
                Logger.info(logTag,
                        "receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.UPLOADFILE_RES");
                MessageRequest uploadRsp = (MessageRequest) state;
                switch (requestType) {
                case -1: {
                    Logger.info(logTag, "back  fail.");
                    // Only code -1 of an upload reply reaches the screen, as 123 with the message
                    // item.
                    uiHandler.sendMessage(uiHandler.obtainMessage(123, uploadRsp.getMessage()));
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 8: {
                Logger.info(logTag,
                        "receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.SENT_REPORT_MSG");
                // Report replies 8, 9 and 10 post 124, 102 and 103. Each carries the packet id in
                // obj and the message id in arg1, so the handler can find the row.
                Message uicmd = new Message();
                MessageItem xMessageItem = messageRequest.getMessage();
                uicmd.obj = xMessageItem.origin;
                uicmd.arg1 = xMessageItem.id;
                uicmd.what = 124;
                uiHandler.sendMessage(uicmd);
                break;
            }
            case 9: {
                Logger.info(logTag,
                        "receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DELIVERED_REPORT_MSG");
                Message deliveredicmd = new Message();
                MessageItem deliveredMessageItem = messageRequest.getMessage();
                deliveredicmd.obj = deliveredMessageItem.origin;
                deliveredicmd.arg1 = deliveredMessageItem.id;
                deliveredicmd.what = 102;
                uiHandler.sendMessage(deliveredicmd);
                break;
            }
            case 10: {
                Logger.info(logTag,
                        "receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DISPLAYED_REPORT_MSG");
                Message displayeduicmd = new Message();
                MessageItem displayedMessageItem = messageRequest.getMessage();
                displayeduicmd.obj = displayedMessageItem.origin;
                displayeduicmd.arg1 = displayedMessageItem.id;
                displayeduicmd.what = 103;
                uiHandler.sendMessage(displayeduicmd);
                break;
            }
            default:
                break;
            }
        } else if (state instanceof RosterWorker) {
            RosterWorker contactResponse = (RosterWorker) state;
            switch (errcode) {
            case 7:
                // Either presence reply ends the pending query, whatever it contains.
                onlineQueryPending = false;
                if (contactResponse == null) {
                    Logger.info(logTag, "the response from service is null.");
                    break;
                }
                Logger.info(logTag,
                        "receive message from service and what = ContactResponse.CHECK_ONLINE_STATUS. ");
                // Only code 0 with a contact id is used. The id is mapped to a phone number and
                // normalized, which is the key that usersInChecking and userCheckStatus use.
                if (contactResponse.contactId != null && requestType == 0) {
                    String phoneNum =
                            ContactInfoManager.getInstance(getApplicationContext()).getSolnoraIdByPhone(
                                    contactResponse.contactId);
                    if (phoneNum != null && !"".equals(phoneNum.trim())) {
                        String tempSolnoraNumber = StringUtil.normalizePhone(phoneNum);
                        probePresenceState.stateType presenceState = contactResponse.presenceState;
                        if (probePresenceState.stateType.offline.equals(presenceState)) {
                            String tempUserTime = contactResponse.userName;
                            Logger.info(logTag, "the user " + tempSolnoraNumber
                                    + " is offline, and last online time is " + tempUserTime);
                            // Example: with user_offline_days at 7, a last time 3 days ago counts
                            // as online and 10 days ago as offline. An offline number that was
                            // being checked gets status 1, and 121150 is posted.
                            if (tempUserTime != null && !"".equals(tempUserTime.trim())) {
                                if (isUserOffline(Long.valueOf(tempUserTime).longValue())) {
                                    onlineUsers.add(tempSolnoraNumber);
                                } else {
                                    offlineUsers.add(tempSolnoraNumber);
                                    if (usersInChecking.contains(tempSolnoraNumber)) {
                                        userCheckStatus.put(tempSolnoraNumber, 1);
                                        uiHandler.sendEmptyMessage(121150);
                                        Logger.info(logTag, "and is in usersInChecking List.");
                                    }
                                }
                            }
                        } else if (probePresenceState.stateType.online.equals(presenceState)) {
                            onlineUsers.add(tempSolnoraNumber);
                            Logger.info(logTag, "the user phoneNum = " + phoneNum + " is online.");
                        } else {
                            Logger.info(logTag, "the user phoneNum = " + phoneNum + " status is invalid.");
                        }
                        // Each answered number leaves usersInChecking, whatever its state.
                        if (usersInChecking.contains(tempSolnoraNumber)) {
                            usersInChecking.remove(tempSolnoraNumber);
                        }
                        // Leaving the case here skips the log for an unknown solnora id below.
                        break;
                    }
                    Logger.info(logTag,
                            "there is no phoneNum matching the solnoraId in local. in handleEvent case ContactResponse.CHECK_ONLINE_STATUS");
                }
                break;
            case 9:
                onlineQueryPending = false;
                if (contactResponse != null && requestType == 0) {
                    // queue lists ids that are online. lock maps ids to last online times as
                    // strings, which are judged the same way as in the single reply.
                    String[] onlineIds = contactResponse.queue;
                    HashMap lastOnlineTimes = contactResponse.lock;
                    if (onlineIds != null && onlineIds.length > 0) {
                        for (String onlineId : onlineIds) {
                            String phoneNum =
                                    ContactInfoManager.getInstance(getApplicationContext()).getSolnoraIdByPhone(onlineId);
                            if (phoneNum != null && !"".equals(phoneNum.trim())) {
                                String tempSolnoraNumber = StringUtil.normalizePhone(phoneNum);
                                onlineUsers.add(tempSolnoraNumber);
                                Logger.info(logTag, "the user phone = " + tempSolnoraNumber + " is online.");
                                if (usersInChecking.contains(tempSolnoraNumber)) {
                                    usersInChecking.remove(tempSolnoraNumber);
                                }
                            }
                        }
                    }
                    if (lastOnlineTimes != null && lastOnlineTimes.size() > 0) {
                        Iterator iter = lastOnlineTimes.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            String key = (String) entry.getKey();
                            long val = Long.valueOf((String) entry.getValue());
                            String phoneNum =
                                    ContactInfoManager.getInstance(getApplicationContext()).getSolnoraIdByPhone(key);
                            if (phoneNum != null && !"".equals(phoneNum.trim())) {
                                if (isUserOffline(val)) {
                                    onlineUsers.add(phoneNum);
                                } else {
                                    offlineUsers.add(phoneNum);
                                    if (usersInChecking.contains(phoneNum)) {
                                        userCheckStatus.put(phoneNum, 1);
                                        Logger.info(logTag, "and is in usersInChecking List.");
                                    }
                                }
                                if (usersInChecking.contains(phoneNum)) {
                                    usersInChecking.remove(phoneNum);
                                }
                            }
                        }
                    }
                    // 121150 is posted once, after the whole batch.
                    uiHandler.sendEmptyMessage(121150);
                    break;
                }
                Logger.info(logTag,
                        "the response from service is null or the resultCode is not equal HimResultCode.SUCCESS.");
                break;
            default:
                break;
            }
        } else if (state instanceof SmsTask) {
            SmsTask smsRequest = (SmsTask) state;
            switch (smsRequest.getState()) {
            // State 0 with code -1 posts 12345 with the sent item, or the outbox message when
            // there is none. State 3 with code 0 posts 202174 with the packet id, the same message
            // sendSolnoraMessage posts.
            case 0:
                if (requestType == -1) {
                    Message uicmd = new Message();
                    uicmd.what = 12345;
                    MessageItem sentItem = smsRequest.getRecipient();
                    OutboxMessage outboxItem = smsRequest.getMessage();
                    if (sentItem != null) {
                        uicmd.obj = sentItem;
                    } else if (outboxItem != null) {
                        uicmd.obj = outboxItem;
                    }
                    uiHandler.sendMessage(uicmd);
                }
                break;
            case 3:
                if (requestType == 0) {
                    String sentMessageId = smsRequest.getPacketId();
                    uiHandler.sendMessage(uiHandler.obtainMessage(202174, sentMessageId));
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Builds a date separator row and keeps its date parts in the cur fields. Calendar months
     * start at 0, so a January time gives curMonth 1. The text is year, month and day with their
     * unit strings, then four spaces and the weekday name.
     */
    public final View createDateHeader(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        curYear = c.get(Calendar.YEAR);
        curMonth = c.get(Calendar.MONTH) + 1;
        curDay = c.get(Calendar.DAY_OF_MONTH);
        curWeekday = c.get(Calendar.DAY_OF_WEEK);

        return createTimeItemView(curYear + getString(R.string.chat_year) + curMonth + getString(R.string.chat_month)
                + curDay + getString(R.string.chat_day) + "    " + getWeekdayName(curWeekday));
    }

    // decides whether the send state of the item is shown
    private boolean isSameChatSegment(MessageItem item, MessageItem previous) {
        boolean same = true;
        boolean result = false;
        // A null item gives false.
        if (item != null) {
            // In packet mode, both items need the same non-empty origin. A missing previous item
            // or origin gives false.
            if (GlobalState.packetSegmentMode) {
                if (previous == null || item.origin == null || "".equals(item.origin)
                        || previous.origin == null || "".equals(previous.origin)
                        || !item.origin.equals(previous.origin)) {
                    return result;
                }
            } else {
                // Otherwise the day is compared with the previousItem field, which every caller in
                // this class also passes. Items on the same calendar day give true; a zero time or
                // a missing item gives false.
                MessageItem last = this.previousItem;
                if (item != null && last != null) {
                    if (item.dateMillis != 0L && last.dateMillis != 0L) {
                        Calendar now = Calendar.getInstance();
                        now.setTimeInMillis(item.dateMillis);
                        Calendar earlier = Calendar.getInstance();
                        earlier.setTimeInMillis(last.dateMillis);
                        if (earlier.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                                || earlier.get(Calendar.MONTH) != now.get(Calendar.MONTH)
                                || earlier.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            result = same;
        }
        return result;
    }

    /**
     * Saves one sms row per recipient, with type 6 and one shared timestamp, in a thread computed
     * from all recipients. Returns the row uris in recipient order and sets each recipient's
     * searchKey to its row's uri. An empty record gives null.
     */
    private String[] sendSmsUris(String body, MessageRecord record) {
        String[] smsUris = null;
        if (record != null && record.recipients != null && record.recipients.size() != 0) {
            MmsHelper.init(this);
            SmsFacade.getInstance(this);
            long timestamp = System.currentTimeMillis();
            if (record.recipients.size() > 0) {
                String[] uris = new String[record.recipients.size()];
                long threadID = MmsHelper.computeThreadId(record.recipients);
                for (int idx = 0; idx < record.recipients.size(); idx++) {
                    try {
                        Uri smsUri = SmsFacade.saveMessage(new StringBuilder(String.valueOf(threadID)).toString(),
                                ((RecipientItem) record.recipients.get(idx)).number.toString(), body, 6, timestamp);
                        uris[idx] = smsUri == null ? null : smsUri.toString();
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(appContext, R.string.sms_module_error, Toast.LENGTH_SHORT).show();
                        return smsUris;
                    }
                    // A row that was not created gives a null entry and a null searchKey.
                    if (uris[idx] != null) {
                        ((RecipientItem) record.recipients.get(idx)).searchKey = uris[idx];
                    } else {
                        ((RecipientItem) record.recipients.get(idx)).searchKey = null;
                    }
                }
                return uris;
            }
            smsUris = null;
        }
        return smsUris;
    }

    /**
     * Inserts one mms in the thread computed from messageRecord's recipients and sets every
     * recipient's searchKey to its uri. Only more than one recipient gets a row; one recipient or
     * none gives null.
     */
    private Uri createMmsUri(String body, int mmsType, String text, String thumbnailPath, String attachmentText) {
        Uri uri = null;
        if (messageRecord != null && messageRecord.recipients != null && messageRecord.recipients.size() != 0) {
            MmsHelper.init(this);
            long currentTimeMillis = System.currentTimeMillis();
            int size = messageRecord.recipients.size();
            if (size > 1) {
                long mmsThreadId = MmsHelper.computeThreadId(messageRecord.recipients);
                uri = MmsHelper.insertMms(new StringBuilder(String.valueOf(mmsThreadId)).toString(), "", body, mmsType,
                        currentTimeMillis, text, thumbnailPath, attachmentText);
            } else {
                uri = null;
            }
            if (uri != null) {
                for (int idx = 0; idx < size; idx++) {
                    ((RecipientItem) messageRecord.recipients.get(idx)).searchKey = uri.toString();
                }
            }
        }
        return uri;
    }

    /**
     * Checks storage and file format, then makes a thumbnail and a copy compressed at mediaSize.
     * It dispatches a picture message (protocol 2) with txt as the caption.
     */
    private void attachPicture(String originalPath, int mediaSize, String txt) {
        if (originalPath == null) {
            Logger.info(logTag, "error. the originalPath is null.");
        } else {
            if (!CommonUtil.isExternalStorageMounted()) {
                showNoSdcardDialog();
                return;
            }
            // Both target folders are created before the thumbnail and the compressed copy are
            // written.
            CommonUtil.createDirectory(AppConstants.picDir);
            CommonUtil.createDirectory(AppConstants.thumbnailDir);
            if (!hasFileExtension(originalPath)) {
                Toast.makeText(this, this.getResources().getString(R.string.upload_file_format_error),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (originalPath != null && originalPath.length() > 0) {
                // Example: "/sdcard/a.JPG" gives "jpg". Only gif, png, jpeg, tiff, jpg and bmp are
                // sent.
                String extensionName = originalPath.substring(originalPath.lastIndexOf(".") + 1);
                extensionName = extensionName.toLowerCase();
                boolean isPicFormat =
                        extensionName.equals("gif") || extensionName.equals("png")
                                || extensionName.equals("jpeg") || extensionName.equals("tiff")
                                || extensionName.equals("jpg") || extensionName.equals("bmp");
                if (isPicFormat) {
                    String thumbnailPath = saveCompressedPicture(originalPath);
                    String compressedPicPath = CommonUtil.compressImageToPath(originalPath, mediaSize);
                    // A failed compression stops here with a toast. The thumbnail made just before
                    // is left in place.
                    if (compressedPicPath == null || !new File(compressedPicPath).exists()) {
                        Toast.makeText(this, this.getResources().getString(R.string.chat_pic_not_exites),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (compressedPicPath != null && compressedPicPath.length() > 0) {
                        MessageItem item =
                                new MessageItem(1, 1, 2, compressedPicPath, System.currentTimeMillis(), null,
                                        thumbnailPath, null, txt);
                        item.mediaSize = new StringBuilder(String.valueOf(mediaSize)).toString();
                        dispatchMessage(item);
                    }
                } else {
                    Logger.info(logTag, "the item is not a picture. there may be something wrong.");
                    Toast.makeText(this, this.getResources().getString(R.string.upload_file_format_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Starts a BroadcastSendTask for the item with two new empty lists, so each send has lists of
     * its own.
     */
    protected final void dispatchMessage(MessageItem item) {
        Context context = getApplicationContext();
        ArrayList list = new ArrayList();
        ArrayList smsList = new ArrayList();
        new BroadcastSendTask(this, item, list, smsList, context).start();
    }

    /**
     * Toggles between text input and the voice button. Each control gets its listener only while
     * it is shown, so hidden controls take no clicks.
     */
    private void switchInputMode() {
        if (chatBodyInput.getVisibility() == View.VISIBLE) {
            chatBodyInput.setVisibility(View.GONE);
            chatBodyInput.setOnClickListener(null);
            sendButton.setVisibility(View.GONE);
            sendButton.setOnClickListener(null);
            imageAndTextLayout.setVisibility(View.GONE);
            multiTextLayout.setVisibility(View.GONE);
            enterSendButton.setVisibility(View.VISIBLE);
            enterSendButton.setOnClickListener(this);
            speakAndTextLayout.setVisibility(View.VISIBLE);
            speakAndTextLayout.setOnClickListener(this);
        } else {
            speakAndTextLayout.setVisibility(View.GONE);
            speakAndTextLayout.setOnClickListener(null);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(this);
            multiTextLayout.setVisibility(View.VISIBLE);
            enterSendButton.setVisibility(View.GONE);
            enterSendButton.setOnClickListener(null);
            chatBodyInput.setVisibility(View.VISIBLE);
            chatBodyInput.setOnClickListener(this);
        }
    }

    /**
     * Routes taps on the chat controls. Several branches ignore a tap that comes within 500 ms or
     * 1000 ms of the menu button or the voice button.
     */
    @Override
    public void onClick(View view) {
        String previousBody = chatBodyInput.getText().toString();
        switch (view.getId()) {
        case R.id.delete_msg_button: {
            // Group chats and chats from the mms database select by uri, the others by date, so
            // the count in the dialog title comes from that map.
            int boxSize = null != currentChat && currentChat.isGroup || fromMmsDb ? selectedByUri.size()
                    : selectedByDate.size();
            SolnoraDialogBuilder dialogBuilder = new SolnoraDialogBuilder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.delete_chat_message, Integer.valueOf(boxSize)));
            dialogBuilder.setPositiveButton(getString(R.string.hotalkdialog_yes), new DeleteConfirmClickListener(this));
            dialogBuilder.setNegativeButton(getString(R.string.hotalkdialog_no), new EmptyDialogClickListener(this));
            dialogBuilder.create().show();
            break;
        }
        // Opens the member screen with the broadcast id and the thread id read from the extras.
        case R.id.chat_group_head_pic_bg: {
            Bundle bundle = new Bundle();
            bundle.putString("broadcast_id", broadcastId);
            bundle.putInt("thread_id", recipientThreadId);
            launchActivity(BroadcastMemberActivity.class, bundle, false, 0, false);
            break;
        }
        case R.id.chat_menu:
            lastMenuClickTime = System.currentTimeMillis();
            // A menu tap within 1000 ms of pressing the voice button is ignored.
            if (lastMenuClickTime - lastBodyTouchTime >= 1000L) {
                // Voice mode is left first, so the face panel opens over the text input.
                if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
                    speakAndTextLayout.setVisibility(View.GONE);
                    enterSendButton.setVisibility(View.GONE);
                    chatBodyInput.setVisibility(View.VISIBLE);
                    multiTextLayout.setVisibility(View.VISIBLE);
                }
                updateBottomBar(true);
                menuOpened = true;
                if (chooseFunctionView != null && chooseFunctionView.getVisibility() != View.VISIBLE) {
                    // The four face grids get their adapters on the first open only.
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
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // Hides the keyboard and posts 12222 after 300 ms. The break skips the hide
                    // below, which runs only when the panel was already open.
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(12222), 300L);
                    break;
                }
                if (chooseFunctionView != null) {
                    chooseFunctionView.setVisibility(View.GONE);
                }
            }
            break;
        case R.id.chat_input_method:
            toggleInputMethod(true, false);
            // Posts 110 600 ms after showing the keyboard, the same message reloadMessages posts
            // when it scrolls.
            this.uiHandler.sendMessageDelayed(this.uiHandler.obtainMessage(110), 600L);
            break;
        case R.id.chat_send:
            switchInputMode();
            break;
        case R.id.chatSend_txtEnterChat:
            switchInputMode();
            break;
        case R.id.chat_send_button:
            if (previousBody != null && previousBody.length() > 0) {
                // When the text contains the hot message content, it is recorded as sent and
                // counted once per stored member, or 0 when the member list is null.
                if (null != hotMessage) {
                    String templateContent = hotMessage.msgContent;
                    ArrayList members = BroadcastChatManager.getInstance(appContext).getBroadcastMembers(broadcastId);
                    int amount = members == null ? 0 : members.size();
                    if (null != templateContent && templateContent.length() > 0
                            && previousBody.contains(templateContent)) {
                        BlessSmsServiceImpl.getInstance().addSentMessage(hotMessage);
                        BlessSmsServiceImpl.getInstance().addHotNum(hotMessage, amount);
                    }
                }
                dispatchMessage(new MessageItem(1, 1, 1, previousBody, System.currentTimeMillis(), null, null, null,
                        null));
                // The input is cleared after dispatch. updateBottomBar(true) then greys the send
                // button, because the input is now empty.
                chatBodyInput.setText("");
                if (!portrait) {
                    toggleInputMethod(false, false);
                    updateBottomBar(false);
                    break;
                }
                updateBottomBar(true);
            }
            break;
        case R.id.chat_send_take_pic:
            lastTakePicTime = System.currentTimeMillis();
            // A tap within 500 ms of the menu button is ignored.
            if (lastTakePicTime - lastMenuClickTime >= 500L) {
                if (!CommonUtil.isExternalStorageMounted()) {
                    showNoSdcardDialog();
                } else {
                    String picturePath = CommonUtil.createUniqueTempName(".jpg", "photo");
                    CommonUtil.createDirectory(AppConstants.picDir);
                    // An empty file is created first and its uri is given as the camera output.
                    // onActivityResult case 2 checks cameraUri rather than the returned intent.
                    File tempPictrue = new File(AppConstants.picDir, picturePath);
                    if (!tempPictrue.exists()) {
                        try {
                            tempPictrue.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    cameraUri = Uri.fromFile(tempPictrue);
                    Intent systemPic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    systemPic.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(systemPic, 2);
                }
                // The menu state is reset and cameraPending is set even when no storage is
                // mounted.
                updateMenuState();
                menuOpened = false;
                cameraPending = true;
            }
            break;
        case R.id.chat_send_pic: {
            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(this, R.string.chat_pic_nosdcard, Toast.LENGTH_SHORT).show();
                break;
            }
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            // Request code 1 comes back through onActivityResult case 1, possibly by way of the
            // preview screen. The 500 ms check here only decides whether the menu state is
            // refreshed.
            startActivityForResult(Intent.createChooser(i, "Select Picture"), 1);
            lastPicClickTime = System.currentTimeMillis();
            if (lastPicClickTime - lastMenuClickTime >= 500L) {
                updateMenuState();
            }
            break;
        }
        case R.id.chat_send_video:
            lastVideoClickTime = System.currentTimeMillis();
            if (lastVideoClickTime - lastMenuClickTime >= 500L) {
                if (!CommonUtil.isExternalStorageMounted()) {
                    Toast.makeText(this, R.string.chat_vid_nosdcard, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The chatHandler slot registered here (the video screen posts to it) is released
                // in sendBroadcastSms. An older video screen is finished first, so only one stays
                // open.
                HandlerRegistry.register(HandlerRegistry.chatHandler, this.uiHandler);
                if (GlobalState.videoActivity != null) {
                    GlobalState.videoActivity.finish();
                    GlobalState.videoActivity = null;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("chat_type", "broadcastchat");
                intent.putExtras(bundle);
                intent.setClass(this, VideoActivity.class);
                startActivity(intent);
            }
            break;
        case R.id.chat_send_location:
            // locationPending stays set until onActivityResult or a failed launch clears it, so a
            // second tap starts nothing.
            if (!locationPending) {
                lastLocationClickTime = System.currentTimeMillis();
                if (lastLocationClickTime - lastMenuClickTime >= 500L) {
                    locationPending = true;
                    if (!CommonUtil.isExternalStorageMounted()) {
                        locationPending = false;
                        Toast.makeText(this, R.string.chat_loc_nosdcard, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // the location plug-in has not been detected yet
                    if (GlobalState.locationPluginType == 0) {
                        GlobalState.locationPluginChecked = true;
                        // Both checks run. When both are present, type 1 is kept because it is
                        // checked last, and a missing one leaves locationPluginChecked false.
                        if (CommonUtil.isSydedexAvailable()) {
                            GlobalState.locationPluginType = 2;
                        } else {
                            GlobalState.locationPluginChecked = false;
                        }
                        if (CommonUtil.isGoogleMapsAvailable()) {
                            GlobalState.locationPluginType = 1;
                        } else {
                            GlobalState.locationPluginChecked = false;
                        }
                    }
                    // Types 1 and 2 open different position screens under request code 125. Any
                    // other type clears the pending flag and shows the not-supported toast.
                    if (GlobalState.locationPluginType == 1) {
                        startActivityForResult(new Intent("android.intent.action.GET_POSITION_VIEW"), REQUEST_LOCATION);
                        break;
                    }
                    if (GlobalState.locationPluginType == 2) {
                        startActivityForResult(new Intent("android.intent.action.GET_POSITION_VIEW_AUTONAVI"),
                                REQUEST_LOCATION);
                        break;
                    }
                    locationPending = false;
                    Toast.makeText(this, R.string.load_position_not_support, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        case R.id.chat_send_people_card:
            // The popup and its two items, contact card and bless sms, are built on first use.
            // Later taps only show or dismiss it.
            if (null == peopleCardPopup) {
                View contentView = getLayoutInflater().inflate(R.layout.pop_item, null);
                peopleCardPopup =
                        new PopupWindow(contentView, LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT);
                peopleCardPopup.setFocusable(true);
                peopleCardPopup.setAnimationStyle(android.R.style.Animation_Toast);
                popupGrid = (GridView) contentView.findViewById(R.id.gridview);
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                Map<String, Object> map1 = new HashMap<String, Object>();
                Map<String, Object> map2 = new HashMap<String, Object>();
                map1.put("image", R.drawable.icon_chat_lianxiren);
                map1.put("text", getString(R.string.concact_vcard));
                items.add(map1);
                map2.put("image", R.drawable.icon_chat_zhufuduanxin);
                map2.put("text", getString(R.string.bless_sms));
                items.add(map2);
                SimpleAdapter simpleadapter =
                        new SimpleAdapter(this, items, R.layout.pop_item_getitem, new String[] {
                                "image", "text"
                        }, new int[] {
                                R.id.ImageView, R.id.TextView
                        });
                popupGrid.setAdapter(simpleadapter);
                popupGrid.setOnItemClickListener(this.shareMenuItemListener);
                // A key listener on the grid handles the back key while the popup has focus.
                popupGrid.setOnKeyListener(new BackKeyDismissListener(this));
            }
            if (peopleCardPopup.isShowing()) {
                peopleCardPopup.dismiss();
                break;
            }
            peopleCardPopup.showAtLocation((View) findViewById(R.id.chat_main), Gravity.CENTER, 0, 0);
            break;
        default:
            break;
        }
    }

    /**
     * Continues the flows started in onClick, by request code, and posts the actual work to
     * uiHandler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.info(logTag, "onActivityResult begin.");
        // Cleared before the result check, so a cancelled location screen also allows a new
        // request.
        locationPending = false;
        if (resultCode != RESULT_OK) {
            Logger.info(logTag, "onActivityResult. the resultCode user selected is not RESULT_OK.");
            return;
        }
        switch (requestCode) {
        case 1:
            // A picked image first goes to ImagePreviewActivity under the same request code. The
            // post below runs for a case 1 result that arrives while needImagePreview is false,
            // and the flag is set back to true for the next pick.
            if (GlobalState.needImagePreview) {
                cameraUri = intent.getData();
                Intent i = new Intent();
                i.setData(cameraUri);
                i.setClass(this, ImagePreviewActivity.class);
                startActivityForResult(i, 1);
                break;
            }
            GlobalState.needImagePreview = true;
            Logger.info(logTag, "originalUri = " + cameraUri);
            if (cameraUri == null) {
                Logger.info(logTag,
                        "error. the originalUri is null in onActivityResult of case FusionCode.PHOTO_REQUEST.");
                break;
            }
            // Both image cases post 190997, with 1 for a pick and 2 for a camera shot, and only
            // when cameraUri is set.
            uiHandler.sendMessage(uiHandler.obtainMessage(190997, Integer.valueOf(1)));
            break;
        case 2:
            Logger.info(logTag, "originalUri = " + cameraUri);
            if (cameraUri == null) {
                Logger.info(logTag,
                        "error. the originalUri is null in onActivityResult of case FusionCode.PHOTO_CAPTURE_REQUEST.");
                break;
            }
            uiHandler.sendMessage(uiHandler.obtainMessage(190997, Integer.valueOf(2)));
            break;
        case 3:
            if (null != intent && null != intent.getExtras()) {
                // The card extras are passed on as they are in 190998.
                uiHandler.sendMessage(uiHandler.obtainMessage(190998, intent.getExtras()));
                break;
            }
            Logger.info(logTag, "error. the data is null in onActivityResult of case FusionCode.VCARD_REQUEST.");
            break;
        case REQUEST_LOCATION:
            if (null != intent) {
                // A result with cancel set to true changes nothing. Otherwise the position and
                // address are stored and 190999 is posted.
                if (!intent.getBooleanExtra("cancel", false)) {
                    latitude = intent.getDoubleExtra("latitude", 0.0);
                    longitude = intent.getDoubleExtra("longitude", 0.0);
                    locationAddress = intent.getStringExtra("locationAddress");
                    uiHandler.sendEmptyMessage(190999);
                }
                break;
            }
            Toast.makeText(this, this.getResources().getString(R.string.location_null), Toast.LENGTH_SHORT).show();
            break;
        case REQUEST_CLOSE:
            finish();
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /** Handles the voice record button and taps on the chat body. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean eventUsed = false;

        final int id = view.getId();
        final int eventAction = event.getAction();
        if (id == R.id.speakAndTextChat) {
            switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                if (CommonUtil.isExternalStorageMounted()) {
                    lastBodyTouchTime = System.currentTimeMillis();
                    // Recording starts only when 1000 ms have passed since the menu tap and since
                    // the last recording start. Otherwise the press returns false.
                    if (lastBodyTouchTime - lastMenuClickTime >= 1000L
                            && System.currentTimeMillis() - lastTouchTime >= 1000L) {
                        lastTouchTime = System.currentTimeMillis();
                        // A playing voice message is stopped so recording does not overlap
                        // playback.
                        if (null != GlobalState.mediaPlayer && GlobalState.mediaPlayer.isPlaying()) {
                            VoicePlayer.getInstance(this).stop();
                        }
                        speakAndTextLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_voice_on));
                        CommonUtil.createDirectory(AppConstants.voiceDir);
                        paused = false;
                        voiceRecording = true;
                        // voicePath is cleared so the release can tell whether any file was
                        // written.
                        voicePath = null;
                        new VoiceRecordThread(this).start();
                        break;
                    }
                    return eventUsed;
                }
                Toast.makeText(this, R.string.chat_vol_nosdcard, Toast.LENGTH_SHORT).show();
                break;
            case MotionEvent.ACTION_UP:
                if (CommonUtil.isExternalStorageMounted()) {
                    // On release the voice button look is restored, whether or not a recording
                    // started.
                    speakAndTextLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_voice));
                    speakAndTextLayout.setVisibility(View.VISIBLE);
                    chatBodyInput.setVisibility(View.GONE);
                    enterSendButton.setVisibility(View.VISIBLE);
                    // A release before any file was written, while voiceRecording is still set, calls
                    // delayedInit and shows a toast.
                    if (voicePath == null && voiceRecording) {
                        voiceRecording = false;
                        delayedInit();
                        Toast.makeText(GlobalState.currentActivity, "\u89e6\u6478\u65f6\u95f4\u8fc7\u77ed",
                                Toast.LENGTH_SHORT).show();
                    }
                    // voiceRecording is cleared on every release.
                    voiceRecording = false;
                }
                break;
            default:
                break;
            }
            // The voice button consumes its events, except a press rejected by the debounce. For
            // the chat body false is returned, so the input still handles the touch after the
            // keyboard is shown.
            eventUsed = true;
        } else if (id == R.id.chat_body) {
            switch (eventAction) {
            case MotionEvent.ACTION_UP:
                toggleInputMethod(true, false);
                break;
            default:
                break;
            }
        }
        return eventUsed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds two items: id 1 enters the delete mode and id 2 asks to clear the chat.
        // onOptionsItemSelected handles both.
        menu.clear();
        menu.add(0, 1, 0, getString(R.string.chat_menu_delete_msg)).setIcon(R.drawable.icon_empty_menu);
        menu.add(0, 2, 1, getString(R.string.chat_clear_content)).setIcon(R.drawable.icon_empty_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            deleteMsgBottomLayout.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            deleteMsgTopLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.GONE);
            // selectMode changes how createMessageView binds rows. The delete button stays
            // disabled until a row is selected.
            selectMode = true;
            deleteMsgButton.setOnClickListener(this);
            deleteMsgButton.setEnabled(false);
            chatListView.setDividerHeight(2);
            break;
        case 2: {
            SolnoraDialogBuilder builder = new SolnoraDialogBuilder(this);
            builder.setMessage(getString(R.string.chat_clear_text));
            builder.setTitle(getString(R.string.dialog_title));
            // The chat is cleared only through ClearChatConfirmListener, after the user confirms.
            builder.setPositiveButton(getString(R.string.business_ok), new ClearChatConfirmListener(this));
            builder.setNegativeButton(getString(R.string.business_cancel), new DismissDialogClickListener(this));
            builder.create().show();
            break;
        }
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back key first leaves selectMode, then closes the function panel, and only after that
     * leaves the chat.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (selectMode && keyCode == KeyEvent.KEYCODE_BACK) {
            // leave the delete mode
            bottomMenuLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            deleteMsgTopLayout.setVisibility(View.GONE);
            selectMode = false;
            chatListView.setDividerHeight(0);
            selectedByDate.clear();
            selectedByUri.clear();
            deleteMsgChooseNumber.setText("0");
            deleteMsgChooseNumber.setTextColor(getResources().getColor(R.color.delete_statr_color));
            // The adapter is recreated if it was collected, then redrawn so the selection
            // highlights go away.
            ensureAdapter();
            ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
            handled = true;
        } else {
            Logger.info(logTag, "on key down ~~~~~");
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (chooseFunctionView != null && chooseFunctionView.getVisibility() == View.VISIBLE) {
                    chooseFunctionView.setVisibility(View.GONE);
                    inputMethodButton.setVisibility(View.GONE);
                    inputMethodButton.setOnClickListener(null);
                    menuButton.setVisibility(View.VISIBLE);
                    menuButton.setOnClickListener(this);
                    updateBottomBar(false);
                    selectButtonLayout.setVisibility(View.VISIBLE);
                    handled = true;
                } else {
                    // Leaving stops avatar updates and clears the open chat in GlobalState. With
                    // other chats open the superclass handles the key; otherwise the screen
                    // finishes.
                    AvatarCache.getInstance(getApplicationContext()).removeListener(this);
                    onBeforeExit();
                    GlobalState.currentChatType = 0;
                    GlobalState.currentChatId = null;
                    if (GlobalState.openChats != null && GlobalState.openChats.size() != 0) {
                        super.onKeyDown(keyCode, event);
                    } else {
                        finish();
                    }
                    handled = true;
                }
            } else {
                // A long press on the menu key is consumed. Other keys go to the superclass.
                handled = KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress() ? true : super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /** Shows the remaining characters and the number of sms parts of the input. */
    public final void updateCharCount(String inputBody) {
        int bodyLength = inputBody.length();
        // A string whose byte count equals its length in the default charset counts as single-byte
        // and gets 160 per part. Any wider character gives 70.
        int sizeLimit = inputBody.getBytes().length == inputBody.length() ? gsmSmsLimit : unicodeSmsLimit;
        // While saveToDatabase is set, see checkSolnoraRecipients, the counter shows the length
        // out of 200 from 180 characters on, for example "185/200".
        if (saveToDatabase) {
            if (bodyLength >= 180) {
                String count = new StringBuilder(String.valueOf(bodyLength)).append("/200").toString();
                textNumCountView.setText(count);
                textNumCountView.setVisibility(View.VISIBLE);
            } else {
                textNumCountView.setVisibility(View.GONE);
            }
        } else if (sizeLimit == unicodeSmsLimit) {
            // The unicode counter appears from 60 characters on.
            if (bodyLength >= 60) {
                // Integer division already floors. Example: 75 characters give (75 - 1) / 70 + 1 = 2
                // parts and show "65 / 2", the characters left in the second part.
                int messageCount = (int) Math.floor((bodyLength - 1) / unicodeSmsLimit) + 1;
                String count2 =
                        new StringBuilder(String.valueOf(messageCount * unicodeSmsLimit - bodyLength))
                                .append(" / ").append(messageCount).toString();
                textNumCountView.setText(count2);
                textNumCountView.setVisibility(View.VISIBLE);
            } else {
                textNumCountView.setVisibility(View.GONE);
            }
        } else if (bodyLength >= 140) {
            // Example: 170 characters give (170 - 1) / 160 + 1 = 2 parts and show "150 / 2". Below 140
            // characters the counter stays hidden.
            int messageCount = (int) Math.floor((bodyLength - 1) / gsmSmsLimit) + 1;
            String count2 =
                    new StringBuilder(String.valueOf(messageCount * gsmSmsLimit - bodyLength))
                            .append(" / ").append(messageCount).toString();
            textNumCountView.setText(count2);
            textNumCountView.setVisibility(View.VISIBLE);
        } else {
            textNumCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the group head from the current recipients whenever the avatar cache reports a
     * change.
     */
    @Override
    public final void onAvatarChanged() {
        setGroupHeadImages(null, recipients);
    }

    /**
     * The adapter sits behind a SoftReference that the garbage collector may clear. A missing or
     * cleared one is recreated over the same messageList and attached to the list. Call this
     * before each adapterRef.get().
     */
    final void ensureAdapter() {
        if (null == adapterRef) {
            adapterRef = new SoftReference(new ChatMessageAdapter(this, this, messageList));
            attachAdapter();
        } else if (null == adapterRef.get()) {
            adapterRef.clear();
            adapterRef = new SoftReference(new ChatMessageAdapter(this, this, messageList));
            attachAdapter();
        }
    }

    // a new adapter must also reach the list, or the list keeps showing the old one
    private void attachAdapter() {
        if (chatListView != null) {
            chatListView.setAdapter((ChatMessageAdapter) adapterRef.get());
        }
    }

    // true when the user was online within the configured number of days
    private boolean isUserOffline(long val) {
        // Example: with user_offline_days at 7, a last time 3 days ago gives 7 > 3, which is true;
        // 7 days ago gives false.
        long daysSince = CommonUtil.getDaysSince(val);
        return getResources().getInteger(R.integer.user_offline_days) > daysSince;
    }

    /**
     * Exactly one of the menu button and the input method button is shown and clickable: the input
     * method button while the function panel is visible, the menu button otherwise.
     */
    final void updateMenuState() {
        if (null != chooseFunctionView && chooseFunctionView.getVisibility() == View.VISIBLE) {
            menuButton.setVisibility(View.GONE);
            menuButton.setOnClickListener(null);
            inputMethodButton.setVisibility(View.VISIBLE);
            inputMethodButton.setOnClickListener(this);
        } else {
            inputMethodButton.setVisibility(View.GONE);
            inputMethodButton.setOnClickListener(null);
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(this);
        }
    }

    /**
     * A tap on the view opens the video through VideoOpenClickListener.
     */
    private void bindItemClick(View view, MessageItem item) {
        view.setOnClickListener(new VideoOpenClickListener(this, item));
    }

    /**
     * menuType goes to MessageLongClickListener. The create methods pass the item's protocol here:
     * 2, 3, 4, 5 or 9.
     */
    private void bindLongClick(View view, MessageItem item, View target, int menuType) {
        target.setOnLongClickListener(new MessageLongClickListener(this, menuType, view, item));
    }

    /**
     * Builds the location row from the json in mi.text, which holds "position" as "lat,lng" and an
     * optional "positionText". A missing position, or one without two parts, gives null and no
     * row. The thumbnail comes from peer, a cached file, a one-time download or loadLocationImage,
     * checked in that order.
     */
    private View createMapView(MessageItem mi) {
        Logger.info(logTag, "in getPosView. and mi.origin = " + mi.origin
                + ", mi.solnoraId = " + mi.solnoraId + ", mi.msgStatus = " + mi.msgStatus + ", mi.id = " + mi.id);
        Logger.info(logTag, "getPosView begin time = " + System.currentTimeMillis());
        View view = LayoutInflater.from(this).inflate(R.layout.chat_map_right_item_single, null, false);
        TextView stateView = (TextView) view.findViewById(R.id.chat_state);
        TextView timeView = (TextView) view.findViewById(R.id.chat_time_text);
        LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.chat_time_layout);
        ImageView mPlatIcon = (ImageView) view.findViewById(R.id.chat_message_type);
        TextView showSHP = (TextView) view.findViewById(R.id.map_right_showshp);
        mPlatIcon.setVisibility(View.GONE);
        timeView.setTextSize(GlobalState.timeTextSize);
        stateView.setTextSize(GlobalState.timeTextSize);

        // Channels 1 and 2 show the sms icon; other channels hide it.
        if (1 != mi.channel && 2 != mi.channel) {
            mPlatIcon.setVisibility(View.GONE);
        } else {
            mPlatIcon.setVisibility(View.VISIBLE);
        }
        if (mi.subtype == 1) {
            timeLayout.setVisibility(View.INVISIBLE);
            ((ProgressBar) view.findViewById(R.id.chat_pic_progress)).setVisibility(View.VISIBLE);
        } else if (mi.subtype == 2) {
            if (!isSameChatSegment(mi, previousItem)) {
                timeLayout.setVisibility(View.INVISIBLE);
            } else {
                stateView.setText(R.string.chat_body_sended);
                timeLayout.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.VISIBLE);
            }
        } else if (mi.subtype == 5) {
            timeLayout.setVisibility(View.INVISIBLE);
            ImageAlternateButton detailBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_detail_btn);
            detailBtn.setVisibility(View.VISIBLE);
            detailBtn.setOnClickListener(new NotSelectingRetryListener(this, mi));
        } else if (mi.subtype == 3) {
            timeLayout.setVisibility(View.INVISIBLE);
            ImageAlternateButton detailsBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_repeat_btn);
            detailsBtn.setVisibility(View.VISIBLE);
            detailsBtn.setOnClickListener(new HideButtonAndDismissListener(this, detailsBtn, mi));
        } else if (mi.subtype == 4) {
            timeLayout.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(R.string.chat_detail_waitting);
        }
        if (mi.channel > 0) {
            if (selectedByUri.containsKey(mi.uri)) {
                showSHP.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
            }
        } else if (selectedByDate.containsKey(mi.dateMillis)) {
            showSHP.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
        }

        ImageView picture = (ImageView) view.findViewById(R.id.chat_body_pic);
        ((TextView) view.findViewById(R.id.chat_time_text)).setText(CommonUtil.formatTimeOfDay(mi.dateMillis));
        TextView postxt = (TextView) view.findViewById(R.id.chat_map_txt);
        String posValue;
        String posTxt;
        // A parse error clears the label. The position stays null unless it was read before the
        // error.
        if (null != mi.text && mi.text.length() > 0) {
            posValue = null;
            try {
                ExtraJson extraJson = new ExtraJson(mi.text);
                if (extraJson.has("position") && !extraJson.isNull("position")) {
                    posValue = extraJson.getString("position");
                } else {
                    posValue = null;
                }
                if (extraJson.has("positionText") && !extraJson.isNull("positionText")) {
                    posTxt = extraJson.getString("positionText");
                } else {
                    posTxt = null;
                }
            } catch (NetException e) {
                e.printStackTrace();
                posTxt = null;
            }
        } else {
            posTxt = null;
            posValue = null;
        }
        if (posValue == null) {
            view = null;
        } else {
            String[] loorString = posValue.split(",");
            if (null != loorString && 2 <= loorString.length) {
                RelativeLayout pic_progresslayout =
                        (RelativeLayout) view.findViewById(R.id.chat_pic_progress_layout);
                // A thumbnail already stored in peer is used directly, at size 280.
                if (null != mi.peer && new File(mi.peer).exists()) {
                    Bitmap bitmap = CommonUtil.loadScaledBitmap(mi.peer, 280);
                    picture.setBackgroundDrawable(new BitmapDrawable(bitmap));
                } else {
                    String thumbPath = CommonUtil.getCachedAvatarPath(loorString[0], loorString[1]);
                    // With no cached file, and with text, storage and a connection, the thumbnail
                    // is downloaded once. downloadStatus goes to 1 before the request; -1 or -2
                    // from downloadFile sets it back to 0, so a later bind tries again.
                    if ("".equals(thumbPath) && CommonUtil.hasMessageText(mi)
                            && CommonUtil.isExternalStorageMounted()
                            && XmppConnectionManager.getInstance().isConnected()) {
                        // download the map thumbnail from the server
                        if (mi.downloadStatus == 0) {
                            CommonUtil.createDirectory(AppConstants.mapDir);
                            pic_progresslayout.setVisibility(View.VISIBLE);
                            Logger.info("downloadFile", "begin downloadFile~~ item.cid=" + mi.cid);
                            mi.downloadStatus = 1;
                            mi.downloadType = 7;
                            int rtn = SingleChatManager.getInstance().downloadFile(mi);
                            if (-2 == rtn || -1 == rtn) {
                                mi.downloadStatus = 0;
                            }
                        }
                    } else if (!CommonUtil.isExternalStorageMounted()) {
                        picture.setBackgroundResource(R.drawable.icon_talk_map);
                    } else if (CommonUtil.hasMessageText(mi) && "".equals(thumbPath)) {
                        XmppConnectionManager.getInstance().isConnected();
                    } else {
                        Logger.info("cbrown", "getMapThumb from google");
                        pic_progresslayout.setVisibility(View.VISIBLE);
                        Logger.info(logTag,
                                "in getPosView before calling getMapThumb. and mi.origin = " + mi.origin
                                        + ", mi.solnoraId = " + mi.solnoraId + ", mi.msgStatus = " + mi.msgStatus
                                        + ", mi.id = " + mi.id);
                        loadLocationImage(view, mi, this);
                    }
                }
                // In selectMode a tap toggles selection and refreshes the list. Otherwise a tap
                // opens the location.
                if (selectMode) {
                    picture.setOnClickListener(new ToggleSelectRefreshListener(this, mi));
                } else if (posValue != null) {
                    picture.setOnClickListener(new MapLocationClickListener(this, loorString, posValue, mi));
                }
                // A non-empty positionText is shown. When the key is in the text but gave nothing,
                // the coordinates are shown instead, for example "39.9,116.4" as "39.9N,116.4E".
                // Without the key, a PositionTextLoader fetches the label.
                if (null != posTxt && 0 < posTxt.length()) {
                    postxt.setText(posTxt);
                } else if (null != mi.text && -1 < mi.text.indexOf("positionText")) {
                    String name = posValue.replace(",", "N,");
                    postxt.setText(new StringBuilder(String.valueOf(name)).append("E").toString());
                } else if (null != mi.text && -1 == mi.text.indexOf("positionText")) {
                    new PositionTextLoader(this, mi).start();
                }
                if (!selectMode) {
                    bindLongClick(view, mi, picture, 3);
                    bindLongClick(view, mi, postxt, 3);
                }
                view.setTag(Integer.valueOf(mi.id));
                Logger.info(logTag, "getPosView end  time = " + System.currentTimeMillis());
            } else {
                Logger.info(logTag, "sendPositionMsg error, the param of postion is error.");
                view = null;
            }
        }
        return view;
    }

    /**
     * Builds the voice row. The bubble follows the channel and the state line the subtype. The
     * duration comes from mi.folder or is read from the file, and the playback animation shows
     * when playingHolder holds this item.
     */
    private View createRecordView(MessageItem mi) {
        Logger.info(logTag, "getRecordView begin time = " + System.currentTimeMillis());
        LinearLayout bodyLayout = null;
        View view = LayoutInflater.from(this).inflate(R.layout.chat_record_right_item, null, false);
        LinearLayout msgRecord = (LinearLayout) view.findViewById(R.id.chat_record_body_layout);
        msgRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_right_dialog_box));
        setScaledPadding(msgRecord, 15, 5, 22, 5);
        TextView stateView = (TextView) view.findViewById(R.id.chat_state);
        TextView timeView = (TextView) view.findViewById(R.id.chat_time_text);
        LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.chat_time_layout);

        timeView.setTextSize(GlobalState.timeTextSize);
        stateView.setTextSize(GlobalState.timeTextSize);

        // Channels 1 and 2 use the sms bubble; other channels use the chat-service bubble.
        if (1 != mi.channel && 2 != mi.channel) {
            msgRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_right_dialog_box));
        } else {
            msgRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_sms_right_dialog_box));
        }

        if (mi.subtype == 1) {
            timeLayout.setVisibility(View.INVISIBLE);
            ((ProgressBar) view.findViewById(R.id.chat_pic_progress)).setVisibility(View.VISIBLE);
        } else if (mi.subtype == 2) {
            if (!isSameChatSegment(mi, previousItem)) {
                timeLayout.setVisibility(View.INVISIBLE);
            } else {
                stateView.setText(R.string.chat_body_sended);
                timeLayout.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.VISIBLE);
            }
        } else if (mi.subtype == 5) {
            timeLayout.setVisibility(View.INVISIBLE);
            ImageAlternateButton detailsBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_detail_btn);
            detailsBtn.setVisibility(View.VISIBLE);
            detailsBtn.setOnClickListener(new MessageDeleteClickListener(this, mi));
        } else if (mi.subtype == 3) {
            timeLayout.setVisibility(View.INVISIBLE);
            ImageAlternateButton detailsBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_repeat_btn);
            detailsBtn.setVisibility(View.VISIBLE);
            detailsBtn.setOnClickListener(new ImageButtonDismissListener(this, detailsBtn, mi));
        } else if (mi.subtype == 4) {
            timeLayout.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(R.string.chat_detail_waitting);
            msgRecord.setBackgroundResource(R.drawable.chat_right_dialog_box_waiting);
            setScaledPadding(msgRecord, 15, 5, 22, 5);
        }
        if (view != null) {
            bodyLayout = (LinearLayout) view.findViewById(R.id.chat_record_body_layout);
        }

        ImageView voiceProgressbar = (ImageView) view.findViewById(R.id.chat_body_progress);
        ImageView voiceIcon = (ImageView) view.findViewById(R.id.chat_body_pic);
        ((TextView) view.findViewById(R.id.chat_time_text)).setText(CommonUtil.formatTimeOfDay(mi.dateMillis));
        ImageView isNoSdCard = (ImageView) view.findViewById(R.id.chat_record_nosdcard);
        TextView voiceTime = (TextView) view.findViewById(R.id.chat_record_time_txt);
        VoicePlayClickListener voicePlayClickListener = new VoicePlayClickListener(this, mi);
        if (null != mi.text && new File(mi.text).exists()) {
            if (null != mi.folder) {
                voiceTime.setText(mi.folder);
            } else {
                // read the duration from the file when it is not known yet
                MediaPlayer mediaPlayer = new MediaPlayer();
                FileInputStream voiceStream = null;
                try {
                    // Paths under /data are opened here and passed as a file descriptor. Other
                    // paths are passed by name.
                    if (mi.text.substring(0, 5).equals("/data")) {
                        voiceStream = new FileInputStream(new File(mi.text));
                        mediaPlayer.setDataSource(voiceStream.getFD());
                    } else {
                        mediaPlayer.setDataSource(mi.text);
                    }
                    mediaPlayer.prepare();
                    int duration = mediaPlayer.getDuration();
                    // Example: 75000 ms gives 1 minute and 15 seconds, each formatted by
                    // padTwoDigits. The result is stored with updateMultimediaInfo, so later binds
                    // skip the player.
                    mi.folder =
                            new StringBuilder(String.valueOf(CommonUtil.padTwoDigits(duration / 1000 / 60)))
                                    .append(":").append(CommonUtil.padTwoDigits(duration / 1000 % 60)).toString();
                    BroadcastChatManager.getInstance(getApplicationContext()).updateMultimediaInfo(mi.origin, mi);
                    voiceTime.setText(mi.folder);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The player is released and the stream closed even after an error.
                    mediaPlayer.release();
                    if (voiceStream != null) {
                        try {
                            voiceStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // While this item plays, the time text shows playingHolder's message address and the
            // frame follows msgStatus % 3. For example, msgStatus 4 shows the second frame.
            if (null != playingHolder.message && mi.playing && playingHolder.message.id == mi.id) {
                voiceTime.setText(playingHolder.message.address);
                voiceIcon.setVisibility(View.GONE);
                voiceProgressbar.setVisibility(View.VISIBLE);
                if (playingHolder.msgStatus % 3 == 0) {
                    voiceProgressbar.setImageDrawable(getResources().getDrawable(R.drawable.icon_listeneing_1));
                } else if (playingHolder.msgStatus % 3 == 1) {
                    voiceProgressbar.setImageDrawable(getResources().getDrawable(R.drawable.icon_listeneing_2));
                } else {
                    voiceProgressbar.setImageDrawable(getResources().getDrawable(R.drawable.icon_listeneing_3));
                }
            } else {
                voiceTime.setText(mi.folder);
                voiceIcon.setVisibility(View.VISIBLE);
                voiceProgressbar.setVisibility(View.GONE);
            }
        }

        // Without storage the voice controls are hidden and the no-sd-card icon shows.
        if (!CommonUtil.isExternalStorageMounted()) {
            isNoSdCard.setVisibility(View.VISIBLE);
            voiceIcon.setVisibility(View.GONE);
            voiceProgressbar.setVisibility(View.GONE);
            voiceTime.setVisibility(View.GONE);
        }
        bodyLayout.setOnClickListener(voicePlayClickListener);
        if (!selectMode) {
            bindLongClick(view, mi, bodyLayout, 5);
        }
        view.setTag(Integer.valueOf(mi.id));
        Logger.info(logTag, "getRecordView end  time = " + System.currentTimeMillis());
        return view;
    }

    /**
     * Builds the video row. A thumbnail image shows when peer exists and storage is mounted;
     * otherwise a plain frame opens the video on tap. The duration is read from mi.text when
     * folder is empty, and is not stored.
     */
    private View createVideoView(MessageItem mi) {
        LayoutInflater.from(this).inflate(R.layout.chat_video_right_item, null, false)
                .findViewById(R.id.chat_message_type);
        View view = LayoutInflater.from(this).inflate(R.layout.chat_video_right_item, null, false);
        RelativeLayout notImageLayout = (RelativeLayout) view.findViewById(R.id.chat_video_notImage_layout);
        RelativeLayout imageLayout = (RelativeLayout) view.findViewById(R.id.chat_video_image_layout);
        ImageView mPlatIcon = (ImageView) view.findViewById(R.id.chat_message_type);
        // The row starts with the plain frame and swaps to the image layout below when a thumbnail
        // file exists and storage is mounted.
        imageLayout.setVisibility(View.GONE);
        notImageLayout.setVisibility(View.VISIBLE);
        if (mi.channel == 0) {
            mPlatIcon.setVisibility(View.GONE);
            notImageLayout.setBackgroundResource(R.drawable.chat_right_dialog_box);
        } else {
            mPlatIcon.setVisibility(View.VISIBLE);
            notImageLayout.setBackgroundResource(R.drawable.chat_sms_right_dialog_box);
        }

        if (mi.peer != null && new File(mi.peer).exists() && CommonUtil.isExternalStorageMounted()) {
            imageLayout.setVisibility(View.VISIBLE);
            notImageLayout.setVisibility(View.GONE);
        } else {
            bindItemClick(notImageLayout, mi);
        }

        TextView stateView = (TextView) view.findViewById(R.id.chat_state);
        TextView timeView = (TextView) view.findViewById(R.id.chat_time_text);
        LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.chat_time_layout);
        TextView videoTime = (TextView) view.findViewById(R.id.video_time);
        TextView picDM = (TextView) view.findViewById(R.id.chat_thumbnail_shadow);
        LinearLayout bottomImageLayout = (LinearLayout) view.findViewById(R.id.chat_pic_bottom_image_layout);

        timeView.setTextSize(GlobalState.timeTextSize);
        stateView.setTextSize(GlobalState.timeTextSize);
        // A failed read leaves folder null, so the time text stays empty and the read is tried
        // again on the next bind.
        if (mi.folder == null) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(mi.text);
                mediaPlayer.prepare();
                int duration = mediaPlayer.getDuration();
                mi.folder =
                        new StringBuilder(String.valueOf(CommonUtil.padTwoDigits(duration / 1000 / 60)))
                                .append(":").append(CommonUtil.padTwoDigits(duration / 1000 % 60)).toString();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
        }
        videoTime.setText(mi.folder);
        bottomImageLayout.setOnClickListener(new EmptyClickListener(this));
        if (mi.subtype == 1) {
            stateView.setText(R.string.chat_detail_sending);
            timeLayout.setVisibility(View.INVISIBLE);
            ((ProgressBar) view.findViewById(R.id.chat_pic_progress)).setVisibility(View.VISIBLE);
            bottomImageLayout.setVisibility(View.GONE);
        } else if (mi.subtype == 2) {
            Logger.info("asmith", "FusionCode.SENDED");
            if (!isSameChatSegment(mi, previousItem)) {
                timeLayout.setVisibility(View.INVISIBLE);
            } else {
                stateView.setText(R.string.chat_body_sended);
                timeLayout.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.VISIBLE);
            }
        } else if (mi.subtype == 5) {
            timeLayout.setVisibility(View.INVISIBLE);
            ImageAlternateButton detailsBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_detail_btn);
            detailsBtn.setVisibility(View.VISIBLE);
            detailsBtn.setOnClickListener(new MessageRetryClickListener(this, mi));
        } else if (mi.subtype == 3) {
            stateView.setText(R.string.chat_detail_waitting);
            timeLayout.setVisibility(View.INVISIBLE);
            ImageAlternateButton detailsBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_repeat_btn);
            detailsBtn.setVisibility(View.VISIBLE);
            detailsBtn.setOnClickListener(new ImageButtonHideListener(this, detailsBtn, mi));
        } else if (mi.subtype == 4) {
            timeLayout.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(R.string.chat_detail_waitting);
        }

        TextView dateText = (TextView) view.findViewById(R.id.chat_time_text);
        dateText.setText(CommonUtil.formatTimeOfDay(mi.dateMillis));
        // The date shows only while saveToDatabase is false.
        if (!saveToDatabase) {
            dateText.setVisibility(View.VISIBLE);
        }
        ImageView picture = (ImageView) view.findViewById(R.id.chat_body_video);
        Bitmap bitmap;
        if (null != mi.peer && new File(mi.peer).exists()) {
            bitmap = CommonUtil.loadScaledBitmap(mi.peer, GlobalState.thumbnailSize);
        } else {
            bitmap = null;
        }
        // Without a thumbnail the default play icon is shown.
        picture.setImageBitmap(null == bitmap ? getBitmapResource(getResources(),
                R.drawable.attachment_default_play_min) : bitmap);

        bindItemClick(picDM, mi);
        if (!selectMode) {
            bindLongClick(view, mi, picDM, 9);
        }
        if (mi.channel > 0) {
            if (selectedByUri.containsKey(mi.uri)) {
                picDM.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
            }
        } else if (selectedByDate.containsKey(mi.dateMillis)) {
            picDM.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
        }
        view.setTag(Integer.valueOf(mi.id));
        return view;
    }

    /**
     * Builds the contact card row from the json in mi.text, which holds "name" and "phones". The
     * name, the icon and the whole card each get a click listener that carries the name and the
     * numbers.
     */
    private View createVCardView(MessageItem mi) {
        Logger.info(logTag, "getVCardView begin time = " + System.currentTimeMillis());
        View view = LayoutInflater.from(this).inflate(R.layout.chat_card_right_item, null, false);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.chat_card_content_layout);
        contentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_right_dialog_box));
        setScaledPadding(contentLayout, 5, 7, 10, 7);

        TextView stateView = (TextView) view.findViewById(R.id.chat_state);
        TextView timeView = (TextView) view.findViewById(R.id.chat_time_text);
        LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.chat_time_layout);

        timeView.setTextSize(GlobalState.timeTextSize);
        stateView.setTextSize(GlobalState.timeTextSize);

        if (1 != mi.channel && 2 != mi.channel) {
            contentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_right_dialog_box));
        } else {
            contentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_sms_right_dialog_box));
        }

        if (mi.subtype == 1) {
            timeLayout.setVisibility(View.INVISIBLE);
            ((ProgressBar) view.findViewById(R.id.chat_pic_progress)).setVisibility(View.VISIBLE);
        } else if (mi.subtype == 2) {
            if (!isSameChatSegment(mi, previousItem)) {
                timeLayout.setVisibility(View.INVISIBLE);
            } else {
                stateView.setText(R.string.chat_body_sended);
                timeLayout.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.VISIBLE);
            }
        } else if (mi.subtype == 5) {
            timeLayout.setVisibility(View.INVISIBLE);
            ImageAlternateButton detailsBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_detail_btn);
            detailsBtn.setVisibility(View.VISIBLE);
            detailsBtn.setOnClickListener(new MessageActionClickListener(this, mi));
        } else if (mi.subtype == 3) {
            timeLayout.setVisibility(View.INVISIBLE);
            ImageAlternateButton detailsBtn =
                    (ImageAlternateButton) view.findViewById(R.id.chat_message_repeat_btn);
            detailsBtn.setVisibility(View.VISIBLE);
            detailsBtn.setOnClickListener(new HideButtonAndCancelListener(this, detailsBtn, mi));
        } else if (mi.subtype == 4) {
            timeLayout.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(R.string.chat_detail_waitting);
            contentLayout.setBackgroundResource(R.drawable.chat_right_dialog_box_waiting);
            setScaledPadding(contentLayout, 5, 7, 10, 7);
        }
        ImageAlternateButton picture = (ImageAlternateButton) view.findViewById(R.id.chat_body_pic);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.chat_card_content_layout);
        ((TextView) view.findViewById(R.id.chat_time_text)).setText(CommonUtil.formatTimeOfDay(mi.dateMillis));
        TextView nameText = (TextView) view.findViewById(R.id.chat_card_name_txt);
        if (null != mi.text) {
            try {
                ExtraJson extraJson = new ExtraJson(mi.text);
                String vCardPhoneNumber;
                if (extraJson.has("phones") && !extraJson.isNull("phones")) {
                    vCardPhoneNumber = extraJson.getString("phones");
                } else {
                    vCardPhoneNumber = null;
                }
                // without a name the first phone number is shown
                String vCardName;
                if (extraJson.has("name") && !extraJson.isNull("name")) {
                    vCardName = extraJson.getString("name");
                } else if (null != vCardPhoneNumber) {
                    // Example: phones "111,222" with no name gives "111". With neither value the
                    // name is empty.
                    if (vCardPhoneNumber.contains(",")) {
                        vCardName = vCardPhoneNumber.split(",")[0];
                    } else {
                        vCardName = vCardPhoneNumber;
                    }
                } else {
                    vCardName = "";
                }
                nameText.setText(vCardName);
                nameText.setOnClickListener(new SelectOrRedownloadClickListener(this, mi, vCardName, vCardPhoneNumber));
                picture.setOnClickListener(new SelectOrRetryClickListener(this, mi, vCardName, vCardPhoneNumber));
                linearLayout.setOnClickListener(new SelectOrResendClickListener(this, mi, vCardName, vCardPhoneNumber));
            } catch (NetException e1) {
                e1.printStackTrace();
            }
        }

        if (!selectMode) {
            bindLongClick(view, mi, picture, 4);
            bindLongClick(view, mi, nameText, 4);
            bindLongClick(view, mi, linearLayout, 4);
        }
        view.setTag(Integer.valueOf(mi.id));
        Logger.info(logTag, "getVCardView end  time = " + System.currentTimeMillis());
        return view;
    }

    // updates the conversation list entry with the last message
    private void updateDraftEntry(String address) {
        int count = 1;
        ContactItem conv = ChatListManager.getInstance(getApplicationContext()).getChatByAddress(address);
        if (null != previousItem) {
            MessageItem previous = previousItem;
            if (null != conv) {
                conv.snippet = previous.text;
                conv.date = new StringBuilder(String.valueOf(previous.dateMillis)).toString();
                conv.flag = 1;
                conv.address = this.broadcastId;
                conv.mediaType = previous.protocol;
                conv.chatType = 2;
                // The subtype maps to the entry status: 1 stays 1, 2 gives 3, 3 and 5 give 5, 4
                // gives 6, and any other value gives 0.
                switch (previous.subtype) {
                case 1:
                    break;
                case 2:
                    count = 3;
                    break;
                case 3:
                case 5:
                    count = 5;
                    break;
                case 4:
                    count = 6;
                    break;
                default:
                    count = 0;
                    break;
                }
                conv.status = count;
                ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                // Slot 5 gets 8801 after each change, as in onDestroy.
                HandlerRegistry.sendEmpty(5, 8801);
            }
        } else if (null == previousItem && null != conv) {
            conv.snippet = null;
            conv.flag = -1;
            conv.mediaType = -1;
            conv.chatType = 2;
            ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
            HandlerRegistry.sendEmpty(5, 8801);
        }
    }

    /**
     * Sends one outbox message by sms or mms to the record's recipients through MessageSender and
     * reports the outcome. A failure sets status 5 and posts 202174 with the packet id in
     * sms.content. A success to many recipients posts the estimated minutes as 92022.
     */
    void sendSmsRecords(OutboxMessage sms, MessageRecord record) {
        getApplicationContext();
        if (null == record || null == record.recipients || record.recipients.size() == 0) {
            return;
        }
        boolean send = false;
        String downloadPath = "http://m.messenger.example/" + CommonUtil.generateRandomString(6);
        Logger.info(logTag, "the download path--->" + downloadPath);
        // Mode 4 turns the card json into "name: phones" text and falls through, to be sent like
        // mode 1. Modes 2, 3, 5 and 9 also get a download address ending in 6 random characters.
        // Any other mode sends nothing.
        switch (sms.mode) {
        case 4:
            sms.sid = buildPhoneCardText(sms.sid);
        case 1:
            send = true;
            break;
        case 2:
        case 3:
        case 5:
        case 9:
            sms.downloadUrl = downloadPath;
            send = true;
            break;
        default:
            break;
        }
        if (send) {
            // -2, 1 and 2 are failures; the log names 1 and 2 as no sim or no signal. Any other
            // result counts as sent.
            int res = MessageSender.getInstance().sendSmsMessage(sms, record);
            if (-2 == res) {
                Logger.error(logTag, "send sms fail because of BAD_REQUEST");
                sms.status = 5;
                BroadcastChatManager.getInstance(getApplicationContext()).updateMessageSummary(sms.status,
                        sms.content);
                uiHandler.sendMessage(uiHandler.obtainMessage(202174, sms.content));
            } else if (1 != res && 2 != res) {
                // estimate the sending time for many recipients
                if (null != record && null != record.recipients && record.recipients.size() >= recipientToastThreshold) {
                    // Example: 100 recipients, 2 parts, a coefficient of 0.5 and 3000 ms per sms
                    // give 100 × (1 + 1 × 0.5) × 3000 / 60000 = 7.5, rounded to 8 minutes.
                    int recipientCount = record.recipients.size();
                    int smsPageCount = SmsSender.getInstance().countParts(sms.sid);
                    String evaTimeStr = new StringBuilder(String.valueOf(Math.round(recipientCount
                            * ((1.0 + (smsPageCount - 1) * longSmsCoefficient.doubleValue()) * delayPerSms) / 60000.0)))
                            .toString();
                    uiHandler.sendMessage(uiHandler.obtainMessage(92022, evaTimeStr));
                }
            } else {
                Logger.info(logTag, "send sms fail because of NO_SIM or NO_SMS_SIGNAL");
                sms.status = 5;
                BroadcastChatManager.getInstance(getApplicationContext()).updateMessageSummary(sms.status,
                        sms.content);
                uiHandler.sendMessage(uiHandler.obtainMessage(202174, sms.content));
            }
        }
    }

    /**
     * Sends through SingleChatManager and stores the outcome as the subtype: 1 normally, 6 for -1
     * and 5 for -2. Posting 202174 with the packet id then refreshes the row.
     */
    void sendSolnoraMessage(MessageItem mi) {
        if (null == mi) {
            Logger.info(logTag, "the param for sendSolnoraMessage is null. there may be something wrong.");
            return;
        }
        int returnCode = SingleChatManager.getInstance().sendMessage(mi);
        mi.subtype = 1;
        if (-1 == returnCode) {
            mi.subtype = 6;
        } else if (-2 == returnCode) {
            Logger.info(logTag, "the param for sendSolnoraMessage is null. there may be something wrong.");
            mi.subtype = 5;
        }
        BroadcastChatManager.getInstance(getApplicationContext()).updateMessageContent(mi.subtype, mi.origin);
        uiHandler.sendMessage(uiHandler.obtainMessage(202174, mi.origin));
    }

    /**
     * Only starting the thread is synchronized. The send itself runs on SendSmsThread.
     */
    private synchronized void startSmsSend(ArrayList smsList, OutboxMessage sms) {
        new SendSmsThread(this, sms, smsList).start();
    }

    /**
     * Stores one row per phone under broadcastId and item.dateMillis. Returns a record with one
     * RecipientItem per phone whose searchKey is CONTENT_URI/origin/id, for example ".../p1/7" for
     * packet p1 and row 7. A row id of -1 leaves searchKey unset, and null or empty recipients
     * give null.
     */
    MessageRecord buildMessageRecord(ArrayList recipients, MessageItem item) {
        if (recipients != null && recipients.size() > 0) {
            MessageRecord history = new MessageRecord();
            history.recipients = new ArrayList();
            for (String phone : (ArrayList<String>) recipients) {
                RecipientItem rec = new RecipientItem();
                rec.number = phone;
                int id = BroadcastChatManager.getInstance(getApplicationContext()).saveMessage(broadcastId, item.dateMillis,
                        phone);
                Logger.info(logTag, "the id is " + id);
                if (-1 != id) {
                    rec.searchKey = Uri.parse(new StringBuilder(String.valueOf(BroadcastChatContract.CONTENT_URI.toString()))
                            .append("/").append(item.origin).append("/").append(id).toString()).toString();
                    Logger.info(logTag, "the uri is " + rec.searchKey);
                }
                history.recipients.add(rec);
            }
            return history;
        }
        return null;
    }

    /**
     * Works like buildMessageRecord, but keys the rows by sms.createdAt and uses sms.content in
     * the searchKey.
     */
    MessageRecord buildRecipientRecord(ArrayList recipients, OutboxMessage sms) {
        if (recipients != null && recipients.size() > 0) {
            MessageRecord history = new MessageRecord();
            history.recipients = new ArrayList();
            for (String phone : (ArrayList<String>) recipients) {
                RecipientItem rec = new RecipientItem();
                rec.number = phone;
                int id = BroadcastChatManager.getInstance(getApplicationContext()).saveMessage(broadcastId, sms.createdAt,
                        phone);
                Logger.info(logTag, "the id is " + id);
                if (-1 != id) {
                    rec.searchKey = Uri.parse(new StringBuilder(String.valueOf(BroadcastChatContract.CONTENT_URI.toString()))
                            .append("/").append(sms.content).append("/").append(id).toString()).toString();
                    Logger.info(logTag, "the uri is " + rec.searchKey);
                }
                history.recipients.add(rec);
            }
            return history;
        }
        return null;
    }

    /**
     * Marks an item for sending by sms (channel 1) or mms (channel 2) and refreshes its row. It
     * then stores recipient rows and hands the outbox to sendSmsRecords.
     */
    private void sendAttachmentMessage(ArrayList smsList, OutboxMessage sms, MessageItem item) {
        String downloadPath = "http://m.messenger.example/" + CommonUtil.generateRandomString(6);
        item.downloadUrl = downloadPath;
        // Channel 1 adds the item's recipient, builds the uri from the sms prefix and smsId, and
        // raises the message's priority. Channel 2 sets the mms row to status 4 and builds the uri
        // from the mms prefix.
        if (item.channel == 1) {
            smsList.add(item.recipient);
            item.subtype = 6;
            item.uri = new StringBuilder(String.valueOf(GlobalState.smsUriPrefix)).append(item.smsId).toString();
            item.sourceUri = new StringBuilder(String.valueOf(GlobalState.smsUriPrefix)).append(item.smsId).toString();
            sms.sendType = 1;
            sms.uri = item.uri;
            sms.downloadUrl = downloadPath;
            SmsFacade.getInstance(getApplicationContext());
            SmsFacade.setPriority(item.smsId);
        } else if (item.channel == 2) {
            sms.sendType = 2;
            Uri uri = Uri.parse(new StringBuilder(String.valueOf(GlobalState.mmsUriPrefix)).append(item.smsId).toString());
            MmsHelper.init(this);
            MmsHelper.updateStatus(uri, 4);
            item.subtype = 6;
            item.uri = new StringBuilder(String.valueOf(GlobalState.mmsUriPrefix)).append(item.smsId).toString();
            item.sourceUri = item.uri;
            item.downloadUrl = downloadPath;
            sms.uri = item.uri;
            sms.downloadUrl = downloadPath;
        }
        ensureAdapter();
        ((ChatMessageAdapter) adapterRef.get()).updateSendStatus(item);
        ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
        MessageRecord history = new MessageRecord();
        // The built record becomes messageRecord. Every recipient's searchKey is then set to the
        // item uri, replacing the row uris built for them.
        history = buildMessageRecord(smsList, item);
        messageRecord = history;
        if (null != history && null != history.recipients) {
            int range = history.recipients.size();
            for (int i = 0; i < range; i++) {
                ((RecipientItem) history.recipients.get(i)).searchKey = item.uri;
            }
        }
        sendSmsRecords(sms, history);
    }

    // formats a vcard json as "name: phones"
    private static String buildPhoneCardText(String json) {
        String phoneCardText = null;
        if (null != json) {
            try {
                ExtraJson extraJson = new ExtraJson(json);
                String vCardPhoneNumber;
                if (extraJson.has("phones") && !extraJson.isNull("phones")) {
                    vCardPhoneNumber = extraJson.getString("phones");
                } else {
                    vCardPhoneNumber = "";
                }
                String vCardName;
                if (extraJson.has("name") && !extraJson.isNull("name")) {
                    vCardName = extraJson.getString("name");
                } else if (null != vCardPhoneNumber) {
                    if (vCardPhoneNumber.contains(",")) {
                        vCardName = vCardPhoneNumber.split(",")[0];
                    } else {
                        vCardName = vCardPhoneNumber;
                    }
                } else {
                    vCardName = "";
                }
                // Example: name "Office" with phones "111,222" gives "Office: 111,222", and no
                // name gives "111: 111,222". With neither value the result is a single space; a
                // parse error gives null.
                phoneCardText = vCardName != null && !vCardName.equals("")
                        || vCardPhoneNumber != null && !vCardPhoneNumber.equals("")
                        ? new StringBuilder(String.valueOf(vCardName)).append(": ").append(vCardPhoneNumber).toString()
                        : " ";
            } catch (NetException e) {
                e.printStackTrace();
            }
        }
        return phoneCardText;
    }

    /**
     * Resends a message. Group chats and chats from the mms database go through
     * sendAttachmentMessage with the item's own status. Other chats reset the stored state, then
     * resend each recipient group by type. 110 is posted after 500 ms.
     */
    void resendMessage(MessageItem mi) {
        if (null == mi) {
            Logger.info(logTag, "the param for reSendMessage is null. there may be something wrong.");
            return;
        }
        Logger.info(logTag, "resend message !!!!!!!!!!!!!");
        mi.subtype = 1;
        ArrayList smsList = new ArrayList();
        new ArrayList();

        if (null != currentChat && currentChat.isGroup || fromMmsDb) {
            // Channel 2 collects each recipient's label as an mms address. Channel 1 only updates
            // status and protocol, because sendAttachmentMessage adds the item's recipient.
            for (int idx = 0; idx < recipientItems.size(); idx++) {
                EmojiItem item = (EmojiItem) recipientItems.get(idx);
                if (mi.channel == 2) {
                    item.status = 1;
                    item.protocol = 2;
                    smsList.add(item.label);
                } else if (mi.channel == 1) {
                    item.status = 1;
                    item.protocol = 1;
                }
            }
            OutboxMessage outbox = new OutboxMessage(mi.msgStatus, 1, mi.protocol, mi.text, mi.dateMillis, null,
                    mi.peer, null, null, null, null);
            outbox.isResend = false;
            outbox.attachmentText = mi.folder;
            sendAttachmentMessage(smsList, outbox, mi);
            return;
        }
        // Other chats reset the stored state first, then split the recipients by type: type 0 goes
        // back over solnora, type 1 over sms.
        BroadcastChatManager.getInstance(appContext).updateMessageContent(1, mi.origin);
        BroadcastChatManager.getInstance(appContext).deleteThread(mi.origin);
        BroadcastChatManager.getInstance(appContext).updateMessageBody(1, mi.origin);
        ensureAdapter();
        ((ChatMessageAdapter) adapterRef.get()).updateMessageStatusById(mi.subtype, mi.origin);
        ArrayList attachList = BroadcastChatManager.getInstance(appContext).getMessagesByType(mi.origin, 1);
        ArrayList textList = BroadcastChatManager.getInstance(appContext).getMessagesByType(mi.origin, 0);
        // Each group is sent only when it is non-empty. The sms group goes as a resend with the
        // packet id as content, which sendSmsRecords reports back with 202174.
        if (null != textList && textList.size() > 0) {
            mi.recipients = textList;
            sendSolnoraMessage(mi);
        }
        if (null != attachList && attachList.size() > 0) {
            OutboxMessage outbox = new OutboxMessage(1, 1, mi.protocol, mi.text, mi.dateMillis, null, null, null, null,
                    null, null);
            outbox.isResend = true;
            outbox.content = mi.origin;
            startSmsSend(attachList, outbox);
        }
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(110), 500L);
    }

    // sends the failed messages of the pending broadcast again
    void sendPendingMessages() {
        if (pendingBroadcastId != null && !"".equals(pendingBroadcastId)) {
            ArrayList solnoraList = new ArrayList();
            ArrayList smsList = new ArrayList();
            ArrayList pending = BroadcastChatManager.getInstance(appContext).getPendingMessages(pendingBroadcastId);
            if (pending != null && pending.size() > 0) {
                for (MessageItem item : (ArrayList<MessageItem>) pending) {
                    if (item != null) {
                        // Only failed items (status 5) are resent: channel 0 by solnoraId, channel
                        // 1 by sms recipient. Other channels are ignored.
                        if (item.direction == 0 && 5 == item.subtype) {
                            solnoraList.add(item.solnoraId);
                            continue;
                        }
                        if (1 == item.direction && 5 == item.subtype) {
                            smsList.add(item.owner);
                        }
                    }
                }
                // The failed rows are set back to sending before resending. The first item supplies the body,
                // media type and time for all of them.
                BroadcastChatManager.getInstance(appContext).removeBroadcast(pendingBroadcastId);
                MessageItem first = (MessageItem) pending.get(0);
                if (solnoraList.size() > 0) {
                    first.recipients = solnoraList;
                    sendSolnoraMessage(first);
                }
                if (smsList.size() > 0) {
                    OutboxMessage outbox = new OutboxMessage(1, 1, first.protocol, first.text, first.dateMillis, null,
                            null, null, null, null, null);
                    outbox.isResend = true;
                    outbox.content = first.origin;
                    new MessageRecord();
                    sendSmsRecords(outbox, buildMessageRecord(smsList, first));
                }
            }
        }
    }

    /**
     * Shows a list dialog for menuType 0 to 4, each with its own items and listener; other types
     * show nothing. The listener receives the item, the view and itemType.
     */
    void showMessageMenu(int menuType, View view, MessageItem item, int itemType) {
        if (item == null) {
            return;
        }
        switch (menuType) {
        case 0:
            new SolnoraDialogBuilder(this).setTitleRes(R.string.chat_text_title)
                    .setItemsList(new String[] {
                            getString(R.string.chat_copy), getString(R.string.chat_forward),
                            getString(R.string.delete_string), getString(R.string.chat_use_sms_resend),
                            getString(R.string.chat_detail)
                    }, new ExtendedDialogListener(this, item, view, itemType)).create().show();
            break;
        case 1:
            new SolnoraDialogBuilder(this).setTitleRes(R.string.chat_text_title)
                    .setItemsList(new String[] {
                            getString(R.string.chat_copy), getString(R.string.chat_forward),
                            getString(R.string.delete_string), getString(R.string.chat_detail)
                    }, new ForwardDialogListener(this, item, view, itemType)).create().show();
            break;
        case 2:
            new SolnoraDialogBuilder(this).setTitleRes(R.string.chat_text_title)
                    .setItemsList(new String[] {
                            getString(R.string.chat_copy), getString(R.string.chat_forward),
                            getString(R.string.delete_string), getString(R.string.chat_use_sms_to_resend)
                    }, new ResendDialogListener(this, item, view, itemType)).show();
            break;
        case 3:
            new SolnoraDialogBuilder(this).setTitleRes(R.string.chat_text_title)
                    .setItemsList(new String[] {
                            getString(R.string.chat_forward), getString(R.string.delete_string),
                            getString(R.string.chat_detail)
                    }, new MessageDialogListener(this, item, view, itemType)).show();
            break;
        case 4:
            new SolnoraDialogBuilder(this).setTitleRes(R.string.chat_text_title)
                    .setItemsList(new String[] {
                            getString(R.string.chat_forward), getString(R.string.delete_string),
                            getString(R.string.chat_use_sms)
                    }, new MessageOptionDialogListener(this, item, view, itemType)).show();
            break;
        default:
            break;
        }
    }

    // action 0 forwards the message, action 1 deletes it
    void handleMenuAction(int action, MessageItem item, View view) {
        switch (action) {
        case 0:
            if (item != null) {
                Bundle bundle = new Bundle();
                // Forward types by protocol: 1 gives 0, 2 gives 2, 3 gives 4, 4 gives 1, 5 gives 3
                // and 9 gives 5. Any other protocol sends only the text and thumbnail.
                switch (item.protocol) {
                case 1:
                    bundle.putInt("forward_type", 0);
                    break;
                case 2:
                    // A picture can be forwarded only with message text on record or its original
                    // file.
                    if (!CommonUtil.hasMessageText(item) && (item.text == null || !new File(item.text).exists())) {
                        Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
                        Logger.info(logTag, "there is no cid and original picture in local. so forward failure.");
                        return;
                    }
                    bundle.putInt("forward_type", 2);
                    bundle.putString("forward_attachment_cid", item.cid);
                    bundle.putString("forward_attachment_url", item.text);
                    bundle.putString("forward_attachment_mediaurl", item.label);
                    bundle.putString("forward_attachment_mediaid", item.subject);
                    break;
                case 3:
                    bundle.putInt("forward_type", 4);
                    bundle.putString("forward_attachment_mediaurl", item.label);
                    bundle.putString("forward_attachment_mediaid", item.subject);
                    break;
                case 4:
                    bundle.putInt("forward_type", 1);
                    break;
                case 5:
                    // A voice message needs a cid or its local file.
                    if (item.cid == null && (item.text == null || !new File(item.text).exists())) {
                        Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
                        Logger.info(logTag, "there is no cid and original voice in local.");
                        return;
                    }
                    bundle.putInt("forward_type", 3);
                    bundle.putString("forward_attachment_cid", item.cid);
                    bundle.putString("forward_attachment_url", item.text);
                    bundle.putString("forward_attachment_mediaurl", item.label);
                    bundle.putString("forward_attachment_mediaid", item.subject);
                    bundle.putString("forward_attachment_text", item.folder);
                    break;
                case 9:
                    // A video needs its local file.
                    if (item.text != null) {
                        if (!new File(item.text).exists()) {
                            Toast.makeText(this, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (item.text == null || item.text.trim().length() < 0) {
                        Logger.info("jdoe", new StringBuilder(String.valueOf(item.text)).toString());
                        Toast.makeText(this, R.string.chat_pic_is_not_exites, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    bundle.putInt("forward_type", 5);
                    bundle.putString("forward_attachment_cid", item.cid);
                    bundle.putString("forward_attachment_url", item.text);
                    bundle.putString("forward_attachment_text", item.folder);
                    bundle.putString("forward_attachment_mediaurl", item.label);
                    bundle.putString("forward_attachment_mediaid", item.subject);
                    break;
                default:
                    break;
                }
                // The text and the thumbnail path go along for every type.
                bundle.putString("forward_text", item.text);
                bundle.putString("forward_attachment_thum_url", item.peer);
                launchActivity(NewMessageActivity.class, bundle, false, 0, false);
            }
            break;
        case 1:
            if (item != null && view != null) {
                if (view != null) {
                    // Only a view tagged by the create methods leads to a channel-specific delete:
                    // by packet for solnora, an sms flag for channel 1 and the mms row for channel
                    // 2.
                    if (view.getTag() != null) {
                        if (item.channel == 0) {
                            BroadcastChatManager.getInstance(appContext).deleteMessage(item.origin);
                        } else if (item.channel == 1) {
                            SmsFacade.getInstance(getApplicationContext());
                            SmsFacade.setFlag(item.smsId);
                        } else if (item.channel == 2) {
                            MmsHelper.init(getApplicationContext());
                            MmsHelper.deleteMms(item.smsId);
                        }
                        // After the removal the latest message is refreshed, so updateDraftEntry
                        // writes the new last item to the chat list.
                        ensureAdapter();
                        if (!((ChatMessageAdapter) adapterRef.get()).removeMessage(item)) {
                            Logger.info(logTag, "remove message error!!!!");
                        } else {
                            ensureAdapter();
                            ((ChatMessageAdapter) adapterRef.get()).refreshLatestMessage();
                            updateDraftEntry(broadcastId);
                            ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
                        }
                    }
                    VMRuntime.getRuntime().gcSoftReferences();
                }
                BroadcastChatManager.getInstance(appContext).deleteMessage(item.origin);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Adds or removes the item in the map that createMessageView reads: by uri for items with a
     * channel and a uri, by dateMillis otherwise. Two items with the same time share one entry.
     */
    void toggleSelection(MessageItem item) {
        if (item != null) {
            if (item.channel > 0 && item.uri != null) {
                if (selectedByUri.containsKey(item.uri)) {
                    selectedByUri.remove(item.uri);
                } else {
                    selectedByUri.put(item.uri, item);
                }
            } else if (selectedByDate.containsKey(item.dateMillis)) {
                selectedByDate.remove(Long.valueOf(item.dateMillis));
            } else {
                selectedByDate.put(item.dateMillis, item);
            }
        }
    }

    /**
     * Saves sms or mms rows for the outbox message by mediaType. Types 1 and 4 save one sms per
     * recipient; 2, 3, 5 and 9 save one mms through createMmsUri and then use messageRecord. Only
     * for a chat from the mms database are the saved rows posted as 202195 and the send started.
     * The chatHandler slot is released whenever the record has recipients.
     */
    void sendBroadcastSms(OutboxMessage sms, MessageRecord record) {
        if (record != null && record.recipients != null && record.recipients.size() != 0) {
            Uri uri = null;
            String downloadPath = "http://m.messenger.example/" + CommonUtil.generateRandomString(6);
            // A separate text part is saved as sms rows first. mediaType 1 then replaces
            // sms.smsUris with the rows for the body.
            if (!TextUtils.isEmpty(sms.smsText)) {
                sms.smsUris = sendSmsUris(sms.smsText, record);
            }
            String[] smsUris;
            switch (sms.mediaType) {
            case 1:
                smsUris = sendSmsUris(sms.body, record);
                sms.smsUris = smsUris;
                sms.sendType = 1;
                break;
            case 2:
                uri = createMmsUri(sms.body, 1, null, null, null);
                sms.uri = uri == null ? null : uri.toString();
                sms.downloadUrl = downloadPath;
                sms.sendType = 2;
                // createMmsUri set the searchKeys on messageRecord, so that record is sent instead
                // of the one passed in.
                record = messageRecord;
                smsUris = null;
                break;
            case 3:
                uri = createMmsUri(sms.thumbnailPath, 4, sms.body, null, null);
                sms.sendType = 2;
                sms.uri = uri == null ? null : uri.toString();
                sms.downloadUrl = downloadPath;
                record = messageRecord;
                smsUris = null;
                break;
            case 4:
                // The card json becomes "name: phones" text and is stored back into sms.body
                // before the rows are saved.
                smsUris = sendSmsUris(sms.body = buildPhoneCardText(sms.body), record);
                sms.sendType = 1;
                break;
            case 5:
                uri = createMmsUri(sms.body, 2, null, null, null);
                sms.downloadUrl = downloadPath;
                sms.uri = uri == null ? null : uri.toString();
                sms.sendType = 2;
                record = messageRecord;
                smsUris = null;
                break;
            case 9:
                sms.downloadUrl = downloadPath;
                // Case 9 copies the video paths into the record and makes it messageRecord before
                // the mms is created. It then falls into default, so smsUris is null.
                record.attachmentText = sms.attachmentText;
                record.thumbnailPath = sms.thumbnailPath;
                record.path = sms.body;
                messageRecord = record;
                uri = createMmsUri(sms.body, 3, null, sms.thumbnailPath, sms.attachmentText);
                sms.uri = uri == null ? null : uri.toString();
                sms.sendType = 2;
            default:
                smsUris = null;
                break;
            }
            if (fromMmsDb) {
                if (smsUris != null) {
                    // Each saved sms is reloaded and posted as a channel 1 item. Otherwise an mms
                    // uri is loaded and posted as a channel 2 item with the outbox's paths and
                    // body.
                    for (String smsUri : smsUris) {
                        SmsFacade.getInstance(getApplicationContext());
                        SmsRecord smsRecord = SmsFacade.loadSms(Uri.parse(smsUri));
                        MessageItem item = new MessageItem(smsRecord);
                        item.uri = smsUri.toString();
                        item.smsText = sms.smsText;
                        item.smsId = smsRecord.index;
                        item.channel = 1;
                        uiHandler.sendMessage(uiHandler.obtainMessage(202195, item));
                    }
                } else if (uri != null && uri.toString().startsWith("content://mms")) {
                    MmsHelper.init(getApplicationContext());
                    AttachmentRef mmsRecord = MmsHelper.loadMms(uri);
                    MessageItem item = new MessageItem(mmsRecord);
                    item.uri = uri.toString();
                    item.sourceUri = uri.toString();
                    item.smsText = sms.smsText;
                    item.smsId = mmsRecord.id;
                    item.channel = 2;
                    item.peer = sms.thumbnailPath;
                    item.folder = sms.attachmentText;
                    item.text = sms.body;
                    uiHandler.sendMessage(uiHandler.obtainMessage(202195, item));
                }
                MessageSender.getInstance().sendSmsMessage(sms, record);
            }
            // Releases the chatHandler slot registered when the video screen is opened from the
            // menu.
            HandlerRegistry.unregister(HandlerRegistry.chatHandler);
        }
    }

    /**
     * Opens ContactCardActivity for the card's name and number, with comepage set to "sendVcard".
     */
    void showContactCard(String name, String phone) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("smsphone", phone);
        bundle.putString("comepage", "sendVcard");
        launchActivity(ContactCardActivity.class, bundle, false, 0, false);
    }

    /**
     * Hands the item to ChatMessageDetailActivity through its static pendingItem, after setting
     * msgStatus to 1. chatLogType 2 and the mms flag go in the extras.
     */
    void showMessageDetail(MessageItem item) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("chatLogType", 2);
        bundle.putBoolean("is_from_mmsdb", fromMmsDb);
        intent.putExtras(bundle);
        intent.setClass(this, ChatMessageDetailActivity.class);
        item.msgStatus = 1;
        ChatMessageDetailActivity.pendingItem = item;
        startActivity(intent);
    }

    /**
     * Opens ChatMessageResendActivity for the message's packet id.
     */
    void showResendActivity(MessageItem item) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("packet_id", item.origin);
        intent.putExtras(bundle);
        intent.setClass(this, ChatMessageResendActivity.class);
        startActivity(intent);
    }

    // true when at least one recipient is a solnora user
    boolean checkSolnoraRecipients() {
        if (userCheckStatus != null) {
            Iterator iterator = userCheckStatus.entrySet().iterator();
            // saveToDatabase is reset before the scan. The result also changes updateCharCount's
            // counter and the date line of video rows.
            saveToDatabase = false;
            while (iterator.hasNext()) {
                // Status 2 marks a solnora user. A null map counts as true and an empty map as
                // false.
                if (2 == ((Integer) ((Map.Entry) iterator.next()).getValue()).intValue()) {
                    saveToDatabase = true;
                    break;
                }
            }
        } else {
            saveToDatabase = true;
        }
        return saveToDatabase;
    }

    /** The layout was resized; hidden is true when the soft keyboard went away. */
    void onLayoutResized(boolean hidden) {
        keyboardShown = !hidden;
        updateMenuState();
    }

    /**
     * Only records that the keyboard is shown; the bottom bar is left as it is.
     */
    void onSoftInputShown() {
        keyboardShown = true;
    }

    /**
     * updateBottomBar(false) now falls back to the plain send button, unless voice mode is
     * showing.
     */
    void onSoftInputHidden() {
        keyboardShown = false;
        updateBottomBar(false);
    }

    /** Reloads the messages; scrollToBottom also moves the list to its last row. */
    void reloadMessages(boolean scrollToBottom, boolean force) {
        // A reload is posted only when forced, when scrolling, or when the list is at its bottom,
        // so new rows do not interrupt reading older ones.
        if (force || scrollToBottom || atListBottom) {
            uiHandler.sendEmptyMessage(117);
        }
        if (scrollToBottom) {
            uiHandler.sendEmptyMessage(110);
        }
    }

    /**
     * Forces a reload without scrolling.
     */
    void reloadMessagesNow() {
        reloadMessages(false, true);
    }

    /** Shows the room name, or the given name, with the member count. */
    void updateTitle(String name, TextView titleView) {
        // A null name keeps the current roomName. Unlike in onResume, the count here is plain
        // text, for example "Team(3)".
        if (name != null) {
            roomName = name;
        }
        if (titleView == null || roomName == null || recipients == null) {
            return;
        }
        titleView.setText(new StringBuilder(roomName).append("(").append(recipients.size()).append(")").toString());
    }

    /** Sends a picture; type 1 is a picked image, type 2 a camera shot. */
    void sendImage(String path, int type) {
        // The type is passed on as mediaSize, so it sets the compression and is stored on the
        // item.
        attachPicture(path, type, null);
    }

    /** Message menu options: 0 forwards, 1 deletes, 2 resends by sms. */
    void handleMessageOption(int option, MessageItem item, View view) {
        if (option == 2) {
            showResendActivity(item);
        } else {
            handleMenuAction(option, item, view);
        }
    }

    /**
     * Starts a LoadMessagesThread for this activity; each call starts a new thread.
     */
    void startBackgroundThread() {
        new LoadMessagesThread(this).start();
    }
}
