/*
 * Keeps process-wide state as public static fields that other code reads and assigns directly.
 * Apart from the two key listeners there is no logic, so a value changes only when some caller
 * writes it. The first use of any member runs the static initializers: they create a
 * java.util.Timer, whose worker thread starts at once, and take the default locale's language a
 * single time. Some names share one object. activityStates refers to the same ConcurrentHashMap as
 * concurrentCache, and DIALOG_KEY_LISTENER to the same listener as dialogKeyListener, so a change
 * made through either name is seen through both. The private constructor keeps the class from
 * being instantiated.
 */
package com.huawei.hotalk.config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.ui.message.MessageRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App-wide state shared by the screens, the service and the connection: identity and session,
 * sizes that depend on the screen density, text sizes, unread counters, provider URIs and a
 * few shared objects (timer, media player, caches).
 */
public final class GlobalState {

    /** Owner's business card as shown in the settings. */
    public static final class BusinessCard {
        /**
         * Plain holder with no checks; every field is null until assigned, and the businessCard
         * field below is itself null until some code creates a card.
         */
        public String name;
        public String phoneNumber;
        public String photoPath;
        public String userId;
    }

    // ---- context, activities ----
    public static Context context;
    /**
     * These Activity fields start null and hold the activity object itself, so an activity stays
     * reachable from here until its field is overwritten or set back to null.
     */
    public static Activity currentActivity;
    public static Activity rootActivity;
    public static int rootActivityState = 0;
    public static Activity videoActivity;
    public static Activity activeVideoActivity;
    /** Open activities to "0" (in the foreground) or "1" (stopped); finished together on exit. */
    public static Map concurrentCache = new ConcurrentHashMap();
    /** The same map, as the service reads it to tell whether the client is in the foreground. */
    public static Map activityStates = concurrentCache;
    /**
     * A Vector, so each single call on it is synchronized; a sequence of calls such as a size
     * check followed by a get still needs outside locking to stay consistent.
     */
    public static Vector messageVector = new Vector();
    /**
     * Each flag is a plain, non-volatile boolean that starts with the value given here; nothing in
     * this class resets them, so each keeps whatever a caller last wrote.
     */
    public static boolean isInBackground = false;
    public static boolean chatInForeground = false;
    public static boolean chatLogOpen = false;
    public static boolean exitRequested = false;
    public static boolean inService = false;
    public static boolean serviceReady = false;
    public static boolean saving = false;
    public static boolean inGroupDelete = false;
    public static boolean pickerOpened = false;
    public static boolean previewPending = false;
    public static boolean needImagePreview = true;
    public static boolean firstMessagePending = false;
    public static boolean maybeFriendFirstLoad = true;
    public static boolean isGroupLayout = false;
    public static boolean resetFlagGroup = false;
    public static boolean resetFlagSingle = false;
    public static boolean resetScheduled = false;

    // ---- shared objects ----
    public static Timer timer = new Timer();
    public static MediaPlayer mediaPlayer;
    /**
     * hashCache and sessionCache are plain HashMaps, unlike concurrentCache; sessionCount starts
     * at 0 and nothing in this class ties it to sessionCache's size.
     */
    public static Map hashCache = new HashMap();
    public static Map sessionCache = new HashMap();
    public static int sessionCount = 0;
    public static Object sessionData;
    /**
     * openChats, pendingList and sendingList are separate lists created empty when the class
     * initializes, so they are non-null unless a caller assigns null.
     */
    public static List openChats = new ArrayList();
    public static ArrayList pendingList = new ArrayList();
    public static ArrayList sendingList = new ArrayList();
    /** Message handed to the next chat screen, taken once. */
    public static MessageRecord pendingMessageRecord;

