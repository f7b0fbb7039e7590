/*
 * Runs the one-to-one chat screen. It shows a conversation's rows, composes and sends text and
 * media, and keeps the chat list preview for this peer in step. Rows are built by createItemView
 * and its helpers, and the list's adapter is held softly over the shared messageList and rebuilt
 * by ensureAdapter. Every send goes through sendMessage, which uses isSendAllowed to choose
 * between two paths: sendSolnoraMessage (stored by ChatManager, sent by SingleChatManager) or
 * sendBySms (stored as a system SMS/MMS, broadcast by MessageSender). Server replies arrive in
 * onResult and are turned into numbered what-codes for messageHandler; that handler is registered
 * in onResume and removed in onPause. onCreate must run first to resolve solnoraId, phoneNumber,
 * contactItem and messageList2; onDestroy keeps unsent input as a draft, and the first onResume
 * calls restoreDraft.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.SpannableString;
import android.view.ViewGroup;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.SimpleAdapter;
import android.app.KeyguardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.MmsRecord;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.MsgFormulaHelper;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.probePresenceState;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.ui.chat.ChatMessageDetailActivity;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.chat.PositionTextLoader;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.chat.ImagePreviewActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.iflayer.bless.impl.BlessSmsServiceImpl;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.chat.FaceGridAdapter;
import com.huawei.hotalk.ui.chat.VideoActivity;
import com.huawei.hotalk.ui.invite.EditMyGroupActivity;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.chat.VoicePlayer;
import com.huawei.hotalk.logic.contact.LocalContactManager;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.ui.chat.groupChat.GroupChatActivity;
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.logic.model.ImageRef;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.message.MessageRequest;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.sms.SmsTask;

import dalvik.system.VMRuntime;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.List;

// Chat screen for a one-to-one conversation.
/**
 * Single chat screen. The static helpers let other classes in this package reach its private state
 * and methods without extra accessors.
 *
 * Chat screen for a single conversation: resends failed messages, keeps the chat list preview for
 * this contact up to date and builds the list rows for position messages.
 *
 * Builds contact-card and audio-record rows for a one-to-one chat, and sends messages as stored
 * SMS or MMS.
 *
 * Screen for one-to-one chat. Each message row is built by protocol (1/13 text, 2 picture, 9
 * video, 10/11 slide, 3 position, 4 card, 5 record, 8 writing) and by type (0 received, 1 sent).
 *
 * Chat screen for one contact, addressed by solnoraId or, without one, by phoneNumber. Every
 * handler and request registered in onResume is removed again in onPause, so only the resumed
 * instance receives chat updates.
 *
 * APP之间的单聊界面
 */
