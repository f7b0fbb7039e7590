/*
 * Composes a new message before it reaches a chat: onCreate wires the views and listeners,
 * handleIntent fills recipients, text and attachment from the launching intent, and much of the
 * later work is posted to uiHandler as numbered messages. Recipients live in recipientList and are
 * checked through recipientHelper, whose answers feed recipientStatus and recipientNames; the
 * attachment lives in messageType, attachUrl and the tag of imageAndTextLayout. send2 turns that
 * state into a MessageRecord in GlobalState.pendingMessageRecord and opens the single or broadcast
 * chat, while back with content writes a chat-log draft instead.
 */
package com.huawei.hotalk.ui.message;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.LocalContactManager;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.request.BitmapRequest;
import com.huawei.hotalk.ui.ResizeLayout;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.FaceGridAdapter;
import com.huawei.hotalk.ui.chat.MyEditText;
import com.huawei.hotalk.ui.chat.ScrollLayout;
import com.huawei.hotalk.ui.chat.broadcastChat.BroadcastChatActivity;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.MsgFormulaHelper;
import com.huawei.hotalk.util.RecipientsEditor;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The new-message screen: a recipients editor with suggestions and an online check, a text body
 * with emoticons and one attachment (picture, voice, video, location or contact card). Sending
 * hands the content to the single or broadcast chat through GlobalState.pendingMessageRecord;
 * leaving with content keeps it as a draft in the chat log.
 *
 * messageType uses the content codes of MessageRecord and of the forward and draft extras: 0
 * text, 1 contact card, 2 picture, 3 voice, 4 location, 5 video.
 */