    /** Closes a progress dialog on the back key. */
    public static final DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        // Returning true consumes the event. Only the back key's up event is consumed and
        // dismisses the dialog; its down event and every other key return false and go on to the
        // dialog's default handling.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                return true;
            }
            return false;
        }
    };

    /** Keeps a progress dialog open: the search key is swallowed. */
    public static final DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        // Returns true for both the down and the up event of the search key, so neither reaches
        // the dialog's default handling; every other key, the back key included, returns false and
        // keeps its usual effect.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };

    /**
     * Same instance as dialogKeyListener, not a copy, so either name can be passed to
     * setOnKeyListener with identical behaviour.
     */
    public static final DialogInterface.OnKeyListener DIALOG_KEY_LISTENER = dialogKeyListener;

    // ---- identity, account and session ----
    public static String account;
    /**
     * Some identity strings start as empty strings, while others, such as account, userNickname
     * and sessionId, start as null; code that reads the null-initialized ones must handle null,
     * while the empty ones can be compared without a null check.
     */
    public static String currentPhone = "";
    public static String userNickname;
    public static String userPhone;
    public static String userEmail;
    public static String userAvatar;
    /**
     * userStatus, loginType, searchEnable and the pubInfo fields hold numbers as strings, so tests
     * on them are string equality, for example "0".equals(loginType), not numeric comparison.
     */
    public static String userStatus = "0";
    public static String jid = "";
    public static String solnoraId = "";
    public static String phoneNumber = "";
    /** Number the up-SMS registration reports for this device. */
    public static String virtualPhone = "";
    public static String mobile = "";
    public static String lookupKey = "";
    public static String loginType = "0";
    public static String token = "";
    public static String sid = "";
    public static String sidToken;
    public static String nspSid = "";
    public static String sessionId;
    public static String serviceToken;
    public static String base64ServiceToken;
    public static String base64SidUid = "";
    public static String encodedServiceToken;
    public static String authToken;
    public static String authSecret;
    public static String secretKey;
    public static String signatureKey = "";
    public static String uploadHost;
    public static String uploadToken;
    public static String uploadSecret;
    public static String serverAddress;
    public static String resourceId = "";
    public static String channelId = "";
    public static String smsAuthCode;
    public static String smsRegisterCode = "";
    public static String autoRegisterAccount = "";
    public static String mcode = "";
    public static String deviceId = "";
    public static String deviceImei = "";
    public static String deviceToken = "";
    public static String device = "android";
    public static int phoneType = 0;
    public static String ct = "";
    public static String contactTimestamp = "";
    public static String rosterVersion = "";
    public static String searchEnable = "1";
    public static String pubEmail;
    public static String pubMobile;
    public static String pubInfoEmail = "1";
    public static String pubInfoPhone = "1";
    public static String pingPacketId = "";
    public static boolean registerInProgress = false;
    public static boolean sessionEstablished = false;
    public static boolean vcardSubmitted = false;
    public static boolean vcardUpdating = false;
    public static boolean selfVersionPending = false;
    /** Size of the HTTP connector's thread pool. */
    public static int connectionConfig = 3;
    public static int downloadPoolType = 2;

    // ---- profiles ----
    public static ProfileInfo selfProfile;
    /**
     * The three ProfileInfo fields start null and are independent references, so assigning one
     * does not update the others.
     */
    public static ProfileInfo contactInfo;
    public static ProfileInfo currentContact;
    public static BusinessCard businessCard;

    // ---- network ----
    public static boolean networkConnected = true;
    /**
     * networkConnected starts true while networkInfo starts null, so until they are assigned,
     * readers see a connected state with no details behind it.
     */
    public static NetworkInfo networkInfo;

    // ---- current chat ----
    public static MessageItem currentChat;
    public static String currentChatId;
    public static String currentChatKey;
    public static String currentChatPhone;
    /** 0 none, 1 single chat, 2 broadcast/group chat. */
    public static int currentChatType = 0;
    /**
     * These are mutable ints holding 0 and 1, not constants; assigning either changes the value
     * that every reader compares against.
     */
    public static int inputStateIdle = 0;
    public static int inputStateTyping = 1;

    // ---- unread counters and last ids ----
    public static int unreadChatCount = 0;
    /**
     * Counters and ids start at 0 and nothing here bounds them, so incrementing one past
     * Integer.MAX_VALUE wraps it to a negative value.
     */
    public static int unreadGroupCount = 0;
    public static int lastSmsId = 0;
    public static int lastSmsIndex = 0;
    public static int lastMmsId = 0;
    public static int smsLastUnreadId = 0;
    public static int mmsLastUnreadId = 0;

    // ---- provider URIs, actions, keys ----
    public static final String smsUri = "content://sms/";
    /**
     * smsUri and smsUriPrefix hold the same text, as do mmsUri and mmsUriPrefix. As static final
     * strings with constant values, these are inlined into the classes that use them, so changing
     * one only takes effect once those classes are recompiled.
     */
    public static final String mmsUri = "content://mms/";
    public static final String smsUriPrefix = "content://sms/";
    public static final String mmsUriPrefix = "content://mms/";
    public static final String conversationsUri = "content://mms-sms/conversations/";
    public static final String canonicalAddressesUri = "content://mms-sms/canonical-addresses";
    public static final String packagePrefix = "com.solnora";
    public static final String solnoraPackageName = "com.solnora";
    /**
     * messageReceiverName equals quickReplyAction, and packagePrefix and solnoraPackageName equal
     * AppConstants.solnoraPackage; each is a separate constant, so editing one leaves the others
     * unchanged.
     */
    public static final String messageReceiverName = "com.solnora.action.QUICK_REPLY";
    public static final String quickReplyAction = "com.solnora.action.QUICK_REPLY";
    public static final String clientName = "solnora_android";
    public static final String nspStatusKey = "NSP_STATUS";
    public static final String successListKey = "success_list";
    public static final String failListKey = "fail_list";
    public static final String photoMarker = "owner";
    public static final String invalidTokenMarker = "invalid-token";
    public static final String thumbnailParam = "thumbnail";
    /**
     * Read once from Locale.getDefault() when the class initializes; a later change of the device
     * language is not seen here unless the field is assigned again.
     */
    public static String systemLanguage = java.util.Locale.getDefault().getLanguage();

    // ---- versions and update ----
    public static String appVersionName = "";
    /**
     * Version strings start empty, while latestVersion, updateDescription and the push agent
     * fields start null.
     */
    public static String currentVersion = "";
    public static String latestVersion;
    public static String updateDescription;
    public static String apkName = "solnora.apk";
    /**
     * apkName and apkFileName are separate fields with the same starting value; assigning one does
     * not change the other.
     */
    public static String apkFileName = "solnora.apk";
    public static String apkFileKey = "";
    public static String pushAgentUrl;
    public static String pushAgentVersion;
    public static boolean crashReportPending = true;
    public static boolean blessRequestRunning = false;

    // ---- switches ----
    public static boolean IS_ID_COMPARE = true;
    public static boolean smsEnabled = true;
    public static boolean voiceEnabled = true;
    public static boolean downloadAllowed = true;
    public static boolean downloadEnabled = true;
    public static boolean intentSupported = true;
    public static boolean quickReplyEnabled = true;
    public static boolean quickReplyPopupEnabled = true;
    public static boolean packetSegmentMode = false;
    public static boolean splitLatestByType = false;
    public static boolean splitSentReceived = false;
    public static int formulaMode = 0;

    // ---- location and map ----
    public static boolean locationAvailable = false;
    public static boolean locationPending = false;
    public static boolean locationPluginChecked = false;
    /** 0 unknown, 1 or 2 after the check. */
    public static int locationMode = 0;
    public static int locationPluginType = 0;
    public static int locationType = 0;
    public static boolean checkMapLoad = true;
    public static boolean mapCoverageCheck = true;
    public static int mapCoverageStatus = 0;
    public static int mapLoadState = 0;

    // ---- timing (milliseconds) ----
    public static long cardLoadTimeout = 30000L;
    /**
     * All values here are milliseconds. 30000L is 30 seconds, exitTimeoutMs 3000L is 3 seconds,
     * refreshDelay 500L is half a second, registerTimeoutMillis 60000L is one minute and
     * rebootDelay 5000L is 5 seconds.
     */
    public static long exitTimeoutMs = 3000L;
    public static long refreshDelay = 500L;
    public static long refreshTimeout = 30000L;
    public static long registerTimeoutMillis = 60000L;
    public static long requestTimeout = 30000L;
    public static long taskTimeout = 30000L;
    public static long timeoutMillis = 30000L;
    public static long rebootDelay = 5000L;
    public static int runningServicesLimit = 100;

    // ---- screen ----
    public static int screenWidth = 480;
    /**
     * The defaults of 480 by 800 pixels at density 1.5 describe an hdpi portrait screen, since 1.5
     * times the 160 dpi baseline is 240 dpi. They hold until real metrics are assigned.
     */
    public static int screenHeight = 800;
    public static float density = 1.5f;
    public static String resolution;
    /**
     * Unlike the input states above, these two are final compile-time constants, inlined into the
     * classes that use them.
     */
    public static final int MODE_DAY = 0;
    public static final int MODE_MONTH = 1;
    public static int landscapeBottomPadding = 0;
    public static int portraitBottomPadding = 0;
    public static float emojiScale = 1.0f;
    public static int maxSignatureLength = 30;

    // ---- text sizes (sp) ----
    public static float bodyTextSize = 16.0F;
    /**
     * Sizes such as 14.5F and 17.3F are fractional, so they must reach a float-taking call such as
     * TextView.setTextSize(float); casting them to int would drop them to 14 and 17.
     */
    public static float chatTextSize = 14.5F;
    public static float chatBodyTextSize = 17.0F;
    public static float chatTimeTextSize = 12.0F;
    public static float detailTextSize = 14.0F;
    public static float logTextSize = 13.0F;
    public static float nameTextSize = 18.0F;
    public static float setNameTextSize = 17.3F;
    public static float setSmallTextSize = 12.0F;
    public static float setTypeTextSize = 16.0F;
    public static float smallTextSize = 12.0F;
    public static float timeTextSize = 11.5F;

    // ---- image sizes (pixels) ----
    public static int avatarSize = 96;
    /**
     * These limits are fixed pixel values. sendImageSize and recompressImageSize both start at
     * 640, thumbnailSize 160 stays below thumbnailMaxSize 200, and the crop sizes describe one 480
     * by 320 area turned for landscape or portrait.
     */
    public static int bitmapWidth = 480;
    public static int imageMaxSize = 800;
    public static int sendImageSize = 640;
    public static int recompressImageSize = 640;
    public static int thumbnailSize = 160;
    public static int thumbnailMaxSize = 200;
    public static int thumbnailWidthOffset = 10;
    public static int thumbnailHeightOffset = 10;
    public static int cropLandscapeWidth = 480;
    public static int cropLandscapeHeight = 320;
    public static int cropPortraitWidth = 320;
    public static int cropPortraitHeight = 480;

    // ---- sizes for the current density, set from the tables below ----
    public static int tileWidth;
    /**
     * All of these start at 0, so a layout that reads one before it is assigned gets a zero size.
     */
    public static int tileHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int boxWidth;
    public static int boxHeight;
    public static int frameWidth;
    public static int frameHeight;
    public static int panelWidth;
    public static int panelHeight;
    public static int areaWidth;
    public static int areaHeight;
    public static int spacing;
    public static int avatarWidth;
    public static int avatarHeight;
    public static int thumbWidth;
    public static int thumbHeight;
    public static int photoWidth;
    public static int photoHeight;
    public static int previewWidth;
    public static int previewHeight;
    public static int cardWidth;
    public static int cardHeight;
    public static int iconSize;
    public static int bubbleWidth;
    public static int bubbleHeight;

    // ---- per-density tables ----
    public static int ldpiAreaWidth = 225;
    /**
     * Each row scales the mdpi value by 0.75, 1, 1.5 and 2 for ldpi, mdpi, hdpi and xhdpi:
     * mdpiAreaWidth 300 gives 225, 300, 450 and 600, and mdpiSpacing 8 gives 6, 8, 12 and 16.
     * Where 0.75 leaves a half, it is settled both ways: 67.5 became 68 for thumbHeightLdpi, while
     * 112.5 became 112 for previewHeightLdpi.
     */
    public static int ldpiAreaHeight = 150;
    public static int ldpiBoxWidth = 120;
    public static int ldpiBoxHeight = 90;
    public static int ldpiCellWidth = 48;
    public static int ldpiCellHeight = 48;
    public static int ldpiFrameWidth = 180;
    public static int ldpiFrameHeight = 240;
    public static int ldpiPanelWidth = 240;
    public static int ldpiPanelHeight = 150;
    public static int ldpiTileWidth = 60;
    public static int ldpiTileHeight = 60;
    public static int ldpiSpacing = 6;
    public static int mdpiAreaWidth = 300;
    public static int mdpiAreaHeight = 200;
    public static int mdpiBoxWidth = 160;
    public static int mdpiBoxHeight = 120;
    public static int mdpiCellWidth = 64;
    public static int mdpiCellHeight = 64;
    public static int mdpiFrameWidth = 240;
    public static int mdpiFrameHeight = 320;
    public static int mdpiPanelWidth = 320;
    public static int mdpiPanelHeight = 200;
    public static int mdpiTileWidth = 80;
    public static int mdpiTileHeight = 80;
    public static int mdpiSpacing = 8;
    public static int hdpiAreaWidth = 450;
    public static int hdpiAreaHeight = 300;
    public static int hdpiBoxWidth = 240;
    public static int hdpiBoxHeight = 180;
    public static int hdpiCellWidth = 96;
    public static int hdpiCellHeight = 96;
    public static int hdpiFrameWidth = 360;
    public static int hdpiFrameHeight = 480;
    public static int hdpiPanelWidth = 480;
    public static int hdpiPanelHeight = 300;
    public static int hdpiTileWidth = 120;
    public static int hdpiTileHeight = 120;
    public static int hdpiSpacing = 12;
    public static int xhdpiAreaWidth = 600;
    public static int xhdpiAreaHeight = 400;
    public static int xhdpiBoxWidth = 320;
    public static int xhdpiBoxHeight = 240;
    public static int xhdpiCellWidth = 128;
    public static int xhdpiCellHeight = 128;
    public static int xhdpiFrameWidth = 480;
    public static int xhdpiFrameHeight = 640;
    public static int xhdpiPanelWidth = 640;
    public static int xhdpiPanelHeight = 400;
    public static int xhdpiTileWidth = 160;
    public static int xhdpiTileHeight = 160;
    public static int xhdpiSpacing = 16;
    /**
     * The avatar rows follow the same ratios from 48, giving 36, 48, 72 and 96; avatarSize above
     * is a separate field of 96 and is not linked to them.
     */
    public static int avatarWidthLdpi = 36;
    public static int avatarHeightLdpi = 36;
    public static int avatarWidthMdpi = 48;
    public static int avatarHeightMdpi = 48;
    public static int avatarWidthHdpi = 72;
    public static int avatarHeightHdpi = 72;
    public static int avatarWidthXhdpi = 96;
    public static int avatarHeightXhdpi = 96;
    public static int thumbWidthLdpi = 90;
    public static int thumbHeightLdpi = 68;
    public static int thumbWidthMdpi = 120;
    public static int thumbHeightMdpi = 90;
    public static int thumbWidthHdpi = 180;
    public static int thumbHeightHdpi = 135;
    public static int thumbWidthXhdpi = 240;
    public static int thumbHeightXhdpi = 180;
    public static int photoWidthLdpi = 180;
    public static int photoHeightLdpi = 240;
    public static int photoWidthMdpi = 240;
    public static int photoHeightMdpi = 320;
    public static int photoWidthHdpi = 360;
    public static int photoHeightHdpi = 480;
    public static int photoWidthXhdpi = 480;
    public static int photoHeightXhdpi = 640;
    public static int previewWidthLdpi = 150;
    public static int previewHeightLdpi = 112;
    public static int previewWidthMdpi = 200;
    public static int previewHeightMdpi = 150;
    public static int previewWidthHdpi = 300;
    public static int previewHeightHdpi = 225;
    public static int previewWidthXhdpi = 400;
    public static int previewHeightXhdpi = 300;
    public static int cardWidthLdpi = 225;
    public static int cardHeightLdpi = 135;
    public static int cardWidthMdpi = 300;
    public static int cardHeightMdpi = 180;
    public static int cardWidthHdpi = 450;
    public static int cardHeightHdpi = 270;
    public static int cardWidthXhdpi = 600;
    public static int cardHeightXhdpi = 360;
    public static int bubbleWidthLdpi = 150;
    public static int bubbleHeightLdpi = 45;
    public static int bubbleWidthMdpi = 200;
    public static int bubbleHeightMdpi = 60;
    public static int bubbleWidthHdpi = 300;
    public static int bubbleHeightHdpi = 90;
    public static int bubbleWidthXhdpi = 400;
    public static int bubbleHeightXhdpi = 120;
    /**
     * The icon sizes follow the same ratios from the mdpi value 32, giving 24, 32, 48 and 64.
     */
    public static int iconSizeLdpi = 24;
    public static int iconSizeMdpi = 32;
    public static int iconSizeHdpi = 48;
    public static int iconSizeXhdpi = 64;

    private GlobalState() {
    }
}