public class SingleChatActivity extends ChatCommonActivity implements
				View.OnClickListener, View.OnTouchListener, ResultCallback, AvatarListener, Callback {

	/**
	 * The peer's app id, taken from the "solnora_id" extra or looked up from the phone number in
	 * onCreate. A blank value leaves saveToDatabase false, so sends default to the SMS/MMS path.
	 * It is also the key for the store, chat list and reminder lookups on this screen.
	 */
	String solnoraId;
	MessageItem selectedMessage;
	long lastActionTime;
	/**
	 * Spinner created by showDeletingDialog while selected messages are deleted, and closed by
	 * dismissProgressDialog. Both helpers are static and take the activity as an argument.
	 */
	ProgressDialog progressDialog;
	int progressState;
	/**
	 * Created in onCreate with callbackHandler and given the phone number through
	 * onTelephoneNumber, so its answers come back on this activity's thread. onDestroy destroys it
	 * and sets it to null.
	 */
	private MsgFormulaHelper contactLoader;
	/**
	 * The three sensor fields are filled lazily by the first onResume that finds any of them null.
	 * onPause only unregisters the listener, so later resumes reuse the same manager, sensor and
	 * listener.
	 */
	private SensorManager sensorManager;
	/**
	 * Time of the last chat_menu click. The picture, camera, video and location buttons drop
	 * clicks within 500 ms of it, and a voice press within 1000 ms of it is ignored. This keeps
	 * one tap from both opening the panel and starting an action.
	 */
	private long lastMenuClickTime;
	long lastPhotoClickTime;
	private long lastPicClickTime;
	private long lastVideoClickTime;
	private long lastLocationClickTime;
	/**
	 * Set on each voice press down. A chat_menu click less than 1000 ms later is ignored, so
	 * releasing the voice button does not open the panel.
	 */
	private long lastToolbarClickTime;
	/**
	 * Built on the first card button click with a two-entry grid (contact card and greeting SMS).
	 * Later clicks only show or dismiss it, and onPause dismisses it if it is showing.
	 */
	PopupWindow popupWindow;
	private GridView gridView;
	private long lastSendTime;
	/**
	 * Body text view of the row most recently built by createWritingView. Each call replaces it,
	 * so it always points at the latest typing row.
	 */
	TextView titleView;
	private Sensor proximitySensor;
	/**
	 * Registered in onResume for proximity events and unregistered in onPause.
	 */
	private SensorEventListener proximityListener;
	/**
	 * The adapter is held softly and can be cleared under memory pressure, so every use first
	 * calls ensureAdapter before get().
	 *
	 * A soft reference can be cleared by the collector under memory pressure, so get() may return
	 * null at any time.
	 *
	 * Holds the ChatMessageAdapter that sendBySms adds rows to.
	 */
	public SoftReference adapterRef;

	/**
	 * Same value as the literal what-code that restoreDraft and loadDraft post to messageHandler
	 * one second after putting draft text into the input.
	 */
	private final int draftLoadCode = 191003;
	/**
	 * onCreate ends by posting this what-code to messageHandler, after all the chat state has been
	 * set.
	 */
	private final int pendingSendCode = 191004;
	/**
	 * Request code used when the invite button launches EditMyGroupActivity. A RESULT_OK under
	 * this code makes onActivityResult finish this screen.
	 */
	private final int pictureRequestCode = 1999;
	private final int videoRequestCode = 2012;
	/**
	 * onActivityResult treats RESULT_OK under 1000 as the return from saving a contact. It then
	 * posts 20 to messageHandler and 3333 through HandlerRegistry key 10.
	 */
	private final int soundRequestCode = 1000;
	/**
	 * Set when the "is_notification" extra equals 0. Together with fromNotification, it makes the
	 * back key open Launcher instead of only finishing.
	 */
	private boolean fromLauncher = false;
	/**
	 * Set when the "is_quickreply" extra is true. The back key then treats the screen like one
	 * opened from a notification.
	 */
	private boolean fromNotification = false;
	/**
	 * True from options item 5 until the back key. While set, a row tap toggles its selection
	 * instead of acting, link detection is off, long-press menus are not bound, and
	 * onPrepareOptionsMenu empties the menu.
	 */
	boolean deleteMode = false;

	/**
	 * Holds the voice message now playing and its animation frame counter. createRecordView
	 * animates only the row whose id matches chatHelper.message and whose playing flag is set.
	 */
	MessageHolder chatHelper = new MessageHolder(this);
	/**
	 * Chat list entry for this conversation from getOrCreateChat, keyed by solnoraId (type 0) or
	 * by phone (type 1). Its position field holds the SMS/MMS thread id; sendBySms and
	 * createItemView update it when stored messages come back.
	 */
	ContactItem contactItem = null;
	/**
	 * Display data for the peer, built by resolveContact in onCreate. Its nickname is the screen
	 * title. A positive contactId hides the invite buttons and options item 4.
	 */
	ContactRecord contactRecord = null;
	private final int limitLength = 125;
	/**
	 * Coordinates of the position to send. They are filled from the location picker result
	 * (request 125), or parsed from a forwarded position in sendPendingMessage.
	 */
	double latitude = 0;
	double locationLongitude = 0;
	/**
	 * Used by options item 2 to check the SIM state before starting a call. onDestroy sets it to
	 * null.
	 */
	private TelephonyManager telephonyManager = null;
	/**
	 * Keyed by a message's dateMillis, so two messages with the same timestamp share one selection
	 * state.
	 *
	 * Selected items keyed by dateMillis. It drives the highlight and the delete count.
	 */
	HashMap selectedItems = new HashMap();
	/**
	 * The peer's phone number, from the "phone" extra or looked up from solnoraId. onCreate makes
	 * it the single SMS/MMS recipient when it builds messageList2, and phone-only chats save
	 * drafts under it.
	 */
	String phoneNumber = null;
	/**
	 * Uri of the camera output file created before the capture intent, or of the image picked
	 * while previews are on. onActivityResult cases 1 and 2 only continue when it is set.
	 */
	Uri originalUri = null;
	/**
	 * Cache handed to setEmojiSpans for text rows. onBeforeExit and onDestroy clear it and set it
	 * to null; createItemView makes a new one if a row is built afterwards.
	 */
	private HashMap attachmentMap = new HashMap();
	/**
	 * Set in onPause. It is cleared when a voice recording starts or through clearPaused.
	 */
	boolean paused = false;
	/**
	 * Set by chat_menu clicks and cleared by the camera button and by clearLoadingPending.
	 */
	boolean loadingPending = true;
	boolean deleting = false;
	public boolean chatActive = true;
	boolean needsRefresh = false;
	boolean needsScroll = false;

	private final int minSize = 70;
	private final int maxSize = 160;

	boolean inputFocused = false;
	int selectionStart = -1;
	private int selectionEnd = -1;
	private int lastPosition = -1;
	private int lastOffset = -1;

	/**
	 * True when the peer is a local contact (contactId > 0). It hides options item 4, which adds
	 * the peer to contacts.
	 */
	boolean hasLocalGuide = false;
	long lastLoadTime = 0L;
	/**
	 * Backing list passed to every ChatMessageAdapter that ensureAdapter builds. Because of this,
	 * an adapter rebuilt after the soft reference is cleared still shows the same rows.
	 */
	ArrayList messageList = new ArrayList();
	long lastInputTime = 0L;
	/**
	 * Latest received message. Received rows compare against it in isSameDay, and
	 * updateConversation may put it in the chat list preview.
	 */
	MessageItem lastReceivedMsg = null;
	/**
	 * Latest sent message, set by sendSolnoraMessage. Sent rows compare against it in isSameDay to
	 * decide whether the time and status label show.
	 */
	MessageItem lastItem = null;
	/**
	 * The message isSameDay compares dates against when ids are not compared. It is also the chat
	 * list preview outside split mode. sendSolnoraMessage sets it.
	 */
	MessageItem currentItem = null;
	String inputText = null;

	private final int menuCopy = 1;
	private final int menuForward = 2;
	private final int menuDelete = 3;
	private final int menuResend = 4;
	private final int menuSaveAttachment = 5;
	private final int menuCall = 6;
	private final int maxRecordSeconds = 180;

	/**
	 * Recipients and forwarded content for the SMS/MMS path. onCreate takes
	 * GlobalState.pendingMessageRecord when a time_stamp also came in. Otherwise it builds a
	 * record with one recipient from contactRecord.nickname and phoneNumber. createMmsUri and
	 * buildSmsUri only store anything when there is exactly one recipient.
	 */
	MessageRecord messageList2 = new MessageRecord();
	long draftTimestamp = 0L;
	/**
	 * SMS/MMS items resent by resendMessage, keyed by smsId, so a later resend of the same id
	 * replaces the entry. onDestroy clears it.
	 */
	HashMap loadedItems = new HashMap();
	long lastRefreshTime = 0L;
	String selectedNumber = null;
	/**
	 * Last known presence of the peer. Unless forced, probePresence asks the server only when this
	 * object or its psType is null. onResult fills it from roster event 7.
	 */
	probePresenceState presenceState = null;
	private final int presenceTimeout = 5000;
	View guideView = null;
	boolean keyboardVisible = false;
	private boolean faceVisible = false;
	Instrumentation instrumentation = new Instrumentation();
	boolean buttonPressed = false;
	boolean firstLoad = true;
	int chatType = 0;
	Animation recordAnimation = null;
	/**
	 * Set when loadDraft restores an MMS attachment. The send button then treats the preview as a
	 * stored MMS, and a restored card or position attachment goes through sendMessage.
	 */
	boolean mediaPending = false;

	/**
	 * Kind of attachment in the preview: 2 picture, 3 voice, 5 video. For 2, showImagePreview
	 * shows the picture marker; for 3 and 5 it shows size or duration text. restoreDraft maps
	 * draft types 2, 5 and 9 onto 2, 3 and 5.
	 */
	int mediaType = 0;

	/**
	 * Attachment waiting in the preview above the input. The next chat_send_button click sends it
	 * while isSmsViewShown is true, and onDestroy saves it as a draft.
	 */
	MessageItem pendingMessage = null;
	/**
	 * A protocol 11 row whose item is in this list shows the downloading label instead of the
	 * tap-to-download label.
	 */
	ArrayList downloadingItems = new ArrayList();
	boolean loadFinished = false;

	private final int modeDefault = 0;
	boolean sendLocked = false;
	private final int modeNormal = 0;
	private final int modeQuick = 1;
	private final int modeGroup = 2;
	// 0 应用程序自动决定用何种方式发送，即可能用sms，也可能用hotalk聊天，用户感觉不到协议的差别
	// 1 强制用sms发送
	// 2 强制用hotalk服务器发送
	private int sendMode = 0;

	/**
	 * Title resource of options item 1. onCreateOptionsMenu sets it again on every call from
	 * sendMode and saveToDatabase.
	 */
	private int menuTitleRes = R.string.chat_fomular_solnora_manual;
	/**
	 * Text that toggleSendMode shows in formularAlert, matching the mode just chosen.
	 */
	private int hintResId = R.string.chat_fomular_auto;
	/**
	 * Copied from GlobalState once, when the activity object is constructed. Only the value 2 lets
	 * a tap on chat_is_sms_layout send the invite text.
	 */
	int formulaMode = GlobalState.formulaMode;
	/**
	 * Icon of options item 1. toggleSendMode switches it between the manual and automatic icons.
	 */
	private int menuIconRes = R.drawable.icon_manual_menu;

	/**
	 * Image of formularButton. toggleSendMode switches it; the automatic icon stands for sendMode
	 * 0.
	 */
	private int defaultAvatarRes = R.drawable.icon_chat_automatic;

    TimerTask refreshTask = null;
    /**
     * What-code and delay matching what toggleSendMode posts to typingHandler after showing the
     * mode hint.
     */
    private final int refreshTaskCode = 101010;
    private final int refreshDelay = 3000;

	/**
	 * Given to MsgFormulaHelper in onCreate, so its results are handled on this activity's main
	 * thread.
	 */
	public Handler callbackHandler = new FormulaResultHandler(this);
	/**
	 * Shows and hides the typing row (1 and 2).
	 */
	public Handler composingHandler = new ActivityBarHandler(this);
	/**
	 * The screen's one UI handler (the pieces also called it uiHandler, handler and draftHandler).
	 */
	public Handler messageHandler = new ChatMessageHandler(this);
	/**
	 * Deletes the messages picked in select mode (21, 2012).
	 */
	Handler deleteHandler = new DeleteMessagesHandler(this);
	/**
	 * Marks the current face page (1111).
	 */
	Handler inputHandler = new LevelIndicatorHandler(this);

	boolean hasDraftAttachment = false;
	private MmsRecord pendingMms = null;
	private boolean mmsSending = false;
	/**
	 * Receives 101010 three seconds after toggleSendMode shows the mode hint.
	 */
	Handler typingHandler = new TypingIndicatorHandler(this);
	/**
	 * Set on chatListView in onCreate to follow the list's scroll state.
	 */
	private AbsListView.OnScrollListener scrollListener = new ScrollStateListener(this);
	/**
	 * One listener shared by all four face grids.
	 */
	private AdapterView.OnItemClickListener faceItemClickListener = new FaceGridClickListener(this);
	/**
	 * ListView's onItemClickListener
	 */
	private AdapterView.OnItemClickListener selectItemClickListener = new MessageSelectListener(this);
	/**
	 * Added to the input in onCreate. It is added a second time when onCreate shows the formula
	 * button, so both registrations then see every change.
	 */
	private TextWatcher inputWatcher = new InputTextWatcher(this);
	/**
	 * Item listener of the grid in the popup opened by the card button.
	 */
	private AdapterView.OnItemClickListener menuItemClickListener = new SingleChatMenuClickListener(this);

    /**
     * Orientation flag, set in onCreate from the display rotation and updated in
     * onConfigurationChanged. setInputState and the send button choose their button layouts by it.
     */
    boolean isPortrait;
    /**
     * Right padding that applyBottomPadding gives formularAlterLayout. Each input mode sets it
     * before calling that method.
     */
    int bottomPadding;
    /**
     * False until the first onResume. That first resume restores the draft through restoreDraft;
     * later resumes post 117 to reload the conversation.
     */
    boolean resumedOnce;

    /**
     * Date of the latest SMS/MMS record that sendBySms read back and added to the list.
     */
    long lastMessageTime;
    /**
     * Holds messages stored with subtype 1 (sending), keyed by threadId.
     */
    HashMap pendingMessages = new HashMap();

    // Address text of the picked location.
    String positionText;
    /**
     * Set when the location button starts a pick and cleared at the top of onActivityResult.
     * Repeated taps while the picker opens therefore start only one pick.
     */
    private boolean locating;

    // for bless_sms
    HotMessage triggerRule;
    /**
     * Set when an activity is started for a result, and cleared at the end of every onResume.
     */
    private boolean awaitingActivityResult;
    /**
     * From the "time_stamp" extra. A non-zero value together with GlobalState.pendingMessageRecord
     * makes onCreate use that record for messageList2 and its selected flag for saveToDatabase.
     */
    long timeStamp;
    /**
     * Set when the send button resends a restored MMS while mediaPending is set. onDestroy then
     * keeps mmsDraft even though the preview is gone.
     */
    private boolean pendingSmsSend;

	/**
	 * Time of the last accepted voice press. A new press within 1000 ms of it is ignored.
	 */
	private long lastVoiceTime;
	/**
	 * True while a voice recording runs. It is cleared on release, in onPause and by
	 * stopVoiceRecording.
	 */
	boolean recordingVoice;
	/**
	 * Cleared when a voice recording starts. If it is still null on release during the first try,
	 * the short-press toast shows. showVideoPreview also stores the chosen video path here.
	 */
	String lastSearchKey;
	/**
	 * Set when the formula hint is shown, and cleared by the next onPrepareOptionsMenu.
	 */
	boolean hintVisible;
	/**
	 * MMS draft found by loadDraft. onDestroy deletes it from the MMS store unless the preview
	 * still holds the same attachment path.
	 */
	private AttachmentRef mmsDraft;

    /**
     * Parts of the last date shown by createDateView. They are kept as fields but only used within
     * that call.
     */
    private int year;
    private int month;
    private int day;
    private int weekday;

	// State the screen's helpers keep on it.
	View footerView;
	/**
	 * Whether the list is at its end. onScrolledToBottom sets it to true.
	 */
	boolean isListAtBottom = true;
	long voiceDuration;
	ArrayList sendingMmsList = new ArrayList();
	long selectedMessageTime;
	/**
	 * True after a composing notice. applyInputState sends the paused notice only while this is
	 * set, and clears it first.
	 */
	boolean composing;
	boolean contactSaved;
	boolean useEarpiece;
	int locateMessageId;
	MessageItem locateTarget;
	boolean chatCleared;
	boolean panelLocked;
	boolean overlayDisabled;
	boolean overlayForced;
	boolean overlaySuppressed;
	/**
	 * Input activity state. applyInputState acts only when it equals GlobalState.inputStateIdle.
	 */
	int inputState = GlobalState.inputStateIdle;

	/**
	 * Reloads the conversation from the store (handled as 117).
	 */
	final void reloadMessages() {
		// Each call queues one more 117; repeated requests are not merged.
		messageHandler.sendEmptyMessage(117);
	}

	static void deleteMessage(SingleChatActivity activity, View view, MessageItem message) {
		// The message protocol is passed as removeMessage's kind, so only protocols 1, 2, 3, 4, 5,
		// 9 and 10 remove anything.
		activity.removeMessage(message.protocol, view, message);
	}

	/**
	 * Shows the selected count and enables the delete button once something is selected.
	 */
	final void updateSelection() {
		// Colour and enabled state follow the count. 0 greys both texts and disables the button;
		// any other count shows both in white and enables it.
		int chooseNum = selectedItems.size();
		deleteMsgChooseNumber.setText(String.valueOf(chooseNum));
		int color = getResources().getColor(chooseNum > 0 ? R.color.white : R.color.delete_statr_color);
		deleteMsgButton.setTextColor(color);
		deleteMsgButton.setEnabled(chooseNum > 0);
		deleteMsgChooseNumber.setTextColor(color);
	}

	/**
	 * Fetches the message's media (picture, voice, video) from the server.
	 */
	final void downloadMessage(MessageItem message) {
		// The result of downloadFile is not checked here. Progress and failure come back through
		// onResult event 2.
		SingleChatManager.getInstance().downloadFile(message);
	}

	final boolean hasPendingAttachment() {
		// True while an attachment waits in the preview, whether restored from a draft or just
		// chosen.
		return pendingMessage != null;
	}

	/**
	 * Drops the attachment shown above the input; the text stays.
	 */
	final void resetAttachmentPreview() {
		// Setting the tag to "false" is what makes isSmsViewShown report no preview. Hiding the
		// layout alone would not.
		pendingMessage = null;
		hasDraftAttachment = false;
		imageAndTextLayout.setVisibility(View.GONE);
		imageAndTextLayout.setTag("false");
	}

	final void onPrefixRemoved() {
		// Unlike resetAttachmentPreview, this leaves the preview layout and its tag alone and only
		// refreshes the formula hint.
		pendingMessage = null;
		hasDraftAttachment = false;
		updateInputHint();
	}

	/**
	 * Keeps the message as the MMS attachment to send with the next text.
	 */
	final void prepareMms(MessageItem message) {
		pendingMessage = message;
		hasDraftAttachment = true;
		// mediaType takes the message protocol, so the preview label depends on it: 2 shows the
		// picture marker, and 3 and 5 show the text field.
		mediaType = message.protocol;
		// A null folder (no duration or size text) is passed as an empty string, because
		// showImagePreview does nothing when given null.
		showImagePreview(message.folder != null ? message.folder : "", null);
	}

	/**
	 * Sends a failed chat message again by SMS/MMS.
	 */
	final void resendAsMms(MessageItem message) {
		// direction 1 tags the item as SMS-side before sendBySms. sendBySms still picks SMS or MMS
		// storage by the item's protocol.
		message.direction = 1;
		sendBySms(message);
	}

	/**
	 * Asks the server for the peer's presence; the answer comes back through onResult.
	 */
	final void probePresence(boolean force, boolean quiet) {
		// Without a solnoraId there is no account to query, so nothing is sent.
		if (TextUtils.isEmpty(solnoraId)) {
			return;
		}
		// The query goes out when forced, when no state is kept, or when the kept state has no
		// type; otherwise the cached presence is reused. The id is qualified with a domain suffix
		// for the lookup.
		if (force || presenceState == null || presenceState.psType == null) {
			ContactManagerImpl.getInstance().queryContact(solnoraId + "@" + "im.example");
		}
	}

	/**
	 * Sends "paused" when the input went idle while composing.
	 */
	final void applyInputState() {
		if (inputState == GlobalState.inputStateIdle && composing) {
			// composing is cleared before the notice goes out, so a second idle call sends nothing
			// more.
			composing = false;
			dispatchSetting(191231);
		}
	}

	/**
	 * Shows the peer's name and avatar again after the contact changed.
	 */
	final void refreshContactViews() {
		// A local contact (contactId > 0) also hides both invite buttons. 142 then asks
		// messageHandler to redraw the header.
		if (contactRecord != null) {
			chatName.setText(contactRecord.nickname);
			if (contactRecord.contactId > 0) {
				inviteFriendButton.setVisibility(View.GONE);
				addInviteFriendButton.setVisibility(View.GONE);
			}
		}
		messageHandler.sendEmptyMessage(142);
	}

	final void stopVoiceRecording() {
		recordingVoice = false;
	}

	final void onScrolledToBottom() {
		isListAtBottom = true;
	}

	final void onNewMessageShown() {
		// Rewrites the chat list preview for this peer from the latest known messages.
		updateConversation(solnoraId);
	}

	final void onLayoutResizing(boolean restored) {
		// restored true means the layout grew back to full size, which is taken as the keyboard
		// having closed.
		keyboardVisible = !restored;
	}

	final void onSoftInputShown() {
		keyboardVisible = true;
		inputFocused = true;
	}

	final void onInputChanged() {
		// Runs the SMS part counter on every input change, using the full current text.
		updateCharCount(chatBodyInput.getText().toString());
	}

	final void clearLocateTarget() {
		locateTarget = null;
	}

	/**
	 * Scrolls the list to the row of locateMessageId.
	 */
	final void locateMessage() {
		// Scans the adapter from the top and selects the first row whose messageId matches. A miss
		// leaves the list where it is. In both cases locateMessageId is reset to 0, so a later
		// call does nothing until a new id is set.
		ensureAdapter();
		ChatMessageAdapter adapter = (ChatMessageAdapter) adapterRef.get();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MessageItem) adapter.getItem(i)).messageId == locateMessageId) {
				chatListView.setSelection(i);
				break;
			}
		}
		locateMessageId = 0;
	}

	static void setVoiceMediaType(SingleChatActivity activity) {
		activity.mediaType = 3;
	}

	static void clearButtonPressed(SingleChatActivity activity) {
		activity.buttonPressed = false;
	}

	static void resetRefreshTime(SingleChatActivity activity) {
		activity.lastRefreshTime = 0L;
	}

	static void markLoadFinished(SingleChatActivity activity) {
		activity.loadFinished = true;
	}

	// Restores the saved draft text and attachment of the current conversation.
	static void restoreDraft(SingleChatActivity activity) {
		// Without a solnoraId the draft cannot be looked up, so only the phone number path below
		// can load messages; with neither set, nothing is loaded.
		if (!TextUtils.isEmpty(activity.solnoraId)) {
			// Chat list entry holding the draft JSON, and the stored draft message for this id.
			// With no stored draft message the conversation is only reloaded.
			ContactItem conversation = ChatListManager.getInstance(activity).getChatByAddress(activity.solnoraId);
			MessageItem draftItem = ChatManager.getInstance(activity).findMessage(activity.solnoraId);
			if (draftItem == null) {
				activity.reloadMessages();
			} else {
				// The stored draft row is removed by its mediaType, which holds the store id that
				// addMessage returned when the draft was saved.
				ChatManager.getInstance(activity).removeMessageById(draftItem.mediaType);
				if (conversation != null && !TextUtils.isEmpty(conversation.draft)) {
					// position is the SMS/MMS thread id. A positive one means system messages may
					// be newer than the draft, so they are checked first.
					if (conversation.position > 0) {
						SmsFacade.getInstance(activity);
						SmsRecord sms = SmsFacade.getLatestSms(conversation.position);
						MmsHelper.getInstance(activity);
						MmsRecord mms = MmsHelper.getLatestMms(conversation.position);
						// An SMS or MMS newer than the draft makes the draft outdated
						boolean hasNewerMessage = false;
						if (conversation != null && draftItem != null) {
							if (draftItem != null && sms != null && draftItem.dateMillis < sms.size) {
								hasNewerMessage = true;
							} else if (draftItem != null && mms != null && draftItem.dateMillis < mms.date) {
								hasNewerMessage = true;
							}
						} else {
							hasNewerMessage = false;
						}
						if (hasNewerMessage) {
							activity.reloadMessages();
							return;
						}
						// The draft is still current, so the latest SMS is passed to setFlag and
						// the latest MMS of the thread is removed before the draft is applied.
						if (sms != null) {
							SmsFacade.getInstance(activity);
							SmsFacade.setFlag(sms.index);
						}
						if (mms != null) {
							MmsHelper.getInstance(activity);
							MmsHelper.removeMms(mms.id);
						}
					}
					// draftText stays empty if the JSON cannot be parsed, and the input is then
					// left untouched.
					String draftText = "";
					try {
						// The keys read here are the ones onDestroy writes: draft_type,
						// draft_text, draft_mattachtext, draft_mattachurl, draft_mattachthumurl
						// and draft_cid.
						ExtraJson json = new ExtraJson(conversation.draft);
						int draftType = json.getInt("draft_type");
						draftText = json.getString("draft_text");
						Bitmap bitmap = null;
						// Thumbnail choice: type 5 gets the voice icon and type 4 the card icon.
						// Other types use the saved thumbnail file if it exists. Failing that, a
						// new thumbnail is compressed from the attachment, and its path is written
						// back into the JSON so pendingMessage below picks it up.
						if (5 == draftType) {
							bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fumeiti_sound);
						} else if (4 == draftType) {
							bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fumeiti_vcard);
						} else if (json.has("draft_mattachthumurl")) {
							String thumbPath = json.getString("draft_mattachthumurl");
							if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
								bitmap = BitmapFactory.decodeFile(thumbPath);
							}
						} else if (json.has("draft_mattachurl")) {
							String attachPath = json.getString("draft_mattachurl");
							if (!TextUtils.isEmpty(attachPath) && new File(attachPath).exists()) {
								String thumbPath = saveCompressedPicture(attachPath);
								if (!TextUtils.isEmpty(thumbPath)) {
									json.put("draft_mattachthumurl", thumbPath);
									bitmap = CommonUtil.loadScaledBitmap(thumbPath, GlobalState.thumbnailSize);
								}
							}
						}
						// Draft types map onto preview kinds: picture 2 stays 2, voice 5 becomes
						// 3, video 9 becomes 5. Other types keep the current mediaType.
						if (draftType == 2) {
							activity.mediaType = 2;
						} else if (draftType == 5) {
							activity.mediaType = 3;
						} else if (draftType == 9) {
							activity.mediaType = 5;
						}
						switch (draftType) {
							case 2:
							case 3:
							case 4:
							case 5:
							case 9:
								// Only these types restore an attachment. A key missing from the
								// JSON makes getString throw NetException, which is caught just
								// below, so pendingMessage is then left as it was.
								activity.hasDraftAttachment = true;
								try {
									if (bitmap != null) {
										activity.showImagePreview(json.getString("draft_mattachtext"), bitmap);
									}
									// Built with the draft type as protocol, the attachment path
									// as text, the thumbnail path as peer and the saved cid, dated
									// now.
									activity.pendingMessage = new MessageItem(1, 1, draftType, json.getString("draft_mattachurl"),
											System.currentTimeMillis(), activity.solnoraId, json.getString("draft_mattachthumurl"),
											null, json.getString("draft_cid"));
								} catch (NetException e) {
									e.printStackTrace();
								}
								break;
							default:
								break;
						}
					} catch (NetException e) {
						e.printStackTrace();
					}
					// The draft is consumed. It is cleared, and the entry's preview fields are
					// rebuilt from the last stored message, or set to -1 when no message is left.
					conversation.draft = "";
					conversation.state = 1;
					MessageItem lastMessage = ChatManager.getInstance(activity).findLastMessage(activity.solnoraId);
					if (lastMessage != null) {
						conversation.lastProtocol = lastMessage.protocol;
						conversation.lastStatus = lastMessage.status;
						conversation.lastType = lastMessage.type;
						conversation.lastText = lastMessage.text;
						conversation.lastDate = new StringBuilder(String.valueOf(lastMessage.dateMillis)).toString();
					} else {
						conversation.lastText = null;
						// lastDate becomes "0" only when a phone-keyed chat also exists for this
						// number.
						if (!TextUtils.isEmpty(activity.phoneNumber)
								&& ChatListManager.getInstance(activity).findChatByMembers(new String[]{activity.phoneNumber}) != null) {
							conversation.lastDate = "0";
						}
						conversation.lastType = -1;
						conversation.lastProtocol = -1;
					}
					ChatListManager.getInstance(activity).updateChat(conversation);
					// The refresh runs 100 ms later on messageHandler, after the chat list entry
					// has been saved.
					activity.messageHandler.postDelayed(new SingleChatRefreshTask(activity), 100L);
					if (!TextUtils.isEmpty(draftText)) {
						// The cursor goes after the restored text so typing continues at its end.
						activity.chatBodyInput.setText(draftText);
						activity.chatBodyInput.setSelection(draftText.length());
					}
					// 191003 follows one second later, the same as in loadDraft.
					activity.messageHandler.sendEmptyMessageDelayed(191003, 1000L);
				}
			}
		} else if (!TextUtils.isEmpty(activity.phoneNumber)) {
			// A phone-only chat has no stored draft message to restore here, so it only reloads.
			activity.reloadMessages();
		}
	}

	static void clearPaused(SingleChatActivity activity) {
		activity.paused = false;
	}

	static void clearDeleting(SingleChatActivity activity) {
		activity.deleting = false;
	}

	/**
	 * Stores an MMS with one attachment for the single recipient and returns its Uri. An empty or
	 * multi-recipient list gives null and stores nothing. The type argument is the attachment kind
	 * as sendBySms passes it: 1 picture, 2 voice, 3 video, 4 position.
	 */
	private Uri createMmsUri(String path, int type, String title, String sub, String trId) {
		Uri uri = null;
		if(messageList2 != null && messageList2.recipients != null) {
			if(messageList2.recipients.size() != 0) {
				MmsHelper.getInstance(getApplicationContext());
				long l = System.currentTimeMillis();
				// More than one recipient returns null; no group MMS is built here.
				if(messageList2.recipients.size() != 1) {
					return uri;
				}

				uri = MmsHelper.createMms(null, ((RecipientItem) messageList2.recipients.get(0)).number.toString(), path, type, l, title, sub, trId);
			}
		}
		return uri;
	}

	/**
	 * Builds a bare outgoing item (type 1) with only text, protocol, direction and date set.
	 * Callers add any other fields.
	 */
	private static MessageItem createDraftMessage(String text, int protocol, int direction, long dateMillis) {
		MessageItem message = new MessageItem();
		message.text = text;
		message.protocol = protocol;
		message.type = 1;
		message.direction = direction;
		message.dateMillis = dateMillis;
		return message;
	}

	static ContactRecord lookupContact(SingleChatActivity activity, String solnoraId, String number) {
		// Static entry point for helper classes; it gives the same result as resolveContact.
		return activity.resolveContact(solnoraId, number);
	}

	/**
	 * Lookup order is by number first, then by solnoraId, and a placeholder record is built only
	 * when both fail.
	 */
	ContactRecord resolveContact(String solnoraId, String number) {
		// findContactOrRemote is tried with the number first, then the solnoraId lookup. A null
		// number is still passed to the first call.
		ContactRecord record = LocalContactCache.getInstance(getApplicationContext()).findContactOrRemote(number);
		if(record == null) {
			record = LocalContactCache.getInstance(getApplicationContext()).findContactBySolnoraId(solnoraId);
		}

		// Placeholder record: the nickname is the chat entry's pinyin field if it is not blank,
		// else the normalised and formatted number. The number is also put into aliases with a
		// null value.
		if(record == null) {
			record = new ContactRecord();
			if(contactItem != null && contactItem.pinyin != null && !"".equals(contactItem.pinyin.trim())) {
				record.nickname = contactItem.pinyin;
			} else if(number != null && number.length() > 0) {
				if(!TextUtils.isEmpty(number)) {
					number = StringUtil.formatNumber(StringUtil.normalizeNumber(number));
				}
				record.nickname = number;
			}

			if(number != null && number.length() > 0) {
				record.aliases.put(number, null);
			}
		}
		// displayNumber holds the number after any formatting done above.
		String displayNumber = number;

		// A blank nickname falls back in turn to the card store name, then the formatted number,
		// then the solnoraId. The result may still be null if all three are empty.
		if(record != null && (record.nickname == null || "".equals(record.nickname.trim()))) {
			ContactSortKey sortKey = CardStore.getInstance(getApplicationContext()).findBySolnoraId(solnoraId);
			if(sortKey != null) {
				record.nickname = sortKey.displayName;
			}

			if(record.nickname == null || "".equals(record.nickname.trim())) {
				String formatted = displayNumber;
				if(!TextUtils.isEmpty(displayNumber)) {
					formatted = StringUtil.formatNumber(StringUtil.normalizeNumber(displayNumber));
				}
				record.nickname = formatted;
			}

			if(record.nickname == null || "".equals(record.nickname.trim())) {
				record.nickname = solnoraId;
			}
		}

		return record;
	}

	// direction: 0 for chat messages, 1 for SMS, 2 for MMS
	private void removeMessage(int mediaType, View targetView, MessageItem item) {
		// tagId comes from the row's tag. createItemView sets it to the message's mediaType (the
		// store id) for most kinds and to message.id for cards and voice rows. A tag that is not
		// an Integer is logged and leaves -1.
		int tagId = -1;
		if(item != null) {
			// The switch is on the kind passed in, not on item.protocol. 1 is text; 2, 3, 4, 5, 9
			// and 10 share the media branch.
			switch(mediaType) {
				case 1:
					if(targetView != null) {
						if(targetView.getTag() != null) {
							try {
								tagId = ((Integer) targetView.getTag()).intValue();
							} catch (Exception e) {
								e.printStackTrace();
							}

	                        boolean removed = false;
							// For text, SMS rows (direction 1) are removed by identity and chat
							// rows (direction 0) by the tag id. Other directions leave removed
							// false, which is only logged.
							if(item.direction == 1) {
								ensureAdapter();
								removed = ((ChatMessageAdapter) adapterRef.get()).removeMessage(item);
							} else if (item.direction == 0) {
								ensureAdapter();
								removed = ((ChatMessageAdapter) adapterRef.get()).removeMessageById(tagId);
							}

							if(!removed) {
								Logger.debug("alex.morgan", "remove message error!!!!1");
							} else {
								// If the removed row counts as the same as the latest sent or
								// received message under isSameDay, the adapter recomputes its
								// latest messages and the chat list preview is rewritten.
								boolean sameLastItem = isSameDay(item, lastItem);
								boolean sameReceived = isSameDay(item, lastReceivedMsg);
								if(sameLastItem || sameReceived) {
									ensureAdapter();
									((ChatMessageAdapter) adapterRef.get()).updateLatestMessages();
									updateConversation(solnoraId);
								}

								// The list redraws only after a successful removal.
								ensureAdapter();
								((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
							}
						}
						VMRuntime.getRuntime().gcSoftReferences();
					}

					// This runs outside the view check. The stored status is reset for the item's
					// mediaType, and an SMS has its thread flagged, even when no row was removed.
					ChatManager.getInstance(getApplicationContext()).setMessageStatus(item.mediaType, 0);
					if(item.direction == 1) {
						SmsFacade.getInstance(getApplicationContext());
						SmsFacade.setFlag(item.threadId);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
				case 10:
					if(targetView != null) {
						if(targetView.getTag() != null) {
							try {
								tagId = ((Integer) targetView.getTag()).intValue();
							} catch (Exception e) {
								e.printStackTrace();
							}

							boolean removed = false;
							// In the media branch, chat rows are removed by tag id and MMS rows
							// (direction 2) by identity.
							if(item.direction == 0) {
								ensureAdapter();
								removed = ((ChatMessageAdapter) adapterRef.get()).removeMessageById(tagId);
							} else if (item.direction == 2) {
								ensureAdapter();
								removed = ((ChatMessageAdapter) adapterRef.get()).removeMessage(item);
							}

							if(!removed) {
								Logger.debug("alex.morgan", "remove message error!!!!1");
							} else {
								boolean sameLastItem = isSameDay(item, lastItem);
								boolean sameReceived = isSameDay(item, lastReceivedMsg);
								if(sameLastItem || sameReceived) {
									ensureAdapter();
									((ChatMessageAdapter) adapterRef.get()).updateLatestMessages();
									updateConversation(solnoraId);
								}

								ensureAdapter();
								((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
							}
						}
						VMRuntime.getRuntime().gcSoftReferences();
					}

					ChatManager.getInstance(getApplicationContext()).setMessageStatus(item.mediaType, 0);
					// MMS items are also removed from the system store by threadId.
					if(item.direction == 2) {
						MmsHelper.getInstance(getApplicationContext());
						MmsHelper.removeMms(item.threadId);
					}
					break;
				default:
					break;
			}
		}
	}

	private void bindClickListener(View view, MessageItem item) {
		// Every video row without a local frame uses this listener for its tap.
		view.setOnClickListener(new VideoClickListener(this, item));
	}

	private void bindLongClickListener(View view, MessageItem item, View message, int flag) {
		// Collects each distinct tel: number among the TextView's links, so the long-press menu
		// can offer call and save entries; views that are not TextViews give an empty list. flag
		// is the message kind from the call sites (1 text, 2 picture, 3 position, 4 card, 5 voice,
		// 9 video) handed to the listener.
		final ArrayList phoneNumbers = new ArrayList();
		if(message instanceof TextView) {
			URLSpan[] urls = ((TextView) message).getUrls();
			for(URLSpan urlSpan : urls) {
				Uri uri = Uri.parse(urlSpan.getURL());
				if(uri != null && uri.toString().startsWith("tel:")) {
					// "tel:123" yields "123". Duplicates are skipped, so a number linked twice
					// gives one pair of entries.
					String phoneNum = uri.toString().substring("tel:".length());
					if(!phoneNumbers.contains(phoneNum)) {
						phoneNumbers.add(phoneNum);
					}
				}
			}
		}
		// The listener gets a copy of the list.
		ArrayList cloneNumbers = (ArrayList) phoneNumbers.clone();
		message.setOnLongClickListener(new MessageLongClickListener(this, item, flag, view, cloneNumbers));
	}

	private void showContactDialog(final ContactRecord contact) {
		SolnoraDialogBuilder builder = new SolnoraDialogBuilder(this);
		builder.setTitle(getString(R.string.dialog_title));
		builder.setMessage(getString(R.string.addContactCard));
		builder.setPositiveButton(getString(R.string.business_ok), new AddContactDialogListener(this, contact));
        builder.setNegativeButton(getString(R.string.business_cancel), new EmptyDialogClickListener(this));
		builder.create().show();
	}

    // Builds the long-press menu: a call and a save entry for every number found, then the
    // entries that fit the kind of menu.
    static void showMessageMenu(SingleChatActivity activity, int menuType, View view, MessageItem message,
            int messageType, ArrayList list) {
        // A null message shows no menu. Each case fills its array with two entries per number
        // first, then its fixed entries.
        if (message != null) {
            switch (menuType) {
                case 0:
                    {
                        // Size is two entries per number plus five fixed entries. With two numbers
                        // the menu holds 9 entries: indexes 0 to 3 are call/save pairs, then 4
                        // copy, 5 forward, 6 delete, 7 resend by SMS, 8 detail.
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
                        new SolnoraDialogBuilder(activity).setTitleRes(R.string.chat_text_title)
                                .setItemsList(items, new SingleChatMenuListenerC(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 1:
                    {
                        // Same as case 0 without the SMS resend entry. Two numbers give 8 entries.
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
                        new SolnoraDialogBuilder(activity).setTitleRes(R.string.chat_text_title)
                                .setItemsList(items, new SingleChatMenuListenerE(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 2:
                    {
                        // Same layout as case 0, with a different resend label and its own
                        // listener.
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
                        new SolnoraDialogBuilder(activity).setTitleRes(R.string.chat_text_title)
                                .setItemsList(items, new SingleChatMenuListenerD(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 3:
                    {
                        // No copy entry: forward, delete and detail follow the number pairs.
                        String[] items = new String[list.size() * 2 + 3];
                        int index = 0;
                        for (String phone : (ArrayList<String>) list) {
                            items[index++] = activity.getString(R.string.chat_text_callphone, phone);
                            items[index++] = activity.getString(R.string.chat_text_savephone, phone);
                        }
                        items[index++] = activity.getString(R.string.chat_forward);
                        items[index++] = activity.getString(R.string.delete_string);
                        items[index] = activity.getString(R.string.chat_detail);
                        new SolnoraDialogBuilder(activity).setTitleRes(R.string.chat_text_title)
                                .setItemsList(items, new SingleChatMenuListenerB(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 4:
                    {
                        // Forward, delete, use-SMS and detail follow the number pairs.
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
                        new SolnoraDialogBuilder(activity).setTitleRes(R.string.chat_text_title)
                                .setItemsList(items, new MenuItemClickListener(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                case 5:
                    {
                        // Only delete and detail follow the number pairs. A message with no
                        // numbers gets a two-entry menu.
                        String[] items = new String[list.size() * 2 + 2];
                        int index = 0;
                        for (String phone : (ArrayList<String>) list) {
                            items[index++] = activity.getString(R.string.chat_text_callphone, phone);
                            items[index++] = activity.getString(R.string.chat_text_savephone, phone);
                        }
                        items[index++] = activity.getString(R.string.delete_string);
                        items[index] = activity.getString(R.string.chat_detail);
                        new SolnoraDialogBuilder(activity).setTitleRes(R.string.chat_text_title)
                                .setItemsList(items, new SingleChatMenuListenerA(activity, list, message, view, messageType))
                                .create().show();
                        break;
                    }
                default:
                    break;
            }
        }
    }

    static void handleMenuAction(SingleChatActivity activity, int action, MessageItem message, View view,
            int messageType) {
        // action 0 forwards, 1 deletes the row, and 2 resends the message as a new SMS/MMS item.
        // Any other action is ignored, as is a null message.
        switch (action) {
            case 0:
                if (message != null) {
                    activity.forwardMessage(message);
                }
                break;
            case 1:
                if (message != null && view != null) {
                    activity.removeMessage(messageType, view, message);
                }
                break;
            case 2:
                if (message != null) {
                    MessageItem newItem = null;
                    // messageType chooses what to rebuild: 1 text and 4 card as SMS (direction 1);
                    // 2 picture, 3 position and 5 voice as MMS (direction 2). Each copy is dated
                    // now, so it sorts as a new message. Any other type sends nothing.
                    switch (messageType) {
                        case 1:
                            newItem = createDraftMessage(message.text, 1, 1, System.currentTimeMillis());
                            newItem.direction = 1;
                            break;
                        case 2:
                            // When there is no text, the thumbnail path (peer) is used instead. This
                            // also changes the original message item, not just the copy.
                            if (message.text == null && message.peer != null) {
                                message.text = message.peer;
                            }
                            // The copy keeps the sender and the thumbnail path (peer).
                            newItem = new MessageItem(1, 1, 2, message.text, System.currentTimeMillis(),
                                    message.sender, message.peer, null, null);
                            newItem.direction = 2;
                            break;
                        case 3:
                            newItem = new MessageItem(1, 1, 3, message.text, System.currentTimeMillis(),
                                    message.sender, message.peer, message.origin, null);
                            newItem.direction = 2;
                            break;
                        case 4:
                            newItem = new MessageItem(1, 1, 4, message.text, System.currentTimeMillis(),
                                    message.sender, null, message.origin, null);
                            newItem.direction = 1;
                            break;
                        case 5:
                            newItem = new MessageItem(1, 1, 5, message.text, System.currentTimeMillis(),
                                    message.sender, message.peer, message.origin, null);
                            // Voice copies also carry attachmentExtra from the original.
                            newItem.attachmentExtra = message.attachmentExtra;
                            newItem.direction = 2;
                            break;
                        default:
                            break;
                    }
                    if (newItem != null) {
                        // Every copy has a non-zero direction, so resendMessage takes its SMS/MMS
                        // branch.
                        resendMessage(activity, newItem);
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
            // Trace with phones [a, b], laid out as call a, save a, call b, save b. Index 1 gives
            // (1 + 1) / 2 - 1 = 0, so save a; index 3 gives 1, save b. Index 0 gives 0 / 2 = 0,
            // call a; index 2 gives 1, call b.
            if (index % 2 == 1) {
                Intent intent = new Intent("android.intent.action.INSERT",
                        Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
                // Each setType replaces the previous type, so only the last one stays on the
                // intent.
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType("vnd.android.cursor.dir/contact");
                intent.setType("vnd.android.cursor.dir/raw_contact");
                intent.putExtra("phone_type", 2);
                intent.putExtra("phone", StringUtil.formatNumber((String) phones.get((index + 1) / 2 - 1)));
                // setClass sends the insert intent to this app's AddContactActivity, carrying the
                // formatted number and phone_type 2.
                intent.setClass(activity.getApplicationContext(), AddContactActivity.class);
                activity.startActivity(intent);
            } else {
                Uri uri = Uri.parse("tel:" + (String) phones.get(index / 2));
                // DIAL opens the dialer with the number filled in; it does not place the call.
                activity.startActivity(new Intent("android.intent.action.DIAL", uri));
            }
        }
    }

    static void runDefaultMessageAction(SingleChatActivity activity, View view, MessageItem message) {
        // Kind 10 uses removeMessage's media branch: chat rows by tag id, MMS rows by identity
        // plus removal from the MMS store.
        activity.removeMessage(10, view, message);
    }

    static void startSendPicture(SingleChatActivity activity, String originalPath, int compressQuality) {
        // Sends a local image with the given compression quality and no caption text.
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
     * Compresses a local image into a thumbnail and a full copy. It either sends the picture, or
     * on the SMS path with media sending off, puts it in the MMS preview. Each failure ends in a
     * log line or a toast; nothing is thrown.
     */
    private void sendPicture(String originalPath, int compressQuality, String msgText) {
        if (originalPath == null) {
            Logger.log("SingleChatActivity", "error. the originalPath is null.");
        } else if (!CommonUtil.isExternalStorageMounted()) {
            showNoSdcardDialog();
        } else {
            // Both target directories are created before compressing.
            CommonUtil.createDirectory(AppConstants.picDir);
            CommonUtil.createDirectory(AppConstants.thumbnailDir);
            if (!hasFileExtension(originalPath)) {
                Toast.makeText(this, getResources().getString(R.string.upload_file_format_error), Toast.LENGTH_SHORT).show();
            } else if (originalPath != null && originalPath.length() > 0) {
                // Extension after the last dot, lower-cased: "IMG.JPG" gives "jpg". A name without
                // a dot uses the whole name, which then fails the check.
                String mimeType = originalPath.substring(originalPath.lastIndexOf(".") + 1).toLowerCase();
                if (mimeType.equals("gif") || mimeType.equals("png") || mimeType.equals("jpeg") || mimeType.equals("tiff") || mimeType.equals("jpg") || mimeType.equals("bmp")) {
                    // filePathSmall is the thumbnail, stored as peer; filePathBig is the
                    // compressed copy, stored as text and checked for existence below.
                    String filePathSmall = saveCompressedPicture(originalPath);
                    String filePathBig = CommonUtil.compressImageToPath(originalPath, compressQuality);
                    if (filePathBig != null && new File(filePathBig).exists()) {
                        if (filePathBig != null && filePathBig.length() > 0) {
                            MessageItem newItem = new MessageItem(1, 1, 2, filePathBig, System.currentTimeMillis(), solnoraId, filePathSmall, null, msgText);
                            // quote keeps the compression quality as text.
                            newItem.quote = new StringBuilder(String.valueOf(compressQuality)).toString();
                            // Preview instead of sending only when media sending is off and
                            // isSendAllowed is false, i.e. the SMS/MMS path. Otherwise sendMessage
                            // picks the path itself.
                            if (!MediaUtil.isEnabledPref(this) && !isSendAllowed()) {
                                // The voice layout is
                                // swapped for the text input so the preview can show.
                                if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
                                    speakAndTextLayout.setVisibility(View.GONE);
                                    enterSendButton.setVisibility(View.GONE);
                                    chatBodyInput.setVisibility(View.VISIBLE);
                                    imageAndTextLayout.setVisibility(View.VISIBLE);
                                }
                                // Size in KB of the compressed copy. 153,600 bytes give 150.0,
                                // which is over the 100 KB limit, so only a toast shows and
                                // nothing is kept.
                                final float f = new File(filePathBig).length() / 1024.0f;
                                if (f > 100.0f) {
                                    Toast.makeText(this, getResources().getString(R.string.mms_limit), Toast.LENGTH_LONG).show();
                                } else {
                                    // "###.0" always prints one decimal and drops a zero integer
                                    // part: 51,200 bytes give "50.0KB", and 512 bytes give ".5KB".
                                    DecimalFormat df = new DecimalFormat("###.0");
                                    final String length = new StringBuilder(String.valueOf(df.format(f))).append("KB").toString();
                                    mediaType = 2;
                                    showImagePreview(length, BitmapFactory.decodeFile(filePathSmall));
                                    // The item waits in pendingMessage until the send button sends
                                    // it together with the typed text.
                                    pendingMessage = newItem;
                                    pendingMessage.thumb = getString(R.string.chat_img);
                                }
                            } else {
                                sendMessage(newItem);
                            }
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.chat_pic_not_exites), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Logger.log("SingleChatActivity", "the item is not a picture. there may be something wrong.");
                    Toast.makeText(this, getResources().getString(R.string.upload_file_format_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

	void showImagePreview(String length, final Bitmap bitmap) {
		// A null label leaves the preview unchanged; callers pass "" when they have no label.
		if (length != null) {
			((ImageView) this.imageAndTextLayout.findViewById(R.id.image_ii)).setImageBitmap(bitmap);
			((TextView) this.imageAndTextLayout.findViewById(R.id.text_tt)).setText(length);
			TextView textView = (TextView) this.imageAndTextLayout.findViewById(R.id.message_right);
			ImageView imageView = (ImageView) this.imageAndTextLayout.findViewById(R.id.message_right_image);
			// mediaType 2 shows the picture marker on the right, 3 and 5 show the text field
			// instead, and any other kind hides both.
			if (mediaType == 2 || mediaType == 3 || mediaType == 5) {
				if (mediaType == 2) {
					textView.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				} else {
					textView.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.GONE);
				}
				this.imageAndTextLayout.setVisibility(View.VISIBLE);
				// The tag "true" is what isSmsViewShown reads, so the next send button click sends
				// the preview.
				this.imageAndTextLayout.setTag("true");
				updateInputHint();
				// The reload runs 500 ms later on messageHandler, after the layout change above.
				this.messageHandler.postDelayed(new ReloadRunnable(this), 500);
				// The input is limited to five lines while the preview takes space; the send path
				// sets six again.
				this.chatBodyInput.setMaxLines(5);
				// 122333 is posted after every preview change, just as after every send.
				this.messageHandler.sendEmptyMessage(122333);
				return;
			}
			textView.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			this.imageAndTextLayout.setVisibility(View.VISIBLE);
			this.imageAndTextLayout.setTag("true");
			updateInputHint();
			this.messageHandler.postDelayed(new ReloadRunnable(this), 500);
			this.chatBodyInput.setMaxLines(5);
			this.messageHandler.sendEmptyMessage(122333);
		}
	}

    /**
     * With sms true, the text send button is used. Otherwise the plain send button comes back only
     * when the enter-send button, the voice layout and input focus are all absent. Every path ends
     * by posting 122333 to messageHandler.
     */
    private void switchInputMode(boolean sms) {
        // The text wrapper is shown first, then the preview follows the tag.
        if (multiTextLayout != null) {
            multiTextLayout.setVisibility(View.VISIBLE);
        }
        // The preview follows its tag, so an attachment stays visible across mode switches.
        if (isSmsViewShown()) {
            imageAndTextLayout.setVisibility(View.VISIBLE);
        } else {
            imageAndTextLayout.setVisibility(View.GONE);
        }
        String typedText = chatBodyInput.getText().toString();
        if (sms) {
            sendButton.setVisibility(View.GONE);
            sendButton.setOnClickListener(null);
            enterSendButton.setVisibility(View.GONE);
            sendTextButton.setVisibility(View.VISIBLE);
            // MODE_DAY and MODE_MONTH from GlobalState act here as the two right padding values
            // for the text-send and plain-send layouts.
            bottomPadding = GlobalState.MODE_DAY;
            applyBottomPadding();
            
            updateCharCount(chatBodyInput.getText().toString());
            sendTextButton.setOnClickListener(this);
            // The text send button is enabled when there is typed text or an attachment preview.
            // Disabled, it is drawn in white at alpha 80 of 255; enabled, it gets colour -1, which
            // is opaque white.
            if ((typedText != null && typedText.length() > 0) || isSmsViewShown()) {
                sendTextButton.setClickable(true);
                sendTextButton.setTextColor(-1);
            } else {
                sendTextButton.setClickable(false);
                sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
            }
        } else if (enterSendButton.getVisibility() != View.VISIBLE
                && speakAndTextLayout.getVisibility() != View.VISIBLE && !inputFocused) {
            // Plain send button: chosen only when neither the voice layout nor the enter-send
            // button shows and the input has no focus.
            sendTextButton.setVisibility(View.GONE);
            bottomPadding = GlobalState.MODE_MONTH;
            applyBottomPadding();
            sendTextButton.setOnClickListener(null);
            enterSendButton.setVisibility(View.GONE);
            textNumCountView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(this);
        } else if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
            // The voice layout keeps its place, and the text input and its wrapper are hidden.
            speakAndTextLayout.setVisibility(View.VISIBLE);
            enterSendButton.setVisibility(View.VISIBLE);
            sendTextButton.setVisibility(View.GONE);
            chatBodyInput.setVisibility(View.GONE);
            multiTextLayout.setVisibility(View.GONE);
        }
        messageHandler.sendEmptyMessage(122333);
    }

    private void setInputState(boolean softInputVisible,
            boolean chooseFunctionVisible) {
        if (chatBodyInput != null && chooseFunctionView != null) {
            // softInputVisible takes precedence: the function panel closes and the keyboard opens
            // on the input.
            if (softInputVisible) {
                chooseFunctionView.setVisibility(View.GONE);
                chatBodyInput.requestFocus();
                ((InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE)).showSoftInput(
                        chatBodyInput, 0);
                inputFocused = true;
            } else {
				// Hiding needs a focused window token. Without one, the keyboard is left as it is.
				if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

				}
                if (chooseFunctionVisible) {
                    chooseFunctionView.setVisibility(View.VISIBLE);
                } else {
                    if (chooseFunctionView != null) {
                        chooseFunctionView.setVisibility(View.GONE);
                    }
                }
            }
            // The menu and keyboard buttons swap to match the panel's new visibility.
            toggleAccessoryButton();
            // In portrait the select button row is hidden while typing. In landscape it stays, and
            // only the send button mode changes.
            if (isPortrait) {
                if (softInputVisible) {
                    selectButtonLayout.setVisibility(View.GONE);
                    selectButtonLayout.setOnTouchListener(null);
                    switchInputMode(true);
                } else {
                    if (chooseFunctionVisible) {
                        selectButtonLayout.setVisibility(View.VISIBLE);
                        selectButtonLayout.setOnTouchListener(this);
                        switchInputMode(true);
                    } else {
                        // With neither keyboard nor panel, the voice layout keeps its place if it
                        // shows; otherwise the plain send button comes back.
                        if (speakAndTextLayout == null
                                || speakAndTextLayout.getVisibility() != View.VISIBLE) {
                            switchInputMode(false);
                        } else {
                            speakAndTextLayout.setVisibility(View.VISIBLE);
                            enterSendButton.setVisibility(View.VISIBLE);
                            sendTextButton.setVisibility(View.GONE);
                            bottomPadding = GlobalState.MODE_MONTH;
                            applyBottomPadding();
                            chatBodyInput.setVisibility(View.GONE);
                            multiTextLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (chooseFunctionVisible) {
                selectButtonLayout.setVisibility(View.VISIBLE);
                selectButtonLayout.setOnTouchListener(this);
                switchInputMode(true);
            } else if (speakAndTextLayout != null
                    && speakAndTextLayout.getVisibility() == View.VISIBLE) {
                speakAndTextLayout.setVisibility(View.VISIBLE);
                enterSendButton.setVisibility(View.VISIBLE);
                sendTextButton.setVisibility(View.GONE);
                bottomPadding = GlobalState.MODE_MONTH;
                applyBottomPadding();
                chatBodyInput.setVisibility(View.GONE);
                multiTextLayout.setVisibility(View.GONE);
            } else {
                selectButtonLayout.setVisibility(View.VISIBLE);
                selectButtonLayout.setOnTouchListener(this);
                switchInputMode(false);
            }
        }
    }

    public static boolean isSameMessage(MessageItem message1,
            MessageItem message2) {
        // Chat messages (direction 0) match on mediaType, their store id, and MMS (direction 2) on
        // threadId. Only message1's direction decides, so an SMS (direction 1) never matches.
        if (message1 == null || message2 == null) {
            return false;
        }
        return (message1.direction == 0 && message1.mediaType == message2.mediaType)
                || (message1.direction == 2 && message1.threadId == message2.threadId);
    }

    static void clearLoadingPending(SingleChatActivity activity) {
        activity.loadingPending = false;
    }

    static void showDeletingDialog(SingleChatActivity activity) {
        activity.progressDialog = new ProgressDialog(activity);
        // Style 0 is the spinner style.
        activity.progressDialog.setProgressStyle(0);
        activity.progressDialog.setMessage(activity.getResources().getString(R.string.chat_deleteing));
        // The key listener from GlobalState is attached to the dialog.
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
        activity.updateCharCount(text);
    }

    static void openContactCard(SingleChatActivity activity, String name, String phone) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("smsphone", phone);
        bundle.putString("comepage", "sendVcard");
        activity.launchActivity(ContactCardActivity.class, bundle, false, 0, false);
    }

    /**
     * With IS_ID_COMPARE set, this matches on ids, not on dates. Otherwise thisMessage's date is
     * compared with currentItem, and lastMessage plays no part.
     */
    final boolean isSameDay(MessageItem thisMessage, MessageItem lastMessage) {
        boolean result = false;
        if (thisMessage != null) {
            if (GlobalState.IS_ID_COMPARE) {
                // Id mode: SMS and MMS compare threadId with lastMessage, and chat messages
                // compare mediaType.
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
                MessageItem backMessageItem = currentItem;

                if (thisMessage != null && backMessageItem != null) {
                    // An unset date (0) on either side is never counted as the same day.
                    if (thisMessage.dateMillis == 0
                        || backMessageItem.dateMillis == 0) {
                        return false;
                    }
                    // Both dates are read in the default time zone and compared by year, month and
                    // day. 23:59 and 00:01 of the next day give false; 08:00 and 20:00 of one day
                    // give true.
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

    void dispatchSetting(int action) {
        // 191230 sends notice 0 and 191231 sends notice 1 to the peer. applyInputState and onStop
        // use 191231 for the paused state. Other codes do nothing.
        if (191230 == action) {
            SingleChatManager.getInstance().sendNotice(0, solnoraId);
        } else if (191231 == action) {
            SingleChatManager.getInstance().sendNotice(1, solnoraId);
        }
    }
    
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
                // Chat path: subtype 1 is saved and shown first, so the row shows progress, and
                // then the message goes out again.
                msg.subtype = 1;
                ChatManager.getInstance(activity.getApplicationContext()).updateMessage(msg);
                CommonUtil.updateMessageStatus(msg.sender, msg.mediaType, 1);
                activity.updateConversation(activity.solnoraId);
                activity.ensureAdapter();
                ((ChatMessageAdapter) activity.adapterRef.get()).updateMessageStatus(1, msg.mediaType);
                ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                // -1 and -2 both end in subtype 5, which rows draw with a resend button. Other
                // results leave subtype 1 until a report arrives through onResult.
                int result = SingleChatManager.getInstance().sendMessage(msg);
                if (-1 == result) {
                    msg.subtype = 5;
                    ChatManager.getInstance(activity.getApplicationContext()).updateMessage(msg);
                    CommonUtil.updateMessageStatus(msg.sender, msg.mediaType, msg.subtype);
                    activity.updateConversation(activity.solnoraId);
                    activity.ensureAdapter();
                    ((ChatMessageAdapter) activity.adapterRef.get()).replaceMessage(msg);
                    ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                } else if (-2 == result) {
                    Logger.log("SingleChatActivity",
                            "the param for sendSolnoraMessage is null. there may be something wrong.");
                    msg.subtype = 5;
                    ChatManager.getInstance(activity.getApplicationContext()).updateMessage(msg);
                    CommonUtil.updateMessageStatus(msg.sender, msg.mediaType, msg.subtype);
                    activity.updateConversation(activity.solnoraId);
                    activity.ensureAdapter();
                    ((ChatMessageAdapter) activity.adapterRef.get()).replaceMessage(msg);
                    ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                }
            }
        } else {
            // SMS/MMS path: SmsFacade.resendSms is called with smsId, and the row is updated
            // before the send.
            msg.subtype = 1;
            SmsFacade.getInstance(activity.getApplicationContext());
            SmsFacade.resendSms(msg.smsId);
            activity.updateConversation(activity.solnoraId);
            ((ChatMessageAdapter) activity.adapterRef.get()).updateMessageStatusFrom(msg);
            ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
            if (msg.direction == 1) {
                // SMS: the content Uri is built from the prefix plus smsId and passed to sendSms,
                // which records it on the recipient.
                Uri uri = Uri.parse(String.valueOf(GlobalState.smsUriPrefix) + msg.smsId);
                activity.sendSms(msg.text, uri == null ? null : uri.toString(), null);
            } else if (msg.direction == 2) {
                Uri.parse(String.valueOf(GlobalState.mmsUriPrefix) + msg.smsId);
                // MMS needs a first recipient. Without one nothing is sent, but the item is still
                // recorded in loadedItems below.
                if (activity.messageList2 != null && activity.messageList2.recipients != null
                        && activity.messageList2.recipients.size() != 0
                        && (RecipientItem) activity.messageList2.recipients.get(0) != null) {
                    // Each MMS send gets a new download link ending in six random characters.
                    String link = "http://m.messenger.example/" + CommonUtil.generateRandomString(6);
                    msg.subtype = 1;
                    SmsFacade.getInstance(activity.getApplicationContext());
                    SmsFacade.resendSms(msg.smsId);
                    activity.updateConversation(activity.solnoraId);
                    ((ChatMessageAdapter) activity.adapterRef.get()).updateMessageStatusFrom(msg);
                    ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
                    Uri mmsUri = Uri.parse(String.valueOf(GlobalState.mmsUriPrefix) + msg.smsId);
                    MmsHelper.getInstance(activity);
                    // The stored MMS is moved to box 4 before the broadcast. Its Uri and the link
                    // travel on the item.
                    MmsHelper.updateMessageBox(mmsUri, 4);
                    msg.contentUri = mmsUri != null ? mmsUri.toString() : null;
                    msg.linkUrl = link;
                    MessageSender.getInstance().sendBroadcast(msg, activity.messageList2);
                }
            }
            // Recorded by smsId; a later resend of the same id replaces the entry.
            activity.loadedItems.put(msg.smsId, msg);
        }
    }
    
    static void showMessageDetail(SingleChatActivity activity, MessageItem item) {
        Intent intent = new Intent();
        intent.setClass(activity, ChatMessageDetailActivity.class);
        // The item is handed over through a static field set before startActivity.
        ChatMessageDetailActivity.pendingItem = item;
        activity.startActivity(intent);
    }
    
    /**
     * 刷新聊天列表中联系人的头部消息。
     */
    void updateConversation(String from){
        // Without a chat list entry for this address, nothing is changed.
        ContactItem conv = ChatListManager.getInstance(getApplicationContext()).getChatByAddress(from);
        // With split mode the preview shows the newer of the last received and last sent message.
        // Otherwise it shows currentItem.
        if(GlobalState.splitSentReceived)
        {
            if(null == lastReceivedMsg || null == lastItem)
            {
                // Neither message is known: the preview fields are cleared to null and -1.
                if(null == lastReceivedMsg && (null == lastItem))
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
                    MessageItem msg = null;
                    // Only one message is known, and that one is shown.
                    if(null == lastReceivedMsg)
                    {
                        msg = lastItem;
                    }else{
                        msg = lastReceivedMsg;
                    }
                    if (conv != null) {
                        // The preview is stored in fields named avatarUrl (text), signature (date
                        // as text), status (type), name (sender), weight (protocol) and flags
                        // (subtype).
                        conv.avatarUrl = msg.text;
                        conv.signature = msg.dateMillis + "";
                        conv.status = msg.type;
                        conv.name = msg.sender;
                        conv.weight = msg.protocol;
                        conv.sortOrder = 1;
                        conv.flags = msg.subtype;
                        ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                        // 8801 on key 5 is posted after every update so the chat list can redraw.
                        HandlerRegistry.sendEmpty(5, 8801);
                    }
                }
            }else{
                MessageItem lastConversationMsg;
                // Both are known: the later one wins, and on equal dates the received one wins. A
                // received message at 1000 and a sent one at 2000 show the sent message.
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
            if (null != currentItem) {
                if (conv != null) {
                    conv.avatarUrl = currentItem.text;
                    conv.signature = currentItem.dateMillis + "";
                    conv.status = currentItem.type;
                    conv.name = currentItem.sender;
                    conv.weight = currentItem.protocol;
                    conv.sortOrder = 1;
                    conv.flags = currentItem.subtype;
                    ChatListManager.getInstance(getApplicationContext()).updateChat(conv);
                    HandlerRegistry.sendEmpty(5, 8801);
                }
            }else{
                if(null == currentItem)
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
                        conv.avatarUrl = currentItem.text;
                        conv.signature = currentItem.dateMillis + "";
                        conv.status = currentItem.type;
                        conv.name = currentItem.sender;
                        conv.weight = currentItem.protocol;
                        conv.sortOrder = 1;
                        conv.flags = currentItem.subtype;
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

        // Only a single recipient is stored; a list of several returns null.
        if (messageList2.recipients.size() == 1) {
            try {
                RecipientItem rientfrom = (RecipientItem) messageList2.recipients.get(0);
                if (rientfrom != null && rientfrom.number != null) {
                    // Saved with box value 6 and the current time.
                    uri = SmsFacade.saveMessage(null, rientfrom.number.toString(), message, 6, date);
                }
            } catch (IllegalArgumentException e) {
                // A rejected save shows a toast and returns null.
                Toast.makeText(this, R.string.sms_module_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
        return uri;
    }
    
    /**
     * Builds a position row. It returns null when the message has no position, or when the
     * position does not split into two comma parts; createItemView then returns no view.
     */
    private View createPositionItemView(MessageItem mi) {
        Logger.log("SingleChatActivity", "in getPosView. and mi.packetId = "+mi.origin+", mi.solnoraId = "+mi.sender+", mi.msgStatus = "+mi.type+", mi.id = "+mi.mediaType);
        View item = null;
        // Type 0 is received (left layout) and type 1 sent (right layout). Other types leave item
        // null.
        if (mi.type == 0) {
            item = LayoutInflater.from(this).inflate(
                    R.layout.chat_map_left_item_single, null,
                    false);

            //左边位置视图
            final TextView map_left_showshp = (TextView) item.findViewById(R.id.map_left_showshp);
            // The time text becomes INVISIBLE, keeping its space, when isSameDay says no.
            if (!isSameDay(mi, lastReceivedMsg)) {
                final TextView txtTime = (TextView) item
                        .findViewById(R.id.chat_time_text);
                if (txtTime.getVisibility() == View.VISIBLE){
                    txtTime.setVisibility(View.INVISIBLE);
                }
            }
            
            // Received rows with subtype 0 or 2 post 221930 to messageHandler with the item.
            if (mi.subtype == 0 || 2 == mi.subtype) {
                messageHandler.sendMessage(messageHandler.obtainMessage(221930, mi));
            }
            // In delete mode, selected rows get the highlighted background. Selection is keyed by
            // dateMillis.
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
            
            // The SMS/MMS marker shows only for direction 1 or 2.
            if (1 != mi.direction && 2 != mi.direction) {
                img_type.setVisibility(View.GONE);
            } else {
                img_type.setVisibility(View.VISIBLE);
            }

            // Subtype codes shared by all sent rows: 1 sending, 2 delivered, 3 sent, 4 read, 5
            // failed with a resend button, 6 waiting.
            if (mi.subtype == 1) {
                time_layout.setVisibility(View.INVISIBLE);
                ProgressBar progresss = (ProgressBar) item.findViewById(R.id.chat_pic_progress);
                progresss.setVisibility(View.VISIBLE);
            }
            // 消息状态为已发送时
            if (mi.subtype == 3) {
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
        // mi.text is JSON with "position" ("lat,lon") and, optionally, "positionText", the
        // address. A parse failure leaves both null, and the method then returns null.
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
            // Thumbnail: the local map image in peer if it exists, else a cached file for the
            // coordinates, else a download.
            if (null != mi.peer && new File(mi.peer).exists()) {
                Bitmap bitmap = CommonUtil.loadScaledBitmap(mi.peer, 280);
                pv_map.setBackgroundDrawable(new BitmapDrawable(bitmap));
            } else {
                filename = CommonUtil.getCachedAvatarPath(posDf2[0], posDf2[1]);
                // One download per row: retryCount 1 marks it as started, and request code 7 is
                // set before the call. A result of -1 or -2 resets retryCount, so a later redraw
                // tries again.
                if("".equals(filename) && CommonUtil.hasMessageText(mi) 
                        && CommonUtil.isExternalStorageMounted()
                        && XmppConnectionManager.getInstance().isConnected())
                {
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
                    // No storage: the no-card icon replaces the picture, and the time is hidden.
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
                    // A cached file exists, so loadLocationImage fills the picture.
                    loadLocationImage(item, mi, this);
                }
            }
            
            // In delete mode a tap toggles selection; otherwise it opens the location with the
            // parsed coordinates.
            if (deleteMode) {
                // 以下方法主要处理多选模式下,单击进行选中，非选中状态，
                pv_map.setOnClickListener(new MultiSelectToggleClickListener(
                        this, mi));
            } else {
                if (null != position) {
                    pv_map.setOnClickListener(new LocationOpenClickListener(
                            this, posDf2, position, mi));
                }
            }
            
            // Label: the stored address if present. If the JSON has a positionText key with no
            // usable value, the coordinates are shown marked N and E: "31.2,121.5" becomes
            // "31.2N,121.5E". With no such key at all, PositionTextLoader looks the address up.
            if (null != positionText && positionText.length() > 0) {
                map_txt.setText(positionText);
            } else if (null != mi.text && -1 < mi.text.indexOf("positionText")) {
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

            // The tag is mediaType, the store id that removeMessage reads back.
            item.setTag(Integer.valueOf(mi.mediaType));

        } else {
            return null;
        }

        return item;
    }

    private View createCardView(MessageItem message) {
        View view;
        // Received cards (type 0) use the left layout. The code after these blocks needs view
        // set, so type must be 0 or 1.
        if (message.type == 0) {
            view = LayoutInflater.from(this).inflate(com.solnora.R.layout.chat_card_left_item_single, null, false);
            // The time is made INVISIBLE, so it keeps its space when isSameDay says it
            // repeats the previous received message's slot.
            if (!isSameDay(message, lastReceivedMsg)) {
                TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
                if (timeText.getVisibility() == View.VISIBLE) {
                    timeText.setVisibility(View.INVISIBLE);
                }
            }
            // Received messages with subtype 0 or 2 post message 221930 with the message as obj.
            if (message.subtype == 0 || 2 == message.subtype) {
                messageHandler.sendMessage(messageHandler.obtainMessage(221930, message));
            }
        } else {
            view = null;
        }
        if (message.type == 1) {
            view = LayoutInflater.from(this).inflate(com.solnora.R.layout.chat_card_right_item, null, false);
            LinearLayout cardLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_card_content_layout);
            // channel 1 or 2 picks the SMS bubble; any other value picks the chat bubble.
            if (1 != message.channel && 2 != message.channel) {
                cardLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.chat_right_dialog_box));
            } else {
                cardLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.chat_sms_right_dialog_box));
            }
            // Padding is set again after each background change, because a nine-patch background
            // brings its own padding.
            setScaledPadding(cardLayout, 5, 7, 10, 7);
            TextView stateText = (TextView) view.findViewById(com.solnora.R.id.chat_state);
            stateText.setTextSize(GlobalState.timeTextSize);
            TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
            LinearLayout timeLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_time_layout);
            // Subtype 1 hides the time row and shows a progress bar. Subtypes 2, 3 and 4 show the
            // delivered, sent or read label only when isSameDay allows it against lastItem.
            if (message.subtype == 1) {
                timeLayout.setVisibility(View.INVISIBLE);
                ((ProgressBar) view.findViewById(com.solnora.R.id.chat_pic_progress)).setVisibility(View.VISIBLE);
            } else if (message.subtype == 3) {
                if (!isSameDay(message, lastItem)) {
                    if (timeLayout.getVisibility() == View.VISIBLE) {
                        timeLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_sended);
                    timeLayout.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                    stateText.setVisibility(View.VISIBLE);
                }
            } else if (message.subtype == 2) {
                if (!isSameDay(message, lastItem)) {
                    if (timeLayout.getVisibility() == View.VISIBLE) {
                        timeLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_delivered);
                    timeLayout.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                    stateText.setVisibility(View.VISIBLE);
                }
            } else if (message.subtype == 4) {
                if (!isSameDay(message, lastItem)) {
                    if (timeLayout.getVisibility() == View.VISIBLE) {
                        timeLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_readed);
                    timeLayout.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                    stateText.setVisibility(View.VISIBLE);
                }
            } else if (message.subtype == 5) {
                // Subtype 5 shows a resend button wired to this message.
                timeLayout.setVisibility(View.INVISIBLE);
                ImageAlternateButton repeatButton = (ImageAlternateButton) view.findViewById(com.solnora.R.id.chat_message_repeat_btn);
                repeatButton.setVisibility(View.VISIBLE);
                repeatButton.setOnClickListener(new QuaternaryAlternateButtonListener(this, repeatButton, message));
            } else if (message.subtype == 6) {
                timeLayout.setVisibility(View.VISIBLE);
                stateText.setVisibility(View.VISIBLE);
                stateText.setText(com.solnora.R.string.chat_detail_waitting);
                cardLayout.setBackgroundResource(com.solnora.R.drawable.chat_right_dialog_box_waiting);
                setScaledPadding(cardLayout, 5, 7, 10, 7);
            }
        }
        ImageAlternateButton pictureButton = (ImageAlternateButton) view.findViewById(com.solnora.R.id.chat_body_pic);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_card_content_layout);
        TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
        timeText.setTextSize(GlobalState.timeTextSize);
        // Card and voice rows show message.time; other kinds show dateMillis.
        timeText.setText(CommonUtil.formatTimeOfDay(message.time));
        TextView nameText = (TextView) view.findViewById(com.solnora.R.id.chat_card_name_txt);
        if (message.text != null) {
            try {
                ExtraJson json = new ExtraJson(message.text);
                String phones;
                if (json.has("phones") && !json.isNull("phones")) {
                    phones = json.getString("phones");
                } else {
                    phones = null;
                }
                String name;
                // Without a name, the first number is shown: phones "123,456" gives "123". With
                // neither key the name is empty.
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
                // The name, picture and content area all get select listeners carrying the same
                // name and numbers.
                nameText.setOnClickListener(new MessageSelectClickListener(this, message, name, phones));
                pictureButton.setOnClickListener(new PictureSelectClickListener(this, message, name, phones));
                contentLayout.setOnClickListener(new ContentSelectClickListener(this, message, name, phones));
            } catch (NetException e) {
                e.printStackTrace();
            }
        }
        // Long press on the same three views opens menu kind 4.
        bindLongClickListener(view, message, pictureButton, 4);
        bindLongClickListener(view, message, nameText, 4);
        bindLongClickListener(view, message, contentLayout, 4);
        // Card rows are tagged with message.id rather than mediaType.
        view.setTag(Integer.valueOf(message.id));
        return view;
    }

    /** Turns a contact card's JSON into "name: phones" text. */
    private static String formatCard(String card) {
        // Builds the text that sendBySms sends for a card.
        String result = null;
        if (card != null) {
            try {
                ExtraJson json = new ExtraJson(card);
                String phones;
                if (json.has("phones") && !json.isNull("phones")) {
                    phones = json.getString("phones");
                } else {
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
                // A missing phones value becomes "", so with neither key the result is a single
                // space. {"phones":"123,456"} gives "123: 123,456". A parse failure returns null.
                result = name != null && !name.equals("") || phones != null && !phones.equals("")
                        ? new StringBuilder(String.valueOf(name)).append(": ").append(phones).toString() : " ";
            } catch (NetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds a voice row. It measures and caches the clip's duration, animates the row of the clip
     * now playing, and starts a download for a received clip that has no local file.
     */
    private View createRecordView(MessageItem message) {
        LinearLayout rightLayout;
        LinearLayout leftLayout;
        View view;
        if (message.type == 0) {
            view = LayoutInflater.from(this).inflate(com.solnora.R.layout.chat_record_left_item_single, null, false);
            if (!isSameDay(message, lastReceivedMsg)) {
                TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
                if (timeText.getVisibility() == View.VISIBLE) {
                    timeText.setVisibility(View.INVISIBLE);
                }
            }
            if (message.subtype == 0 || 2 == message.subtype) {
                messageHandler.sendMessage(messageHandler.obtainMessage(221930, message));
            }
            // leftLayout or rightLayout becomes the tap target for playback, and the same view
            // takes the long press.
            if (view != null) {
                leftLayout = (LinearLayout) view.findViewById(com.solnora.R.id.rl_record);
                rightLayout = null;
            } else {
                rightLayout = null;
                leftLayout = null;
            }
        } else if (message.type == 1) {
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
            stateText.setTextSize(GlobalState.timeTextSize);
            TextView timeText = (TextView) view.findViewById(com.solnora.R.id.chat_time_text);
            LinearLayout timeLayout = (LinearLayout) view.findViewById(com.solnora.R.id.chat_time_layout);
            if (message.subtype == 1) {
                timeLayout.setVisibility(View.INVISIBLE);
                ((ProgressBar) view.findViewById(com.solnora.R.id.chat_pic_progress)).setVisibility(View.VISIBLE);
            }
            if (message.subtype == 3) {
                if (!isSameDay(message, lastItem)) {
                    if (timeLayout.getVisibility() == View.VISIBLE) {
                        timeLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_sended);
                    timeLayout.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                    stateText.setVisibility(View.VISIBLE);
                }
            } else if (message.subtype == 2) {
                if (!isSameDay(message, lastItem)) {
                    if (timeLayout.getVisibility() == View.VISIBLE) {
                        timeLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_delivered);
                    timeLayout.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                    stateText.setVisibility(View.VISIBLE);
                }
            } else if (message.subtype == 4) {
                if (!isSameDay(message, lastItem)) {
                    if (timeLayout.getVisibility() == View.VISIBLE) {
                        timeLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stateText.setText(com.solnora.R.string.chat_body_readed);
                    timeLayout.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                    stateText.setVisibility(View.VISIBLE);
                }
            } else if (message.subtype == 5) {
                timeLayout.setVisibility(View.INVISIBLE);
                ImageAlternateButton repeatButton = (ImageAlternateButton) view.findViewById(com.solnora.R.id.chat_message_repeat_btn);
                repeatButton.setVisibility(View.VISIBLE);
                repeatButton.setOnClickListener(new SecondaryAlternateButtonListenerTwo(this, repeatButton, message));
            } else if (message.subtype == 6) {
                timeLayout.setVisibility(View.VISIBLE);
                stateText.setVisibility(View.VISIBLE);
                stateText.setText(com.solnora.R.string.chat_detail_waitting);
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
        timeText.setTextSize(GlobalState.timeTextSize);
        timeText.setText(CommonUtil.formatTimeOfDay(message.time));
        ImageView noSdcardImage = (ImageView) view.findViewById(com.solnora.R.id.chat_record_nosdcard);
        TextView durationText = (TextView) view.findViewById(com.solnora.R.id.chat_record_time_txt);
        VoicePlayClickListener recordListener = new VoicePlayClickListener(this, message);
        // A clip is playable when its text is an existing file or a content Uri.
        if (message.text != null && (new File(message.text).exists() || message.text.startsWith("content"))) {
            // folder caches the duration text, so the player below runs once per message rather
            // than on every redraw.
            if (message.folder != null) {
                durationText.setText(message.folder);
            } else {
                MediaPlayer player = new MediaPlayer();
                FileInputStream dataStream = null;
                ParcelFileDescriptor parcelDescriptor = null;
                try {
                    // Paths under /data are opened through a FileInputStream, content Uris through
                    // the resolver, and anything else by path.
                    if (message.text.substring(0, 5).equals("/data")) {
                        dataStream = new FileInputStream(new File(message.text));
                        player.setDataSource(dataStream.getFD());
                    } else if (message.text.startsWith("content")) {
                        Uri uri = Uri.parse(message.text);
                        FileDescriptor fileDescriptor;
                        try {
                            parcelDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                            fileDescriptor = parcelDescriptor.getFileDescriptor();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            fileDescriptor = null;
                        }
                        player.setDataSource(fileDescriptor);
                    } else {
                        player.setDataSource(message.text);
                    }
                    player.prepare();
                    int duration = player.getDuration();
                    // Converts the duration from ms: 75,000 gives minutes 1 and seconds 15, each
                    // passed through padTwoDigits and joined with ":".
                    message.folder = new StringBuilder(String.valueOf(CommonUtil.padTwoDigits(duration / 1000 / 60)))
                            .append(":").append(CommonUtil.padTwoDigits(duration / 1000 % 60)).toString();
                    // The measured duration is saved with the message so later rows read it from
                    // folder.
                    ChatManager.getInstance(getApplicationContext()).updateMessage(message);
                    durationText.setText(message.folder);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // An IOException stores "0%" as the label. An IllegalStateException leaves
                    // folder null, so the next redraw measures again.
                    message.folder = "0%";
                    e.printStackTrace();
                } finally {
                    // The player and any stream or descriptor are released whether measuring
                    // worked or not.
                    player.release();
                    if (dataStream != null) {
                        try {
                            dataStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (parcelDescriptor != null) {
                        try {
                            parcelDescriptor.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Only the row whose id matches chatHelper.message and whose playing flag is set shows
            // the animation. The other rows show the static picture.
            if (chatHelper.message != null && message.playing && chatHelper.message.id == message.id) {
                durationText.setText(chatHelper.message.address);
                pictureImage.setVisibility(View.GONE);
                progressImage.setVisibility(View.VISIBLE);
                if (chatHelper.message.type == 0) {
                    // Frame counter mod 3 picks one of three icons: counters 0, 1, 2, 3 show
                    // frames 1, 2, 3, 1. Received clips use the _right drawables and sent ones the
                    // plain set.
                    if (chatHelper.position % 3 == 0) {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_right_1));
                    } else if (chatHelper.position % 3 == 1) {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_right_2));
                    } else {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_right_3));
                    }
                } else if (chatHelper.message.type == 1) {
                    if (chatHelper.position % 3 == 0) {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_1));
                    } else if (chatHelper.position % 3 == 1) {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_2));
                    } else {
                        progressImage.setImageDrawable(getResources().getDrawable(com.solnora.R.drawable.icon_listeneing_3));
                    }
                }
            } else {
                durationText.setText(message.folder);
                pictureImage.setVisibility(View.VISIBLE);
                progressImage.setVisibility(View.GONE);
            }
        } else if (message.type == 0 && CommonUtil.hasMessageText(message) && CommonUtil.isExternalStorageMounted()) {
            // Received clip without a local file: the duration is swapped for a progress text, and
            // one download starts (downloadStatus goes from 0 to 1, with downloadType 4).
            TextView recordTimeText = (TextView) view.findViewById(com.solnora.R.id.chat_record_time_txt);
            TextView progressText = (TextView) view.findViewById(com.solnora.R.id.chat_left_record_progress_txt);
            if (recordTimeText.getVisibility() == View.VISIBLE) {
                recordTimeText.setVisibility(View.GONE);
            }
            if (progressText.getVisibility() == View.GONE) {
                progressText.setVisibility(View.VISIBLE);
            }
            CommonUtil.createDirectory(AppConstants.voiceDir);
            if (message.downloadStatus == 0) {
                message.downloadStatus = 1;
                message.downloadType = 4;
                downloadMessage(message);
            }
        }
        // Without storage, the time, picture, animation and duration are hidden and the no-card
        // icons shown.
        if (!CommonUtil.isExternalStorageMounted()) {
            if (message.type == 1) {
                ((LinearLayout) view.findViewById(com.solnora.R.id.chat_time_layout)).setVisibility(View.INVISIBLE);
            } else {
                timeText.setVisibility(View.INVISIBLE);
            }
            ((ImageView) view.findViewById(com.solnora.R.id.chat_nosdcard_imgage)).setVisibility(View.VISIBLE);
            noSdcardImage.setVisibility(View.VISIBLE);
            pictureImage.setVisibility(View.GONE);
            progressImage.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
        }
        if (message.type == 0 && leftLayout != null) {
            leftLayout.setOnClickListener(recordListener);
        } else if (message.type == 1 && rightLayout != null) {
            rightLayout.setOnClickListener(recordListener);
            // leftLayout now names whichever layout got the tap listener, so the long press below
            // (kind 5) binds to it.
            leftLayout = rightLayout;
        } else {
            leftLayout = null;
        }
        if (!deleteMode) {
            bindLongClickListener(view, message, leftLayout, 5);
        }
        view.setTag(Integer.valueOf(message.id));
        return view;
    }

    /**
     * Stores the message in the system SMS/MMS store for the single recipient, sends it, and adds
     * the stored record to the list. Nothing happens when messageList2 has no recipients.
     */
    final void sendBySms(MessageItem message) {
        String none = null;
        Uri uri = null;
        if (messageList2 != null && messageList2.recipients != null && messageList2.recipients.size() != 0) {
            // Each call makes a new download link ending in six random characters, used by the MMS
            // cases.
            String downloadUrl = "http://m.chatapp.example/" + CommonUtil.generateRandomString(6);
            Logger.d("zhang.san", "the download path--->" + downloadUrl);
            // bodyText, the text typed beside an attachment, is stored first as its own SMS, and
            // its Uri is kept in sourceUri.
            if (!TextUtils.isEmpty(message.bodyText)) {
                Uri textUri = buildSmsUri(message.bodyText);
                message.sourceUri = textUri == null ? null : textUri.toString();
            }
            if (contactItem != null) {
                contactItem.state = 1;
            }
            // Protocol chooses the store call: 1 text and 4 card go as SMS; 2 picture, 3 position,
            // 5 voice and 9 video go as MMS with attachment kinds 1, 4, 2 and 3.
            switch (message.protocol) {
                case 1:
                    uri = buildSmsUri(message.text);
                    sendSms(message.text, uri == null ? null : uri.toString(), null);
                    break;
                case 2:
                    uri = createMmsUri(message.text, 1, null, null, null);
                    message.contentUri = uri != null ? uri.toString() : none;
                    message.downloadUrl = downloadUrl;
                    MessageSender.getInstance().sendBroadcast(message, messageList2);
                    break;
                case 3:
                    uri = createMmsUri(message.summary, 4, message.text, null, null);
                    message.contentUri = uri != null ? uri.toString() : none;
                    message.downloadUrl = downloadUrl;
                    MessageSender.getInstance().sendBroadcast(message, messageList2);
                    break;
                case 4:
                    {
                        // Cards go as their "name: phones" text. The separate body SMS stored
                        // above is sent after it.
                        String cardText = formatCard(message.text);
                        uri = buildSmsUri(cardText);
                        sendSms(cardText, uri == null ? null : uri.toString(), null);
                        if (!TextUtils.isEmpty(message.sourceUri) && !TextUtils.isEmpty(message.bodyText)) {
                            sendSms(message.bodyText, uri != null ? uri.toString() : none, message.sourceUri);
                        }
                        break;
                    }
                case 5:
                    uri = createMmsUri(message.text, 2, null, null, null);
                    message.contentUri = uri != null ? uri.toString() : none;
                    message.downloadUrl = downloadUrl;
                    MessageSender.getInstance().sendBroadcast(message, messageList2);
                    break;
                case 9:
                    uri = createMmsUri(message.text, 3, null, message.summary, message.folder);
                    message.contentUri = uri != null ? uri.toString() : none;
                    message.downloadUrl = downloadUrl;
                    MessageSender.getInstance().sendBroadcast(message, messageList2);
                    break;
                default:
                    break;
            }
            // The stored record is read back by Uri, so the row shows what the system stored (ids,
            // date, subtype). The Uri prefix tells SMS from MMS.
            if (uri != null) {
                if (uri.toString().startsWith("content://sms")) {
                    SmsFacade.init(getApplicationContext());
                    SmsRecord smsRecord = SmsFacade.getInfoForUri(uri);
                    // The contactItem takes the thread id of the stored record. It is assigned
                    // again below.
                    if (contactItem != null && contactItem.position <= 0) {
                        contactItem.position = smsRecord.width;
                    }
                    MessageItem sent = new MessageItem(smsRecord, (byte) 0);
                    sent.sourceUri = message.sourceUri;
                    sent.bodyText = message.bodyText;
                    if (contactItem != null) {
                        contactItem.position = smsRecord.width;
                    }
                    // Only messages stored with subtype 1 (sending) are tracked in pendingMessages,
                    // keyed by their threadId.
                    if (1 == sent.subtype) {
                        pendingMessages.put(sent.threadId, sent);
                    }
                    lastMessageTime = sent.dateMillis;
                    ensureAdapter();
                    ((ChatMessageAdapter) adapterRef.get()).addMessage((Object) sent);
                    ((ChatMessageAdapter) adapterRef.get()).sortMessages();
                    ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
                    messageHandler.sendMessage(messageHandler.obtainMessage(110));
                    // message now refers to the stored record. That record carries the copied
                    // sourceUri the check below reads.
                    message = sent;
                } else if (uri.toString().startsWith("content://mms")) {
                    MmsHelper.init(getApplicationContext());
                    AttachmentRef mmsRecord = MmsHelper.loadMms(uri);
                    if (contactItem != null && contactItem.position <= 0) {
                        contactItem.position = mmsRecord.type;
                    }
                    MessageItem sent = new MessageItem(mmsRecord, (byte) 0);
                    sent.sourceUri = message.sourceUri;
                    sent.bodyText = message.bodyText;
                    if (contactItem != null) {
                        contactItem.position = mmsRecord.type;
                    }
                    if (1 == sent.subtype) {
                        pendingMessages.put(sent.threadId, sent);
                    }
                    lastMessageTime = sent.dateMillis;
                    ensureAdapter();
                    ((ChatMessageAdapter) adapterRef.get()).addMessage((Object) sent);
                    ((ChatMessageAdapter) adapterRef.get()).sortMessages();
                    ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
                    messageHandler.sendMessage(messageHandler.obtainMessage(110));
                    message = sent;
                }
                // The body SMS stored separately gets its own row too, read back the same way.
                if (!TextUtils.isEmpty(message.sourceUri)) {
                    Uri textUri = Uri.parse(message.sourceUri);
                    SmsFacade.init(getApplicationContext());
                    SmsRecord smsRecord = SmsFacade.getInfoForUri(textUri);
                    if (contactItem != null && contactItem.position <= 0) {
                        contactItem.position = smsRecord.width;
                    }
                    MessageItem sent = new MessageItem(smsRecord, (byte) 0);
                    if (contactItem != null) {
                        contactItem.position = smsRecord.width;
                    }
                    if (1 == sent.subtype) {
                        pendingMessages.put(sent.threadId, sent);
                    }
                    lastMessageTime = sent.dateMillis;
                    ensureAdapter();
                    ((ChatMessageAdapter) adapterRef.get()).addMessage((Object) sent);
                    ((ChatMessageAdapter) adapterRef.get()).sortMessages();
                    ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
                    messageHandler.sendMessage(messageHandler.obtainMessage(110));
                }
            }
        }
    }

    final void sendDirectBySms(MessageItem message) {
        if (messageList2 != null && messageList2.recipients != null && messageList2.recipients.size() != 0) {
            MessageSender.getInstance().sendBroadcast(message, messageList2);
        }
    }

    // Builds the list row view for one chat message, choosing the layout and its bindings
    // by the message's protocol and direction.
    public final View createItemView(final MessageItem item) {
        View itemView = null;
        if (item == null) {
            return null;
        }

        // Protocols 1 and 13 share the text layout, and 8 is the typing placeholder. Protocols not
        // listed return null.
        switch (item.protocol) {
            case 1:
            case 13: {
                // The first outgoing SMS text seen for this chat sets count to 1, stores the
                // channel as position, and redraws the chat list. Later ones skip this because
                // count is already 1.
                if (contactItem != null && contactItem.count != 1 &&
                        item.direction == 1) {
                    contactItem.count = 1;
                    contactItem.position = item.channel;
                    ChatListManager.getInstance(getApplicationContext()).updateChat(contactItem);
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
                    // Received bubbles are padded 19, 11, 10, 10 and sent ones 10, 11, 19, 10,
                    // mirroring each other.
                    setScaledPadding(chatBodyText, 19, 11, 10, 10);
                    // The time stays visible only when isSameDay returns true
                    // against the last received message.
                    if (!isSameDay(item, lastReceivedMsg) && chatTimeText.getVisibility() == View.VISIBLE) {
                        chatTimeText.setVisibility(View.INVISIBLE);
                    }

                    // Received text with subtype 0 or 2 posts 221930 to messageHandler, carrying the
                    // item.
                    if (item.subtype == 0 || 2 == item.subtype) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(221930, item));
                    }
                }

                if (item.type == 1) {
                    // Send message.
                    itemView = LayoutInflater.from(this).inflate(R.layout.chat_text_right_item, (ViewGroup)null, false);
                    chatBodyText = (TextView) itemView.findViewById(R.id.chat_body_text);
                    // Sent SMS/MMS texts (direction 1 or 2) use the SMS bubble; chat texts use the
                    // chat bubble.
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
                        chatBodyText.setBackgroundResource(R.drawable.chat_right_dialog_box_waiting);
                        setScaledPadding(chatBodyText, 10, 11, 19, 10);
                    }
                }

                // If multiple selected mode, set the item onclick listener for selection.
                if(deleteMode) {
                    // Mask 0 turns off link detection, so a tap selects the row. Outside delete
                    // mode, mask 15 is Linkify.ALL (web, email, phone and map).
                    chatBodyText.setAutoLinkMask(0);
                    chatBodyText.setOnClickListener(new MultiSelectToggleListener(this, item));

                    if (item.type == 1 && selectedItems.containsKey(item.dateMillis)) {
                        if (item.direction == 1) {
                            // A selected sent SMS bubble turns green and a selected chat bubble
                            // blue. Padding is set again after the new background.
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
                    chatBodyText.setAutoLinkMask(15);
                }

                TextView chatTimeTextView = (TextView) itemView.findViewById(R.id.chat_time_text);
                chatTimeTextView.setText(CommonUtil.formatTimeOfDay(item.dateMillis));

                // Show the message text.
                if (item.text != null) {
                    SpannableString segment = new SpannableString(item.text);
                    // Bracketed face codes are located and replaced with images at size 20, with
                    // attachmentMap used as the cache.
                    int skippedCharIndex[] = CommonUtil.findBracketPositions(segment);
                    if (chatBodyText != null) {
                        if (attachmentMap == null) {
                            attachmentMap = new HashMap();
                        }

                        chatBodyText.setText(CommonUtil.setEmojiSpans(segment, skippedCharIndex, this, 20,
                                attachmentMap));
                        if (!deleteMode) {
                            bindLongClickListener(itemView, item, chatBodyText, 1);
                        }
                    }
                }

                // mediaType is the tag that removeMessage reads for chat rows.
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
                    // quote "1" and "2" choose the picture or camera icon; other values keep the
                    // layout's default.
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
                        messageHandler.sendMessage(messageHandler.obtainMessage(221930, item));
                    }

                    Bitmap picBitmap = null;
                    // Thumbnail source, in order: the stored thumbnail (peer); one compressed from
                    // the full file and saved back; a picture read from a content Uri, with a
                    // default image as the fallback.
                    if (item.peer != null && new File(item.peer).exists()) {
                        flLayout.setVisibility(View.GONE);
                        picThumbnailLayout.setVisibility(View.VISIBLE);
                        picBitmap = CommonUtil.loadScaledBitmap(item.peer, GlobalState.thumbnailMaxSize);
                    } else {
                        flLayout.setVisibility(View.VISIBLE);
                        picThumbnailLayout.setVisibility(View.GONE);
                        if (item.text != null && new File(item.text).exists()) {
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
                            picBitmap = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(this, Uri.parse(item.text)));
                            flLayout.setVisibility(View.GONE);
                            picThumbnailLayout.setVisibility(View.VISIBLE);
                            if (picBitmap == null) {
                                picBitmap = getBitmapResource(getResources(), R.drawable.attachment_default_pic);
                            }
                        }
                    }
                    // No local picture: download it when possible.
                    if (picBitmap == null) {
                        flLayout.setVisibility(View.VISIBLE);
                        picThumbnailLayout.setVisibility(View.GONE);
                        if (CommonUtil.hasMessageText(item)
                                && CommonUtil.isExternalStorageMounted() && XmppConnectionManager.getInstance().isConnected()) {
                            CommonUtil.createDirectory(AppConstants.thumbnailDir);

                            recvDateView.setVisibility(View.INVISIBLE);
                            final ProgressBar recvProgressBar = (ProgressBar) itemView.findViewById(R.id.chat_pic_progress_yuan);
                            // slot 1 means automatic download was given up, and a manual download
                            // button shows instead. Otherwise one download per row starts through
                            // SingleChatManager.sendMessage, with retryCount marking it as started
                            // and request code 2.
                            if (1 != item.slot) {
                                recvProgressBar.setVisibility(View.VISIBLE);
                                if (item.retryCount == 0) {
                                    Logger.debug("SingleChatActivity", "begin downloadFile~~ there is no thumbnail in local, cid or mediaUrl is not null, "
                                            + "and sdcard is exist. and cid = " + item.target + " item.mediaUrl:" + item.label);
                                    item.retryCount = 1;
                                    item.requestCode = 2;
                                    int result = SingleChatManager.getInstance().sendMessage(item);
                                    // The download could not start: mark the item as failed.
                                    if (-2 == result || -1 == result) {
                                        item.retryCount = 0;
                                        item.priority = 0;
                                        item.slot = 1;
                                        ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                        // 21541 carries the failed item to messageHandler.
                                        messageHandler.sendMessage(messageHandler.obtainMessage(21541, item));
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
                            ImageView errorImage = (ImageView) itemView.findViewById(R.id.chat_nosdcard_imgage);
                            errorImage.setVisibility(View.VISIBLE);
                            recvDateView.setVisibility(View.INVISIBLE);
                            // Not connected: offer a manual retry.
                        } else if (CommonUtil.hasMessageText(item) && !XmppConnectionManager.getInstance().isConnected()) {
                            if (recvDateView != null) {
                                recvDateView.setVisibility(View.INVISIBLE);
                            }

                            ImageView button = (ImageView) itemView.findViewById(R.id.chat_message_repeat_btn);
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(new MarkReadClickListener(this, item));
                            // Mark the item as failed and refresh it.
                            if (item.slot != 1) {
                                item.priority = 0;
                                item.slot = 1;
                                ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                messageHandler.sendMessage(messageHandler.obtainMessage(21541, item));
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
                        // The label and size fields are sized from the bitmap minus the
                        // GlobalState offsets.
                        recvPicWidthView.setHeight(picHeight - GlobalState.thumbnailHeightOffset);
                        recvPicSize.setWidth(picWidth - GlobalState.thumbnailWidthOffset);
                        chatBottomLayout.setVisibility(View.GONE);
                        if (item.peer != null && new File(item.peer).exists()) {
                            CommonUtil.isExternalStorageMounted();
                        }
                        recvPicThumbnailView.setImageBitmap(picBitmap);
                    } else {
                        chatBottomLayout.setVisibility(View.GONE);
                    }

                    // A tap opens the picture; the long press uses menu kind 2.
                    shadowView.setOnClickListener(new PhotoClickListener(this, item));
                    if(!deleteMode){
                        bindLongClickListener(itemView, item, shadowView, 2);
                    }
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

                    // Chat pictures hide the SMS/MMS marker. Others show it, with the MMS icon
                    // when valid is set and the SMS icon otherwise.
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

                    // For sent pictures, the status text only changes if isSameDay above let it
                    // show.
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
                            uriPath = item.text;
                            picBitmap = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(this, Uri.parse(uriPath)));
                        }
                    }

                    // Without storage, the no-card icon shows and the status and time are hidden.
                    if (!CommonUtil.isExternalStorageMounted()) {
                        ImageView errorImage = (ImageView) itemView.findViewById(R.id.chat_nosdcard_imgage);
                        errorImage.setVisibility(View.VISIBLE);
                        chatstate.setVisibility(View.INVISIBLE);
                        chatTimeLayout.setVisibility(View.INVISIBLE);
                    }

                    // No picture available: show the placeholder layout.
                    if (picBitmap == null) {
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

                    // The video duration text is cached in folder. For content Uris it is read
                    // from the media the first time.
                    if (item.folder == null && item.text != null && item.text.startsWith("content")) {
                        item.folder = MediaUtil.getMediaDuration(this, Uri.parse(item.text));
                    }
                    String duration = item.folder;
                    // With no duration text, the time label over the picture is hidden and the one
                    // under it shown.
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

                    // A local thumbnail switches to the picture layout; otherwise taps on the
                    // placeholder go to the video listener.
                    if (item.peer != null && new File(item.peer).exists() && CommonUtil.isExternalStorageMounted() ) {
                        recv_video_image_Layout.setVisibility(View.VISIBLE);
                        recv_videoNotImageLayout.setVisibility(View.GONE);
                        recv_videoImageLayout.setVisibility(View.GONE);
                        recv_videoImageLayout.setOnClickListener(new MessageDetailClickListener(this, item));
                    } else {
                        bindClickListener(recv_videoNotImageLayout,item);
                    }

                    if (item.subtype == 0 || 2 == item.subtype) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(221930, item));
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

                    if (item.folder == null && item.text != null && item.text.startsWith("content")) {
                        item.folder = MediaUtil.getMediaDuration(this, Uri.parse(item.text));
                    }
                    String duration = item.folder;
                    recv_video_time.setText(duration);
                    video_time_lenght.setText(duration);
                    recv_videoImageLayout.setOnClickListener(new MessageMenuClickListener(this, item));

                    // While sending, the picture strip is hidden and the progress bar shown.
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

                        // Once a sent video is read, drafts tied to its origin are removed from
                        // the store.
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

                    if (!CommonUtil.isExternalStorageMounted()) {
                        ImageView nothumbnimage = (ImageView) itemView.findViewById(R.id.chat_nosdcard_imgage);
                        nothumbnimage.setVisibility(View.VISIBLE);
                        timeLayout.setVisibility(View.INVISIBLE);
                    }
                }

                TextView video_timeView = (TextView) itemView.findViewById(R.id.chat_time_text);
                video_timeView.setTextSize(GlobalState.chatTimeTextSize);
                video_timeView.setText(CommonUtil.formatTimeOfDay(item.dateMillis));

                // On the SMS path the time text is forced visible for video rows.
                if (!isSendAllowed()) {
                    video_timeView.setVisibility(View.VISIBLE);
                }

                ImageView videoThumbnail = (ImageView) itemView.findViewById(R.id.chat_body_video);

                Bitmap b = null;
                if (item.type == 1) {
                    if (item.peer != null && new File(item.peer).exists() ) {
                        b = CommonUtil.loadScaledBitmap(item.peer, GlobalState.thumbnailMaxSize);
                    }
                    // On API level 10 or newer, a frame read from a content Uri replaces the
                    // thumbnail.
                    if (item.text != null && item.text.startsWith("content") && Build.VERSION.SDK_INT >= 10) {
                        b = MediaUtil.getVideoFrame(this, Uri.parse(item.text));
                        if ( b != null ) {
                            recv_video_image_Layout.setVisibility(View.VISIBLE);
                            recv_videoNotImageLayout.setVisibility(View.GONE);
                        }
                    }

                    // A default play image stands in when no frame could be read.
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
                    if (item.text != null && item.text.startsWith("content") && Build.VERSION.SDK_INT >= 10) {
                        b = MediaUtil.getVideoFrame(this, Uri.parse(item.text));
                        if ( b != null ) {
                            recv_video_image_Layout.setVisibility(View.VISIBLE);
                            recv_videoNotImageLayout.setVisibility(View.GONE);
                        }
                    }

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

                            if (1 != item.slot) {
                                recvProgressBar.setVisibility(View.VISIBLE);
                                recv_videoImageLayout.setVisibility(View.GONE);
                                // One automatic download per row, with request code 5. peer is
                                // cleared before the request.
                                if (item.retryCount == 0) {
                                    Logger.debug("downloadFile", "begin downloadFile~~ there is no thumbnail in local, cid or mediaUrl is not null, "
                                            + "and sdcard is exist. and cid = " + item.target + " item.mediaUrl = " + item.label);
                                    item.retryCount = 1;
                                    item.peer = null;
                                    item.requestCode = 5;
                                    int result = SingleChatManager.getInstance().sendMessage(item);
                                    // The download could not start: mark the item as failed.
                                    if (-2 == result || -1 == result) {
                                        item.retryCount = 0;
                                        item.priority = 0;
                                        item.slot = 1;
                                        // Update the UI
                                        ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                        messageHandler.sendMessage(messageHandler.obtainMessage(21541, item));
                                    }
                                }
                            } else {
                                ImageView button = (ImageView) itemView.findViewById(R.id.chat_message_repeat_btn);
                                button.setVisibility(View.VISIBLE);
                                button.setOnClickListener(new MarkReadPrimaryListener(this, item));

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
                            button.setOnClickListener(new MarkReadSecondaryListener(this, item));
                            if (1 != item.slot) {
                                item.priority = 0;
                                item.slot = 1;
                                ChatManager.getInstance(getApplicationContext()).updateMessageItem(item);
                                messageHandler.sendMessage(messageHandler.obtainMessage(21541, item));
                            }
                        }
                    }

                    // The picture and the downloaded marker show when there is a frame or a
                    // content Uri.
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
                itemView = createRecordView(item);
                break;
            case 3:
                itemView = createPositionItemView(item);
                break;
            case 4:
                itemView = createCardView(item);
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
                        messageHandler.sendMessage(messageHandler.obtainMessage(221930, item));
                    }

                    Bitmap mmsBitmap = null;
                    if (item.text != null && item.text.startsWith("content")) {
                        mmsBitmap = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(this, Uri.parse(item.text)));
                    }


                    // Protocol 11 is an MMS that has not been downloaded: the label invites a tap
                    // or says it is downloading. Protocol 10 shows the subject, or an
                    // empty-subject label.
                    if (item.protocol == 11) {
                        if (downloadingItems.contains(item)) {
                            recvPicSize.setText(getString(R.string.mms_down_loading));
                        } else {
                            recvPicSize.setText(getString(R.string.mms_down_click));
                        }
                    } else {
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
                        // Without a picture the frame is 160 square and the label 148 wide, 12
                        // narrower, the same gap as with a picture.
                        recvPicBgTextView.setWidth(160);
                        shadowView.setWidth(160);
                        recvPicBgTextView.setHeight(160);
                        shadowView.setHeight(160);
                        recvPicSize.setWidth(148);
                    }

                    chatBottomLayout.setVisibility(View.VISIBLE);
                    // Received slides take their tap through MmsItemClickListener, which also gets
                    // the label view.
                    shadowView.setOnClickListener(new MmsItemClickListener(this, item, recvPicSize));
                    if(!deleteMode){
                        shadowView.setOnLongClickListener(new ChatLongClickListener(this, itemView, item));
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
                        mmsImage = CommonUtil.centerCropBitmap(MediaUtil.loadScaledBitmap(this, Uri.parse(item.text)));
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
                        shadowView.setOnLongClickListener(new ChatTextLongClickListener(this, itemView, item));
                    }
                    if (selectedItems.containsKey(item.dateMillis)) {
                        shadowView.setBackgroundResource(R.drawable.chat_choose_send_transparent_sc_on);
                    }

                    itemView.setTag( item.mediaType);
                }
                break;
            }

            case 8:
                itemView = createWritingView();
                break;
            default:
                break;
        }

        // In delete mode, every row repaints its selection and the footer count, the same way as
        // updateSelection.
        if (deleteMode && itemView != null) {
            RelativeLayout itemRelLayout = (RelativeLayout) itemView.findViewById(R.id.chat_item_view);

            if (selectedItems.containsKey(item.dateMillis)) {
                itemRelLayout.setBackgroundResource(R.drawable.delete_list_button_on);
            }

            int chooseNum = selectedItems.size();
            deleteMsgChooseNumber.setText(String.valueOf(chooseNum));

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

    public final void applyBottomPadding() {
        // setPadding takes left, top, right, bottom, so bottomPadding is applied on the right
        // side.
        this.formularAlterLayout.setPadding(0, 0, bottomPadding, 0);
    }

    final void releaseAttachment(MessageItem message) {
    	 int threadId = message.threadId;
    	// MmsHelper is set up with the application context before release is called with the
    	// thread id and thumbnail path.
    	MmsHelper.init(getApplicationContext());
        MmsHelper.release(threadId, message.peer);
    }

    public final boolean isSendAllowed() {
        boolean allowed = saveToDatabase;
        // Mode 0 keeps the saveToDatabase decision. Mode 1 forces the SMS/attachment path and mode
        // 2 forces the solnora path. Any other value behaves like 0.
        if (1 == sendMode) {
            allowed = false;
        } else if (2 == sendMode) {
            allowed = true;
        }
        return allowed;
    }

    public final View createWritingView() {
        View view = LayoutInflater.from(this).inflate(R.layout.chat_text_left_item_writting, null, false);
        // titleView is replaced on every call. onCreate keeps one such view as footerView.
        titleView = (TextView) view.findViewById(R.id.chat_body_text);
        return view;
    }

    public final void forwardMessage(MessageItem message) {
        Bundle bundle = new Bundle();
        String outFile;

        // forward_type by protocol: text 0, card 1, picture 2, voice 3, position 4, video 5. Other
        // protocols get no forward_type but are still sent on with text and thumbnail.
        if (message.protocol == 1) {
            bundle.putInt("forward_type", 0);
        } else if (message.protocol == 4) {
            bundle.putInt("forward_type", 1);
        } else if (message.protocol == 5) {
            // Voice and video need a server copy (hasMessageText) or an existing local file;
            // otherwise a toast shows and nothing is forwarded.
            if (CommonUtil.hasMessageText(message) || message.text != null && new File(message.text).exists()) {
                bundle.putInt("forward_type", 3);
                bundle.putString("forward_attachment_cid", message.target);
                bundle.putString("forward_attachment_mediaurl", message.label);
                bundle.putString("forward_attachment_mediaid", message.subject);
                bundle.putString("forward_attachment_url", message.text);
                bundle.putString("forward_attachment_text", message.folder);
            } else {
                Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
                Logger.log("SingleChatActivity", "there is no cid and original voice in local.");
                return;
            }
        } else if (message.protocol == 2) {
            if (CommonUtil.hasMessageText(message) || message.text != null && (new File(message.text).exists() || message.text.startsWith("content"))) {
                if (message.text != null && message.text.startsWith("content")) {// the Picture is exist in mms
                    Bitmap originalBmp = MediaUtil.loadScaledBitmap(this, Uri.parse(message.text));
                    Bitmap bmp = CommonUtil.centerCropBitmap(originalBmp);
                    int filenameStart = message.text.lastIndexOf("/");
                    int length = message.text.length();

                    String filename = message.text.substring(filenameStart + 1, length);

                    outFile = AppConstants.picDir + "/" + "mms" + filename + ".jpg";

                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(outFile);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        outputStream.flush();
                        bmp.recycle();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    message.text = outFile;
                    message.peer = outFile;
                }

                bundle.putInt("forward_type", 2);
                bundle.putString("forward_attachment_cid", message.target);
                bundle.putString("forward_attachment_mediaurl", message.label);
                bundle.putString("forward_attachment_mediaid", message.subject);
                bundle.putString("forward_attachment_url", message.text);
            } else {
                Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
                Logger.log("SingleChatActivity", "there is no cid and original picture in local. so forward failure.");
                return;
            }
        } else if (message.protocol == 3) {
            bundle.putInt("forward_type", 4);
            bundle.putString("forward_attachment_mediaurl", message.label);
            bundle.putString("forward_attachment_mediaid", message.subject);
        } else if (message.protocol == 9) {
            if (CommonUtil.hasMessageText(message) || message.text != null && new File(message.text).exists()) {
                bundle.putInt("forward_type", 5);
                bundle.putString("forward_attachment_cid", message.target);
                bundle.putString("forward_attachment_mediaurl", message.label);
                bundle.putString("forward_attachment_mediaid", message.subject);
                bundle.putString("forward_attachment_url", message.text);
                bundle.putString("forward_attachment_text", message.folder);
            } else {
                Toast.makeText(this, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        bundle.putString("forward_text", message.text);
        bundle.putString("forward_attachment_thum_url", message.peer);
        // NewMessageActivity receives the bundle. The text and thumbnail are added for every kind.
        launchActivity(NewMessageActivity.class, bundle, false, 0, false);
    }

    @Override
    public final void onBeforeExit() {
        // The emoji cache and the adapter reference are dropped before the parent's exit handling.
        if (this.attachmentMap != null) {
            this.attachmentMap.clear();
            this.attachmentMap = null;
        }
        this.adapterRef = null;
        super.onBeforeExit();
    }

    public final void sendMessage(MessageItem message) {
        if (message == null) {
            Logger.log("SingleChatActivity", "the param for sendMessage is null. there may be something wrong.");
            return;
        }

        // Chat path when allowed. Otherwise the item is marked SMS-side and stored as SMS/MMS.
        // 122333 follows either way.
        if (isSendAllowed()) {
            sendSolnoraMessage(message);
        } else {
            message.direction = 1;
            sendBySms(message);
        }
        messageHandler.sendEmptyMessage(122333);
    }

    @Override
    public final void onAvatarChanged() {
        messageHandler.sendEmptyMessage(142);
    }

    @Override
    public final void onComplete() {
        // keep at most one pending 3333 message in the queue
        if (messageHandler.hasMessages(3333)) {
            messageHandler.removeMessages(3333);
        }
        messageHandler.sendEmptyMessage(3333);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared on every result, including cancels, so the location button works again.
        locating = false;
        // A cancelled or failed result stops here without calling super.
        if (resultCode != RESULT_OK) {
            Logger.log("SingleChatActivity", "onActivityResult. the resultCode user selected is not RESULT_OK.");
        } else {
            // 这个picker打开标识，集中处理
            if (requestCode == 1) {
                // A picked image passes through here twice under request code 1. While
                // needImagePreview is set, the picker's URI is kept in originalUri and
                // ImagePreviewActivity is opened with the same code. The result from there falls
                // to the else branch, which sets the flag again and carries on with the stored
                // originalUri rather than this intent's data.
                if (GlobalState.needImagePreview) {
                    originalUri = intent.getData();
                    Intent intent2 = new Intent();
                    intent2.setData(originalUri);
                    // 跳转到图片编辑界面
                    intent2.setClass(this, ImagePreviewActivity.class);
                    startActivityForResult(intent2, 1);
                    return;
                } else GlobalState.needImagePreview = true;
            }

            // When an attachment already waits, the user is asked whether to replace it, and
            // SendModeDialogListener continues with the request code.
            if (requestCode == 1 || requestCode == 2) {
                if (isSmsViewShown()) {
                    new SolnoraDialogBuilder(this).setTitleRes(R.string.dialog_title).setMessageRes(R.string.new_message_isreplace)
                            .setPositiveButtonRes(R.string.business_ok, new SendModeDialogListener(this, requestCode))
                            .setNegativeButtonRes(R.string.business_cancel, new CancelDialogListener(this)).create().show();
                    return;
                }
            }

            // String.valueOf stores the text "null" when there is no solnoraId.
            GlobalState.currentChatKey = new StringBuilder(String.valueOf(solnoraId)).toString();

            switch (requestCode) {
                case 2:
                    Logger.log("SingleChatActivity", "originalUri = " + originalUri);
                    // 190997 with 2 continues with the camera file, and with 1 with the picked
                    // image. Both read originalUri.
                    if (originalUri != null) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(190997, Integer.valueOf(2)));
                    } else {
                        Logger.log("SingleChatActivity", "error. the originalUri is null in onActivityResult of case FusionCode.PHOTO_CAPTURE_REQUEST.");
                    }
                    break;

                case 1:
                    Logger.log("SingleChatActivity", "originalUri = " + originalUri);
                    if (originalUri != null) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(190997, Integer.valueOf(1)));
                    } else {
                        Logger.log("SingleChatActivity", "error. the originalUri is null in onActivityResult of case FusionCode.PHOTO_REQUEST.");
                    }
                    break;

                case 3:
                    // The card picker's extras go to messageHandler as 190998.
                    if (intent != null && intent.getExtras() != null) {
                        Bundle bundle = intent.getExtras();
                        messageHandler.sendMessage(messageHandler.obtainMessage(190998, bundle));
                    } else {
                        Logger.log("SingleChatActivity", "error. the data is null in onActivityResult of case FusionCode.VCARD_REQUEST.");
                    }
                    break;

                case 125:
                    if (intent == null) {
                        Toast.makeText(this, this.getResources().getString(R.string.location_null), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The picker can report a cancel inside a RESULT_OK, and then nothing is sent.
                    boolean cancel = intent.getBooleanExtra("cancel", false);
                    if (cancel) {
                        break;
                    }
                    // Missing coordinates read as 0.0. 190999 then builds the position message
                    // from these fields.
                    latitude = intent.getDoubleExtra("latitude", 0.0);
                    locationLongitude = intent.getDoubleExtra("longitude", 0.0);
                    positionText = intent.getStringExtra("locationAddress");
                    messageHandler.sendEmptyMessage(190999);
                    break;

                case 1000:
                    Logger.log("SingleChatActivity", "onActivityResult from saveContact.");
                    messageHandler.sendEmptyMessage(20);
                    HandlerRegistry.sendEmpty(10, 3333);
                    break;

                case 1999:// 关闭自己
                    // 1999 comes back from EditMyGroupActivity, which the invite button launched.
                    this.finish();
                    break;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(final View view) {
        // The input text is read once before dispatch, and the send cases use this copy.
        final String textInChatInput = chatBodyInput.getText().toString();
        switch (view.getId()) {
            case R.id.delete_msg_button: {
                // The confirmation shows the selected count, and DeleteAllDialogListener does the
                // deletion.
                final int size = selectedItems.size();
                final SolnoraDialogBuilder deleteDialog = new SolnoraDialogBuilder(this);
                deleteDialog.setTitleRes(R.string.dialog_title);
                deleteDialog.setMessage(getResources().getString(R.string.delete_chat_message, Integer.valueOf(size)));
                deleteDialog.setPositiveButton(getString(R.string.business_ok), new DeleteAllDialogListener(this));
                deleteDialog.setNegativeButton(getString(R.string.business_cancel), new CancelDialogListener(this));
                deleteDialog.create().show();
                break;
            }
            case R.id.chat_menu:
                lastMenuClickTime = System.currentTimeMillis();

                // Ignored within a second of a voice press.
                if (lastMenuClickTime - lastToolbarClickTime < 1000L)
                    break;
                if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
                    speakAndTextLayout.setVisibility(View.GONE);
                    enterSendButton.setVisibility(View.GONE);
                    chatBodyInput.setVisibility(View.VISIBLE);
                }

                // The face panel opens in text-send mode, and the voice layout gives way.
                switchInputMode(true);
                loadingPending = true;

                if (chooseFunctionView != null
                        && chooseFunctionView.getVisibility() != View.VISIBLE) {
                    // Each face page adapter is built the first time the panel opens and kept
                    // afterwards.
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

                    if ((getCurrentFocus() != null)
                            && (getCurrentFocus().getWindowToken() != null)) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(getCurrentFocus()
                                                .getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // 12222 is posted 300 ms later, after the keyboard is hidden. 110 after 500 ms
                    // is posted only when the list has rows.
                    messageHandler.sendMessageDelayed(messageHandler
                                    .obtainMessage(12222),
                            300L);

                    setInputState(false, true);

                    ensureAdapter();
                    if (adapterRef != null
                            && ((ChatMessageAdapter) adapterRef.get()).getCount() > 0) {
                        messageHandler.sendMessageDelayed(messageHandler
                                        .obtainMessage(110), 500L);
                    } // if (adapterRef != null)
                    break;
                }
                // A second tap with the panel open closes it.
                if (chooseFunctionView != null) {
                    chooseFunctionView.setVisibility(View.GONE);
                }
                break;
            case R.id.chat_send_take_pic:
                lastPhotoClickTime = System.currentTimeMillis();
                // Ignored within 500 ms of a menu tap.
                if (lastPhotoClickTime - lastMenuClickTime < 500L) {
                    break;
                } else if (!CommonUtil.isExternalStorageMounted()) {
                    Toast.makeText(this, R.string.chat_photo_nosdcard, Toast.LENGTH_SHORT).show();
                } else {
                    final String picFilename = CommonUtil.createUniqueTempName(
                            ".jpg", "photo");
                    CommonUtil.createDirectory(AppConstants.picDir);
                    // The capture is written to a new unique file in picDir. Its Uri is kept in
                    // originalUri because result code 2 is handled from that field.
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
                    // "output" is the extra the capture intent reads for the target file.
                    intent2.putExtra("output", originalUri);
                    awaitingActivityResult = true;
                    startActivityForResult(intent2, 2);
                }
                toggleAccessoryButton();
                // loadingPending and deleting are set whether or not the camera started.
                loadingPending = false;
                deleting = true;
                break;
            case R.id.chat_send_pic: // 打开相册
                if (!CommonUtil.isExternalStorageMounted()) {
                    Toast.makeText(this, R.string.chat_pic_nosdcard, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    lastPicClickTime = System.currentTimeMillis();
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
                    Toast.makeText(this, R.string.chat_vid_nosdcard, Toast.LENGTH_SHORT).show();
                } else {
                    // messageHandler receives the video screen's results. Any open VideoActivity
                    // is finished first, so only one exists.
                    HandlerRegistry.register(HandlerRegistry.VIDEO_HANDLER_KEY, messageHandler);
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
                if (locating) {
                    break;
                }
                lastLocationClickTime = System.currentTimeMillis();
                if (lastLocationClickTime - lastMenuClickTime < 500L) {
                    break;
                } else {
                    locating = true;
                    if (!CommonUtil.isExternalStorageMounted()) {
                        Toast.makeText(this, R.string.chat_loc_nosdcard, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // On first use the map apps are probed. The second check runs last, so when
                    // both exist type 1 wins; when only the first exists, type 2 is kept.
                    // locationPending ends true only when both were found.
                    if (GlobalState.locationType == 0) {
                        GlobalState.locationPending = true;
                        if (CommonUtil.isSydedexAvailable()) {
                            // 有高德地图
                            GlobalState.locationType = 2;
                        } else {
                            GlobalState.locationPending = false;
                        }
                        if (CommonUtil.isGoogleMapsAvailable()) {
                            GlobalState.locationType = 1;
                        } else {
                            GlobalState.locationPending = false;
                        }
                    }
                    // Both types open a picker for request 125. Type 0 means no map app, which is
                    // shown as unsupported.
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

                    final SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.pop_item_getitem,
                            new String[]{"image", "text"}, new int[]{R.id.ImageView, R.id.TextView});
                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(menuItemClickListener);
                    gridView.setOnKeyListener(new SingleChatKeyListener(this));
                }
                // The same button opens and closes the popup.
                if (!popupWindow.isShowing()) {
                    popupWindow.showAtLocation((View) findViewById(R.id.chat_main), Gravity.CENTER, 0, 0);
                } else {
                    popupWindow.dismiss();
                }
                break;
            case R.id.chat_send_button:
                // With an attachment preview: on the SMS path, the preview is resent through
                // resendMessage with the typed text in extra. This is skipped when direct sending
                // is on, or when a restored MMS card or position is pending; then sendMessage
                // sends the attachment and after it the typed text as its own message.
                if (isSmsViewShown()) {
                    if (!isSendAllowed()
                            && !MediaUtil.shouldSendDirectly(this)
                            && (!mediaPending || mediaPending && 4 != pendingMessage.protocol && 3 != pendingMessage.protocol)) {
                        if (mediaPending)
                            pendingSmsSend = true;
                        pendingMessage.extra = chatBodyInput.getText().toString();
                        resendMessage(this, pendingMessage);
                    } else {
                        // On the chat path the attachment is marked as a chat message.
                        if (isSendAllowed())
                            pendingMessage.direction = 0;
                        sendMessage(pendingMessage);
                        if (!TextUtils.isEmpty(textInChatInput))
                            sendMessage(new MessageItem(
                                    1, 1, 1,
                                    textInChatInput, System.currentTimeMillis(),
                                    solnoraId, null, null, null));
                    }

                    // The preview is cleared and the input emptied whichever way it was sent.
                    imageAndTextLayout.setVisibility(View.GONE);
                    imageAndTextLayout.setTag("false");
                    sendTextButton.setClickable(false);
                    sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
                    chatBodyInput.setMaxLines(6);
                    chatBodyInput.setText("");
                    messageHandler.sendEmptyMessage(122333);
                    break;
                }
                if (null != textInChatInput
                        && textInChatInput.length() > 0) {
                    // check whether in bless_sms
                    if (null != triggerRule) {
                        // A text containing the active greeting rule's content counts as one use
                        // of that rule.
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
                    messageHandler.sendEmptyMessage(122333);
                    // 281301 is removed before it is posted, so only one is queued.
                    messageHandler.removeMessages(281301);
                    messageHandler.sendEmptyMessage(281301);
                    // Landscape closes the keyboard and panel after sending; portrait keeps
                    // text-send mode.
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
                // The contact card gets the id and the first known number.
                if (solnoraId != null) {
                    bundle2.putString("solnoraId", solnoraId);
                }
                if (contactItem != null && contactItem.phoneNumbers != null
                        && contactItem.phoneNumbers.size() > 0) {
                    bundle2.putString("smsphone",
                            (String) contactItem.phoneNumbers.get(0));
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
                messageHandler.sendMessageDelayed(messageHandler.obtainMessage(110), 600L);
                break;
            case R.id.chat_invite_friend:
                setInputState(false, false);
                final Bundle bundle3 = new Bundle();
                bundle3.putString("solnoraId", solnoraId);
                // When the edit screen returns OK under request 1999, this screen finishes.
                bundle3.putString("name", contactRecord.nickname);
                bundle3.putString("come_page", "singlechat_page");
                launchActivity(EditMyGroupActivity.class, bundle3, true, 1999, false);
                break;
            case R.id.chat_add_invite_friend:
                showContactDialog(contactRecord);
                break;
            case R.id.chat_fomular_button:
                toggleSendMode();
                break;
            case R.id.chatSend_txtEnterChat:
                toggleInputBar();
                break;
            case R.id.chat_is_sms_layout:
                // The invite shortcut is only active while the formula says the contact is no app
                // user (2, the tip's invite). It sends a fixed invite text as an ordinary text message.
                if (formulaMode == 2) {
                    sendMessage(new MessageItem(
                            1, 1, 1,
                            getString(R.string.invite_firend_message), System
                            .currentTimeMillis(), solnoraId, null, null,
                            null));
                    Toast.makeText(this,
                            getString(R.string.firend_invite_message_sended),
                            Toast.LENGTH_LONG).show();
                    messageHandler.sendEmptyMessage(81519);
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
        // Only while the input has focus are buttons and padding swapped: landscape shows the
        // select row and the plain send button, portrait the text send button.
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
        // footerView exists before the bundle check, so it is set even when onCreate returns
        // early.
        footerView = createWritingView();
        final Bundle bundle = getIntent().getExtras();
        // Without extras nothing else is set up, not even the listeners.
        if (bundle == null) {
            Logger.log("SingleChatActivity", "onCreate: The bundle is null! ");
            return;
        }
        ContactManagerImpl.getInstance().addListener(this);

        LocalContactCache.getInstance((Context) this).addListener(this);

        AvatarCache.getInstance(this.getApplicationContext()).addListener(this);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Rotation 0 is taken as portrait.
        if (windowManager.getDefaultDisplay().getOrientation() == Surface.ROTATION_0) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        if (null == SolnoRaPrefs.getContext()) {
            SolnoRaPrefs.setContext(getBaseContext());
        }
        // presenceState posts its updates to messageHandler.
        presenceState = new probePresenceState(messageHandler);

        contactLoader = new MsgFormulaHelper(this.getApplicationContext(),
                callbackHandler);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        headPicSingle.setOnClickListener(this);

        guidelinesImage.setOnClickListener(this);

        menuButton.setOnClickListener(this);
        menuButton.setOnTouchListener(this);

        chatBodyInput.setOnTouchListener(this);
        chatBodyInput.setOnEditorActionListener(new SendEditorActionListener(this));
        chatBodyInput.setOnSoftInputHideListener(new ChatPanelCallback(this));

        chatBodyInput.setOnKeyListener(new BackKeyListener(this));

        faceGrid1.setOnItemClickListener(faceItemClickListener);
        faceGrid2.setOnItemClickListener(faceItemClickListener);
        faceGrid3.setOnItemClickListener(faceItemClickListener);
        faceGrid4.setOnItemClickListener(faceItemClickListener);
        faceScrollLayout.setOnTouchListener(new InputTouchListener(this));

        chatBodyInput.addTextChangedListener(inputWatcher);
        speakAndTextLayout.setOnTouchListener(this);
        sendButton.setOnClickListener(this);
        enterSendButton.setOnClickListener(this);
        sendTextButton.setOnClickListener(null);
        sendTextButton.setVisibility(View.GONE);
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
        mainLayout.setOnResizeListener(new KeyboardResizeListener(this));

        chatListView.setOnItemClickListener(selectItemClickListener);
        chatListView.setOnScrollListener(scrollListener);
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
                // (ContactInfoManager's two lookups take each other's argument, as their notes say)
                phoneNumber = ContactInfoManager.getInstance(getApplicationContext()).getSolnoraIdByPhone(solnoraId);
            }
        } else if (solnoraId == null || "".equals(solnoraId.trim())) {
            solnoraId = ContactInfoManager.getInstance(getApplicationContext()).getPhoneBySolnoraId(phoneNumber);
        }
        if (solnoraId != null && !"".equals(solnoraId.trim())) {
            saveToDatabase = true;
        } else {
            saveToDatabase = false;
        }
        // Either notification flag also starts SolnoraService with action "5".
        if (bundle.containsKey("is_notification")) {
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
            if (bundle.containsKey("quickreply_input")) {
                final String inputString = bundle.getString("quickreply_input");
                chatBodyInput.setText(inputString);
                updateInputHint();
                chatBodyInput.setSelection(inputString.length());
                // The quick-reply text is put into the input and sent 1.2 s later by
                // QuickReplySendRunnable.
                messageHandler.postDelayed(new QuickReplySendRunnable(this), 1200L);
            }
        }
        // The chat is keyed by solnoraId with type 0 when one is known, and by phone with type 1
        // otherwise. With neither, onCreate stops here, after the listeners and service start
        // above have already run.
        if (solnoraId != null && !"".equals(solnoraId.trim())) {
            contactItem = ChatListManager.getInstance(getApplicationContext()).getOrCreateChat(solnoraId, 0);
        } else {
            if (phoneNumber == null || "".equals(phoneNumber.trim())) {
                Logger.log("SingleChatActivity", "onCreate: There are neither solnoraId nor phone bundled in! ");
                return;
            }
            contactItem = ChatListManager.getInstance(getApplicationContext()).getOrCreateChat(phoneNumber, 1);
        }

        if (contactItem == null) {
            Logger.log("SingleChatActivity", "onCreate: The value returned from calling getSingleChat() is null! ");
        } else {
            Logger.log("SingleChatActivity", (new StringBuilder("currentChat.thread_id = ")).append(contactItem.position).toString());
        }

        // contactRecord is never null here, because resolveContact builds a placeholder when no
        // contact is found.
        contactRecord = resolveContact(solnoraId, phoneNumber);
        chatName.setText(contactRecord.nickname);

        // The formula button is offered for chats with a solnoraId, or for a contact marked
        // changed.
        if (saveToDatabase || (contactRecord != null && contactRecord.changed)) {
            formularButton.setVisibility(View.VISIBLE);
            formularButton.setOnClickListener(this);
            formularButton.setImageResource(defaultAvatarRes);
            chatBodyInput.addTextChangedListener(inputWatcher);
            applyBottomPadding();
        }

        GlobalState.currentChatPhone = phoneNumber;

        // The avatar is scaled to 64 by 64 before display. With no avatar, the layout's default
        // stays.
        final Bitmap avatar = AvatarCache.getInstance(this.getApplicationContext()).getAvatar(contactRecord);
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
        // Local contacts get the local guide image and no invite buttons. Others get the
        // add-contact button.
        if (contactRecord.contactId > 0) {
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
        // The pending record is taken once and cleared in GlobalState, so no other screen picks it
        // up again.
        messageList2 = GlobalState.pendingMessageRecord;
        GlobalState.pendingMessageRecord = null;
        // With a timestamp, the record decides the path: its selected flag becomes saveToDatabase.
        if (0L != timeStamp && null != messageList2) {
            saveToDatabase = messageList2.selected;
            updateInputHint();
        } else {
            final String contactName = contactRecord.nickname;
            final String to = phoneNumber;
            messageList2 = new MessageRecord();
            final RecipientItem recipient = new RecipientItem();
            recipient.displayName = contactName;
            recipient.number = to;
            messageList2.recipients = new ArrayList();
            messageList2.recipients.add(recipient);
        }
        messageHandler.sendEmptyMessage(122333);
        // MsgFormulaHelper is given the number, and its answer comes back through callbackHandler.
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

        // 191004 is posted only after all the state above is in place.
        messageHandler.sendEmptyMessage(pendingSendCode);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		// Item 1 switches the send mode. It is offered only without an attachment preview and when
		// the chat can use the app path. In mode 0 its title names the manual mode a tap would
		// choose (SMS when the app path is on); otherwise it offers a return to automatic.
		if (!isSmsViewShown() && (saveToDatabase || (contactRecord != null && contactRecord.changed))) {
			if (sendMode == 0) {
				if (saveToDatabase)
					menuTitleRes = com.solnora.R.string.chat_fomular_sms_manual;
				else
					menuTitleRes = com.solnora.R.string.chat_fomular_solnora_manual;
			} else
				menuTitleRes = com.solnora.R.string.chat_fomular_auto;

			menu.add(0, 1, 0, menuTitleRes).setIcon(menuIconRes);
		}

		// Item ids 2 to 6 match the cases in onOptionsItemSelected: call, contact card, add to
		// contacts (only for non-contacts), delete mode and clear.
		menu.add(0, 2, 1, getString(com.solnora.R.string.chat_vcard_call)).setIcon(com.solnora.R.drawable.icon_call_menu);
		menu.add(0, 3, 2, getString(com.solnora.R.string.chat_search_card)).setIcon(com.solnora.R.drawable.icon_contacts_search_menu);
		if (!hasLocalGuide) {
			menu.add(0, 4, 3, getString(com.solnora.R.string.chat_menu_addtocontact)).setIcon(com.solnora.R.drawable.icon_invited_2_menu);
		}
		menu.add(0, 5, 4, getString(com.solnora.R.string.chat_menu_delete_msg)).setIcon(com.solnora.R.drawable.icon_empty_menu);
		menu.add(0, 6, 5, getString(com.solnora.R.string.chat_clear_content)).setIcon(com.solnora.R.drawable.icon_empty_menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		saveDraft:
		{
			// Unsent text or attachment is kept as a draft of this conversation
			if (!TextUtils.isEmpty(chatBodyInput.getText().toString()) && !"".equals(chatBodyInput.getText().toString().trim()) || isSmsViewShown())
			{
				// Chats with a solnoraId save the draft in the app store and the chat list.
				// Phone-only chats save it into the system SMS/MMS store.
				if (!TextUtils.isEmpty(solnoraId))
				{
					MessageItem messageitem;
					if (!isSmsViewShown())
					{
						// A text-only draft is a new item with state 3, msgType 8 and protocol 1.
						// An attachment draft reuses pendingMessage with the same state and
						// msgType.
						messageitem = new MessageItem(3, 8, 1, chatBodyInput.getText().toString(), System.currentTimeMillis(), solnoraId, null, null, null);
					} else
					{
						if (pendingMessage == null)
						{
							Logger.log("SingleChatActivity", "error: hasImageOrText() but mmsItem is null");
							break saveDraft;
						}
						messageitem = pendingMessage;
						messageitem.state = 3;
						messageitem.msgType = 8;
					}
					ChatManager.getInstance(appContext).addMessage(messageitem);
					ExtraJson extrajson = new ExtraJson();
					try
					{
						// Attachment path, thumbnail and cid are written only for non-text drafts
						// that have those fields set.
						extrajson.put("draft_type", messageitem.protocol);
						extrajson.put("draft_text", chatBodyInput.getText().toString());
						if (imageAndTextLayout != null)
						{
							TextView textview = (TextView) imageAndTextLayout.findViewById(com.solnora.R.id.text_tt);
							String s = textview.getText().toString();
							if (!TextUtils.isEmpty(s))
							{
								extrajson.put("draft_mattachtext", s);
							}
						}
						if (1 != messageitem.protocol)
						{
							if (!TextUtils.isEmpty(messageitem.text))
							{
								extrajson.put("draft_mattachurl", messageitem.text);
							}
							if (!TextUtils.isEmpty(messageitem.peer))
							{
								extrajson.put("draft_mattachthumurl", messageitem.peer);
							}
							if (!TextUtils.isEmpty(messageitem.target))
							{
								extrajson.put("draft_cid", messageitem.target);
							}
						}
					}
					catch (NetException netexception)
					{
						netexception.printStackTrace();
					}
					// An existing chat entry is updated in place with its unread count reset to 0;
					// otherwise a new entry is named from the contact profile, falling back to
					// solnoraId.
					ContactItem contactitem = ChatListManager.getInstance(appContext).getChatByAddress(solnoraId);
					if (contactitem != null)
					{
						contactitem.draftFlag = 1;
						contactitem.draftJson = extrajson.toString();
						contactitem.content = messageitem.text;
						contactitem.dateText = (new StringBuilder(String.valueOf(messageitem.dateMillis))).toString();
						contactitem.msgState = 3;
						contactitem.protocol = messageitem.protocol;
						contactitem.unreadCount = 0;
						ChatListManager.getInstance(appContext).updateChat(contactitem);
						HandlerRegistry.sendEmpty(5, 8801);
					} else
					{
						contactitem = new ContactItem();
						contactitem.draftFlag = 1;
						contactitem.draftJson = extrajson.toString();
						contactitem.address = solnoraId;
						// A profile name for solnoraId is used when present, and
						// CommonUtil.getDisplayName builds the shown name.
						ProfileInfo profileinfo = ContactInfoManager.getInstance(appContext).getContactByPhone(solnoraId);
						String name = solnoraId;
						if (profileinfo != null && !TextUtils.isEmpty(profileinfo.name))
						{
							name = profileinfo.name;
						}
						contactitem.displayName = CommonUtil.getDisplayName(name, solnoraId);
						contactitem.protocol = messageitem.protocol;
						contactitem.msgState = 3;
						contactitem.content = messageitem.text;
						contactitem.dateText = (new StringBuilder(String.valueOf(messageitem.dateMillis))).toString();
						ChatListManager.getInstance(appContext).addChat(contactitem);
					}
				} else if (!TextUtils.isEmpty(phoneNumber))
				{
					if (!isSmsViewShown())
					{
						ContactItem contactitem2 = ChatListManager.getInstance(appContext).findChatByMembers(new String[] {
							phoneNumber
						});
						String threadId = null;
						// A positive position becomes the thread id as text; otherwise null is
						// passed.
						if (contactitem2 != null)
						{
							int i = contactitem2.position;
							threadId = null;
							if (i > 0)
							{
								threadId = (new StringBuilder(String.valueOf(contactitem2.position))).toString();
							}
						}
						SmsFacade.getInstance(appContext);
						// The text is saved with box value 3 and the current time.
						SmsFacade.saveMessage(threadId, phoneNumber, chatBodyInput.getText().toString(), 3, System.currentTimeMillis());
					} else
					{
						if (pendingMessage == null || TextUtils.isEmpty(phoneNumber))
						{
							break saveDraft;
						}
						// The typed text goes with the attachment as bodyText.
						pendingMessage.bodyText = chatBodyInput.getText().toString();
						AttachmentRef attachmentref = pendingMessage.toOutgoing();
						MediaUtil.sendMmsAttachment(appContext, attachmentref, phoneNumber);
					}
				} else
				{
					Logger.log("SingleChatActivity", "solnoraId\u548cphone\u90fd\u4e0d\u5b58\u5728\uff0c\u4fdd\u5b58\u8349\u7a3f\u5931\u8d25");
				}
				// The toast shows whenever the input or the preview held something.
				Toast.makeText(this, com.solnora.R.string.draftsaved, Toast.LENGTH_SHORT).show();
			}
			// A stored MMS draft that no longer matches the current attachment is removed
			if (mmsDraft != null && (pendingMessage == null || !isSmsViewShown() && !pendingSmsSend || TextUtils.isEmpty(pendingMessage.toOutgoing().path) || !pendingMessage.toOutgoing().path.equals(mmsDraft.path)))
			{
				// Trace: if the preview still shows the same path, nothing is deleted. With no
				// preview and no pending SMS send, the draft is deleted.
				MmsHelper.init(appContext);
				MmsHelper.deleteMms(mmsDraft.id);
			}
		}
		// Helpers, caches and listeners registered in onCreate are released after the draft is
		// saved.
		if (contactLoader != null)
		{
			contactLoader.destroy();
			contactLoader = null;
		}
		if (adapterRef != null) {
			adapterRef.clear();
			adapterRef = null;
		}
		LocalContactManager.getInstance((Context) this).removeListener(this);
		AvatarCache.getInstance(getApplicationContext()).removeListener(this);
		if (presenceState != null)
		{
			presenceState = null;
		}
		telephonyManager = null;
		lastReceivedMsg = null;
		lastItem = null;
		messageList2 = null;
		currentItem = null;
		if (attachmentMap != null)
		{
			attachmentMap.clear();
			attachmentMap = null;
		}
		if (messageList != null)
		{
			messageList.clear();
			messageList = null;
		}
		if (loadedItems != null)
		{
			loadedItems.clear();
			loadedItems = null;
		}
		if (loadedItems != null)
		{
			loadedItems.clear();
			loadedItems = null;
		}
		ContactManagerImpl.getInstance().removeListener(this);
		instrumentation = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Proximity updates stop while the screen is hidden.
		if (sensorManager != null && proximitySensor != null && proximityListener != null)
		{
			sensorManager.unregisterListener(proximityListener, proximitySensor);
		}
		// Voice playback stops on leaving.
		if (GlobalState.mediaPlayer != null && GlobalState.mediaPlayer.isPlaying())
		{
			VoicePlayer.getInstance(getApplicationContext()).stop();
		}
		GlobalState.currentChatId = "";
		recordingVoice = false;
		paused = true;
		if (popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
		// The same three keys that onResume registers are removed, along with the request
		// listeners.
		HandlerRegistry.unregister(HandlerRegistry.MSG_CHAT);
		HandlerRegistry.unregister(2);
		HandlerRegistry.unregister(12);
		SingleChatManager.getInstance().removeRequest(this);
		MessageSender.getInstance().cancelRequest(this);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so it follows sendMode and the preview.
		if (!deleteMode)
		{
			onCreateOptionsMenu(menu);
			if (hintVisible)
			{
				hintVisible = false;
			}
		} else
		{
			menu.clear();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		Logger.log("SingleChatActivity", "onResume.");
		if (sensorManager == null || proximitySensor == null || proximityListener == null)
		{
			// "sensor" is Context.SENSOR_SERVICE, and type 8 is Sensor.TYPE_PROXIMITY. Delay 3 is
			// SENSOR_DELAY_NORMAL.
			sensorManager = (SensorManager) getSystemService("sensor");
			proximitySensor = sensorManager.getDefaultSensor(8);
			proximityListener = new ProximitySensorListener(this);
		}
		if (sensorManager != null && proximitySensor != null && proximityListener != null)
		{
			sensorManager.registerListener(proximityListener, proximitySensor, 3);
		}
		// While the keyguard restricts input, the keyboard is hidden and the panel keeps its
		// state.
		if (((KeyguardManager) getSystemService("keyguard")).inKeyguardRestrictedInputMode())
		{
			if (chooseFunctionView != null && chooseFunctionView.getVisibility() == View.VISIBLE)
			{
				setInputState(false, true);
			} else
			{
				setInputState(false, false);
			}
		}
		HandlerRegistry.register(HandlerRegistry.MSG_CHAT, messageHandler);
		HandlerRegistry.register(2, messageHandler);
		HandlerRegistry.register(12, messageHandler);
		SingleChatManager.getInstance().sendRequest(this);
		MessageSender.getInstance().sendRequest(this);
		// A group chat that is still current is finished so only one chat screen is tracked in
		// GlobalState.
		if (GlobalState.currentActivity != null && (GlobalState.currentActivity instanceof GroupChatActivity))
		{
			GlobalState.currentActivity.finish();
		}
		GlobalState.chatInForeground = true;
		// String.valueOf turns a null solnoraId into the text "null", not into null.
		GlobalState.currentChatId = (new StringBuilder(String.valueOf(solnoraId))).toString();
		GlobalState.currentChatType = 1;
		GlobalState.currentActivity = this;
		// Any playback left running is stopped.
		stopPlayer();
		RemindMessageManager remindmessagemanager = RemindMessageManager.getInstance(getApplicationContext());
		// Reminders for this chat are cancelled, and also those for the entry's first group value
		// when the chat has a thread.
		if (RemindMessageManager.singleMessages != null && RemindMessageManager.singleMessages.size() > 0)
		{
			remindmessagemanager.cancelMessages(0, solnoraId, 0, true);
		}
		if (contactItem != null && contactItem.position > 0 && contactItem.groups != null && contactItem.groups.size() > 0)
		{
			String s = (String) contactItem.groups.get(0);
			if (s != null && s.trim().length() > 0)
			{
				remindmessagemanager.cancelMessages(0, s, 1, true);
			}
		}
		if (resumedOnce)
		{
			messageHandler.sendEmptyMessage(117);
		}
		else
		{
			// the first resume loads the history, after the saved draft
			restoreDraft(this);
		}
		resumedOnce = true;
		awaitingActivityResult = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// needsRefresh sends the paused notice once the screen is no longer visible.
		if (needsRefresh)
		{
			dispatchSetting(191231);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		boolean consumed = false;
		int i = view.getId();
		int action = motionevent.getAction();
		// Voice button: a press starts recording on a new thread, and a release restores the
		// button.
		if (i == com.solnora.R.id.speakAndTextChat) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (CommonUtil.isExternalStorageMounted()) {
						lastToolbarClickTime = System.currentTimeMillis();
						// Ignore presses that follow the previous one within a second
						if (lastToolbarClickTime - lastMenuClickTime >= 1000 && System.currentTimeMillis() - lastVoiceTime >= 1000) {
							lastVoiceTime = System.currentTimeMillis();
							if (GlobalState.mediaPlayer != null && GlobalState.mediaPlayer.isPlaying())
							{
								VoicePlayer.getInstance(this).stop();
							}
							speakAndTextLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.button_voice_on));
							CommonUtil.createDirectory(AppConstants.voiceDir);
							paused = false;
							recordingVoice = true;
							lastSearchKey = null;
							Thread thread = new VoiceRecordThread(this);
							thread.start();
							break;
						}
						// A press inside the debounce window is not consumed, and false is
						// returned.
						return consumed;
					}
					// No storage: a toast shows, and the event is still consumed below.
					Toast.makeText(this, com.solnora.R.string.chat_vol_nosdcard, Toast.LENGTH_SHORT).show();
					break;
				case MotionEvent.ACTION_UP:
					if (CommonUtil.isExternalStorageMounted()) {
						speakAndTextLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.button_voice));
						speakAndTextLayout.setVisibility(View.VISIBLE);
						chatBodyInput.setVisibility(View.GONE);
						enterSendButton.setVisibility(View.VISIBLE);
						// isFirstLoad and delayedInit come from ChatCommonActivity. A release with
						// lastSearchKey still null on the first attempt shows a short-press toast.
						if (lastSearchKey == null && isFirstLoad) {
							isFirstLoad = false;
							delayedInit();
							Toast.makeText(GlobalState.currentActivity, "触摸时间过短", Toast.LENGTH_SHORT).show();
						}
						recordingVoice = false;
					}
					break;
				default:
					break;
			}
			consumed = true;
		} else if (i == com.solnora.R.id.chat_body) {
			switch (action) {
				case MotionEvent.ACTION_UP:
					setInputState(true, false);
					break;
				default:
					break;
			}
		}
		return consumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		boolean handled = true;
		// Back in delete mode leaves it, clears the selection and redraws the list. The key is
		// consumed.
		if (deleteMode && keyCode == KeyEvent.KEYCODE_BACK)
		{
			bottomMenuLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			deleteMsgBottomLayout.setVisibility(View.GONE);
			deleteMode = false;
			chatListView.setDividerHeight(0);
			selectedItems.clear();
			deleteMsgChooseNumber.setText("0");
			deleteMsgChooseNumber.setTextColor(getResources().getColor(com.solnora.R.color.delete_statr_color));
			ensureAdapter();
			((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
		} else
		if (keyevent.getAction() == KeyEvent.ACTION_DOWN && keyevent.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			AvatarCache.getInstance(getApplicationContext()).removeListener(this);
			// Back with no panel open leaves the chat: to Launcher when opened from a notification
			// or quick reply, otherwise finish. With queued messages in GlobalState.messageVector,
			// the parent handles the key.
			if (chooseFunctionView == null || chooseFunctionView.getVisibility() != View.VISIBLE)
			{
				stopPlayer();
				GlobalState.chatInForeground = false;
				GlobalState.currentChatId = null;
				if (GlobalState.messageVector == null || GlobalState.messageVector.size() == 0)
				{
					if (this.fromLauncher || this.fromNotification)
					{
						launchActivity(Launcher.class, null, false, 0, true);
					} else
					{
						finish();
					}
				} else
				{
					super.onKeyDown(keyCode, keyevent);
				}
			} else
			{
				// Back with the panel open only closes the panel.
				chooseFunctionView.setVisibility(View.GONE);
				inputMethodButton.setVisibility(View.GONE);
				inputMethodButton.setOnClickListener(null);
				menuButton.setVisibility(View.VISIBLE);
				menuButton.setOnClickListener(this);
				switchInputMode(false);
				selectButtonLayout.setVisibility(View.VISIBLE);
			}
		} else
		// A long press on the menu key is consumed here
		if (KeyEvent.KEYCODE_MENU != keyCode || !keyevent.isLongPress())
		{
			handled = super.onKeyDown(keyCode, keyevent);
		}
		return handled;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
			case 1:
				toggleSendMode();
				break;
			case 2:
				// A call is placed only with a ready SIM. An absent SIM and other states give
				// separate toasts.
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNumber));
					startActivity(intent);
					break;
				}
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
					Toast.makeText(getApplicationContext(), GlobalState.currentActivity.getResources().getString(com.solnora.R.string.chat_have_no_sim), Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(getApplicationContext(), GlobalState.currentActivity.getResources().getString(com.solnora.R.string.chat_have_unknow_problem_with_sim), Toast.LENGTH_SHORT).show();
				break;
			case 3: {
				Bundle bundle = new Bundle();
				if (solnoraId != null)
					bundle.putString("solnoraId", solnoraId);
				// contactItem must be non-null when this item is chosen.
				if (contactItem.groups != null && contactItem.groups.size() > 0)
					bundle.putString("smsphone", (String) contactItem.groups.get(0));
				bundle.putString("singlechat_from", "singleChat");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, ContactCardActivity.class);
				startActivity(intent);
				break;
			}
			case 4:
				showContactDialog(contactRecord);
				break;
			case 5:
				// Delete mode hides the top and bottom bars and shows the delete bar, with its
				// button disabled until something is selected.
				deleteMsgTopLayout.setVisibility(View.GONE);
				bottomMenuLayout.setVisibility(View.GONE);
				deleteMsgBottomLayout.setVisibility(View.VISIBLE);
				deleteMsgAlertText.setText(com.solnora.R.string.single_chat_delete_msg_txt);
				topLayout.setVisibility(View.GONE);
				deleteMode = true;
				deleteMsgButton.setOnClickListener(this);
				deleteMsgButton.setEnabled(false);
				chatListView.setDividerHeight(2);
				break;
			case 6: {
				SolnoraDialogBuilder hotalkdialogbuilder = new SolnoraDialogBuilder(this);
				hotalkdialogbuilder.setMessage(getString(com.solnora.R.string.chat_clear_text));
				hotalkdialogbuilder.setTitle(getString(com.solnora.R.string.dialog_title));
				hotalkdialogbuilder.setPositiveButton(getString(com.solnora.R.string.business_ok), new ClearConversationListener(this));
				hotalkdialogbuilder.setNegativeButton(getString(com.solnora.R.string.business_cancel), new DismissDialogListener(this));
				hotalkdialogbuilder.create().show();
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(menuitem);
	}

    /**
     * Persists, shows and sends one Solnora message; a null item is only logged and nothing else
     * happens.
     */
    private void sendSolnoraMessage(MessageItem temp) {

        if (null == temp) {
            Logger.debug("SingleChatActivity",
                    "the param for sendSolnoraMessage is null. there may be something wrong.");

        } else {

            // addMessage returns the store id, which is kept in mediaType. Rows, tags and delivery
            // reports all use it.
            temp.mediaType = ChatManager.getInstance(getApplicationContext())
                    .addMessage(temp);

            Logger.debug("SingleChatActivity", "mi.msgId = " + temp.mediaType + ", solnoraId = " + temp.sender);

            // lastItem and currentItem make this the newest message for isSameDay and the chat
            // list preview.
            lastItem = temp;
            currentItem = temp;

            ensureAdapter();
            ((ChatMessageAdapter) adapterRef.get()).addMessage(temp);

            // -1 becomes subtype 6 (waiting) and -2 subtype 5 (failed, with a resend button).
            // Other results leave the subtype as given.
            int sendResult = SingleChatManager.getInstance().sendMessage(temp);

            // -1 and -2 mark a failed send
            if (-1 == sendResult) {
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

            ensureAdapter();
            ((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();

            // needsScroll is set before 110 is posted 100 ms later.
            needsScroll = true;
            messageHandler.sendEmptyMessageDelayed(110, 100L);

            // The record is also saved through CommonUtil.
            CommonUtil.saveMessageRecord(temp, getApplicationContext());
        }
    }

    static void exitDeleteMode(SingleChatActivity activity) {
        activity.deleteMode = false;
    }

    /**
     * Restores the saved SMS or MMS draft of this conversation.
     */
    final void loadDraft() {
        ContactItem chatItem;

        // Chat entry for this number; without an entry there is no draft.
        chatItem = ChatListManager.getInstance(this).findChatByMembers(
                new String[]{phoneNumber});

        if (null != chatItem) {
            // A titled entry with a thread: a stored SMS draft fills the input; otherwise an MMS
            // draft attachment fills the preview.
            if (!TextUtils.isEmpty(chatItem.title) && chatItem.position > 0) {
                SmsFacade.getInstance(this);
                SmsRecord smsItem = SmsFacade.getItemAt(chatItem.position);
                if (null != smsItem) {
                    if (!TextUtils.isEmpty(smsItem.source)) {
                        chatBodyInput.setText(smsItem.source);
                        chatBodyInput.setSelection(smsItem.source.length());
                        messageHandler.sendEmptyMessageDelayed(191003, 1000L);
                    }
                    SmsFacade.getInstance(this);
                    // The SMS draft is flagged after its text is copied.
                    SmsFacade.setFlag(smsItem.index);
                } else {
                    MmsHelper.init(this);
                    mmsDraft = MmsHelper.getAttachment(chatItem.position);
                    if (null != mmsDraft) {
                        String path = "";
                        // This local mediaType is the row protocol. The field this.mediaType gets
                        // the updated category below.
                        int mediaType = -1;
                        MmsHelper.init(this);
                        MmsHelper.updateAttachment(mmsDraft.id, mmsDraft);

                        int category = mmsDraft.category;

                        // Category mapping: 1 becomes category 2 with protocol 2 (picture), 2
                        // becomes 3 with protocol 5 (voice), and 3 becomes 5 with protocol 9
                        // (video). Category 5 is a two-part slide, settled by its owner label.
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
                                com.android.mms.model.MmsModels.init(this);
                                MmsHelper.init(this);
                                ArrayList<ImageRef> images = MmsHelper
                                        .getImageRefs(mmsDraft.id);
                                // Only two-part slides are handled. The first part with a path
                                // becomes the file, and the owner label chat_img, chat_sound or
                                // chat_video chooses picture, voice or video. Any other label
                                // leaves protocol -1.
                                if (null != images
                                        && (2 == images.size())) {
                                    for (ImageRef imageRef : images) {
                                        if (!TextUtils.isEmpty(imageRef.path)) {
                                            path = imageRef.path;
                                            mmsDraft.fileName = imageRef.path;
                                            break;
                                        }
                                    }
                                    if (getString(R.string.chat_img).equals(mmsDraft.owner)) {
                                        mmsDraft.category = 2;
                                        mediaType = 2;
                                    } else {
                                        mediaType = -1;
                                    }
                                    if (getString(R.string.chat_sound).equals(mmsDraft.owner)) {
                                        mmsDraft.category = 3;
                                        mediaType = 5;
                                    } else if (getString(R.string.chat_video).equals(mmsDraft.owner)) {
                                        mediaType = 9;
                                        mmsDraft.category = 5;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // this.mediaType takes the new category, so in showImagePreview a picture
                        // (2) shows the picture marker, and voice (3) and video (5) show text.
                        this.mediaType = mmsDraft.category;
                        pendingMessage = new MessageItem(mmsDraft);

                        // The protocol changes only when one was found.
                        if (mediaType > 0) {
                            pendingMessage.protocol = mediaType;
                        }

                        if (!TextUtils.isEmpty(mmsDraft.path)) {
                            Bitmap thumb = MediaUtil.loadScaledBitmap(this, Uri.parse(mmsDraft.path));
                            DecimalFormat df = new DecimalFormat("###.0");
                            com.android.mms.model.MmsModels.init(this);

                            MmsHelper.init(this);
                            // Size in KB from the attachment's bytes: 20,480 bytes show "20.0KB".
                            float size = MmsHelper.getAttachmentSize(mmsDraft.id) / 1024.0F;
                            // The switch is on the local protocol: 2 picture, 9 video, 5 voice.
                            // mediaPending marks a restored MMS for the send button.
                            switch (mediaType) {
                                case 2: {
                                    mediaPending = true;
                                    showImagePreview(new StringBuilder(df.format(size)).append("KB").toString(), thumb);
                                }
                                break;
                                case 9: {
                                    mediaPending = true;
                                    Bitmap bmp2 = null;
                                    if (Build.VERSION.SDK_INT >= 10) {
                                        // Video frames are read only on API level 10 or newer; a
                                        // default play image stands in otherwise.
                                        bmp2 = MediaUtil.getVideoFrame(this, mmsDraft.toUri());
                                    }
                                    String duration = MediaUtil.getMediaDuration(this, Uri.parse(mmsDraft.path));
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
                                    String duration = MediaUtil.getMediaDuration(this, Uri.parse(mmsDraft.path));
                                    showImagePreview(TextUtils.isEmpty(duration) ? "" : duration, BitmapFactory.decodeResource(getResources(), R.drawable.fumeiti_sound));
                                    ((TextView) imageAndTextLayout.findViewById(R.id.message_right)).setText(
                                            new StringBuilder(df.format(size)).append("KB").toString());
                                }
                                break;
                                default:
                                    break;
                            }
                        }

                        // path is the slide's file path found above, and it is placed in the
                        // input.
                        if (!TextUtils.isEmpty(path)) {
                            chatBodyInput.setText(path);
                            chatBodyInput.setSelection(path.length());
                        }
                        messageHandler.sendEmptyMessageDelayed(191003, 1000L);
                    }
                }
            }
        }
    }

    static void dismissProgressDialog(SingleChatActivity activity) {
        // Only a dialog that is showing is dismissed.
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }

    final void toggleAccessoryButton() {
        // With the panel open, the keyboard button replaces the menu button. Only the visible one
        // has a click listener.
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

    private void toggleInputBar() {
        // Switches between text entry and the hold-to-talk layout, and moves listeners so only
        // visible controls react.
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
            if (isSmsViewShown()) {
                imageAndTextLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    final void updateInputHint() {
        // formularButton is hidden first. It is shown only for chats that can use the app path,
        // with no preview and an empty input.
        formularButton.setVisibility(View.GONE);
        if (saveToDatabase || null != contactRecord && contactRecord.changed) {
            hintVisible = true;
            if (!isSmsViewShown()) {
                formularButton.setVisibility(chatBodyInput.length() > 0 ? View.GONE : View.VISIBLE);
                // a chat found to be IM only by the server check gets the button's listener here
                formularButton.setOnClickListener(this);
            }
        }
    }

    void toggleSendMode() {
        hintVisible = true;
        // Cycle: 1 or 2 returns to 0 (automatic). From 0, a chat on the app path goes to 1 (forced
        // SMS), and an SMS chat goes to 2 (forced app). The hint, button background and icons
        // follow.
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
        // 101010 is posted to typingHandler three seconds after the hint shows.
        typingHandler.sendEmptyMessageDelayed(101010, 3000L);
    }

    final boolean isSmsViewShown() {
        // Reads the tag strings that showImagePreview and resetAttachmentPreview set. A null
        // layout counts as no preview.
        return null != imageAndTextLayout && "true".equals(imageAndTextLayout.getTag());
    }

    final void ensureAdapter() {
        // A missing or cleared reference is replaced with a fresh adapter over messageList, so the
        // rows survive.
        if (null == adapterRef) {
            adapterRef = new SoftReference(new ChatMessageAdapter(this, this, messageList));
        } else if (null == adapterRef.get()) {
            adapterRef.clear();
            adapterRef = new SoftReference(new ChatMessageAdapter(this, this, messageList));
        }
    }

    static void showOnlineStatus(SingleChatActivity activity) {
        if (activity.onlineText != null) {
            // Shows the online text, or replaces an offline text with it.
            if (activity.onlineText.getVisibility() == View.GONE) {
                activity.onlineText.setVisibility(View.VISIBLE);
                activity.onlineText.setText(activity.getString(R.string.chat_status_online));
            } else if (activity.onlineText.getVisibility() == View.VISIBLE && activity.onlineText.getText().toString()
                    .startsWith(activity.getString(R.string.chat_status_offline_startwith))) {
                activity.onlineText.setText(activity.getString(R.string.chat_status_online));
            }
            // Seeing the peer online turns on the app path, then 122333 and 81519 are posted.
            if (!activity.saveToDatabase) {
                activity.saveToDatabase = true;
                activity.messageHandler.sendEmptyMessage(122333);
                activity.messageHandler.sendEmptyMessage(81519);
            }
        }
    }

    public final View createDateView(long date) {
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(date);

        // MONTH is zero-based, so March reads 2 and is shown as 3.
        year = nowCalendar.get(Calendar.YEAR);
        month = nowCalendar.get(Calendar.MONTH) + 1;
        day = nowCalendar.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and is passed to getWeekdayName.
        weekday = nowCalendar.get(Calendar.DAY_OF_WEEK);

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
        // A zero timestamp means none was set, and the current time is used; only the Solnora branch
        // uses this fallback.
        if (0L != messageList2.timestamp) {
            sendTime = messageList2.timestamp;
        } else {
            sendTime = System.currentTimeMillis();
        }
        // When selected, content goes over Solnora; otherwise a draft message is built and passed
        // to sendBySms or resendMessage.
        if (messageList2.selected) {
            // contentType: 0 text, 1 card, 2 picture, 3 voice, 4 position, 5 video, matching the
            // protocols 1, 4, 2, 5, 3 and 9 used below.
            switch (messageList2.contentType) {
                case 0: {
                    sendSolnoraMessage(new MessageItem(1, 1, 1, messageList2.text, sendTime, solnoraId, null, null, null));
                }
                break;
                case 1: {
                    sendSolnoraMessage(new MessageItem(1, 1, 4, messageList2.path, sendTime, solnoraId, null, null, null));
                }
                break;
                case 2: {
                    // With no server copy (mediaId, mediaUrl), a local path is compressed and sent as a
                    // picture and, failing that, a caption goes out on its own; with neither, nothing is sent.
                    if (null == messageList2.mediaId && null == messageList2.mediaUrl) {
                        if (null != messageList2.path) {
                            sendPicture(messageList2.path, messageList2.mediaSize, messageList2.caption);
                            break;
                        }
                        if (null != messageList2.caption) {
                            sendSolnoraMessage(new MessageItem(1, 1, 2, null, sendTime, solnoraId, messageList2.thumbnailPath, null, messageList2.caption));
                        }
                        break;
                    }
                    MessageItem temp = new MessageItem(1, 1, 2, null, sendTime, solnoraId, messageList2.thumbnailPath, null, null);
                    temp.subject = messageList2.mediaId;
                    temp.label = messageList2.mediaUrl;
                    sendSolnoraMessage(temp);
                }
                break;
                case 3: {
                    // Cases 3 and 5 take contactItem.name as the sender, not solnoraId.
                    MessageItem temp = new MessageItem(1, 1, 5, messageList2.path, sendTime, contactItem.name, null, null, null);
                    temp.folder = messageList2.attachmentText;
                    temp.subject = messageList2.mediaId;
                    temp.label = messageList2.mediaUrl;
                    sendSolnoraMessage(temp);
                }
                break;
                case 4: {
                    String position;
                    try {
                        position = new ExtraJson(messageList2.extra).getString("position");
                    } catch (NetException e) {
                        e.printStackTrace();
                        position = null;
                    }
                    if ((position != null) && (!"".equals(position))) {
                        // The position "31.2,121.5" sets latitude 31.2 and longitude 121.5.
                        // Without a comma both keep their values.
                        int position2 = position.indexOf(",");
                        if (-1 != position2) {
                            latitude = Double.parseDouble(position.substring(0, position2));
                            locationLongitude = Double.parseDouble(position.substring(position2 + 1));
                        }
                    }
                    MessageItem temp = new MessageItem(1, 1, 3, messageList2.extra, sendTime, solnoraId, null, null, null);
                    temp.subject = messageList2.mediaId;
                    temp.label = messageList2.mediaUrl;
                    sendSolnoraMessage(temp);
                }
                break;
                case 5: {
                    MessageItem temp = new MessageItem(1, 1, 9, messageList2.path, sendTime, contactItem.name, messageList2.thumbnailPath, null, null);
                    temp.folder = messageList2.attachmentText;
                    temp.subject = messageList2.mediaId;
                    temp.label = messageList2.mediaUrl;
                    sendSolnoraMessage(temp);
                }
                break;
                default:
                    break;
            }
            // Content type 0 has already sent this text above, so it is excluded here; for the
            // other kinds the text goes out as its own message after the main one.
            if (!"".equals(messageList2.text) && (0 != messageList2.contentType)) {
                sendSolnoraMessage(new MessageItem(1, 1, 1, messageList2.text, sendTime, solnoraId, null, null, null));
            }
        } else {
            // Each kind maps to a protocol and an SMS (1) or MMS (2) direction: text and card as
            // SMS; picture, voice, position and video as MMS.
            switch (messageList2.contentType) {
                case 0: {
                    // This branch passes the raw timestamp, so a zero value is kept rather than
                    // replaced by the current time.
                    message = createDraftMessage(messageList2.text, 1, 1, messageList2.timestamp);
                }
                break;
                case 1: {
                    message = createDraftMessage(messageList2.path, 4, 1, messageList2.timestamp);
                }
                break;
                case 2: {
                    message = createDraftMessage(messageList2.path, 2, 2, messageList2.timestamp);
                    // thumb holds the label for the attachment kind.
                    message.thumb = getString(R.string.chat_img);
                }
                break;
                case 3: {
                    message = createDraftMessage(messageList2.path, 5, 2, messageList2.timestamp);
                    message.thumb = getString(R.string.chat_sound);
                }
                break;
                case 4: {
                    message = new MessageItem();
                    message.protocol = 3;

                    message.text = messageList2.extra;
                    message.peer = messageList2.path;

                    message.dateMillis = messageList2.timestamp;

                    message.type = 1;
                    message.direction = 2;
                }
                break;
                case 5: {
                    message = createDraftMessage(messageList2.path, 9, 2, messageList2.timestamp);
                    message.peer = messageList2.thumbnailPath;
                    message.folder = messageList2.attachmentText;

                    message.thumb = getString(R.string.chat_video);
                }
                break;
                default:
                    break;
            }
            // Here the text rides on the same message as its extra field instead of being sent
            // separately.
            if (!TextUtils.isEmpty(messageList2.text) && (0 != messageList2.contentType)) {
                message.extra = messageList2.text;
            }
            boolean mediaEnabled = MediaUtil.isEnabledPref(this);
            if (!mediaEnabled) {
                // With the preference off, content types 2, 3 and 5 go through resendMessage and
                // the others through sendBySms; with it on, everything goes through sendBySms.
                if ((2 != messageList2.contentType) && (3 != messageList2.contentType) && (5 != messageList2.contentType)) {
                    sendBySms(message);
                } else {
                    resendMessage(this, message);
                }
            } else {
                sendBySms(message);
            }
        }
    }

	@Override
	public final void onResult(int type, RequestState responseParam) {

		// Results are sorted by class: chat requests, roster workers and SMS tasks. Each becomes a
		// messageHandler message, so the UI work runs on the main thread.
		if (responseParam != null) {
			int event = responseParam.getState();
			if (responseParam instanceof MessageRequest) {
				MessageRequest trans = (MessageRequest) responseParam;
				String userId = trans.getFileName();
				switch (event) {

				// send result
				case 1: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.SENDMSG_RES");
					MessageRequest sendTrans = (MessageRequest) responseParam;
					switch (type) {
					// For result codes -1 and -20 to -24, the latest stored message for the file
					// path goes to messageHandler as 123.
					case -24:
					case -23:
					case -22:
					case -21:
					case -20:
					case -1:
						String mediaPath = sendTrans.getFilePath();
						MessageItem successMsg = ChatManager.getInstance(
								getApplicationContext()).getLatestMessage(
								mediaPath);
						messageHandler.sendMessage(messageHandler.obtainMessage(
								123,
								successMsg));
						break;
					default:
						break;
					}
				}
					break;

				// file download result
				case 2:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DOWNLOADFILE_RES");
					MessageItem itemDw = ((MessageRequest) responseParam)
							.getMessage();
					switch (type) {
					case -1:
						// A failed download resets retryCount so a redraw may try again. priority
						// counts failures: the first takes it to 1, the second to 2, which sets
						// slot 1 and saves the item, ending automatic retries.
						itemDw.retryCount = 0;
						itemDw.priority++;
						// give up automatic download after two failures
						if (2 <= itemDw.priority) {
							itemDw.slot = 1;
							ChatManager.getInstance(getApplicationContext())
									.updateMessageItem(itemDw);
						}
						messageHandler.sendMessage(messageHandler.obtainMessage(
								21541, itemDw));
						break;
					case 0:
						// Success clears the retry flag, and 148 carries the item.
						itemDw.retryCount = 0;
						messageHandler.sendMessage(messageHandler.obtainMessage(
								148, itemDw));
						break;
					default:
						break;
					}

					break;
				// thumbnail download result
				case 3:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DOWNLOADTHUMB_RES");
					MessageItem item1 = ((MessageRequest) responseParam)
							.getMessage();
					// A successful thumbnail download clears slot and retryCount and saves the
					// item.
					if (type == 0) {
						item1.retryCount = 0;
						item1.slot = 0;
						ChatManager.getInstance(getApplicationContext())
								.updateMessageItem(item1);
						messageHandler.sendMessage(messageHandler.obtainMessage(
								148, item1));
					}
					break;

				case 4: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DOWNLOADPROCESS_RES");
				}
					break;

				// file upload result
				case 5:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.UPLOADFILE_RES");
					MessageRequest upRes = (MessageRequest) responseParam;
					switch (type) {
					case -1:
						Logger.debug("upFile", "back in SingleChatActivity. fail.");
						messageHandler.sendMessage(messageHandler.obtainMessage(
								123,
								upRes.getMessage()));
						break;
					default:
						break;
					}
					break;

				case 6:
					// Typing (6) and paused (7) notices count only when getFileName returns this
					// chat's peer id.
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.COMPOSING_NOTIFICATION");
					// 先对状态进行判断,是否同一人,是
					if (userId.equals(solnoraId)) {
						messageHandler.sendEmptyMessage(114);
					}
					break;

				case 7:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.PAUSE_NOTIFICATION");
					if (userId.equals(solnoraId)) {
						messageHandler.sendEmptyMessage(115);
					}
					break;

				case 8: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.SENT_REPORT_MSG");
					
					// Sent, delivered and read reports (8, 9, 10) become 124, 102 and 103, with
					// origin as obj and mediaType, the store id, as arg1.
					Message statusMessage = new Message();
					MessageItem report = ((MessageRequest) responseParam)
							.getMessage();
					statusMessage.obj = report.origin;
					statusMessage.arg1 = report.mediaType;
					statusMessage.what = 124;
					messageHandler.sendMessage(statusMessage);
					break;
				}
				case 9: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DELIVERED_REPORT_MSG");
					
					Message statusMessage = new Message();
					MessageItem report = ((MessageRequest) responseParam)
							.getMessage();
					statusMessage.obj = report.origin;
					statusMessage.arg1 = report.mediaType;
					statusMessage.what = 102;
					messageHandler.sendMessage(statusMessage);
					break;
				}
				case 10: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DISPLAYED_REPORT_MSG");
					
					Message statusMessage = new Message();
					MessageItem report = ((MessageRequest) responseParam)
							.getMessage();
					statusMessage.obj = report.origin;
					statusMessage.arg1 = report.mediaType;
					statusMessage.what = 103;
					messageHandler.sendMessage(statusMessage);
					break;
				}
				/***********Recv new message***********/ 
				case 11: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.RECV_MSG");
					MessageItem itemmsg = ((MessageRequest) responseParam)
							.getMessage();
					Message tempMsg = new Message();
					// Protocol to what-code: text 101, position 104, card 105, picture 107, voice
					// and video 109. Other protocols go out with what 0.
					if (1 == itemmsg.protocol) {
						tempMsg.what = 101;
					} else if (3 == itemmsg.protocol) {
						tempMsg.what = 104;
					} else if (4 == itemmsg.protocol) {
						tempMsg.what = 105;
					} else if (2 == itemmsg.protocol) {
						tempMsg.what = 107;
					} else if (5 == itemmsg.protocol) {
						tempMsg.what = 109;
					} else if (9 == itemmsg.protocol) {
						tempMsg.what = 109;
					}
					tempMsg.obj = itemmsg;
					messageHandler.sendMessage(tempMsg);
					break;
				}

				default:
					break;
				}
			} else if (responseParam instanceof RosterWorker) {
				RosterWorker rosterWorker = (RosterWorker) responseParam;
				switch (event) {
				case 2: {
					// Roster event 2 for this peer posts 21540.
					if (rosterWorker.listener != null
							&& solnoraId != null
							&& solnoraId.equals(rosterWorker.listener.solnoraId)) {
						messageHandler.sendEmptyMessage(21540);
					}
				}
					break;

				// presence of the current chat partner
				case 7:
					// Presence updates are kept only for this peer and only with type 0.
					if (solnoraId == null || rosterWorker.contactId == null
							|| !solnoraId.equals(rosterWorker.contactId)
							|| type != 0) {
						break;
					}
					if (presenceState == null) {
						presenceState = new probePresenceState();
					}
					presenceState.psType = rosterWorker.presenceState;
					presenceState.lastStamp = rosterWorker.userName;
					messageHandler.sendEmptyMessage(probePresenceState.MESSAGE_PPSTATE);
					break;

				default:
					break;
				}
			} else if(responseParam instanceof SmsTask){
				SmsTask task = (SmsTask) responseParam;
				switch(task.getState()){
				case 0:
					// A failed SMS task (-1) posts 12345 with its recipient.
					if(type == -1){
						Message message = new Message();
						message.what = 12345;
						message.obj = task.getRecipient();
						messageHandler.sendMessage(message);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	public final void showVideoPreview(MessageItem message) {
		// The voice layout gives way to the text input so the video preview can show.
		if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
			speakAndTextLayout.setVisibility(View.GONE);
			enterSendButton.setVisibility(View.GONE);
			chatBodyInput.setVisibility(View.VISIBLE);
			imageAndTextLayout.setVisibility(View.VISIBLE);
		}

		if (CommonUtil.isExternalStorageMounted()) {
			// The directories are created before the video is checked.
			CommonUtil.createDirectory("/sdcard/solnora/video");
			CommonUtil.createDirectory("/sdcard/solnora/videoThumbnail");

			String videoSendPath = message.text;

			if (ChatCommonActivity.hasFileExtension(videoSendPath) == false) {
				Toast.makeText(this, getResources().getString(R.string.upload_file_format_error), Toast.LENGTH_SHORT).show();
			} else if (videoSendPath != null && videoSendPath.length() > 0) {
				String VIDEO_EXTENSION_NAME = videoSendPath.substring(
						videoSendPath.lastIndexOf(".") + 1).toLowerCase();
				// Only mp4 is accepted; any other extension does nothing.
				if (VIDEO_EXTENSION_NAME.equals("mp4")) {
					// 得出视频文件信息，启用图片预览功能
					File file = new File(videoSendPath);
					float fileSize = (float) file.length() / 1024;
					// Over 100 KB: a toast, and no preview. 80,000 bytes give 78.1 KB and pass.
					if (fileSize > 100) {
						Toast.makeText(this, getResources().getString(R.string.mms_limit), Toast.LENGTH_LONG).show();
						return;
					}
					DecimalFormat df = new DecimalFormat("###.0");
					((TextView) imageAndTextLayout
							.findViewById(R.id.message_right)).setText(df
							.format(fileSize) + "KB");

					lastSearchKey = videoSendPath;
					mediaType = 5;
					Bitmap bitmap = BitmapFactory.decodeFile(message.peer);
					// The duration (folder) is the preview label, and the size goes to the
					// right-hand text.
					showImagePreview(message.folder, bitmap);
					pendingMessage = message;
					pendingMessage.thumb = getString(R.string.chat_video);
				}
			}
		}
	}

	public final void updateCharCount(String s)
    {
        // Length is counted in chars, and byte length in the default charset sets the part size.
        // Text whose byte length equals its char length gets 160 per part; anything else gets 70.
        int textLength = s.length();
        // 160 characters per part for single-byte text, 70 otherwise
        int maxMsgLength = s.getBytes().length == s.length() ? 160 : 70;
        
        if (isSendAllowed()) {
            // App path: the counter shows from 180 chars, as count/200.
            if(textLength >= 180){
            	String countText = new StringBuilder().append(textLength).append(
                        "/200").toString();
            	textNumCountView.setText(countText);
            	textNumCountView.setVisibility(View.VISIBLE);
            } else {
            	textNumCountView.setVisibility(View.GONE);
            }
        } else {
            // SMS path: the counter appears 10 chars before a 70-char part fills (at 60) and 20
            // chars before a 160-char part fills (at 140).
            if(maxMsgLength == 70){
            	if(textLength >= 60){
            		// Integer division already truncates, so for 75 non-single-byte characters
            		// this gives (75 - 1) / 70 + 1 = 2 parts and 2 * 70 - 75 = 65 characters left in the
            		// last part.
            		int partCount = (int)Math.floor((textLength - 1) / 70) + 1;
            		int remainSpace = (partCount * 70) - textLength;
            		
            		String countText = new StringBuilder().append(remainSpace).append(
                            " / ").append(partCount).toString();
            		textNumCountView.setText(countText);
            		textNumCountView.setVisibility(View.VISIBLE);
            	} else {
            		textNumCountView.setVisibility(View.GONE);
            	}
            } else {
            	if(textLength >= 140){
            		// For 150 single-byte characters this gives (150 - 1) / 160 + 1 = 1 part with 160 -
            		// 150 = 10 characters left.
            		int partCount = (int)Math.floor((textLength - 1) / 160) + 1;
            		int remainSpace = (partCount * 160) - textLength;
            		
            		String countText = new StringBuilder().append(remainSpace).append(
                            " / ").append(partCount).toString();
            		textNumCountView.setText(countText);
            		textNumCountView.setVisibility(View.VISIBLE);
            	} else {
            		textNumCountView.setVisibility(View.GONE);
            	}
            }
        }
    }

	/**
	 * Sends text as an SMS through MessageSender to the first recipient of messageList2. Nothing
	 * happens without one.
	 */
	public final void sendSms(String text, String number, String name) {
		if(messageList2 == null
				|| messageList2.recipients == null || messageList2.recipients.size() == 0){
			return;
		}
		RecipientItem recipient = (RecipientItem) messageList2.recipients.get(0);
		if(recipient == null){
			return;
		}
		// The third argument goes into normalizedNumber and the second, the stored Uri, into
		// searchKey on the shared recipient. Later sends see these values until they are replaced.
		recipient.normalizedNumber = name;
		recipient.searchKey = number;
		
		Logger.debug("j.smith", "sendSms-->Content-->" + text + ";  Number-->" + recipient.number + "; Uri-->" + number);
		// A fresh text item dated now carries the text. The stored Uri travels only on the
		// recipient.
		MessageItem message = new MessageItem(1,
				1, 1,
				text, System.currentTimeMillis(), solnoraId, null, null, null);
		MessageSender.getInstance().sendBroadcast(message, messageList2);
	}

}