public class NewMessageActivity extends SolnoraActivity implements View.OnClickListener, View.OnTouchListener,
        ResultCallback {

    /**
     * Tag of the log line written by loadRecipients.
     */
    private final String logTag = "NewMessageActivity";
    /** Request codes of the pickers this screen starts; 3 and 4 are fixed by its helpers. */
    private final int REQUEST_PICTURE = 1;
    private final int REQUEST_CAMERA = 2;
    private final int REQUEST_VCARD = 3;
    private final int REQUEST_LOCATION = 4;
    private final int REQUEST_VIDEO = 5;
    /**
     * REQUEST_CONTACTS and REQUEST_MANAGE read their results from GlobalState.pendingList, not
     * from the returned intent; the other codes attach what their picker returns.
     */
    private final int REQUEST_CONTACTS = 6;
    private final int REQUEST_MANAGE = 7;
    /** Characters in one sms part: 70 for unicode text, 160 for the GSM 7-bit alphabet. */
    private final int unicodeSmsLimit = 70;
    private final int gsmSmsLimit = 160;
    /** Largest attachment, in bytes, that goes out as an MMS. */
    private final long mmsSizeLimit = 300 * 1024L;

    /**
     * context is this activity; appContext5 is the application context, passed to the singleton
     * managers and caches so they do not hold the activity.
     */
    Context context;
    Context appContext5;
    /**
     * Handles the numbered messages of this screen; it is also registered in HandlerRegistry
     * slot13 between onResume and onPause.
     */
    public Handler uiHandler = new NewMessageHandler(this);
    Handler delayHandler = new IndicatorHandler(this);
    WindowManager windowManager;
    /**
     * Read once in onCreate from the display rotation.
     */
    boolean portrait = true;

    // ---- recipients ----
    RecipientsEditor recipientsEditor;
    ListView recipientsListView;
    RecipientAdapter recipientsAdapter;
    ImageView contactManagerIcon;
    private ImageView addContactButton;
    /** Every local contact number, the source of the suggestions. */
    ArrayList<RecipientItem> allRecipients = new ArrayList<RecipientItem>();
    /** The chosen recipients, shown as chips in recipientsEditor. */
    ArrayList<RecipientItem> recipientList = new ArrayList<RecipientItem>();
    /**
     * Created in onCreate with OnlineStatusHandler as its answer target, destroyed and set to null
     * in onDestroy; addToRecipientList checks for null before using it.
     */
    MsgFormulaHelper recipientHelper;
    /** Normalized number to send state: 2 over solnora, 1 by sms. */
    HashMap<String, Integer> recipientStatus = new HashMap<String, Integer>();
    /** Normalized number to solnora id, for numbers the server reported as solnora users. */
    HashMap<String, String> recipientNames = new HashMap<String, String>();
    ArrayList<String> onlineUsers = new ArrayList<String>();
    ArrayList<String> offlineUsers = new ArrayList<String>();
    ArrayList<String> usersInChecking = new ArrayList<String>();
    boolean onlineQueryPending = false;
    /**
     * Starts true, which makes updateCharCount count against 200 characters until it is cleared.
     */
    boolean hasSmsRecipient = true;
    /**
     * Raised only while addRecipient edits the recipients text, so those edits can be told apart
     * from typing.
     */
    boolean ignoreTextChange = false;
    /** Text typed in the recipients editor outside the chips. */
    String pendingInput;
    int sendMode = 0;

    // ---- sms tip ----
    RelativeLayout chatIsSmsMask;
    LinearLayout smsTipLayout;
    TextView smsTipText;
    Animation smsTipAnimation;

    // ---- input ----
    MyEditText messageBody;
    LinearLayout multiTextLayout;
    RelativeLayout imageAndTextLayout;
    RelativeLayout speakAndTextLayout;
    ImageAlternateButton sendButton;
    Button sendTextButton;
    ImageAlternateButton txtEnterButton;
    private TextView textCountView;
    private ImageView menuButton;
    private ImageView inputMethodButton;
    View functionChooser;
    LinearLayout bottomSelectLayout;
    ScrollLayout faceScrollLayout;
    private GridView faceGrid1;
    private GridView faceGrid2;
    private GridView faceGrid3;
    private GridView faceGrid4;
    ImageView page1Dot;
    ImageView page2Dot;
    ImageView page3Dot;
    ImageView page4Dot;
    PopupWindow peopleCardPopup;
    private ResizeLayout mainLayout;
    boolean keyboardShown = false;
    boolean showTooShortHint = true;
    /**
     * Set by send2; onClick ignores the send button while it is true.
     */
    boolean isBusy = false;
    /**
     * Shared by the hold-to-talk debounce and the touch on the body, so a touch on the body also
     * blocks a voice press for the next second.
     */
    long lastTouchTime = 0L;
    private long lastMenuClickTime = 0L;
    /** Cursor position in messageBody where the next emoticon goes. */
    int mediaKind = 0;
    /** The greeting picked in BlessListActivity (message 160) or passed with 158. */
    HotMessage pendingMessage;
    /**
     * Dismissed in onDestroy when still showing.
     */
    ProgressDialog progressDialog;

    // ---- attachment ----
    int messageType = 0;
    /**
     * Title of the attachment row; it becomes the attachment text of voice and video records and
     * the draft's attachment text.
     */
    String attachTitle;
    /**
     * Path of a picture, voice or video file, or the json of a contact card; a location keeps its
     * json in locationJson.
     */
    String attachUrl;
    /**
     * Set by attaching a picture, voice, video or contact card (0 for a card) and compared with
     * mmsSizeLimit by checkMmsLimit.
     */
    long attachmentSize = 0L;
    /**
     * The fetched map of the location attachment, written out by saveBitmapToFile.
     */
    Bitmap photoBitmap;
    /**
     * Set by onActivityResult: true after any result other than RESULT_OK, false otherwise.
     */
    boolean photoCancelled = false;
    /**
     * Chosen before the camera starts; on REQUEST_CAMERA onPickResult attaches this path without
     * reading the returned intent.
     */
    private String cameraPath;
    /** Server copy and thumbnail of a forwarded or restored attachment. */
    private String attachMediaId;
    private String attachMediaUrl;
    private String attachCid;
    private String attachThumbnail;
    private String attachText;
    /** Type and path of the attachment those belong to; a later attachment has none. */
    private int sourceType = -1;
    private String sourcePath;

    // ---- voice ----
    volatile boolean isRecording = false;
    /**
     * Cleared on resume and on each voice press, set on pause.
     */
    boolean paused = false;
    String voicePath;
    long lastSendTime = -1L;
    RelativeLayout alertLayout;
    /**
     * Tracks whether alertLayout has been added to windowManager, so it is added only once.
     */
    boolean alertShown = false;
    MediaPlayer mediaPlayer;
    /**
     * True between a successful start in playRecording and stopPlayback.
     */
    boolean playing = false;
    /**
     * Source of playRecording; attachVoice sets it to the attached voice file.
     */
    String playerPath;
    int playbackPosition = 0;
    /**
     * Timer of the playback ticks; a new one is made for each playback and cancelled by
     * stopPlaybackNow and onDestroy.
     */
    Timer timer;
    TimerTask playbackTask;
    AnimationDrawable playAnimation;

    // ---- location ----
    double latitude = 0.0;
    double longitude = 0.0;
    String locationAddress;
    String locationJson;
    /**
     * Holds the positionText of a restored location, or an empty string when the json has none.
     */
    String recipientInput;
    /**
     * Created on the first dispatchCallback and reused after that.
     */
    private LocationHandler locationHandler;

    /** The chat-log draft this screen was opened from; removed once sent or saved again. */
    private ContactItem draftChat;
    /**
     * Chat-log address of the draft; saveDraft reuses it as the entry name so a saved-again draft
     * keeps its key.
     */
    private String draftId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);
        initScreenMetrics();
        context = this;
        appContext5 = getApplicationContext();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Rotation 0 counts as portrait and every other rotation as landscape.
        portrait = windowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0;

        mainLayout = (ResizeLayout) findViewById(R.id.new_message_main);
        recipientsEditor = (RecipientsEditor) findViewById(R.id.message_recipients_editor);
        recipientsListView = (ListView) findViewById(R.id.message_recipients_list);
        contactManagerIcon = (ImageView) findViewById(R.id.message_contact_manager);
        addContactButton = (ImageView) findViewById(R.id.message_add_contact);
        chatIsSmsMask = (RelativeLayout) findViewById(R.id.message_is_sms_mask);
        smsTipLayout = (LinearLayout) findViewById(R.id.message_is_sms_layout);
        smsTipText = (TextView) findViewById(R.id.message_is_sms_txt);
        messageBody = (MyEditText) findViewById(R.id.message_body);
        multiTextLayout = (LinearLayout) findViewById(R.id.multi_text);
        imageAndTextLayout = (RelativeLayout) findViewById(R.id.image_and_text);
        // The tag is the string "false", not a Boolean; hasAttachment compares it as a string.
        imageAndTextLayout.setTag("false");
        speakAndTextLayout = (RelativeLayout) findViewById(R.id.message_speak_layout);
        sendButton = (ImageAlternateButton) findViewById(R.id.message_send);
        sendTextButton = (Button) findViewById(R.id.message_send_button);
        txtEnterButton = (ImageAlternateButton) findViewById(R.id.message_txt_enter);
        textCountView = (TextView) findViewById(R.id.message_text_count);
        menuButton = (ImageView) findViewById(R.id.message_menu);
        inputMethodButton = (ImageView) findViewById(R.id.message_input_method);
        functionChooser = findViewById(R.id.message_function_chooser);
        bottomSelectLayout = (LinearLayout) findViewById(R.id.message_bottom_select);
        faceScrollLayout = (ScrollLayout) findViewById(R.id.message_face_scroll);
        faceGrid1 = (GridView) findViewById(R.id.message_facegrid1);
        faceGrid2 = (GridView) findViewById(R.id.message_facegrid2);
        faceGrid3 = (GridView) findViewById(R.id.message_facegrid3);
        faceGrid4 = (GridView) findViewById(R.id.message_facegrid4);
        page1Dot = (ImageView) findViewById(R.id.message_page1);
        page2Dot = (ImageView) findViewById(R.id.message_page2);
        page3Dot = (ImageView) findViewById(R.id.message_page3);
        page4Dot = (ImageView) findViewById(R.id.message_page4);

        // The adapter and every listener below receive this activity and work on its fields.
        recipientsAdapter = new RecipientAdapter(this, this);
        recipientsListView.setAdapter(recipientsAdapter);
        recipientsListView.setOnItemClickListener(new RecipientItemClickListener(this));
        recipientsListView.setOnScrollListener(new ScrollStateListener(this));
        recipientsEditor.addTextChangedListener(new RecipientTextWatcher(this));
        recipientsEditor.setSpanListener(new RecipientChangeListener(this));
        recipientsEditor.setOnKeyListener(new EnterKeyListener(this));
        recipientsEditor.setOnEditorActionListener(new EditorActionRefreshListener(this));
        recipientsEditor.setPaddingScale(GlobalState.density);
        contactManagerIcon.setOnClickListener(this);
        addContactButton.setOnClickListener(this);
        chatIsSmsMask.setOnClickListener(this);

        messageBody.addTextChangedListener(new InputTextWatcher(this));
        messageBody.setOnKeyListener(new BackspaceKeyListener(this));
        messageBody.setOnEditorActionListener(new MessageEditorActionListener(this));
        messageBody.setOnSoftInputHideListener(new SoftInputHideListener(this));
        messageBody.setOnTouchListener(this);
        messageBody.setOnClickListener(this);
        // The attachment row has its own touch listener; the hold-to-talk layout goes through
        // onTouch.
        imageAndTextLayout.setOnTouchListener(new VoiceButtonTouchListener(this));
        speakAndTextLayout.setOnTouchListener(this);
        sendButton.setOnClickListener(this);
        txtEnterButton.setOnClickListener(this);
        // The text send button starts hidden and without a listener; updateSendBar shows it and
        // sets the listener once there is content or an input surface opens.
        sendTextButton.setOnClickListener(null);
        sendTextButton.setVisibility(View.GONE);
        menuButton.setOnClickListener(this);
        inputMethodButton.setOnClickListener(this);
        findViewById(R.id.message_send_pic).setOnClickListener(this);
        findViewById(R.id.message_send_take_pic).setOnClickListener(this);
        findViewById(R.id.message_send_location).setOnClickListener(this);
        findViewById(R.id.message_send_people_card).setOnClickListener(this);
        findViewById(R.id.message_send_video).setOnClickListener(this);
        // One listener serves all four emoticon pages.
        FaceGridClickListener faceListener = new FaceGridClickListener(this);
        faceGrid1.setOnItemClickListener(faceListener);
        faceGrid2.setOnItemClickListener(faceListener);
        faceGrid3.setOnItemClickListener(faceListener);
        faceGrid4.setOnItemClickListener(faceListener);
        faceScrollLayout.setOnTouchListener(new TouchUpListener(this));
        // Keyboard showing and hiding is seen through the resize of the main layout.
        mainLayout.setOnResizeListener(new SoftKeyboardResizeListener(this));

        recipientHelper = new MsgFormulaHelper(appContext5, new OnlineStatusHandler(this));
        // Registers for the roster results that onResult receives; onDestroy removes the
        // registration again.
        ContactManagerImpl.getInstance().addListener(this);
        // Posted before handleIntent, so the handler runs it only after onCreate has returned and
        // the intent has filled the fields.
        uiHandler.sendEmptyMessage(3);
        handleIntent(getIntent());
        // Runs after handleIntent, so a restored text or attachment shows the enabled text send
        // button at once.
        updateSendBar(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // RecipientsEditor reports the back key to this slot before the input method closes.
        HandlerRegistry.register(HandlerRegistry.slot13, uiHandler);
    }

    @Override
    protected void onPause() {
        paused = true;
        // Clearing the flag ends a recording still in progress when the screen leaves the
        // foreground.
        isRecording = false;
        // Unregistered before super.onPause, so the slot stops reaching this handler while paused.
        HandlerRegistry.unregister(HandlerRegistry.slot13);
        if (peopleCardPopup != null && peopleCardPopup.isShowing()) {
            peopleCardPopup.dismiss();
        }
        // Playback is stopped rather than paused; stopPlayback resets the position, so the next
        // play starts from the beginning.
        if (playing) {
            stopPlaybackNow();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ContactManagerImpl.getInstance().removeListener(this);
        if (recipientHelper != null) {
            // Setting the helper to null afterwards makes later null checks skip it.
            recipientHelper.destroy();
            recipientHelper = null;
        }
        if (timer != null) {
            // Cancels the playback timer and with it any PlayTimeTask still scheduled.
            timer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            // A dialog still showing when its activity is destroyed would leak its window, so it
            // is dismissed here.
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /** The answer to an online check (a presence probe, state 7) goes to the handler as MESSAGE_PPSTATE. */
    @Override
    public void onResult(int requestType, RequestState state) {
        // Only request type 0 with a RosterWorker in state 7 is handled; every other result is
        // dropped.
        if (requestType == 0 && state instanceof RosterWorker && state.getState() == 7) {
            RosterWorker response = (RosterWorker) state;
            probePresenceState pps = new probePresenceState();
            // The worker's fields are copied into a probePresenceState; note that userName travels
            // as lastStamp.
            pps.solnoraId = response.contactId;
            pps.psType = response.presenceState;
            pps.lastStamp = response.userName;
            uiHandler.sendMessage(uiHandler.obtainMessage(probePresenceState.MESSAGE_PPSTATE, pps));
        }
    }

    // ------------------------------------------------------------------ intent

    /**
     * Fills recipients, text and attachment from the launching intent: shared content and sms:
     * links passed on by MainActivity, forwards from the chats, chat-log drafts, invitations and
     * contact cards.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // VIEW and SENDTO carry the recipients only in the data uri; their extras are read further
        // down like those of any other intent.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                // sms:123,456 and smsto:123;456 both name the recipients before any query.
                String numbers = data.getSchemeSpecificPart();
                if (numbers != null) {
                    // Example: smsto:123;456?body=hi gives the part 123;456?body=hi, which is cut
                    // to 123;456 and split into 123 and 456.
                    int query = numbers.indexOf('?');
                    if (query >= 0) {
                        numbers = numbers.substring(0, query);
                    }
                    String[] parts = numbers.split("[,;]");
                    for (int i = 0; i < parts.length; i++) {
                        // Uri.decode turns escapes such as %2B back into characters before
                        // trimming; empty parts and repeated numbers are dropped by
                        // addToRecipientList.
                        addToRecipientList(null, Uri.decode(parts[i]).trim(), null);
                    }
                }
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            // The mime type decides in attachSharedUri between video, audio and picture; a uri
            // that resolves to no path attaches nothing.
            String type = intent.getType();
            Object stream = bundle != null ? bundle.get(Intent.EXTRA_STREAM) : null;
            if (stream instanceof Uri) {
                attachSharedUri((Uri) stream, type);
            }
            // Shared text goes into the body in addition to any attachment.
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                setBodyText(text.toString());
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // One attachment per message: the first shared item is taken.
            ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null && streams.size() > 0 && streams.get(0) instanceof Uri) {
                attachSharedUri((Uri) streams.get(0), intent.getType());
            }
        }
        // Without extras only message 121725 is posted; all later steps read the bundle.
        if (bundle == null) {
            uiHandler.sendEmptyMessage(121725);
            return;
        }
        // Runs after the action cases, so a non-empty sms_body replaces text taken from
        // EXTRA_TEXT.
        if (bundle.containsKey("sms_body")) {
            setBodyText(bundle.getString("sms_body"));
        }
        String from = bundle.getString("from");
        // A single recipient passed by name and number is added before the cases keyed by from.
        if (bundle.containsKey("message_number")) {
            addToRecipientList(bundle.getString("message_name"), bundle.getString("message_number"), null);
        }
        if ("invite_friend".equals(from)) {
            takePendingRecipients();
        } else if ("contactcardactivity".equals(from)) {
            attachVCard(bundle.getString("name"), bundle.getStringArrayList("phones"));
        } else if ("ChatlogsActivity".equals(from)) {
            restoreDraft(bundle);
        }
        // A forward is applied last, so its attachment, sourceType and sourcePath replace any set
        // by the cases above.
        if (bundle.containsKey("forward_type")) {
            restoreForward(bundle);
        }
        // Posted once every recipient from the intent is in recipientList.
        uiHandler.sendEmptyMessage(121725);
    }

    private void restoreForward(Bundle bundle) {
        int type = bundle.getInt("forward_type", 0);
        String text = bundle.getString("forward_text");
        // The server fields are read before the switch so a picture without a local url can fall
        // back to the thumbnail path.
        attachCid = bundle.getString("forward_attachment_cid");
        attachMediaUrl = bundle.getString("forward_attachment_mediaurl");
        attachMediaId = bundle.getString("forward_attachment_mediaid");
        attachThumbnail = bundle.getString("forward_attachment_thum_url");
        attachText = bundle.getString("forward_attachment_text");
        String url = bundle.getString("forward_attachment_url");
        switch (type) {
        case 0:
            setBodyText(text);
            break;
        case 1:
            restoreVCard(text);
            break;
        case 2:
            // attachPicture rejects the path, with a toast, when no file exists there, whichever
            // of the two it is.
            attachPicture(url != null ? url : attachThumbnail);
            break;
        case 3:
            attachVoice(url, attachText);
            break;
        case 4:
            restoreLocation(text);
            break;
        case 5: {
            MessageItem entry = new MessageItem();
            // A video is passed as a MessageItem whose text is the file path.
            entry.text = url;
            attachVideo(entry);
            break;
        }
        default:
            break;
        }
        // sourcePath copies attachUrl as the attach call left it; buildRecord compares both with
        // the attachment at send time.
        sourceType = type;
        sourcePath = attachUrl;
    }

    private void restoreDraft(Bundle bundle) {
        // message_hotalkid is the chat-log address of the draft; the entry is looked up so it is
        // known as draftChat.
        draftId = bundle.getString("message_hotalkid");
        if (draftId != null) {
            draftChat = ChatListManager.getInstance(appContext5).getChatByAddress(draftId);
        }
        // draft_phones is the comma-joined list of numbers written by saveDraft, read back one
        // recipient per part.
        String phones = bundle.getString("draft_phones");
        if (phones != null) {
            String[] parts = phones.split(",");
            for (int i = 0; i < parts.length; i++) {
                addToRecipientList(null, parts[i].trim(), null);
            }
        }
        // An empty or missing draft_text leaves the body as it is.
        setBodyText(bundle.getString("draft_text"));
        String url = bundle.getString("draft_mattachurl");
        String title = bundle.getString("draft_mattachtext");
        attachThumbnail = bundle.getString("draft_mattachthumurl");
        attachCid = bundle.getString("draft_cid");
        // draft_type uses the same codes as messageType; 0 or an unknown value leaves only the
        // text.
        int type = bundle.getInt("draft_type", 0);
        switch (type) {
        case 1:
            // For a contact card and a location, draft_mattachurl holds json rather than a path.
            restoreVCard(url);
            break;
        case 2:
            attachPicture(url);
            break;
        case 3:
            attachVoice(url, title);
            break;
        case 4:
            restoreLocation(url);
            break;
        case 5: {
            MessageItem entry = new MessageItem();
            entry.text = url;
            attachVideo(entry);
            break;
        }
        default:
            break;
        }
        sourceType = type;
        sourcePath = attachUrl;
    }

    private void setBodyText(String text) {
        // Null or empty text leaves the body untouched, so an empty value never clears text set
        // earlier.
        if (text != null && text.length() > 0) {
            messageBody.setText(text);
            // The caret goes to the end of the new text.
            messageBody.setSelection(messageBody.getText().length());
        }
    }

    /** Takes the contacts a picker left in GlobalState.pendingList as recipients. */
    private void takePendingRecipients() {
        ArrayList list = GlobalState.pendingList;
        // The global list is replaced before it is read, so the same picks cannot be taken a
        // second time.
        GlobalState.pendingList = new ArrayList();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof RecipientItem) {
                RecipientItem recipient = (RecipientItem) item;
                // number falls back to phone when it is null; the name stays null when there is no
                // displayName, and addToRecipientList then looks it up.
                String number = recipient.number != null ? recipient.number.toString() : recipient.phone;
                String name = recipient.displayName != null ? recipient.displayName.toString() : null;
                addToRecipientList(name, number, recipient.address);
            }
        }
    }

    /**
     * Adds a recipient to recipientList unless its number is there already, and starts the check
     * of how it can be reached. The chips are rebuilt by message 120107.
     */
    private void addToRecipientList(String name, String number, String address) {
        // A null or blank number adds nothing.
        if (number == null || "".equals(number.trim())) {
            return;
        }
        for (int i = 0; i < recipientList.size(); i++) {
            RecipientItem item = recipientList.get(i);
            // Numbers are compared with StringUtil.isSameNumber, so one already present in another
            // form that it counts as the same is not added again.
            if (item.number != null && StringUtil.isSameNumber(number, item.number.toString())) {
                return;
            }
        }
        // The normalized form is the key of recipientStatus and recipientNames and the number
        // given to recipientHelper.
        String phone = StringUtil.normalizeNumber(number);
        if (address == null || "".equals(address)) {
            // Without a given address the result of getPhoneBySolnoraId for the normalized number
            // is stored as the address, as loadRecipients and buildRecord also do.
            address = ContactInfoManager.getInstance(appContext5).getPhoneBySolnoraId(phone);
        }
        if (name == null || "".equals(name.trim())) {
            ContactRecord record = LocalContactManager.getInstance(appContext5).findContactByPhone(phone);
            name = record != null ? record.nickname : null;
        }
        RecipientItem item = new RecipientItem();
        item.number = number;
        item.phone = phone;
        // Without a name from the caller or the local contacts the raw number is shown.
        item.displayName = name != null ? name : number;
        item.address = address;
        // A known address marks the item selected with source 2, the same marking loadRecipients
        // gives its suggestions.
        if (address != null && !"".equals(address)) {
            item.selected = true;
            item.source = 2;
        }
        recipientList.add(item);
        if (recipientHelper != null) {
            // The reachability check of the number starts here; its answers arrive through
            // OnlineStatusHandler.
            recipientHelper.onTelephoneNumber(phone);
        }
    }

    // ------------------------------------------------------------------ recipients

    /** Builds the suggestion list from every local contact number. */
    final void loadRecipients() {
        ArrayList contacts = new ArrayList();
        // The second argument is a fresh map that nothing here reads after the call.
        LocalContactManager.getInstance(appContext5).loadContacts(contacts, new HashMap());
        ArrayList<RecipientItem> items = new ArrayList<RecipientItem>();
        for (int i = 0; i < contacts.size(); i++) {
            ContactRecord record = (ContactRecord) contacts.get(i);
            if (record == null || record.aliases == null) {
                continue;
            }
            // Each key of aliases is one number, so a contact with three numbers gives three
            // suggestions under the same name.
            for (Iterator it = record.aliases.keySet().iterator(); it.hasNext();) {
                String number = (String) it.next();
                if (number == null || "".equals(number.trim())) {
                    continue;
                }
                RecipientItem item = new RecipientItem();
                item.displayName = record.nickname != null && record.nickname.length() > 0 ? record.nickname : number;
                item.number = number;
                item.pinyin = record.pinyin;
                item.sortKey = record.sortKey;
                // The lookup uses the normalized number, while the item keeps the number as stored
                // in the contact.
                String solnoraId = ContactInfoManager.getInstance(appContext5).getPhoneBySolnoraId(
                        StringUtil.normalizeNumber(number));
                if (solnoraId != null && !"".equals(solnoraId.trim())) {
                    item.address = solnoraId;
                    item.selected = true;
                    item.source = 2;
                }
                items.add(item);
            }
        }
        // Sorted by RecipientItem's own ordering.
        Collections.sort(items);
        // The list is replaced whole rather than cleared and refilled.
        allRecipients = items;
        Logger.log(logTag, "loadRecipients: " + allRecipients.size() + " numbers.");
    }

    /**
     * Appends one chip for the recipient to recipientsEditor. The chip text is the name, so the
     * text watcher can tell chips from typed text; the number and the solnora id ride on the span.
     */
    final void addRecipient(String name, String phone, String address) {
        if (phone == null || "".equals(phone.trim())) {
            return;
        }
        Editable text = recipientsEditor.getText();
        // Chips already in the editor are found through their spans, whose first text is the
        // number.
        ViewDrawableSpan[] spans = text.getSpans(0, text.length(), ViewDrawableSpan.class);
        for (int i = 0; i < spans.length; i++) {
            if (spans[i].getFirstText() != null && StringUtil.isSameNumber(spans[i].getFirstText(), phone)) {
                return;
            }
        }
        // Without a name the number is the chip text and its tag.
        String label = name == null || "".equals(name.trim()) ? phone : name;
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setTag(label);
        chip.setTextColor(Color.BLACK);
        chip.setSingleLine(true);
        // The rounded background marks a recipient with a known address.
        chip.setBackgroundResource(address != null && !"".equals(address) ? R.drawable.editor_contact_round
                : R.drawable.editor_contact);
        ViewDrawableSpan span = new ViewDrawableSpan(this, chip);
        span.setFirstText(phone);
        span.setSecondText(address);
        // ignoreTextChange is true only across the trim, the append and setSpan, and false again
        // before the caret moves.
        ignoreTextChange = true;
        recipientsEditor.trimTrailingText();
        // The editable is fetched again after trimTrailingText, and the chip starts at the new
        // end.
        text = recipientsEditor.getText();
        int start = text.length();
        text.append(label);
        // Example: with "Ann" in the editor and the label "Bob" the span covers 3 to 6;
        // EXCLUSIVE_EXCLUSIVE keeps text typed right after it out of the chip.
        text.setSpan(span, start, start + label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        recipientsEditor.setSelection(text.length());
        ignoreTextChange = false;
        pendingInput = null;
        // The contact manager button shows once there is a chip.
        contactManagerIcon.setVisibility(View.VISIBLE);
        uiHandler.sendEmptyMessage(1);
    }

    /** Enter in the recipients editor takes the typed text as a number. */
    final void addRecipientFromInput() {
        String input = pendingInput;
        if (input == null || "".equals(input.trim())) {
            return;
        }
        input = input.trim();
        // Only digits, plus, minus and spaces pass: "+1 555-0100" is accepted, while "Ann" shows
        // the toast and stays pending.
        if (!input.matches("[+0-9\\- ]+")) {
            Toast.makeText(this, R.string.num_input_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // pendingInput is cleared before adding, so a second Enter adds nothing.
        pendingInput = null;
        addToRecipientList(null, input, null);
        uiHandler.sendEmptyMessage(121725);
        uiHandler.sendEmptyMessage(121600);
    }

    /**
     * True when every recipient can be reached over solnora (no sms recipient), which gives the
     * solnora send button; handler cases 111 and 171443 check the MMS size only when it is false.
     */
    final boolean hasSmsRecipients() {
        // An empty map returns true; any null or value other than 2 returns false, so {a: 2, b: 1}
        // gives false.
        for (Iterator<Integer> it = recipientStatus.values().iterator(); it.hasNext();) {
            Integer status = it.next();
            if (status == null || status.intValue() != 2) {
                return false;
            }
        }
        return true;
    }

    // true when the user was online within the configured number of days
    final boolean isUserOffline(long val) {
        // Example: with user_offline_days 7, three days since the stamp gives true and seven gives
        // false.
        long daysSince = CommonUtil.getDaysSince(val);
        // The caller puts a user with a true result into onlineUsers.
        return getResources().getInteger(R.integer.user_offline_days) > daysSince;
    }

    /**
     * Shows the suggestions while a name or number is typed in the recipients editor, and hides
     * them when the typing is elsewhere or nothing matches.
     */
    final void animateRecipientsList(boolean show) {
        if (recipientsListView == null) {
            return;
        }
        // Suggestions count only while the editor has focus, text is pending and the adapter has
        // rows.
        boolean filtering = recipientsEditor.hasFocus() && pendingInput != null && pendingInput.length() > 0
                && recipientsAdapter.getCount() > 0;
        // show with no filtering falls to the hide branch; show false while filtering leaves the
        // list as it is.
        if (show && filtering) {
            if (recipientsListView.getVisibility() != View.VISIBLE) {
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(200L);
                recipientsListView.setVisibility(View.VISIBLE);
                recipientsListView.startAnimation(fadeIn);
            }
        } else if (!filtering && recipientsListView.getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the list's space in the layout.
            recipientsListView.setVisibility(View.INVISIBLE);
        }
    }

    // ------------------------------------------------------------------ input

    /** Shows or hides the input method and the emoticon panel. */
    final void toggleInputMode(boolean showIm, boolean showMenu) {
        // Both views must exist before any window or input method call.
        if (functionChooser == null || messageBody == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (showIm) {
            // Opening the keyboard always closes the emoticon panel.
            functionChooser.setVisibility(View.GONE);
            messageBody.requestFocus();
            imm.showSoftInput(messageBody, 0);
            keyboardShown = true;
        } else {
            // Hiding needs the window token of the focused view; with no focused view the keyboard
            // is left alone.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            keyboardShown = false;
            if (showMenu) {
                // The emoticon adapters are created on the first opening of the panel.
                ensureFaceAdapters();
                functionChooser.setVisibility(View.VISIBLE);
            } else {
                functionChooser.setVisibility(View.GONE);
            }
        }
        updateMenuButtons();
        // An open input surface hides the attachment buttons and forces the text send bar; with
        // both closed the buttons return and the bar follows the content.
        if (showIm || showMenu) {
            bottomSelectLayout.setVisibility(View.GONE);
            bottomSelectLayout.setOnTouchListener(null);
            updateSendBar(true);
        } else {
            showBottomLayout();
            updateSendBar(false);
        }
    }

    private void ensureFaceAdapters() {
        // The first grid stands for all four, since the four adapters are always set together.
        if (faceGrid1.getAdapter() == null) {
            faceGrid1.setAdapter(new FaceGridAdapter(this, 1));
            faceGrid2.setAdapter(new FaceGridAdapter(this, 2));
            faceGrid3.setAdapter(new FaceGridAdapter(this, 3));
            faceGrid4.setAdapter(new FaceGridAdapter(this, 4));
        }
    }

    /** The emoticon button while the panel is closed, the keyboard button while it is open. */
    final void updateMenuButtons() {
        if (functionChooser != null && functionChooser.getVisibility() == View.VISIBLE) {
            menuButton.setVisibility(View.GONE);
            inputMethodButton.setVisibility(View.VISIBLE);
        } else {
            inputMethodButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.VISIBLE);
        }
    }

    /** The attachment buttons come back when neither keyboard nor emoticons are showing. */
    final void showBottomLayout() {
        if (functionChooser == null || functionChooser.getVisibility() != View.VISIBLE) {
            bottomSelectLayout.setVisibility(View.VISIBLE);
            // onTouch returns false for this layout, so touches still reach its buttons.
            bottomSelectLayout.setOnTouchListener(this);
        }
    }

    /**
     * With the emoticon panel open, showBottomLayout leaves the attachment buttons hidden.
     */
    final void onSoftInputHidden() {
        keyboardShown = false;
        showBottomLayout();
        updateSendBar(false);
    }

    /**
     * With show set, the text send button and counter replace the voice switch. The send button is
     * enabled when there is text or an attachment.
     */
    final void updateSendBar(boolean show) {
        String body = messageBody.getText().toString();
        // Whitespace-only text counts as content here, unlike hasContent, which trims.
        boolean hasContent = body.length() > 0 || hasAttachment();
        if (show || hasContent) {
            sendButton.setVisibility(View.GONE);
            txtEnterButton.setVisibility(View.GONE);
            sendTextButton.setVisibility(View.VISIBLE);
            // The listener is set again each time because the last branch below removes it.
            sendTextButton.setOnClickListener(this);
            updateCharCount(body);
            if (hasContent) {
                sendTextButton.setClickable(true);
                sendTextButton.setTextColor(Color.WHITE);
            } else {
                sendTextButton.setClickable(false);
                // Alpha 80 of 255 dims the disabled label.
                sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
            }
        } else if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
            sendTextButton.setVisibility(View.GONE);
            txtEnterButton.setVisibility(View.VISIBLE);
        } else {
            // Otherwise sendButton, the switch to voice mode, returns and the counter hides.
            sendTextButton.setVisibility(View.GONE);
            sendTextButton.setOnClickListener(null);
            txtEnterButton.setVisibility(View.GONE);
            textCountView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(this);
        }
    }

    /** Shows the characters left and the number of sms parts of the input. */
    final void updateCharCount(String inputBody) {
        int bodyLength = inputBody.length();
        // Any character outside ASCII gives more bytes than characters and selects the
        // 70-character limit; pure ASCII keeps 160.
        int sizeLimit = inputBody.getBytes().length == inputBody.length() ? gsmSmsLimit : unicodeSmsLimit;
        if (hasSmsRecipient) {
            // over solnora the counter counts against 200 and appears from 180 characters on
            if (bodyLength >= 180) {
                // Example: 185 characters show "185/200".
                textCountView.setText(bodyLength + "/200");
                textCountView.setVisibility(View.VISIBLE);
            } else {
                textCountView.setVisibility(View.GONE);
            }
        } else if (bodyLength >= sizeLimit - 10) {
            // Example: 75 unicode characters give 2 parts and show "65 / 2".
            int messageCount = (bodyLength - 1) / sizeLimit + 1;
            // With 155 ASCII characters the limit stays 160, the counter shows from 150 on and
            // reads "5 / 1"; at 161 it reads "159 / 2".
            textCountView.setText((messageCount * sizeLimit - bodyLength) + " / " + messageCount);
            textCountView.setVisibility(View.VISIBLE);
        } else {
            textCountView.setVisibility(View.GONE);
        }
    }

    /** Switches between the text input and the hold-to-talk button. */
    private void switchInputMode() {
        // The visibility of the body decides which mode is current.
        if (messageBody.getVisibility() == View.VISIBLE) {
            // Keyboard and emoticon panel are closed before the text views are hidden.
            toggleInputMode(false, false);
            messageBody.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            multiTextLayout.setVisibility(View.GONE);
            sendTextButton.setVisibility(View.GONE);
            txtEnterButton.setVisibility(View.VISIBLE);
            speakAndTextLayout.setVisibility(View.VISIBLE);
        } else {
            speakAndTextLayout.setVisibility(View.GONE);
            txtEnterButton.setVisibility(View.GONE);
            multiTextLayout.setVisibility(View.VISIBLE);
            messageBody.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(new ReloadMessagesDelayedRunnable(this), 300L);
        }
    }

    final void showHotMessage(HotMessage message) {
        // Kept so that send2 can count the greeting as sent.
        pendingMessage = message;
        if (message.msgContent != null) {
            setBodyText(message.msgContent);
        }
        uiHandler.postDelayed(new ReloadMessagesAfterLayoutRunnable(this), 500L);
    }

    /** Lets the "no recipient" toast show again after a while. */
    final void scheduleHint() {
        // The task runs on the thread of the shared GlobalState.timer three seconds later.
        GlobalState.timer.schedule(new EnableFlagTask(this), 3000L);
    }

    final Dialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.sending_progress_content));
        return dialog;
    }

    // ------------------------------------------------------------------ clicks

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.message_send_button:
            // While send2 has isBusy set, further taps post nothing.
            if (!isBusy) {
                uiHandler.sendEmptyMessage(171443);
            }
            break;
        case R.id.message_send:
        // Both buttons toggle between text and voice input.
        case R.id.message_txt_enter:
            switchInputMode();
            break;
        case R.id.message_body:
            toggleInputMode(true, false);
            break;
        case R.id.message_menu:
            lastMenuClickTime = System.currentTimeMillis();
            // Voice mode is left first so the panel opens over the text input.
            if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
                switchInputMode();
            }
            if (functionChooser.getVisibility() != View.VISIBLE) {
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The panel opens once the keyboard is down (message 12222).
                GlobalState.timer.schedule(new DelayedMessageTask(this), 300L);
            } else {
                // A second tap on the emoticon button closes the panel.
                toggleInputMode(false, false);
            }
            break;
        case R.id.message_input_method:
            toggleInputMode(true, false);
            break;
        case R.id.message_add_contact: {
            Intent intent = new Intent();
            intent.setClass(this, ContactsActivity.class);
            Bundle bundle = new Bundle();
            // The picks come back in GlobalState.pendingList and are read by takePendingRecipients
            // on REQUEST_CONTACTS.
            bundle.putString("come_page", "chooseContact_page");
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CONTACTS);
            break;
        }
        case R.id.message_contact_manager: {
            // With no recipients the manager screen does not open.
            if (recipientList.size() == 0) {
                break;
            }
            // A copy of recipientList is handed over; applyManagedRecipients keeps only the
            // entries found in the list that comes back.
            GlobalState.pendingList = new ArrayList(recipientList);
            Intent intent = new Intent();
            intent.setClass(this, RecipientManagerActivty.class);
            startActivityForResult(intent, REQUEST_MANAGE);
            break;
        }
        case R.id.message_is_sms_mask:
            uiHandler.sendEmptyMessage(81530);
            break;
        case R.id.message_send_pic: {
            // Picture, video, camera and location all need external storage mounted.
            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(this, R.string.chat_pic_nosdcard, Toast.LENGTH_SHORT).show();
                break;
            }
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, getString(R.string.business_choose_pic)), REQUEST_PICTURE);
            break;
        }
        case R.id.message_send_take_pic: {
            if (!CommonUtil.isExternalStorageMounted()) {
                showNoSdcardDialog();
                break;
            }
            // The directory is created first because the camera writes straight to the file; the
            // name is unique for each capture.
            CommonUtil.createDirectory(AppConstants.picDir);
            File picture = new File(AppConstants.picDir, CommonUtil.createUniqueTempName(".jpg", "photo"));
            cameraPath = picture.getAbsolutePath();
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
            // Without an activity for the capture intent startActivityForResult throws, which
            // shows a toast instead.
            try {
                startActivityForResult(capture, REQUEST_CAMERA);
            } catch (Exception e) {
                Toast.makeText(this, R.string.can_not_open_camera, Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case R.id.message_send_video: {
            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(this, R.string.chat_vid_nosdcard, Toast.LENGTH_SHORT).show();
                break;
            }
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("video/*");
            startActivityForResult(Intent.createChooser(i, getString(R.string.chat_video)), REQUEST_VIDEO);
            break;
        }
        case R.id.message_send_location:
            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(this, R.string.chat_loc_nosdcard, Toast.LENGTH_SHORT).show();
                break;
            }
            // The location picker is started through message 126.
            uiHandler.sendEmptyMessage(126);
            break;
        case R.id.message_send_people_card:
            showShareMenu();
            break;
        default:
            break;
        }
    }

    /** The contact-card and greeting-sms menu, built once and toggled by its button. */
    private void showShareMenu() {
        // The popup and its grid are built on the first call and reused afterwards.
        if (peopleCardPopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pop_item, null);
            peopleCardPopup = new PopupWindow(contentView, LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            // Focusable so the grid receives keys, including the back key its listener handles.
            peopleCardPopup.setFocusable(true);
            GridView popupGrid = (GridView) contentView.findViewById(R.id.gridview);
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            Map<String, Object> card = new HashMap<String, Object>();
            // Grid position 0 is the contact card, position 1 the greeting sms.
            card.put("image", R.drawable.icon_chat_lianxiren);
            card.put("text", getString(R.string.concact_vcard));
            items.add(card);
            Map<String, Object> bless = new HashMap<String, Object>();
            bless.put("image", R.drawable.icon_chat_zhufuduanxin);
            bless.put("text", getString(R.string.bless_sms));
            items.add(bless);
            popupGrid.setAdapter(new SimpleAdapter(this, items, R.layout.pop_item_getitem, new String[] {
                    "image", "text"
            }, new int[] {
                    R.id.ImageView, R.id.TextView
            }));
            popupGrid.setOnItemClickListener(new ShareMenuClickListener(this));
            popupGrid.setOnKeyListener(new DismissOnBackKeyListener(this));
        }
        // The button toggles the popup.
        if (peopleCardPopup.isShowing()) {
            peopleCardPopup.dismiss();
        } else {
            peopleCardPopup.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
        }
    }

    private void showNoSdcardDialog() {
        new SolnoraDialogBuilder(this).setTitleRes(R.string.dialog_title).setMessage(getString(R.string.chat_nosdcard))
                .setPositiveButton(getString(R.string.business_ok), new ClosePickerClickListener(this)).create().show();
    }

    /** Hold-to-talk records voice while the button is held. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();
        // Touches on the hold-to-talk layout are always consumed.
        if (id == R.id.message_speak_layout) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!CommonUtil.isExternalStorageMounted()) {
                    Toast.makeText(this, R.string.chat_vol_nosdcard, Toast.LENGTH_SHORT).show();
                    break;
                }
                // A second press within a second of the last one is ignored.
                if (System.currentTimeMillis() - lastTouchTime < 1000L || isRecording) {
                    break;
                }
                lastTouchTime = System.currentTimeMillis();
                // Playback of the current voice attachment stops before a new recording starts.
                if (playing) {
                    stopPlaybackNow();
                }
                speakAndTextLayout.setBackgroundResource(R.drawable.button_voice_on);
                paused = false;
                // The recording state is reset before the thread starts, so it begins with no file
                // and no send time.
                voicePath = null;
                lastSendTime = -1L;
                isRecording = true;
                // isRecording is already true when the thread starts, so its first check sees an
                // active recording.
                new VoiceRecordThread(this).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                speakAndTextLayout.setBackgroundResource(R.drawable.button_voice);
                // Releasing or cancelling the touch ends the recording by clearing the flag.
                isRecording = false;
                break;
            default:
                break;
            }
            return true;
        }
        // A touch on the body keeps the emoticon panel from opening right after it (message 12222);
        // the click that follows opens the keyboard.
        if (id == R.id.message_body) {
            lastTouchTime = System.currentTimeMillis();
        }
        // Returning false lets the click on the body, and the bottom layout's buttons, handle the
        // event as usual.
        return false;
    }

    /** Called from the recording thread when the minute is up; the thread then stops itself. */
    final void smsVoiceForceEnd() {
        // Only the flag is cleared; the pressed background stays until the button is released.
        isRecording = false;
    }

    // ------------------------------------------------------------------ voice popup

    final void animAlert(View v) {
        // The overlay is built only while alertLayout is null, so a second call before it is gone
        // does nothing.
        if (alertLayout == null && v != null) {
            // A panel window centred on the screen, laid out in screen coordinates, with a
            // transparent pixel format.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSPARENT);
            params.gravity = Gravity.CENTER;
            alertLayout = new RelativeLayout(this);
            alertLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            alertLayout.setGravity(Gravity.CENTER);
            // Grows from nothing to full size in 100 ms, pivoting at the middle of the parent's
            // width and a fifth of its height.
            ScaleAnimation scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_PARENT, 0.5f,
                    Animation.RELATIVE_TO_PARENT, 0.2f);
            scaleIn.setDuration(100L);
            // alertShown keeps the layout from being added to the window twice.
            if (windowManager != null && !alertShown) {
                windowManager.addView(alertLayout, params);
                alertShown = true;
            }
            v.startAnimation(scaleIn);
        }
    }

    /** VoiceAnimationListener takes the overlay off the window when the animation ends. */
    final void hideAnimAlert(RelativeLayout layout) {
        // Nothing happens unless the overlay was added and still holds its view.
        if (windowManager != null && layout != null && layout.getChildCount() > 0 && alertShown) {
            ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_PARENT, 0.5f,
                    Animation.RELATIVE_TO_PARENT, 0.5f);
            // A zero duration ends the animation on the next frame, so the listener acts almost at
            // once.
            scaleOut.setDuration(0L);
            scaleOut.setAnimationListener(new VoiceAnimationListener(this));
            layout.getChildAt(0).startAnimation(scaleOut);
        }
    }

    // ------------------------------------------------------------------ playback

    /** Plays the recorded voice attachment, or stops it when it is playing. */
    final void playRecording() {
        // A call while playing stops playback and posts 77915 instead of starting again.
        if (playing) {
            stopPlaybackNow();
            uiHandler.sendEmptyMessage(77915);
            return;
        }
        // A missing or vanished file gives a toast and no player.
        if (playerPath == null || !new File(playerPath).exists()) {
            Toast.makeText(this, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(playerPath);
            mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
            // prepare runs on this thread and must finish before start.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.play_voice_exc, Toast.LENGTH_SHORT).show();
            // On failure the half-built player is released through stopPlayback.
            stopPlayback();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.play_voice_exc, Toast.LENGTH_SHORT).show();
            stopPlayback();
            return;
        }
        playing = true;
        playbackPosition = 0;
        ImageView image = (ImageView) imageAndTextLayout.findViewById(R.id.image_ii);
        // Three frames of 300 ms each, looped, give a 900 ms cycle.
        playAnimation = new AnimationDrawable();
        playAnimation.addFrame(getResources().getDrawable(R.drawable.icon_listeneing_1), 300);
        playAnimation.addFrame(getResources().getDrawable(R.drawable.icon_listeneing_2), 300);
        playAnimation.addFrame(getResources().getDrawable(R.drawable.icon_listeneing_3), 300);
        playAnimation.setOneShot(false);
        image.setImageDrawable(playAnimation);
        // The animation is started from a posted runnable, on a later pass of the handler.
        uiHandler.post(new StartAnimationRunnable(this));
        timer = new Timer();
        playbackTask = new PlayTimeTask(this);
        // PlayTimeTask runs at once and then every second, on the Timer's own thread.
        timer.schedule(playbackTask, 0L, 1000L);
    }

    private void stopPlaybackNow() {
        // stop is called only on a playing player; a prepared or finished one goes straight to
        // release.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (playbackTask != null) {
            playbackTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (playAnimation != null) {
            playAnimation.stop();
        }
        // Tasks and animation are stopped before stopPlayback releases the player.
        stopPlayback();
    }

    /** Releases the player once its tasks and animation are stopped. */
    final void stopPlayback() {
        playing = false;
        playbackPosition = 0;
        playbackTask = null;
        timer = null;
        if (mediaPlayer != null) {
            // Release frees the player, and the null makes the next stop skip it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // ------------------------------------------------------------------ attachments

    final boolean hasAttachment() {
        // Any other tag, a Boolean true included, reads as no attachment.
        return imageAndTextLayout != null && "true".equals(imageAndTextLayout.getTag());
    }

    /** Shows the attachment row with its title and picture. */
    final void showAttachment(String title, Bitmap bitmap) {
        attachTitle = title;
        ImageView image = (ImageView) imageAndTextLayout.findViewById(R.id.image_ii);
        TextView text = (TextView) imageAndTextLayout.findViewById(R.id.text_tt);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(R.drawable.attachment_default_pic);
        }
        text.setText(title);
        // Voice keeps its right-hand text; every other type clears it.
        if (messageType != 3) {
            ((TextView) imageAndTextLayout.findViewById(R.id.message_right)).setText("");
        }
        imageAndTextLayout.setVisibility(View.VISIBLE);
        // This "true" tag is what hasAttachment reads.
        imageAndTextLayout.setTag("true");
        // The body is limited to four lines while the attachment row shows.
        messageBody.setMaxLines(4);
        sendTextButton.setVisibility(View.VISIBLE);
        sendTextButton.setOnClickListener(this);
        sendButton.setVisibility(View.GONE);
        // An attachment counts as content, so the text send button is enabled even with an empty
        // body.
        sendTextButton.setClickable(true);
        sendTextButton.setTextColor(Color.WHITE);
    }

    /**
     * True, with a toast, when the attachment is too big to go out as an MMS; the callers check it
     * only when some recipient gets an sms.
     */
    final boolean checkMmsLimit() {
        // Example: a 400 KB picture is 409600 bytes, over 307200, so the toast shows and true is
        // returned.
        if (hasAttachment() && attachmentSize > mmsSizeLimit) {
            Toast.makeText(this, R.string.mms_limit, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void clearAttachmentSource() {
        // Resets what buildRecord and saveDraft take from a forward or draft; attachUrl,
        // messageType and the row stay until the next attach replaces them.
        attachMediaId = null;
        attachMediaUrl = null;
        attachCid = null;
        attachThumbnail = null;
        attachText = null;
        locationJson = null;
        sourceType = -1;
        sourcePath = null;
    }

    private void attachPicture(String path) {
        // A missing file leaves the previous attachment and messageType in place.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, R.string.chat_pic_is_not_exites, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(path);
        attachUrl = path;
        attachmentSize = file.length();
        messageType = 2;
        // The row shows the file name and a copy scaled by loadScaledBitmap with 100.
        showAttachment(file.getName(), CommonUtil.loadScaledBitmap(path, 100));
    }

    private void attachVoice(String path, String title) {
        // Only null is rejected; for a file that does not exist File.length gives 0.
        if (path == null) {
            return;
        }
        voicePath = path;
        attachUrl = path;
        // The same path serves as voicePath, attachUrl and the playback source.
        playerPath = path;
        attachmentSize = new File(path).length();
        messageType = 3;
        showAttachment(title != null ? title : "", BitmapFactory.decodeResource(getResources(), R.drawable.fumeiti_sound));
    }

    private void attachVCard(String name, ArrayList<String> phones) {
        // Example: name "Ann" with the numbers 1 and 2 gives the fields name "Ann", size 2 and
        // phones "1,2".
        ExtraJson json = new ExtraJson();
        try {
            if (name != null) {
                json.put("name", name);
            }
            if (phones != null) {
                json.put("size", phones.size());
                json.put("phones", TextUtils.join(",", phones));
            }
        } catch (NetException e) {
            // A json failure keeps whatever fields were put before it.
            e.printStackTrace();
        }
        attachUrl = json.toString();
        // A card's size is 0, so it never trips the MMS limit.
        attachmentSize = 0L;
        messageType = 1;
        showAttachment(name != null ? name : "", BitmapFactory.decodeResource(getResources(), R.drawable.fumeiti_vcard));
    }

    private void restoreVCard(String json) {
        if (json == null) {
            return;
        }
        String name = null;
        ArrayList<String> phones = new ArrayList<String>();
        try {
            ExtraJson extra = new ExtraJson(json);
            if (extra.has("name")) {
                name = extra.getString("name");
            }
            if (extra.has("phones")) {
                // The comma split undoes the TextUtils.join of attachVCard.
                String[] parts = extra.getString("phones").split(",");
                for (int i = 0; i < parts.length; i++) {
                    phones.add(parts[i]);
                }
            }
        } catch (NetException e) {
            e.printStackTrace();
        }
        // Even with unreadable json a card is attached, with no name and no numbers.
        attachVCard(name, phones);
    }

    private void restoreLocation(String json) {
        if (json == null) {
            return;
        }
        try {
            ExtraJson extra = new ExtraJson(json);
            // Example: position "31.2,121.5" gives latitude 31.2 and longitude 121.5.
            String position = extra.getString("position");
            int index = position.indexOf(",");
            // Without a comma nothing is attached and the earlier attachment stays.
            if (index < 0) {
                return;
            }
            latitude = Double.parseDouble(position.substring(0, index));
            longitude = Double.parseDouble(position.substring(index + 1));
            // Reset first, so a json without positionText leaves it empty.
            recipientInput = "";
            if (extra.has("positionText")) {
                recipientInput = extra.getString("positionText");
                locationAddress = recipientInput;
            }
        } catch (NetException e) {
            e.printStackTrace();
            return;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        MessageItem entry = new MessageItem();
        entry.text = json;
        locationJson = json;
        messageType = 4;
        // Until an address is known the row shows the loading text, and the map follows later.
        showAttachment("".equals(recipientInput) ? getString(R.string.loading_location) : recipientInput, null);
        loadLocationAttachment(entry);
    }

    /** Attaches the video in entry.text, with a frame of it as the picture. */
    final void attachVideo(MessageItem entry) {
        if (entry == null || entry.text == null || !new File(entry.text).exists()) {
            Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(entry.text);
        attachUrl = entry.text;
        attachmentSize = file.length();
        messageType = 5;
        // A null frame makes showAttachment use the default picture.
        Bitmap frame = MediaUtil.getVideoFrame(this, Uri.fromFile(file));
        showAttachment(file.getName(), frame);
    }

    /**
     * Shows the map of the position in entry.text: from the map folder when it was fetched
     * before, otherwise BitmapRequest posts it to uiHandler as 1021.
     */
    final void loadLocationAttachment(MessageItem entry) {
        String position = null;
        try {
            // A failed read leaves position null, so nothing loads.
            position = new ExtraJson(entry.text).getString("position");
        } catch (NetException e) {
            e.printStackTrace();
        }
        if (position == null || position.indexOf(",") < 0) {
            return;
        }
        String lat = position.substring(0, position.indexOf(","));
        String lon = position.substring(position.indexOf(",") + 1);
        File local = new File(mapFilePath(lat, lon));
        // A map saved earlier for the same key is used without a request.
        if (local.exists()) {
            // The cached map is posted as message 1021 too, so the handler treats cached and
            // fetched maps alike.
            uiHandler.sendMessage(uiHandler.obtainMessage(1021, CommonUtil.loadScaledBitmap(local.getAbsolutePath(), 280)));
            return;
        }
        // The same static map the chat screens request, so they can reuse the saved file.
        String url = "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lon + "&markers=color:yellow%7C"
                + lat + "," + lon + "&zoom=12&maptype=roadmap&size=280x165&mobile=true&language="
                + GlobalState.systemLanguage + "&visible=true&sensor=false";
        new BitmapRequest(uiHandler, url).loadUrl(url);
    }

    /** The map file key is the first 9 characters of each coordinate, as in the chat screens. */
    private String mapFilePath(String lat, String lon) {
        // Example: "31.2304160" and "121.473701" are each cut to nine characters, giving the key
        // 31.230416121.47370.
        String key = (lat.length() > 9 ? lat.substring(0, 9) : lat) + (lon.length() > 9 ? lon.substring(0, 9) : lon);
        return AppConstants.mapDir + "/" + key + ".jpg";
    }

    /** Keeps the fetched map of the location attachment in the map folder. */
    final void saveBitmapToFile() {
        // No map or no mounted storage means nothing is written.
        if (photoBitmap == null || !CommonUtil.isExternalStorageMounted()) {
            return;
        }
        CommonUtil.createDirectory(AppConstants.mapDir);
        String path = mapFilePath(String.valueOf(latitude), String.valueOf(longitude));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // JPEG at quality 90.
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether writing worked or not.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Relays a step of the location attachment to its handler: 0 opens the map, 1 attaches. */
    final void dispatchCallback(int what) {
        if (locationHandler == null) {
            // Built with an empty MessageItem on first use and kept for later steps.
            locationHandler = new LocationHandler(this, new MessageItem());
        }
        locationHandler.sendEmptyMessage(what);
    }

    private void attachSharedUri(Uri uri, String type) {
        String path = getPathFromUri(uri);
        if (path == null) {
            return;
        }
        // Anything not video or audio, a null type included, is tried as a picture.
        if (type != null && type.startsWith("video")) {
            MessageItem entry = new MessageItem();
            entry.text = path;
            attachVideo(entry);
        } else if (type != null && type.startsWith("audio")) {
            attachVoice(path, new File(path).getName());
        } else {
            attachPicture(path);
        }
    }

    private String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri carries its path directly.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            // Other uris are asked for the DATA column; an empty cursor or any exception gives
            // null.
            cursor = getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.DATA
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, a cancel included, sets photoCancelled and skips all
        // handling.
        if (resultCode != RESULT_OK) {
            photoCancelled = true;
            return;
        }
        photoCancelled = false;
        switch (requestCode) {
        case REQUEST_CONTACTS:
            takePendingRecipients();
            // The new recipients are shown through the same two messages as a typed number.
            uiHandler.sendEmptyMessage(121725);
            uiHandler.sendEmptyMessage(121600);
            break;
        case REQUEST_MANAGE:
            applyManagedRecipients();
            break;
        case REQUEST_PICTURE:
        case REQUEST_CAMERA:
        case REQUEST_VCARD:
        case REQUEST_LOCATION:
        case REQUEST_VIDEO:
            // A new attachment replaces the current one only after the user confirms.
            if (hasAttachment()) {
                // The request and result are carried by the listener so the pick applies only on
                // confirm; cancel keeps the current attachment.
                new SolnoraDialogBuilder(this).setTitleRes(R.string.dialog_title)
                        .setMessageRes(R.string.new_message_isreplace)
                        .setPositiveButtonRes(R.string.business_ok,
                                new ActivityResultDialogListener(this, requestCode, resultCode, data))
                        .setNegativeButtonRes(R.string.business_cancel, new DismissClickListener(this)).show();
            } else {
                onPickResult(requestCode, data);
            }
            break;
        default:
            break;
        }
    }

    /** Attaches what a picker returned. */
    final void onPickResult(int requestCode, Intent data) {
        // a picked attachment has no server copy yet
        clearAttachmentSource();
        switch (requestCode) {
        case REQUEST_PICTURE:
            // A null intent attaches nothing.
            if (data != null) {
                attachPicture(getPathFromUri(data.getData()));
            }
            break;
        case REQUEST_CAMERA:
            attachPicture(cameraPath);
            break;
        case REQUEST_VCARD:
            if (data != null && data.getExtras() != null) {
                attachVCard(data.getExtras().getString("name"), data.getExtras().getStringArrayList("phones"));
            }
            break;
        case REQUEST_LOCATION:
            if (data == null) {
                Toast.makeText(this, R.string.location_null, Toast.LENGTH_SHORT).show();
                break;
            }
            // A result whose cancel extra is true changes nothing.
            if (!data.getBooleanExtra("cancel", false)) {
                latitude = data.getDoubleExtra("latitude", 0.0);
                longitude = data.getDoubleExtra("longitude", 0.0);
                locationAddress = data.getStringExtra("locationAddress");
                dispatchCallback(1);
            }
            break;
        case REQUEST_VIDEO:
            if (data != null) {
                MessageItem entry = new MessageItem();
                entry.text = getPathFromUri(data.getData());
                // A video over the upload size is attached only after the user confirms.
                if (entry.text != null && new File(entry.text).length() > getResources().getInteger(R.integer.upload_threshold)) {
                    new SolnoraDialogBuilder(this).setTitleRes(R.string.dialog_title)
                            .setMessageRes(R.string.new_message_isreplace)
                            .setPositiveButtonRes(R.string.business_ok, new ConfirmSendClickListener(this, entry))
                            .setNegativeButtonRes(R.string.business_cancel, new NoopClickListener(this)).show();
                } else {
                    attachVideo(entry);
                }
            }
            break;
        default:
            break;
        }
        // The send bar is forced open even when nothing was attached.
        updateSendBar(true);
    }

    /** Keeps the recipients the manager screen left in GlobalState.pendingList. */
    private void applyManagedRecipients() {
        ArrayList kept = GlobalState.pendingList;
        GlobalState.pendingList = new ArrayList();
        if (kept == null) {
            return;
        }
        // Walking backwards keeps the indices still to visit valid while items are removed.
        for (int i = recipientList.size() - 1; i >= 0; i--) {
            RecipientItem item = recipientList.get(i);
            // contains compares entries with RecipientItem's equals.
            if (!kept.contains(item)) {
                recipientList.remove(i);
                if (item.number != null) {
                    String phone = StringUtil.normalizeNumber(item.number.toString());
                    // The status entry and the helper are updated so the removed number no longer
                    // counts towards sms or solnora sending.
                    recipientStatus.remove(phone);
                    recipientHelper.onNumberRemoved(phone);
                }
            }
        }
        uiHandler.sendMessage(uiHandler.obtainMessage(120107, 0, 30));
        uiHandler.sendEmptyMessage(121600);
    }

    // ------------------------------------------------------------------ send and draft

    /**
     * Runs on NewMessageThread. Hands the content to the single chat (one recipient) or the
     * broadcast chat (several) through GlobalState.pendingMessageRecord, with its time stamp as
     * the key, and closes this screen.
     */
    final void send2() {
        // isBusy is not reset in this method.
        isBusy = true;
        uiHandler.sendEmptyMessage(171421);
        MessageRecord record = buildRecord();
        // The numbers come from the built record, already normalized and without duplicates.
        ArrayList<String> phones = new ArrayList<String>();
        for (int i = 0; i < record.recipients.size(); i++) {
            phones.add(((RecipientItem) record.recipients.get(i)).phone);
        }
        // With no usable recipient the two closing messages are posted and nothing is sent.
        if (phones.size() == 0) {
            uiHandler.sendEmptyMessage(171422);
            uiHandler.sendEmptyMessage(91954);
            return;
        }
        // A greeting counts as sent only while the text still contains it.
        if (pendingMessage != null && pendingMessage.msgContent != null && record.text != null
                && record.text.contains(pendingMessage.msgContent)) {
            // The greeting is recorded as sent and its count raised by the number of recipients.
            BlessSmsServiceImpl.getInstance().addSentMessage(pendingMessage);
            BlessSmsServiceImpl.getInstance().addHotNum(pendingMessage, phones.size());
        }
        if (draftChat != null) {
            // The draft entry is handled on this thread before the record is handed over.
            new ContactUpdateTask(this, draftChat).run();
            draftChat = null;
        }
        GlobalState.pendingMessageRecord = record;
        final Bundle bundle = new Bundle();
        bundle.putLong("time_stamp", record.timestamp);
        final Class<?> chatClass;
        // One recipient opens the single chat with its number and, when known, its solnora id;
        // several open the broadcast chat with the list.
        if (phones.size() == 1) {
            RecipientItem recipient = (RecipientItem) record.recipients.get(0);
            bundle.putString("phone", recipient.phone);
            if (recipient.solnoraId != null) {
                bundle.putString("solnora_id", recipient.solnoraId);
            }
            chatClass = SingleChatActivity.class;
        } else {
            bundle.putStringArrayList("phone_list", phones);
            BroadcastChatActivity.pendingSendNotice = true;
            chatClass = BroadcastChatActivity.class;
        }
        uiHandler.sendEmptyMessage(171422);
        uiHandler.sendEmptyMessage(91954);
        // The chat is opened from the main thread, after the progress dialog is gone.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                launchActivity(chatClass, bundle, false, 0, true);
            }
        });
    }

    /** The content and recipients of this screen as a MessageRecord. */
    private MessageRecord buildRecord() {
        MessageRecord record = new MessageRecord();
        record.timestamp = System.currentTimeMillis();
        record.text = messageBody.getText().toString();
        // contentType is 0 whenever the row is not shown, whatever messageType last held.
        record.contentType = hasAttachment() ? messageType : 0;
        record.recipients = new ArrayList();
        boolean allSolnora = true;
        ArrayList<String> seen = new ArrayList<String>();
        for (int i = 0; i < recipientList.size(); i++) {
            RecipientItem item = recipientList.get(i);
            // Null items and items without a number are skipped.
            if (item == null || item.number == null) {
                continue;
            }
            String phone = StringUtil.normalizeNumber(item.number.toString());
            // Two entries whose numbers normalize alike give a single recipient.
            if (phone == null || "".equals(phone) || seen.contains(phone)) {
                continue;
            }
            seen.add(phone);
            RecipientItem recipient = new RecipientItem();
            recipient.phone = phone;
            recipient.number = item.number.toString();
            recipient.displayName = item.displayName;
            // The id is taken from the server answer in recipientNames, then the item's address,
            // then the local contact info.
            String solnoraId = recipientNames.get(phone);
            if (solnoraId == null) {
                solnoraId = item.address;
            }
            if (solnoraId == null || "".equals(solnoraId)) {
                solnoraId = ContactInfoManager.getInstance(appContext5).getPhoneBySolnoraId(phone);
            }
            recipient.solnoraId = solnoraId;
            recipient.address = solnoraId;
            recipient.isSolnoraUser = solnoraId != null && !"".equals(solnoraId);
            Integer status = recipientStatus.get(phone);
            // userType is the check's answer when there is one, otherwise 2 with a known id and 1
            // without.
            recipient.userType = status != null ? status.intValue() : (recipient.isSolnoraUser ? 2 : 1);
            if (recipient.userType != 2) {
                allSolnora = false;
            }
            record.recipients.add(recipient);
        }
        // over solnora when every recipient is reachable there
        record.selected = allSolnora && record.recipients.size() > 0;
        // Server copies are passed on only for the forwarded or restored attachment itself.
        boolean fromSource = sourceType == record.contentType
                && (sourcePath == null ? attachUrl == null : sourcePath.equals(attachUrl));
        // Example: a forwarded picture with sourceType 2 and sourcePath p stays eligible while
        // attachUrl is p; a newly picked picture resets sourceType and changes attachUrl, so
        // mediaId and mediaUrl go out null.
        String mediaId = fromSource ? attachMediaId : null;
        String mediaUrl = fromSource ? attachMediaUrl : null;
        String thumbnail = fromSource ? attachThumbnail : null;
        switch (record.contentType) {
        case 1:
            record.path = attachUrl;
            break;
        case 2:
            record.path = attachUrl;
            // the chats read mediaSize as the picture kind: 1 a picked one, scaled into a copy
            record.mediaSize = 1;
            record.thumbnailPath = thumbnail;
            record.mediaId = mediaId;
            record.mediaUrl = mediaUrl;
            record.caption = fromSource ? attachCid : null;
            break;
        case 3:
            record.path = attachUrl;
            record.attachmentText = attachTitle;
            record.mediaId = mediaId;
            record.mediaUrl = mediaUrl;
            break;
        case 4:
            // A location travels as json in extra, with the address added when known, instead of
            // as a path.
            record.extra = withPositionText(locationJson);
            record.mediaId = mediaId;
            record.mediaUrl = mediaUrl;
            break;
        case 5:
            record.path = attachUrl;
            record.attachmentText = attachTitle;
            record.thumbnailPath = thumbnail;
            record.mediaId = mediaId;
            record.mediaUrl = mediaUrl;
            break;
        default:
            break;
        }
        return record;
    }

    /** Adds the resolved address to the position json when the json lacks one. */
    private String withPositionText(String json) {
        // Without a known address the json is returned unchanged.
        if (json == null || locationAddress == null || "".equals(locationAddress.trim())) {
            return json;
        }
        try {
            ExtraJson extra = new ExtraJson(json);
            // A positionText already in the json is kept.
            if (!extra.has("positionText")) {
                extra.put("positionText", locationAddress);
            }
            return extra.toString();
        } catch (NetException e) {
            e.printStackTrace();
            // On a json error the original string is returned.
            return json;
        }
    }

    private boolean hasContent() {
        // Whitespace-only text does not count as content here.
        return messageBody.getText().toString().trim().length() > 0 || hasAttachment();
    }

    /**
     * Keeps the content and recipients as a draft entry (sort order 4) of the chat log, in the
     * json the chat log hands back when the draft is opened.
     */
    private void saveDraft() {
        ExtraJson json = new ExtraJson();
        StringBuilder phones = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < recipientList.size(); i++) {
            RecipientItem item = recipientList.get(i);
            if (item == null || item.number == null) {
                continue;
            }
            // Example: recipients Ann and Bob give draft_phones "1,2" and names "Ann,Bob".
            if (phones.length() > 0) {
                phones.append(",");
                names.append(",");
            }
            phones.append(item.number.toString());
            // A recipient without a name stands in the list with its number.
            names.append(item.displayName != null ? item.displayName.toString() : item.number.toString());
        }
        int type = hasAttachment() ? messageType : 0;
        String body = messageBody.getText().toString();
        try {
            json.put("draft_type", type);
            json.put("draft_text", body);
            json.put("draft_phones", phones.toString());
            if (type != 0) {
                if (attachTitle != null) {
                    json.put("draft_mattachtext", attachTitle);
                }
                // A location stores its json with the address; other types store attachUrl.
                String url = type == 4 ? withPositionText(locationJson) : attachUrl;
                if (url != null) {
                    json.put("draft_mattachurl", url);
                }
                if (attachThumbnail != null) {
                    json.put("draft_mattachthumurl", attachThumbnail);
                }
                if (attachCid != null) {
                    json.put("draft_cid", attachCid);
                }
            }
        } catch (NetException e) {
            e.printStackTrace();
        }
        if (draftChat != null) {
            new ContactUpdateTask(this, draftChat).run();
            draftChat = null;
        }
        ContactItem chat = new ContactItem();
        // draftId is reused when the screen came from a draft, otherwise the key is "draft" plus
        // the current time.
        chat.name = draftId != null ? draftId : "draft" + System.currentTimeMillis();
        chat.sortOrder = 4;
        chat.pinyin = names.toString();
        // The preview is the body, or the attachment title when the body is empty and a title
        // exists.
        chat.avatarUrl = body.length() > 0 || attachTitle == null ? body : attachTitle;
        // The current time, as a string, goes into signature.
        chat.signature = String.valueOf(System.currentTimeMillis());
        // status 8 marks a draft
        chat.status = 8;
        // restoreDraft reads these keys back when the draft is opened.
        chat.title = json.toString();
        ChatListManager.getInstance(appContext5).addChat(chat);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event acts; repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back first closes the emoticon panel; then content with recipients is kept as a
            // draft (91955 shows the toast and leaves).
            if (functionChooser != null && functionChooser.getVisibility() == View.VISIBLE) {
                toggleInputMode(false, false);
                return true;
            }
            // Content without recipients, or recipients without content, falls through to the
            // default back handling and nothing is saved.
            if (hasContent() && recipientList.size() > 0) {
                saveDraft();
                uiHandler.sendEmptyMessage(91955);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
