/*
 * Shows incoming chat, SMS and MMS messages in a popup, one screen per message, and lets the user
 * reply without opening the full chat screen. Each arriving message is appended to messages and
 * its view is inserted at screen 0 of contentScrollLayout, so the newest message is screen 0.
 * refreshCurrentContact2 loads the shown message's contact and sets solnoraId, phoneNumber and
 * messageList, which the send paths and the draft saving in onDestroy then read. processMessage
 * runs when a message is left by sending, closing or tapping. Listeners are registered in onCreate
 * and removed in onDestroy, and uiHandler is registered in onResume and unregistered in onPause.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat.PositionTextLoader;
import com.huawei.hotalk.logic.chat.VoicePlayer;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.chat.FaceGridAdapter;
import com.huawei.hotalk.ui.chat.MyEditText;
import com.huawei.hotalk.ui.chat.QuickReplyContentScrollLayout;
import com.huawei.hotalk.ui.chat.ScrollLayout;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.MsgFormulaHelper;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Also acts as the result, avatar and contact callback for the managers it registers with in
 * onCreate. RosterWorker results reach onResult, avatar changes reach onAvatarChanged, and contact
 * updates reach onComplete, and each of these only posts a message to uiHandler.
 */
public class QuickReplyActivity extends ChatCommonActivity implements View.OnClickListener, View.OnTouchListener,
        ResultCallback, AvatarListener, Callback
{
    private final String logTag = "QuickReplyActivity";

    // 控件部分
    public MyEditText inputEdit;
    public ImageView pageDot1;
    public ImageView pageDot2;
    public ImageView pageDot3;
    public ImageView pageDot4;
    /**
     * The face panel holding the four face grids. The code here always switches it and
     * contentScrollLayout to opposite visibility. onDestroy sets it to null, which is why some
     * paths check it before use.
     */
    public View chooseFunctionView2;

    // 时间
    private TextView timeText;

    private ImageAlternateButton closeButton;
    private ImageAlternateButton expressionButton;
    Button sendButton2;

    private GridView faceGrid12;
    private GridView faceGrid22;
    private GridView faceGrid3;
    private GridView faceGrid42;
    ScrollLayout faceScrollLayout2;
    /**
     * Holds one child view per message, with screen 0 the newest. Screen j shows
     * messages.get(messages.size() - 1 - j); for example, with messages [A, B, C], screen 0 is C
     * and screen 2 is A.
     */
    QuickReplyContentScrollLayout contentScrollLayout;
    private RelativeLayout mainLayout2;
    // Hold-to-talk area.
    private RelativeLayout record;
    private WindowManager windowManager2;

    private TextView nameText;
    private TextView phoneText;
    ImageView headPic;
    private TextView msgNumText;
    private LinearLayout msgNumLayout;

    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Set by refreshCurrentContact2 to the contact of the shown message. When no contact is found,
     * it is a placeholder whose nickname is the phone number.
     */
    ContactRecord currentContact = null;
    /**
     * Set in processMessage to the chat found by solnora id or, failing that, by phone number.
     */
    ContactItem currentConversation = null;

    private FaceGridAdapter faceAdapter12;
    private FaceGridAdapter faceAdapter22;
    private FaceGridAdapter faceAdapter32;
    private FaceGridAdapter faceAdapter42;

    /**
     * isRecording is set true on a press of the record area and false on release or in onPause.
     * recordPath is reset to null before each recording starts, and recordStopped is true from
     * onPause until the next press.
     */
    boolean isRecording = false;
    String recordPath = null;
    boolean recordStopped = false;

    long lastActionTime = 0;
    boolean readyFlag = false;

    long readyTime = 0;

    private final int timeoutMillis = 5000;

    // 缓存表情变量
    private HashMap emojiCache = new HashMap();

    // 消息记录
    ArrayList messages = new ArrayList();

    /**
     * Text captured from the edit box just before code 191601 is posted, and before opening the
     * full chat. sendAndShowNext sends it for that code.
     */
    String inputText;
    int contentIndex;

    /**
     * Counter shown under the edit box by updateCharCount, only once the text nears a length
     * limit.
     */
    private TextView charCountText;
    /**
     * Created in onCreate with callbackHandler, refreshed with each shown message's phone number,
     * and destroyed in onDestroy.
     */
    private MsgFormulaHelper contactHelper;
    /**
     * True when the shown message is in solnoraMessages. It selects solnora sending over SMS/MMS
     * and picks the limits used by updateCharCount.
     */
    boolean isSolnoraChat = false;
    // Messages that arrived with a solnora sender, keyed by instance.
    private IdentityHashMap solnoraMessages = new IdentityHashMap();
    /**
     * Recipient list handed to MessageSender. It comes from GlobalState.pendingMessageRecord, or
     * is built with one recipient from the shown message.
     */
    private MessageRecord messageList = new MessageRecord();
    /**
     * solnoraId and phoneNumber always describe the message currently shown.
     * refreshCurrentContact2 rewrites both on each call.
     */
    String solnoraId = null;
    String phoneNumber = null;
    private MessageItem currentMessage = null;

    private final int msgWhatSent = 1112;
    /**
     * Sent to delayedHandler when a touch on the message area counts as a swipe rather than a tap.
     */
    private final int msgWhatDelayed = 2222;

    /**
     * Time of the last accepted press on the record area, used to ignore presses less than one
     * second apart.
     */
    private long lastRecordClickTime;
    /**
     * Set on any ACTION_MOVE in the message area and cleared on ACTION_DOWN. It is one of the
     * tests that tell a swipe from a tap.
     */
    private boolean longPressFlag = false;
    private float downX = 0, downY = 0;
    private double moveDistance = 0;
    boolean isEditMode = false;
    private float touchSlop = 0;
    private int maxThumbWidth = 420;
    private int minThumbWidth = 401;
    private long downTime = 0, upTime = 0;

    /**
     * Posted by onResult and onComplete to uiHandler. onComplete first removes a pending copy, so
     * bursts collapse into one message.
     */
    private final int msgWhatRefresh = 3333;
    /**
     * Boolean extra set to true on the intent that opens SingleChatActivity from a tap.
     */
    private final String quickReplyExtraKey = "is_quickreply";

    /**
     * Created on the first presence result for the current solnoraId in onResult, then updated in
     * place on later results.
     */
    probePresenceState presenceState = null;

    /**
     * SMS part sizes: 70 characters when the text has non-ASCII characters, 160 otherwise.
     */
    private final int unicodeSmsLimit = 70;
    private final int gsmSmsLimit = 160;
    /**
     * Payload for code 111 in sendAndShowNext, sent as a voice message (protocol 5).
     */
    String sendTarget;

    /**
     * Selection start saved before focus or mode changes and restored afterwards, so the caret
     * stays where the user left it.
     */
    int cursorIndex = 0;
    /**
     * Set when the popup hands over to the full chat screen. onDestroy reads it to skip the
     * draft-saved toast.
     */
    boolean isLaunchingChat = false;

    /**
     * Marks that the popup is leaving for the full chat screen.
     */
    final void prepareExit()
    {
        isLaunchingChat = true;
    }

    public Handler callbackHandler = new QuickReplyFormulaHandler(this);
    /**
     * Each handler and listener below is built with a reference to this activity. uiHandler is
     * also registered in HandlerRegistry under slot22 between onResume and onPause.
     */
    public Handler uiHandler = new QuickReplyMessageHandler(this);
    Handler delayedHandler = new QuickReplyScrollHandler(this);
    Handler secondaryHandler = new QuickReplyTabHandler(this);
    private AdapterView.OnItemClickListener faceItemClickListener = new QuickReplyFaceClickListener(this);
    private TextWatcher inputTextWatcher = new QuickReplyTextWatcher(this);

    public QuickReplyActivity()
    {
        super();
    }
    
    /**
     * 初始化消息体
     * @param bundle 初始携带消息体的bundle对象
     * @return <strong>MessageItem</strong><p>返回通过bundle对象取得的消息体。</p>
     */
    private MessageItem loadMessageFromBundle(Bundle bundle)
    {
        // Returns null for a null bundle or an unrecognised solnoraOrsms value. Both "sms" and
        // "mms" read the id from smsDBId. A missing id key reads as 0.
        MessageItem mi = null;
        if(bundle != null)
        {
            String solnoraOrsms = bundle.getString("solnoraOrsms");
            if("solnora".equals(solnoraOrsms))
            {
                int solnoraId = bundle.getInt("solnoraDBId");
                // The int id is turned into a string by concatenation, because getFirstMessage
                // takes text.
                mi = ChatManager.getInstance(getApplicationContext()).getFirstMessage(solnoraId + "");
            }
            else if("sms".equals(solnoraOrsms))
            {
                int smsId = bundle.getInt("smsDBId");
                ChatManager.getInstance(getApplicationContext());
                mi = ChatManager.getSmsMessage(smsId);
            }
            else if("mms".equals(solnoraOrsms))
            {
                int mmsId = bundle.getInt("smsDBId");
                ChatManager.getInstance(getApplicationContext());
                mi = ChatManager.getMmsMessage(mmsId);
            }
        }
        return mi;
    }

    /**
     * Builds an outgoing item for the SMS/MMS path with type fixed at 1. sendAndShowNext passes
     * direction 2 for voice (protocol 5) and direction 1 for text (protocol 1).
     */
    static MessageItem createMessageItem(String input, int inputType, int direction, long DateMillis)
    {
        MessageItem mi = new MessageItem();
        mi.text = input;
        mi.protocol = inputType;
        mi.type = 1;
        mi.direction = direction;
        mi.dateMillis = DateMillis;
        return mi;
    }

    /**
     * Handles the close button and every key press. It runs processMessage on the message being
     * shown and drops it from messages before finishing.
     */
    void closeActivity()
    {
        // The caret is saved first because switchInputMode moves focus.
        cursorIndex = inputEdit.getSelectionStart();
        // 退出编辑状态和功能选择界面
        switchInputMode(false, false);
        if (messages == null)
        {
            finish();
        }
        else
        {
            // For example, on screen 1 with three messages, item 3 - 1 - 1 = 1 is processed. The
            // size check skips the step when the screen number has no matching message.
            int j = contentScrollLayout.getCurrentScreen();
            if (messages.size() > j)
            {
                MessageItem mi = (MessageItem) messages.get(messages.size() - 1 - j);
                processMessage(mi);
                messages.remove(mi);
            }
            finish();
        }
    }

    /**
     * 将未读消息标记为已读，取消对应的通知，并刷新会话列表
     * @param mi 要处理的消息
     */
    void processMessage(MessageItem mi)
    {
        if (mi != null)
        {
            // Code 221930 carries the item to uiHandler. The check uses subtype before any change
            // below, so items with subtype 0 or 2 are reported.
            if ((0 == mi.subtype) || (2 == mi.subtype))
            {
                uiHandler.sendMessage(uiHandler.obtainMessage(221930, mi));
            }

            // Only items with type 0 and subtype 0 get further handling. Direction 1 or 2 deletes
            // by threadId, and direction 0 is set to subtype 1 and saved.
            if (mi.type == 0 && mi.subtype == 0)
            {
                if (1 == mi.direction || 2 == mi.direction)
                {
                    ChatManager.getInstance(getApplicationContext());
                    ChatManager.deleteSmsMessage(mi.threadId);
                }
                else if (mi.direction == 0)
                {
                    mi.subtype = 1;
                    ChatManager.getInstance(getApplicationContext()).updateMessageItem(mi);
                }

                if (mi != null)
                {
                    RemindMessageManager rmm = RemindMessageManager.getInstance(getApplicationContext());
                    boolean isCancel = false;
                    // Notifications are cancelled by solnora id first, and by phone number only if
                    // that cancelled nothing. currentConversation follows whichever key was used.
                    if (RemindMessageManager.singleMessages != null && RemindMessageManager.singleMessages.size() > 0)
                    {
                        // 先按hotalkId取消通知
                        if (!TextUtils.isEmpty(mi.sender))
                        {
                            isCancel = rmm.cancelMessages(0, mi.sender, 0, true);
                            currentConversation = ChatListManager.getInstance(getApplicationContext()).getOrCreateChat(
                                    mi.sender, 0);
                        }
                        // 未取消时再按电话号码取消通知
                        if (!isCancel && !TextUtils.isEmpty(mi.owner))
                        {
                            rmm.cancelMessages(0, mi.owner, 1, true);
                            currentConversation = ChatListManager.getInstance(getApplicationContext()).getOrCreateChat(
                                    mi.owner, 1);
                        }
                    }

                    // oldSubtype is taken after the direction-0 update, so it is 1 for direction 0
                    // and the last branch below cannot run for those items. For direction 1 or 2
                    // it stays 0.
                    int oldSubtype = mi.subtype;
                    mi.subtype = 1;
                    // Non-zero direction with a thread id only updates the SMS status. Otherwise a
                    // pending solnora packet in origin is sent again to the current solnoraId.
                    if (mi.direction != 0 && mi.threadId >= 0)
                    {
                        SmsFacade.getInstance(appContext);
                        SmsFacade.setStatus(mi.threadId);
                    }
                    else if ((null != mi.origin) && (mi.origin.length() > 0))
                    {
                        // Resends the pending packet text in origin to the field solnoraId, not to
                        // mi.sender. Result 0 empties origin, so a later call does not send it
                        // again. Every other result, listed or not, sets subtype 2.
                        int sendErrorType = SingleChatManager.getInstance()
                                .sendText(solnoraId, mi.origin);
                        switch (sendErrorType)
                        {
                            case 0:
                                mi.subtype = 1;
                                // mediaType holds the message's database id here, because
                                // sendSolnoraMessage stores addMessage's return value in it.
                                ChatManager.getInstance(getApplicationContext()).setMessageTime(mi.mediaType, 1);
                                mi.origin = "";
                                ChatManager.getInstance(getApplicationContext()).setMessagePacketId(mi.mediaType, mi.origin);
                                break;
                            case -22:
                            case -21:
                            case -2:
                            case -1:
                                mi.subtype = 2;
                                ChatManager.getInstance(getApplicationContext()).setMessageTime(mi.mediaType, 2);
                                break;
                            default:
                                mi.subtype = 2;
                                ChatManager.getInstance(getApplicationContext()).setMessageTime(mi.mediaType, 2);
                                break;
                        }
                    }
                    else if ((mi.origin == null || "".equals(mi.origin.trim())) && mi.type == 0
                            && oldSubtype == 0)
                    {
                        mi.subtype = 1;
                        ChatManager.getInstance(getApplicationContext()).setMessageTime(mi.mediaType, 1);
                    }
                    // Runs for every item that passed the type and subtype check, whichever branch
                    // above was taken.
                    CommonUtil.refreshChatMessageList(mi, getApplicationContext());
                }
            }
        }
    }

    /**
     * 发送消息后刷新显示下一条消息
     * @param what 消息类型
     */
    void sendAndShowNext(int what)
    {
        // One timestamp is shared by the sent item, so its time is fixed before any database work.
        long currentTimeMillis = System.currentTimeMillis();
        switch (what)
        {
            // 111 sends a voice record (protocol 5) from sendTarget. 191601 sends text (protocol
            // 1) from inputText. Each goes over solnora or SMS/MMS according to isSolnoraChat.
            case 111:
                if (isSolnoraChat)
                {
                    sendSolnoraMessage(new MessageItem(1, 1, 5, sendTarget, currentTimeMillis, solnoraId, null, null,
                            null));
                    break;
                }
                sendSmsOrMms(createMessageItem(sendTarget, 5, 2, currentTimeMillis));
                break;
            case 191601:
                if (isSolnoraChat)
                {
                    sendSolnoraMessage(new MessageItem(1, 1, 1, inputText, currentTimeMillis, solnoraId, null, null,
                            null));
                    break;
                }
                sendSmsOrMms(createMessageItem(inputText, 1, 1, currentTimeMillis));
                break;
            default:
                break;
        }
        // After sending, the message on the current screen is processed and removed. Its view is
        // removed at the same screen number, which keeps screens and list aligned.
        int index = contentScrollLayout.getCurrentScreen();
        if (index < messages.size())
        {
            processMessage((MessageItem) messages.get(messages.size() - 1 - index));
            messages.remove(messages.get(messages.size() - 1 - index));
        }
        // If the last message was just replied to, the popup closes. Otherwise the neighbouring
        // screen is shown.
        if (messages.size() == 0)
        {
            finish();
        }
        else
        {
            contentScrollLayout.removeViewAt(index);
            // Screens 0 and 1 go back to screen 0; higher screens step down by one. For example,
            // from screen 3 of five, four remain and screen 2 is shown and refreshed.
            if (1 >= index)
            {
                refreshCurrentContact2(messages, 0);
                contentScrollLayout.snapToScreen(0);
            }
            else
            {
                refreshCurrentContact2(messages, index - 1);
                contentScrollLayout.snapToScreen(index - 1);
            }
        }
        // Clearing the edit box also goes through inputTextWatcher.
        inputEdit.setText("");
    }

    void sendInputState(int what)
    {
        // 191604 sends chat state 0 and 191605 sends chat state 1 to the current solnoraId. Any
        // other code does nothing.
        if (191604 == what)
        {
            SingleChatManager.getInstance().sendChatState(0, solnoraId);
        }
        else if (191605 == what)
        {
            SingleChatManager.getInstance().sendChatState(1, solnoraId);
        }
    }

    /**
     * 刷新当前联系人信息，并刷新界面
     * @param messages 消息列表
     * @param i 当前消息的序号
     */
    void refreshCurrentContact2(ArrayList messages, int i)
    {
        if (messages != null)
        {
            // This also covers an empty list, where index 0 equals size 0, so nothing on screen
            // changes.
            if (i >= messages.size())
            {
                Logger.log(logTag, "MessageItem is out of bounds when call refreshCurrentContact().");
            }
            else
            {
                // Reverses the screen number into a list index, as described at messages.
                currentMessage = (MessageItem) messages.get(messages.size() - 1 - i);
                // solnoraMessages is keyed by instance, so only the exact item registered in
                // onCreate or onNewIntent counts, not an equal copy.
                isSolnoraChat = solnoraMessages.containsKey(currentMessage);
                // 获得联系人
                currentContact = LocalContactCache.getInstance(getApplicationContext()).findContactOrRemote(
                        StringUtil.normalizeNumber(currentMessage.owner));
                // 根据hotalkId查找联系人
                if (!TextUtils.isEmpty(currentMessage.sender))
                {
                    ContactRecord ci = LocalContactCache.getInstance(getApplicationContext()).findContactBySolnoraId(
                            currentMessage.sender);
                    // A solnora sender not found locally is added as a contact. The solnora match
                    // replaces currentContact only when the phone lookup found nothing.
                    if (ci == null)
                    {
                        ContactManagerImpl.getInstance().addContact(
                                currentMessage.sender + "@" + "im.example");
                    }
                    else
                    {
                        if (currentContact == null)
                            currentContact = ci;
                    }
                }
                else
                {
                    // With neither a solnora id nor a phone number, this returns before any view is
                    // updated.
                    if(TextUtils.isEmpty(currentMessage.owner))
                    {
                        Logger.log(logTag, "phone and solnoraId are both null");
                        return;
                    }
                    // With no solnora id, one is derived from the phone number and written into the
                    // message, so solnoraId and the chat screen see it.
                    solnoraId = ContactInfoManager.getInstance(getApplicationContext()).getPhoneBySolnoraId(
                            StringUtil.normalizeNumber(currentMessage.owner));

                    currentMessage.sender = solnoraId;
                }
                // Without any contact, a placeholder shows the raw phone number as its name. Its
                // alias maps that number to the sender, or to null when there is no sender.
                if (currentContact == null)
                {
                    currentContact = new ContactRecord();
                    if (currentMessage.owner != null && currentMessage.owner.length() > 0)
                    {
                        currentContact.nickname = currentMessage.owner;
                        if (TextUtils.isEmpty(currentMessage.sender))
                            currentContact.aliases.put(currentMessage.owner, null);
                        else
                            currentContact.aliases.put(currentMessage.owner, currentMessage.sender);
                    }
                }
                // Guarantees nameText gets a non-null string.
                if (currentContact != null && TextUtils.isEmpty(currentContact.nickname))
                    currentContact.nickname = "";
                nameText.setText(currentContact.nickname);

                // 获得电话
                String phone = "";
                // A message with a phone number shows it normalised and formatted. A sender-only
                // message looks the number up with getSolnoraIdByPhone and logs if none is stored.
                if (currentMessage.owner != null)
                {
                    phone = StringUtil.formatNumber(StringUtil.normalizeNumber(currentMessage.owner));
                    phoneText.setText(phone);
                }
                else if (currentMessage.sender != null)
                {
                    phone = ContactInfoManager.getInstance(getApplicationContext()).getSolnoraIdByPhone(
                            currentMessage.sender);
                    if (!TextUtils.isEmpty(phone))
                    {
                        phone = StringUtil.formatNumber(StringUtil.normalizeNumber(phone));
                        phoneText.setText(phone);
                    }
                    else
                        Logger.log(logTag, "The message is from solnoraUser, but there is no local vcard.");
                }
                else
                    Logger.log(logTag, "The message have neither solnoraId nor phone.");

                Logger.log(logTag, "quick mi:solnoraId=" + currentMessage.sender + " phone=" + phone);

                // The helper can be null after onDestroy, so it is rebuilt here if needed.
                if (contactHelper == null)
                    contactHelper = new MsgFormulaHelper(getApplicationContext(), callbackHandler);
                contactHelper.refresh();
                contactHelper.onTelephoneNumber(phone);
                // solnoraId and phoneNumber follow the shown message. Sending and draft saving both
                // use them.
                solnoraId = currentMessage.sender;
                phoneNumber = phone;
                // GlobalState.pendingMessageRecord is consumed once and cleared. Without it, a
                // single-recipient record is built from the nickname and the raw phone number.
                messageList = GlobalState.pendingMessageRecord;
                GlobalState.pendingMessageRecord = null;

                if (messageList == null)
                {
                    String recipient = currentContact.nickname;
                    String phoneNum = currentMessage.owner;

                    // This local variable shadows the field, which is why the assignment below
                    // uses this.
                    MessageRecord messageList = new MessageRecord();
                    RecipientItem recipientItem = new RecipientItem();
                    recipientItem.displayName = recipient;
                    recipientItem.number = phoneNum;
                    messageList.recipients = new ArrayList();
                    messageList.recipients.add(recipientItem);
                    this.messageList = messageList;
                }
                // The shown message's formatted phone number is published globally, or an empty
                // string when none was found.
                GlobalState.currentPhone = phone;

                // Code 142 is also posted by onAvatarChanged.
                uiHandler.sendEmptyMessage(142);
                // The counter reads (i + 1)/size. For example, with three messages, i = 0 shows
                // "1/3" with only the right arrow, i = 1 shows "2/3" with both arrows, and i = 2
                // shows "3/3" with only the left arrow.
                if (messages.size() == 1)
                {
                    msgNumLayout.setVisibility(View.GONE);
                    leftArrow.setVisibility(View.GONE);
                    rightArrow.setVisibility(View.GONE);
                }
                else
                {
                    msgNumLayout.setVisibility(View.VISIBLE);
                    msgNumText.setText((i + 1) + "/" + messages.size());

                    if (i == 0)
                    {
                        leftArrow.setVisibility(View.GONE);
                        rightArrow.setVisibility(View.VISIBLE);
                    }
                    else if (i == messages.size() - 1)
                    {
                        rightArrow.setVisibility(View.GONE);
                        leftArrow.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.VISIBLE);
                    }

                }
                timeText.setText(CommonUtil.formatTimeOfDay(currentMessage.dateMillis));
            }
        }
    }

    /**
     * Three layouts: (true, any) edit mode with the keyboard shown; (false, true) the face panel
     * instead of the messages; (false, false) the messages with no keyboard. isShowFunction also
     * picks single-line or six-line input.
     */
    void switchInputMode(boolean isEditMode, boolean isShowFunction)
    {
        this.isEditMode = isEditMode;

        // 进入编辑状态
        if (isEditMode)
        {
            chooseFunctionView2.setVisibility(View.GONE);
            contentScrollLayout.setVisibility(View.VISIBLE);
            inputEdit.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(inputEdit, 0);
        }
        // 退出编辑状态
        else
        {
            // The keyboard can only be hidden through a focused view's window token, so this step
            // is skipped when nothing has focus.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (isShowFunction)
            {
                chooseFunctionView2.setVisibility(View.VISIBLE);
                contentScrollLayout.setVisibility(View.GONE);
            }
            else
            {
                // chooseFunctionView2 is null after onDestroy, so both views are left untouched
                // then.
                if (chooseFunctionView2 != null)
                {
                    chooseFunctionView2.setVisibility(View.GONE);
                    contentScrollLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        if (isShowFunction)
        {
            // Both branches save and restore the selection, because the line-mode calls and
            // requestFocus can move the caret.
            cursorIndex = inputEdit.getSelectionStart();

            inputEdit.setSingleLine(true);
            charCountText.setVisibility(View.GONE);
            inputEdit.requestFocus();
            inputEdit.setSelection(cursorIndex);

        }
        else
        {
            cursorIndex = inputEdit.getSelectionStart();

            inputEdit.requestFocus();
            inputEdit.setMaxLines(6);
            inputEdit.setSelection(cursorIndex);
        }
        Logger.log("dev1", "show cursorIndex " + cursorIndex);
    }

    /**
     * Builds the screen for one message according to its protocol. It returns null for a null
     * item, a protocol with no case, or a map item without a usable position, and callers then add
     * no screen.
     */
    private View createMessageView(MessageItem mi)
    {
        View view = null;
        if (mi == null)
            Logger.log(logTag, "the param mi is null when call getCorrespondingViewFromMessageType, return null.");
        else
        {
            switch (mi.protocol)
            {
                case 1:
                {
                    view = LayoutInflater.from(this).inflate(R.layout.quickreply_content_text, null, false);
                    TextView textContent = (TextView) view.findViewById(R.id.quickreply_text_content);
                    if (mi.text != null)
                    {
                        // Bracket positions found in the text are swapped for emoji images at size
                        // 20, reusing emojiCache across views.
                        SpannableString spannable = new SpannableString(mi.text);
                        int[] faceIndexes = CommonUtil.findBracketPositions(spannable);
                        if (textContent != null)
                        {
                            if (emojiCache == null)
                                emojiCache = new HashMap();
                            textContent.setText(CommonUtil.setEmojiSpans(spannable, faceIndexes, this, 20, emojiCache));
                        }
                    }
                    // The tag lets later code find the view by the message's database id.
                    view.setTag(Integer.valueOf(mi.mediaType));
                    break;
                }
                case 4:
                    view = createVcardView(mi);
                    break;
                case 2:
                    // The thumbnail comes from, in order: the saved thumbnail file in peer; a
                    // compressed copy of the picture file named in text; or, for a content URI in
                    // text, the MMS part, centre-cropped.
                    view = LayoutInflater.from(this).inflate(R.layout.quickreply_content_image, null, false);
                    ImageView body_pic = (ImageView) view.findViewById(R.id.quickreply_image_content);
                    TextView thumbnailShadow = (TextView) view.findViewById(R.id.quickreply_thumbnail_shadow);
                    Bitmap bitmap = null;
                    if (mi.peer != null && new File(mi.peer).exists())
                    {
                        bitmap = CommonUtil.loadScaledBitmap(mi.peer, GlobalState.thumbnailSize);
                    }
                    if (bitmap == null)
                    {
                        if (mi.text != null && new File(mi.text).exists())
                        {
                            // A compressed copy is saved once, and its path is stored in peer and
                            // persisted only when it loads. Later builds then take the first path.
                            String filePath = saveCompressedPicture(mi.text);
                            if (filePath != null && filePath.length() > 0)
                            {
                                mi.peer = filePath;
                                bitmap = CommonUtil.loadScaledBitmap(mi.peer, GlobalState.thumbnailSize);
                                if (bitmap != null)
                                    ChatManager.getInstance(getApplicationContext()).updateMessageItem(mi);
                            }
                        }
                        else if (mi.text != null && mi.text.startsWith("content"))
                        {
                            // 彩信
                            bitmap = MediaUtil.loadScaledBitmap(appContext, Uri.parse(mi.text));
                            bitmap = CommonUtil.centerCropBitmap(bitmap);
                        }
                    }
                    // The default picture gets a shadow of twice its size, while a real thumbnail
                    // gets a shadow matching its own size.
                    if (bitmap == null)
                    {
                        bitmap = getBitmapResource(getResources(), R.drawable.attachment_default_pic);

                        int thumbnailW = bitmap.getWidth();
                        int thumbnailH = bitmap.getHeight();
                        thumbnailShadow.setWidth(thumbnailW * 2);
                        thumbnailShadow.setHeight(thumbnailH * 2);
                    }
                    else
                    {
                        int thumbnailW = bitmap.getWidth();
                        int thumbnailH = bitmap.getHeight();
                        thumbnailShadow.setWidth(thumbnailW);
                        thumbnailShadow.setHeight(thumbnailH);
                    }

                    body_pic.setImageBitmap(bitmap);
                    break;

                case 5:
                    new View(this);
                    view = LayoutInflater.from(this).inflate(R.layout.quickreply_content_record, null, false);
                    // The record's duration text is taken as-is from folder.
                    TextView durationText = (TextView) view.findViewById(R.id.quick_reply_record_len);
                    durationText.setText(mi.folder);
                    break;

                case 3:
                    view = createMapView(mi);
                    break;

                case 9:
                    view = LayoutInflater.from(this).inflate(R.layout.quickreply_content_video, null, false);
                    TextView msgSize = (TextView) view.findViewById(R.id.quick_reply_video_len);
                    view.findViewById(R.id.quick_reply_video_progress);
                    ImageAlternateButton retryBtn = (ImageAlternateButton) view.findViewById(R.id.quick_reply_video_repeat_btn);
                    ImageView noSDCardImage = (ImageView) view.findViewById(R.id.quick_reply_video_nosdcard_imgage);
                    ImageView playBackground = (ImageView) view.findViewById(R.id.quick_reply_video_icon);
                    // folder must contain a colon. The part after the first colon gets the 秒
                    // suffix, so "v:12" shows "12秒".
                    msgSize.setText(mi.folder.split(":")[1] + "秒");

                    Bitmap bitmap22 = null;
                    
                    if (mi.peer != null && new File(mi.peer).exists())
                    {
                        bitmap22 = CommonUtil.loadScaledBitmap(mi.peer, GlobalState.thumbnailSize);
                    }
                    if (bitmap22 == null)
                    {
                        // A missing thumbnail is only fetched with message text, mounted storage
                        // and a live connection. With those, slot 1 shows a retry button, and
                        // retryCount 0 starts one download.
                        if (CommonUtil.hasMessageText(mi) && CommonUtil.isExternalStorageMounted() && XmppConnectionManager.getInstance().isConnected())
                        {
                            CommonUtil.createDirectory("/sdcard/solnora/videoThumbnail");
                        	
                        	if(mi.slot == 1)
                            {
                                // 下载出错--显示重新加载按钮
                                retryBtn.setVisibility(View.VISIBLE);
                                retryBtn.setOnClickListener(new QuickReplyFlagResetClickListener(this, mi));
                            }
                            else if (mi.retryCount == 0)
                            {// 本地无缩略图--下载
                                Logger.log("downloadFile", "begin downloadFile~~ there is no thumbnail in local, cid is not null, and sdcard is exist. and cid = "+mi.target+" messageItem.mediaUrl="+mi.label );
                                // retryCount is set before sending so that rebuilding this view
                                // does not start a second download. A result of -1 or -2 resets it
                                // and sets slot 1, so the next build shows the retry button
                                // instead.
                                mi.retryCount = 1;
                                mi.peer = null;
                                mi.requestCode = 5;
                                int state = SingleChatManager.getInstance().sendMessage(mi);
                                if (-2 == state || -1 == state)
                                {
                                    mi.retryCount = 0;
                                    mi.priority = 0;
                                    mi.slot = 1;
                                }
                            }
                        }
                        else if (!CommonUtil.isExternalStorageMounted())
                        {
                            bitmap22 = getBitmapResource(getResources(), R.drawable.attachment_default_play_min);
                            noSDCardImage.setVisibility(View.VISIBLE);
                        }
                        else if (CommonUtil.hasMessageText(mi) && !XmppConnectionManager.getInstance().isConnected())
                        {// 未连接--显示重新加载按钮
                            retryBtn.setVisibility(View.VISIBLE);
                            retryBtn.setOnClickListener(new QuickReplyFlagResetClickListenerAlt(this, mi));
                            if(1 != mi.slot)
                            {
                                mi.priority = 0;
                                mi.slot = 1;
                            }
                        }
                    }

                    // With no thumbnail but a content URI in text, the play image is set to the
                    // null bitmap.
                    if (bitmap22 != null || (mi.text != null && mi.text.startsWith("content")))
                    {
                        if ((mi.peer == null || !new File(mi.peer).exists() || !CommonUtil.isExternalStorageMounted())
                                && mi.text != null)
                        {
                            mi.text.startsWith("content");
                        }
                        playBackground.setImageBitmap(bitmap22);
                    }
                    break;

                case 10:
                case 11:
                    // Protocols 10 and 11 share the slide layout. The subject line is the
                    // mms_subject label followed by thumb, or by the empty-subject text when thumb
                    // is null or empty.
                    view = LayoutInflater.from(this).inflate(R.layout.quickreply_content_slide, null, false);
                    ImageView slideBg = (ImageView) view.findViewById(R.id.quick_reply_slide_icon);
                    TextView slideSubject = (TextView) view.findViewById(R.id.quick_reply_slide_subject);
                    TextView slideShadow = (TextView) view.findViewById(R.id.quickreply_thumbnail_shadow);

                    Bitmap slideBp = null;
                    if (mi.text != null && mi.text.startsWith("content"))
                    {
                        // 彩信
                        slideBp = MediaUtil.loadScaledBitmap(appContext,Uri.parse(mi.text));
                        slideBp = CommonUtil.centerCropBitmap(slideBp);
                    }
                    String subjectUri = mi.thumb;
                    String subjectText = null;
                    if (!(subjectUri == null || subjectUri.length() <= 0))
                    {
                        subjectText = subjectUri;
                        slideSubject.setText(getString(R.string.mms_subject) + subjectText);
                    }
                    else
                    {
                        subjectText = getString(R.string.mms_subject_empty);
                        slideSubject.setText(getString(R.string.mms_subject) + subjectText);
                    }
                    // The image and shadow are only set when the MMS part loaded, so other slides
                    // keep the layout's defaults.
                    if (slideBp != null )
                    {
                        int thumbnailW = slideBp.getWidth();
                        int thumbnailH = slideBp.getHeight();
                        slideShadow.setWidth(thumbnailW);
                        slideShadow.setHeight(thumbnailH);
                        slideBg.setImageBitmap(slideBp);
                    }
                    break;

                default:
                    break;
            }
        }
        return view;
    }

    /**
     * Reads the contact card JSON in text: "phones" is shown as-is, and "name" is shown when
     * present.
     */
    private View createVcardView(MessageItem mi)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.quickreply_content_vcard, null, false);
        TextView vcard_name = (TextView) view.findViewById(R.id.quick_reply_vacrd_name);
        TextView vcard_num = (TextView) view.findViewById(R.id.quick_reply_vacrd_num);
        String vcard = mi.text;
        try
        {
            if (vcard != null)
            {
                ExtraJson mJSON = null;

                mJSON = new ExtraJson(mi.text);
                String phones = null;
                String name = null;
                if (mJSON.has("phones") && !mJSON.isNull("phones"))
                {
                    phones = mJSON.getString("phones");
                }
                if (mJSON.has("name") && !mJSON.isNull("name"))
                {
                    name = mJSON.getString("name");
                }
                else
                {
                    // Without a name, the first listed phone is used. For example, phones
                    // "123,456" gives the name "123", and with no phones the name is empty.
                    if (phones != null)
                    {
                        if (phones.contains(","))
                        {
                            name = phones.split(",")[0];
                        }
                        else
                            name = phones;
                    }
                    else
                        name = "";
                }
                vcard_name.setText(name);
                vcard_num.setText(phones);
            }
        }
        catch (NetException e)
        {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds a map screen from the JSON in text. "position" is a "lat,lon" pair and "positionText"
     * an optional address.
     */
    private View createMapView(MessageItem mi)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.quickreply_content_map, null, false);
        // 创建经纬度信息文本
        TextView vcard_name = (TextView) view.findViewById(R.id.chat_map_txt);
        ImageView chat_map = (ImageView) view.findViewById(R.id.chat_body_pic);
        view.findViewById(R.id.map_left_showshp);

        String position = null; // 定位参数
        String positionText = null;// 地址文本
        if (mi.text != null && mi.text.length() > 0)
        {
            try
            {
                ExtraJson mJSON = new ExtraJson(mi.text);
                if (mJSON.has("position") && !mJSON.isNull("position"))
                {
                    position = mJSON.getString("position");
                }
                if (mJSON.has("positionText") && !mJSON.isNull("positionText"))
                {
                    positionText = mJSON.getString("positionText");
                }
            }
            catch (NetException e)
            {
                e.printStackTrace();
            }
        }
        // A missing or unparsable position, or one with fewer than two comma parts, makes the
        // whole view null.
        if (position == null)
        {
            view = null;
        }
        else
        {
            String[] latlon = position.split(",");
            if (latlon == null || 2 > latlon.length)
            {
                Logger.log(logTag, "sendPositionMsg error, the param of postion is error.");
                view = null;
            }
            else
            {
                RelativeLayout progressLayout = (RelativeLayout) view.findViewById(R.id.chat_pic_progress_layout);
                // A map image already saved in peer is scaled to 280 and used as the background.
                // Otherwise the cached path for the coordinates is checked, and an empty result is
                // treated as no cached image.
                if (mi.peer != null && new File(mi.peer).exists())
                {
                    Bitmap cacheBm = CommonUtil.loadScaledBitmap(mi.peer, 280);
                    Drawable cacheDrawable = new BitmapDrawable(cacheBm);
                    chat_map.setBackgroundDrawable(cacheDrawable);
                }
                else
                {
                    String mapImageUrl = CommonUtil.getCachedAvatarPath(latlon[0], latlon[1]);
                    // A download (requestCode 7) starts only with text, storage and a connection,
                    // and only when retryCount is 0. retryCount is set to 1 first and reset on -1
                    // or -2, as in the video case.
                    if (("".equals(mapImageUrl) && CommonUtil.hasMessageText(mi) && CommonUtil.isExternalStorageMounted() && XmppConnectionManager.getInstance().isConnected()))
                    {
                        if (mi.retryCount == 0)
                        {// 下载
                            CommonUtil.createDirectory(AppConstants.mapDir);
                            progressLayout.setVisibility(View.VISIBLE);
                            Logger.log("downloadFile", "begin downloadFile~~ item.cid="+mi.target+" item.mediaUrl="+mi.label);
                            mi.retryCount = 1;
                            mi.requestCode = 7;
                            int state = SingleChatManager.getInstance().sendMessage(mi);
                            if (-2 == state || -1 == state)
                            {
                                mi.retryCount = 0;
                            }
                        }
                    }
                    else if (CommonUtil.hasMessageText(mi) && "".equals(mapImageUrl))
                    {
                        XmppConnectionManager.getInstance().isConnected();
                    }
                    else
                    {
                        // 缓存中无图--通过地图服务获取图片
                        Logger.log("dev4", "getMapThumb from google");
                        progressLayout.setVisibility(View.VISIBLE);
                        Logger.log(logTag, "in getPosView before calling getMapThumb. and mi.packetId = "
                                + mi.origin + ", mi.solnoraId = " + mi.sender + ", mi.msgStatus = " + mi.type
                                + ", mi.id = " + mi.mediaType);

                        loadLocationImage(view, mi, QuickReplyActivity.this);
                    }
                }

                // The address text is shown when present. If the key exists but is empty, the
                // coordinates are shown, so "30.1,120.2" becomes "30.1N,120.2E". If the key is
                // absent, PositionTextLoader is started for the item.
                if (positionText != null && positionText.length() > 0)
                {
                    vcard_name.setText(positionText);
                }
                else
                {
                    if (mi.text != null && -1 < mi.text.indexOf("positionText"))
                    {
                        position = position.replace(",", "N,");
                        vcard_name.setText(position + "E");
                    }
                    else if (mi.text != null && -1 == mi.text.indexOf("positionText"))
                    {
                        new PositionTextLoader(this, mi).start();
                    }

                }
            }
        }
        return view;
    }
    
    /**
     * Saves data as an SMS of type 6 to phoneNumber and returns its URI. It returns null when
     * there is no number, or when saving throws IllegalArgumentException, which also shows a
     * toast.
     */
    private Uri insertSms(String data)
    {
        Uri uri = null;

        if (phoneNumber == null || "".equals(phoneNumber))
        {
            // Do nothing
        }
        else
        {
            SmsFacade.getInstance(getApplicationContext());
            long timeMillis = System.currentTimeMillis();

            try
            {
                uri = SmsFacade.saveMessage(null, phoneNumber, data, 6, timeMillis);
            }
            catch (IllegalArgumentException e)
            {
                Toast.makeText(appContext, R.string.sms_module_error, Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        return uri;
    }

    /**
     * Stores the item first, so it has a database id in mediaType, then hands it to
     * SingleChatManager. A result of -1 sets subtype 6 and -2 sets subtype 5, each saved back. The
     * message record is refreshed whatever the result.
     */
    private void sendSolnoraMessage(MessageItem mi)
    {
        if (mi == null)
        {
            Logger.log(logTag, "the param for sendSolnoraMessage is null. there may be something wrong.");
        }
        else
        {
            mi.mediaType = ChatManager.getInstance(getApplicationContext()).addMessage(mi);
            Logger.log(logTag, "mi.msgId = " + mi.mediaType + ", solnoraId = " + mi.sender);
            int state = SingleChatManager.getInstance().retryMessage(mi);
            if (-1 == state)
            {
                mi.subtype = 6;
                ChatManager.getInstance(getApplicationContext()).updateMessageItem(mi);
            }
            else if (-2 == state)
            {
                Logger.log(logTag, "the param for sendSolnoraMessage is null. there may be something wrong.");
                mi.subtype = 5;
                ChatManager.getInstance(getApplicationContext()).updateMessageItem(mi);
            }
            CommonUtil.saveMessageRecord(mi, getApplicationContext());
        }
    }
    
    final void sendSmsOrMms(MessageItem mi)
    {
        // 彩信下载地址
        String mmsDownload = "http://mms.example/" + CommonUtil.generateRandomString(6);

        Logger.log("dev3", "the download path--->" + mmsDownload);
        // Any extra text is stored as its own SMS first, and its URI goes into content.
        if(!TextUtils.isEmpty(mi.extra))
        {
            Uri uri = insertSms(mi.extra);
            mi.content = uri == null ? null : uri.toString();
        }
        
        switch (mi.protocol)
        {
            case 1:
                Uri smsUri = null;
                String smsContent = null;
                smsUri = insertSms(mi.text);
                smsContent = mi.text;
                String smsUriString = smsUri == null ? null : smsUri.toString();

                RecipientItem recipientItem;
                // Only the first recipient is used. With no recipients, the text is stored by
                // insertSms but nothing is broadcast.
                if (messageList != null && messageList.recipients != null && messageList.recipients.size() != 0)
                {
                    recipientItem = (RecipientItem) messageList.recipients.get(0);
                    if (recipientItem != null)
                    {
                        Logger.log("dev2 d", recipientItem.number + " phone");
                        // The recipient gets the stored SMS URI as searchKey and its normalised
                        // number cleared before the broadcast.
                        recipientItem.normalizedNumber = null;
                        recipientItem.searchKey = smsUriString;
                        Logger.log("dev3", "sendSms-->Content-->" + smsContent + ";  Number-->" + recipientItem.number
                                + "; Uri-->" + smsUriString);
                        // The broadcast carries a new item built from the text and solnoraId, not
                        // the item passed in.
                        MessageItem messageItem = new MessageItem(1, 1, 1, smsContent, System.currentTimeMillis(),
                                solnoraId, null, null, null);
                        MessageSender.getInstance().sendBroadcast(messageItem, messageList);
                    }
                }
                break;

            case 5:
                String mmsContent = mi.text;
                Uri mmsUri = null;
                
                // Voice is stored as an MMS of type 2 when a phone number is known. Either way,
                // the item is broadcast with the stored URI, which is null if not stored, and the
                // download address.
                if (phoneNumber == null || "".equals(phoneNumber))
                 {
                     // Do nothing
                 }
                 else
                 {
                     MmsHelper.getInstance(getApplicationContext());
                     long timeMillis = System.currentTimeMillis();
                     mmsUri = MmsHelper.saveMessage(null, phoneNumber, mmsContent, 2, timeMillis, null, null, null);
                 }
                
                String mmsUriString = mmsUri == null ? null : mmsUri.toString();
                mi.uriText = mmsUriString;
                mi.summary = mmsDownload;
                MessageSender.getInstance().sendBroadcast(mi, messageList);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(int resultCode, RequestState result)
    {
        if (result != null) {
            switch (result.getState()) {
                // State 2 with result 0 carries a profile. The message area is refreshed only when
                // the profile's jabberId matches the sender of the message on the current screen.
                case 2:
                    if (resultCode == 0) {
                        ProfileInfo info = ((RosterWorker)result).listener;
                        if (info != null && !TextUtils.isEmpty(info.jabberId)) {
                            int redirectFrequence =  contentScrollLayout.getCurrentScreen();
                            if (messages.size() > redirectFrequence)
                            {
                                MessageItem mi = (MessageItem) messages.get(messages.size() - 1 - redirectFrequence);
                                if(info.jabberId.equals(mi.sender))
                                        uiHandler.sendEmptyMessage(msgWhatRefresh);
                            }
                        }
                    }
                    break;
                // Results for any other contact, or with a non-zero result code, are ignored.
                case 7:
                    // A presence result is kept only for the current solnoraId, then MESSAGE_PPSTATE redraws
                    // it.
                    if (solnoraId != null && ((RosterWorker)result).contactId != null &&
                            solnoraId.equals(((RosterWorker)result).contactId) && resultCode == 0) {
                        if (presenceState == null) {
                            presenceState = new probePresenceState();
                        }
                        presenceState.psType = ((RosterWorker) result).presenceState;
                        presenceState.lastStamp = ((RosterWorker) result).userName;
                        uiHandler.sendEmptyMessage(probePresenceState.MESSAGE_PPSTATE);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Recomputes the counter for the current input. A string whose byte count equals its length in
     * the default charset (UTF-8 on Android) is ASCII-only and uses 160-character parts; otherwise
     * 70-character parts are used.
     */
    public final void updateCharCount(String inputCharSequence)
    {
        int inputCharNum = inputCharSequence.length();
        int SplitMaxLength = inputCharSequence.getBytes().length == inputCharSequence.length() ? gsmSmsLimit : unicodeSmsLimit;
        // hotalk聊天
        if (isSolnoraChat)
        {
            // For solnora chats the counter appears only from 180 characters and is shown against
            // 200.
            if (inputCharNum >= 180)
            {
                String charCount = inputCharNum + " / " + 200;
                charCountText.setText(charCount);
                charCountText.setVisibility(View.VISIBLE);
            }
            else
            {
                charCountText.setVisibility(View.GONE);
            }
        }
        // 短信模块
        else
        {
            // 含非ASCII字符
            if (SplitMaxLength == unicodeSmsLimit)
            {
                if (inputCharNum >= 60)
                {
                    // Parts are (n - 1) / 70 + 1 (integer division already truncates) and the remainder
                    // is 70 * parts - n. Example: 65 chars shows "5 / 1"; 140 chars shows "0 / 2".
                    int totalSmsCount = (int) java.lang.Math.floor((inputCharNum - 1) / unicodeSmsLimit) + 1;
                    String charCount = (unicodeSmsLimit * totalSmsCount - inputCharNum) + " / " + totalSmsCount;
                    charCountText.setText(charCount);
                    charCountText.setVisibility(View.VISIBLE);
                }
                else
                {
                    charCountText.setVisibility(View.GONE);
                }
            }
            // 纯ASCII字符
            else
            {
                // ASCII text shows the counter from 140 characters. For example, 145 characters
                // shows "15 / 1" and 161 characters shows "159 / 2".
                if (inputCharNum >= 140)
                {
                    int totalSmsCount = (int) java.lang.Math.floor((inputCharNum - 1) / gsmSmsLimit) + 1;
                    String charCount = (gsmSmsLimit * totalSmsCount - inputCharNum) + " / " + totalSmsCount;
                    charCountText.setText(charCount);
                    charCountText.setVisibility(View.VISIBLE);
                }
                else
                {
                    charCountText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public final void onAvatarChanged()
    {
        // Same redraw code that refreshCurrentContact2 posts.
        uiHandler.sendEmptyMessage(142);
    }

    @Override
    public final void onComplete()
    {
        // Removing any queued refresh first means bursts of contact updates cause one redraw.
        if (uiHandler.hasMessages(msgWhatRefresh))
            uiHandler.removeMessages(msgWhatRefresh);
        uiHandler.sendEmptyMessage(msgWhatRefresh);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.quick_reply_close:
            {
                closeActivity();
                break;
            }
            case R.id.quick_reply_expression:
            {
                // The caret is saved before the keyboard is hidden, so either branch can restore
                // it.
                cursorIndex = inputEdit.getSelectionStart();
                if (chooseFunctionView2 != null && chooseFunctionView2.getVisibility() != View.VISIBLE)
                {
                    contentScrollLayout.setVisibility(View.GONE);

                    // The four face pages get their adapters on first opening only, pages 1 to 4
                    // in grid order.
                    if (faceAdapter12 == null)
                    {
                        faceAdapter12 = new FaceGridAdapter(this, 1);
                        faceGrid12.setAdapter(faceAdapter12);
                    }
                    if (faceAdapter22 == null)
                    {
                        faceAdapter22 = new FaceGridAdapter(this, 2);
                        faceGrid22.setAdapter(faceAdapter22);
                    }
                    if (faceAdapter32 == null)
                    {
                        faceAdapter32 = new FaceGridAdapter(this, 3);
                        faceGrid3.setAdapter(faceAdapter32);
                    }
                    if (faceAdapter42 == null)
                    {
                        faceAdapter42 = new FaceGridAdapter(this, 4);
                        faceGrid42.setAdapter(faceAdapter42);
                    }

                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
                    {
                        InputMethodManager	mgr = (InputMethodManager) QuickReplyActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // Code 12222 is posted 300 ms after the keyboard is hidden.
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(12222), 300);
                }
                else
                {
                    // 关闭表情面板
                    if (chooseFunctionView2 != null)
                    {
                        chooseFunctionView2.setVisibility(View.GONE);
                        contentScrollLayout.setVisibility(View.VISIBLE);
                        inputEdit.setSingleLine(false);
                        inputEdit.setMaxLines(6);
                        inputEdit.requestFocus();
                    }
                    inputEdit.setSelection(cursorIndex);
                }
                
                break;
            }
            case R.id.quick_reply_send_button:
            {
                // inputText is filled before code 191601 is posted, so the send step reads the
                // text as it was at the click.
                inputText = inputEdit.getText().toString();
                uiHandler.sendMessage(uiHandler.obtainMessage(191601));
                break;
            }
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_reply);

        chooseFunctionView2 = findViewById(R.id.quick_reply_choose_fuction);
        closeButton = (ImageAlternateButton) this.findViewById(R.id.quick_reply_close);
        expressionButton = (ImageAlternateButton) this.findViewById(R.id.quick_reply_expression);

        inputEdit = (MyEditText) this.findViewById(R.id.quick_reply_edit);
        inputEdit.requestFocus();
        inputEdit.setFocusableInTouchMode(true);

        faceGrid12 = (GridView) findViewById(R.id.quick_reply_facegrid1);
        faceGrid22 = (GridView) findViewById(R.id.quick_reply_facegrid2);
        faceGrid3 = (GridView) findViewById(R.id.quick_reply_facegrid3);
        faceGrid42 = (GridView) findViewById(R.id.quick_reply_facegrid4);
        pageDot1 = (ImageView) this.findViewById(R.id.quick_reply_page1);
        pageDot2 = (ImageView) this.findViewById(R.id.quick_reply_page2);
        pageDot3 = (ImageView) this.findViewById(R.id.quick_reply_page3);
        pageDot4 = (ImageView) this.findViewById(R.id.quick_reply_page4);

        faceScrollLayout2 = (ScrollLayout) findViewById(R.id.quick_reply_face_scroll_layout);
        contentScrollLayout = (QuickReplyContentScrollLayout) findViewById(R.id.quickreply_scroll_layout);
        sendButton2 = (Button) findViewById(R.id.quick_reply_send_button);
        charCountText = (TextView) findViewById(R.id.quickreply_textNum_count);
        
        // The send button starts unclickable, with its text drawn at alpha 80 of 255.
        sendButton2.setClickable(false);
        sendButton2.setTextColor(Color.argb(80, 255, 255, 255));

        record = (RelativeLayout) this.findViewById(R.id.quickreplyRecord);
        timeText = (TextView) this.findViewById(R.id.quickreply_msg_time_text);
        nameText = (TextView) findViewById(R.id.quick_reply_name);
        phoneText = (TextView) findViewById(R.id.quick_reply_phone);
        headPic = (ImageView) findViewById(R.id.quick_reply_headpic);
        msgNumText = (TextView) findViewById(R.id.quick_reply_msg_num);

        msgNumLayout = (LinearLayout) findViewById(R.id.quick_reply_msg_num_layout);
        leftArrow = (ImageView) findViewById(R.id.quick_reply_left_arrow);
        rightArrow = (ImageView) findViewById(R.id.quick_reply_right_arrow);

        windowManager2 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // 用来获得屏幕像素尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager2.getDefaultDisplay().getMetrics(metrics);

        mainLayout2 = (RelativeLayout) findViewById(R.id.quick_reply_layout);

        // 注册监听
        ContactManagerImpl.getInstance().addListener(this);
        LocalContactCache.getInstance(this).addListener(this);
        AvatarCache.getInstance(getApplicationContext()).addListener(this);

        // 设置监听器
        sendButton2.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        expressionButton.setOnClickListener(this);

        closeButton.setOnClickListener(this);

        faceGrid12.setOnItemClickListener(faceItemClickListener);
        faceGrid22.setOnItemClickListener(faceItemClickListener);
        faceGrid3.setOnItemClickListener(faceItemClickListener);
        faceGrid42.setOnItemClickListener(faceItemClickListener);

        faceScrollLayout2.setOnTouchListener(new QuickReplyTouchListener(this));

        // The edit box, record area and message area all go to onTouch, which tells them apart by
        // view id.
        inputEdit.setOnTouchListener(this);
        inputEdit.addTextChangedListener(inputTextWatcher);

        record.setOnTouchListener(this);
        contentScrollLayout.setOnTouchListener(this);
        contentScrollLayout.setOnClickListener(this);

        // The launch intent's message becomes the first screen. It counts as a solnora chat only
        // when its sender is non-blank.
        MessageItem mi = loadMessageFromBundle(this.getIntent().getExtras());
        contactHelper = new MsgFormulaHelper(getApplicationContext(), callbackHandler);
        // hotalk聊天
        if (mi != null && mi.sender != null && !"".equals(mi.sender.trim()))
        {
            isSolnoraChat = true;
            solnoraMessages.put(mi, Boolean.TRUE);
        }
        else
            isSolnoraChat = false;

        if (mi != null)
        {
            messages.add(mi);
            View view = createMessageView(mi);
            // A null view, from an unsupported or unusable item, leaves the message in the list
            // without a screen.
            if (view != null)
                contentScrollLayout.addView(view);
        }
    
        // Runs even when no message was loaded. It then only logs the out-of-bounds case, and the
        // views keep their layout defaults.
        refreshCurrentContact2(messages, 0);
    }

    @Override
    public void onDestroy()
    {
        // 输入框有内容时保存草稿
        if(!TextUtils.isEmpty(inputEdit.getText().toString()) && !"".equals(inputEdit.getText().toString().trim()))
        {
            if(!TextUtils.isEmpty(solnoraId))
            {
                // 保存草稿并更新chat表
                // 先删除
                MessageItem oldmi = ChatManager.getInstance(appContext).getMessageByPacketId(solnoraId);
                if (oldmi != null)
                    ChatManager.getInstance(appContext).removeMessageById(oldmi.mediaType);
                // 新增
                MessageItem newmi = new MessageItem(3, 8, 1, inputEdit.getText().toString(), System.currentTimeMillis(),
                        solnoraId, null, null, null);
                ChatManager.getInstance(appContext).addMessage(newmi);
                // 更新chat表
                ExtraJson extra=new ExtraJson();
                try
                {
                    extra.put("draft_type", newmi.protocol);
                    extra.put("draft_text",inputEdit.getText().toString());
                }
                catch (NetException e)
                {
                    e.printStackTrace();
                }
                ContactItem chat = ChatListManager.getInstance(appContext).getChatByAddress(solnoraId);
                if(chat != null){
                	// A positive position may refer to an SMS or an MMS, so the SMS record there
                	// is flagged and the MMS attachment there is deleted.
                	if(chat.position > 0){
                		SmsFacade.getInstance(appContext);
                		SmsRecord lastRecord = SmsFacade.getItemAt(chat.position);// position可能是短信，也可能是彩信
                		MmsHelper.getInstance(appContext);
                		AttachmentRef lastRef = MmsHelper.getAttachment(chat.position);
                		if(lastRecord != null)
                		{
                			SmsFacade.getInstance(appContext);
                			SmsFacade.setFlag(lastRecord.index);
                		}
                		if(lastRef != null)
                		{
                			MmsHelper.getInstance(appContext);
                			MmsHelper.deleteAttachment(lastRef.id);
                		}
                	}
                        
                    // The existing chat entry takes the draft's JSON, text and time as a string,
                    // with count reset to 0. It is then saved, and HandlerRegistry slot 5 gets
                    // code 8801.
                    chat.sortOrder = 1;
                    chat.title = extra.toString();
                    chat.avatarUrl = newmi.text;
                    chat.signature = newmi.dateMillis+"";
                    chat.status = 3;
                    chat.weight = newmi.protocol;
                    chat.count = 0; 
                    ChatListManager.getInstance(appContext).updateChat(chat);
                    HandlerRegistry.sendEmpty(5, 8801);
                }
                else
                {
                    // A new chat entry is named by solnoraId, and its display name comes from the
                    // contact's nickname when there is one, otherwise solnoraId.
                    ContactItem newChat = new ContactItem();
                    newChat.sortOrder = 1;
                    newChat.title = extra.toString();
                    newChat.name = solnoraId;
                    ProfileInfo contact = ContactInfoManager.getInstance(appContext).getContactByPhone(solnoraId);
                    newChat.pinyin = CommonUtil.getDisplayName(
                            contact != null && !TextUtils.isEmpty(contact.nickName) ? contact.nickName : solnoraId,
                            solnoraId);
                    newChat.sortOrder = 1;
                    newChat.weight = newmi.protocol;
                    try
                    {
                        extra.put("draft_type", newmi.protocol);
                        extra.put("draft_text",inputEdit.getText().toString());
                    }
                    catch (NetException e)
                    {
                        e.printStackTrace();
                    }
                    newChat.avatarUrl = newmi.text;
                    newChat.signature = newmi.dateMillis+"";
                    newChat.count = 0;
                    ChatListManager.getInstance(appContext).addChat(newChat);
                }
            }
            else if (!TextUtils.isEmpty(phoneNumber))
            {
                String delSourceId = null;
                ContactItem chat = ChatListManager.getInstance(appContext).findChatByMembers(
                        new String[] { phoneNumber });
                if (chat != null && !TextUtils.isEmpty(chat.title))
                {
                    SmsFacade.getInstance(appContext);
                    SmsRecord record = SmsFacade.getItemAt(chat.position);
                    if (record != null)
                        uiHandler.postDelayed(new MessageDeleteTask(this,record), 100);
                }
                delSourceId = chat != null && chat.position > 0 ? String.valueOf(chat.position) : null;

                SmsFacade.getInstance(appContext);
                SmsFacade.saveMessage(delSourceId, phoneNumber, inputEdit.getText().toString(),
                        3, System.currentTimeMillis());
            }
            else
            {
                Logger.log(logTag, "solnoraId和phone都不存在，保存草稿失败");
            }
            // The toast is skipped when leaving for the full chat screen.
            if(!isLaunchingChat){
                Toast.makeText(this, R.string.draftsaved, Toast.LENGTH_SHORT).show();
            }
        }

        ContactManagerImpl.getInstance().removeListener(this);
        LocalContactCache.getInstance(this).removeListener(this);
        AvatarCache.getInstance(getApplicationContext()).removeListener(this);
        if (emojiCache != null)
        {
            emojiCache.clear();
            emojiCache = null;
        }
        if (contactHelper != null)
        {
            contactHelper.destroy();
            contactHelper = null;
        }
        messageList = null;

        faceAdapter12 = null;
        faceAdapter22 = null;
        faceAdapter32 = null;
        faceAdapter42 = null;
        faceGrid12 = null;
        faceGrid22 = null;
        faceGrid3 = null;
        faceGrid42 = null;
        chooseFunctionView2 = null;

        // Soft references are cleared after the emoji cache and adapters are dropped.
        VMRuntime.getRuntime().gcSoftReferences();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key, not just Back, closes the popup, and the event is consumed.
        closeActivity();
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // A later message for the running popup arrives here. Its view is inserted at screen 0 and
        // the message is appended to messages, keeping the screen-to-index rule.
        MessageItem mi = loadMessageFromBundle(intent.getExtras());
        
        if (mi != null)
        {
            int redirectFrequence =  contentScrollLayout.getCurrentScreen();
            View newMessage = this.createMessageView(mi);
            if(newMessage != null)
            {
                messages.add(mi);
                if (mi.sender != null && !"".equals(mi.sender.trim()))
                    solnoraMessages.put(mi, Boolean.TRUE);
                // Inserting at 0 shifts every existing screen up by one. With a draft typed, the
                // view follows the message being answered, so viewing screen 1 moves to screen 2;
                // otherwise the newest message is shown.
                contentScrollLayout.addView(newMessage,0);
                if(!TextUtils.isEmpty(inputEdit.getText().toString()))
                    contentScrollLayout.snapToScreen(redirectFrequence +1);
                else
                    contentScrollLayout.snapToScreen(0);
            }

            // Runs even when no view was made, so the header still matches the current screen.
            refreshCurrentContact2(messages, contentScrollLayout.getCurrentScreen());
        }
        else
            Logger.log(logTag, "intent have not bundle");
    }

    @Override
    protected void onPause()
    {
        Logger.log(logTag, "onPause");
        // Leaving the foreground stops voice playback, clears the current chat id, drops the
        // handler registration and marks recording as stopped.
        if(GlobalState.mediaPlayer != null && GlobalState.mediaPlayer.isPlaying())
        {
            VoicePlayer.getInstance(getApplicationContext()).stop();
        }
        GlobalState.currentChatId = "";
        HandlerRegistry.unregister(HandlerRegistry.slot22);
        isRecording = false;
        recordStopped = true;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Logger.log(logTag, "onResume");
        
        // Taking the foreground stops any global playback and registers uiHandler so events reach
        // this popup.
        GlobalState.currentActivity = this;
        HandlerRegistry.register(HandlerRegistry.slot22, uiHandler);
        
        if(GlobalState.mediaPlayer != null && GlobalState.mediaPlayer.isPlaying())
        {
            GlobalState.mediaPlayer.stop();
        }
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int id = v.getId();
        int action = event.getAction();
        switch (id)
        {
            case R.id.quickreplyRecord:
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        if (CommonUtil.isExternalStorageMounted())
                        {
                            // 防止连续点击
                            if (System.currentTimeMillis() - lastRecordClickTime < 1000L)
                            {
                                return false;
                            }
                            lastRecordClickTime = System.currentTimeMillis();
                            
                            if (GlobalState.mediaPlayer != null && GlobalState.mediaPlayer.isPlaying())
                            {
                                VoicePlayer.getInstance(QuickReplyActivity.this).stop();
                            }

                            record.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.button_voice_on));

                            CommonUtil.createDirectory(AppConstants.voiceDir);
                            recordStopped = false;
                            isRecording = true;
                            recordPath = null;
                            // A new QuickReplyVoiceRecordThread is started for each accepted
                            // press, after the flags above are set.
                            new QuickReplyVoiceRecordThread(this).start();
                            
                        }
                        else
                        {
                            Toast.makeText(this, R.string.chat_vol_nosdcard, Toast.LENGTH_SHORT).show();
                        }
                        // The record area consumes its events even without storage, so only the
                        // toast is shown.
                        return true;

                    case MotionEvent.ACTION_UP:
                        if (CommonUtil.isExternalStorageMounted())
                        {
                            record.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.button_voice));
                            isRecording = false;
                        }
                        return true;
                    default :
                        break;
                }
                // Presses and releases without storage still return true, so the record area keeps
                // the gesture.
                return true;

            case R.id.quick_reply_edit:
                switch (action)
                {
                    case MotionEvent.ACTION_UP:
                        // Lifting a finger on the edit box enters edit mode. The event is not
                        // consumed, so the edit box still handles it.
                        switchInputMode(true, false);
                        break;
                    default :
                        break;
                }
                break;
                
            case R.id.quickreply_scroll_layout:
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        longPressFlag = false;
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        longPressFlag = true;
                        break;
                    case MotionEvent.ACTION_UP:

                        // Every release processes the message on the current screen, whether the
                        // gesture is a swipe, a tap or leaves edit mode.
                        int redirectFrequence =  contentScrollLayout.getCurrentScreen();
                        if (messages.size() > redirectFrequence)
                        {
                            MessageItem mi = (MessageItem) messages.get(messages.size() - 1 - redirectFrequence);
                            processMessage(mi);
                        }

                        upTime = System.currentTimeMillis();
                        // Distance is the straight line from press to release. For example, dx 12
                        // and dy 9 gives 15, which is not under 15.
                        moveDistance = Math.sqrt(Math.pow(event.getX() - downX, 2)
                                + Math.pow(event.getY() - downY, 2));
                        // 滑动距离或按下时间超出点击范围--延时处理
                        if (longPressFlag && (!(moveDistance < 15) || upTime - downTime >= 300))
                        {
                            delayedHandler.sendEmptyMessage(msgWhatDelayed);
                        }
                        else if (isEditMode)
                        {
                            cursorIndex = inputEdit.getSelectionStart();
                            // EDIT: 进入了编辑状态--退出编辑状态
                            switchInputMode(false, false);
                        }
                        // 点击--跳转聊天界面
                        else
                        {
                            int j = contentScrollLayout.getCurrentScreen();
                            if (j < messages.size())
                            {
                                // A tap opens the full chat for the tapped message, passing its
                                // solnora id, normalised phone and any typed text.
                                refreshCurrentContact2(messages, j);
                                Bundle bundle = new Bundle();
                                MessageItem mi = (MessageItem) messages.get(messages.size() - 1 - j);
                                bundle.putString("solnora_id", mi.sender);
                                if(!TextUtils.isEmpty(mi.owner))
                                    mi.owner=StringUtil.normalizeNumber(mi.owner);
                                bundle.putString("phone", mi.owner);
                                // A message without a phone number gets one looked up from its
                                // solnora id.
                                if (((MessageItem) messages.get(messages.size() - 1 - j)).owner == null
                                        && ((MessageItem) messages.get(messages.size() - 1 - j)).sender != null)
                                {
                                    bundle.putString(
                                            "phone",
                                            ContactInfoManager.getInstance(getApplicationContext())
                                                    .getSolnoraIdByPhone(
                                                            ((MessageItem) messages.get(messages.size() - 1 - j)).sender));
                                }
                                this.inputText = inputEdit.getText().toString();
                                if (!TextUtils.isEmpty(inputText))
                                    bundle.putString("quickreply_input", inputText);

                                bundle.putBoolean(quickReplyExtraKey, true);
                                Intent intent = new Intent();
                                // NEW_TASK lets the chat start from this popup's context, and
                                // CLEAR_TOP reuses an existing chat screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                intent.setClass(this, SingleChatActivity.class);
                                intent.putExtras(bundle);
                                try
                                {
                                    // The flag is set before starting, so onDestroy skips the
                                    // draft toast. The popup finishes even if starting fails.
                                    isLaunchingChat = true;
                                    startActivity(intent);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                this.finish();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // With one message the event is consumed, so the layout cannot scroll. With more,
                // false lets it handle the swipe.
                if (messages.size() == 1) return true;
                break;
            default:
                break;
        }
        return false;
    
    }
}
