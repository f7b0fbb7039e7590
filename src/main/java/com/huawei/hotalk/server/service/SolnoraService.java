/*
 * Runs as an Android Service that, in onCreate, loads saved session and display data into
 * GlobalState, registers an SMS receiver, conversation and contact observers, a phone
 * service-state listener and a ScreenReceiver, and starts HandlerThreads for connection timeouts,
 * reconnects, uploads, downloads and SMS sending. onStartCommand reads a numeric command from the
 * Intent action; commands 1, 2, 3 and, under conditions, 5 mark the service active and log in
 * through RegManagerImpl unless XMPP is already connected and authenticated. Static fields share
 * the instance, screen state and load state with other classes. onDestroy quits the threads, drops
 * the registrations and kills the process.
 */
package com.huawei.hotalk.server.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.core.Bootstrap;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.handler.ConnTimeoutHandler;
import com.huawei.hotalk.handler.ReConnectHandler;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.register.RegResponse;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.iflayer.sms.mms.SmsEngine;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.recipient.RecipientDao;
import com.huawei.hotalk.logic.sms.SmsReceiver;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.logic.upsms.UpSmsRegisterManager;
import com.huawei.hotalk.push.PushUtils;
import com.huawei.hotalk.server.db.MessageContract;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SolnoraService extends Service
  implements ResultCallback
{
  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
   * after destruction.
   */
  private static SolnoraService instance = null;
  /**
   * Written by ScreenReceiver; onStartCommand checks it for Screen_Off before scheduling an XMPP
   * disconnect.
   */
  public static ScreenState screenState = ScreenState.Screen_InitState;
  /**
   * This class only sets it to isStarting, at the start of onCreate; getServiceState exposes it.
   */
  static LoadState serviceState = LoadState.no_state;
  /**
   * Worker threads are static, so they belong to the process rather than one service object;
   * releaseResources quits their loopers and nulls the fields, after which the get*Thread methods
   * build new ones.
   */
  private static HandlerThread solnoraThread = null;
  /**
   * Timer and task behind command 4: toClose "1" schedules a PollTimerTask after
   * GlobalState.rebootDelay, toClose "0" cancels it.
   */
  private TimerTask rebootTask = null;
  private Timer rebootTimer = null;

  private static HandlerThread uploadFileThread = null;

  private static HandlerThread downloadFileThread = null;
  Context appContext = null;
  private ReConnectHandler reconnHandler = null;
  private static HandlerThread reconnThread = null;
  private ConnTimeoutHandler solnoraHandler = null;
  private SmsReceiver smsReceiver;
  private IntentFilter smsFilter;
  /**
   * Set true by commands 1, 2, 3 and, with a sid or service token, 5, and false by command 0;
   * command 5 with neither connects only when this is already true.
   */
  boolean active = false;
  private SmsObserver smsObserver;
  private ChatObserver contactsObserver;
  private ServiceStateListener phoneListener;
  private TelephonyManager telephonyManager;
  public Handler handler;
  private ScreenReceiver screenReceiver;
  private ServiceBinder binder;
  /**
   * Unlike the other workers it has no lazy start method; onCreate builds and starts a new one
   * each time.
   */
  private static HandlerThread sendSmsThread = null;

  /**
   * Only the binder and ServiceHandler are built here; everything needing a Context waits for
   * onCreate, where getApplicationContext is available.
   */
  public SolnoraService()
  {
    this.reconnHandler = null;
    this.solnoraHandler = null;
    this.binder = new ServiceBinder(this);

    this.handler = new ServiceHandler(this);
    this.screenReceiver = null;
    this.telephonyManager = null;
    this.phoneListener = null;
  }

  /**
   * Builds one RecipientItem per address, in list order, and gives each a row URI when
   * RecipientDao finds an id for this conversation, message and address; with id -1 the item keeps
   * no uri. Returns null for a null or empty list or a null message. The list must hold only
   * Strings, as the loop casts each element.
   */
  static MessageRecord buildMessageRecord(SolnoraService service, ArrayList list, OutboxMessage message)
  {
    if (list != null && list.size() > 0 && message != null)
    {
      MessageRecord recipients = new MessageRecord();
      recipients.recipients = new ArrayList<>();
      for (String address : (ArrayList<String>) list)
      {
        RecipientItem item = new RecipientItem();
        item.address = address;
        int id = RecipientDao.getInstance(service.getApplicationContext()).findMessageId(message.conversationId, message.messageId, address);
        Logger.debug("SolnoRaService", "the id is " + id);
        if (-1 != id)
        {
          // Example: messageType 1 and id 42 give CONTENT_URI followed by "/1/42".
          item.uri = Uri.parse(MessageContract.CONTENT_URI.toString() + "/" + message.messageType + "/" + id).toString();
          Logger.debug("SolnoRaService", "the uri is " + item.uri);
        }
        recipients.recipients.add(item);
      }
      return recipients;
    }
    return null;
  }

  /**
   * Starts the thread when needed, so callers get a started thread even after releaseResources
   * cleared the field.
   */
  public static HandlerThread getSolnoraThread() {
    startSolnoraThread();
    return solnoraThread;
  }

  /**
   * Same start-then-return pattern as getSolnoraThread, here and for the download thread below.
   */
  public static HandlerThread getUploadFileThread()
  {
    startUploadFileThread();
    return uploadFileThread;
  }

  public static HandlerThread getDownloadFileThread()
  {
    startDownloadFileThread();
    return downloadFileThread;
  }

  /**
   * Only logs when the service is not created; callers must handle a null return.
   */
  public static SolnoraService getInstance() {
    if (instance == null) {
      Logger.debug("SolnoRaService", "solnora Service Not Created");
    }
    return instance;
  }

  static void markActive(SolnoraService service)
  {
    service.active = true;
  }

  /**
   * Removes the unhandled_sms_broadcast_time key; mode 0 is MODE_PRIVATE and commit writes
   * synchronously.
   */
  static void clearUnhandledSmsTime(SolnoraService service)
  {
    service.appContext.getSharedPreferences("SolnoRa_Properties", 0).edit().remove("unhandled_sms_broadcast_time").commit();
  }

  /**
   * Stores the newest SMS index and MMS id as baselines in GlobalState, using 0 when the store has
   * no message. Each helper is initialised with the app context before its last-item query.
   */
  static void initLastMessageIds(SolnoraService service)
  {
    SmsFacade.init(service.appContext);
    SmsRecord lastSms = SmsFacade.getLastItem();
    if (lastSms == null)
      GlobalState.smsLastUnreadId = 0;
    else
      GlobalState.smsLastUnreadId = lastSms.index;
    MmsHelper.init(service.appContext);
    AttachmentRef lastMms = MmsHelper.getLastMessage();
    if (lastMms == null)
      GlobalState.mmsLastUnreadId = 0;
    else
      GlobalState.mmsLastUnreadId = lastMms.id;
    Logger.debug("SolnoRaService", "solnoraService set sms id");
  }

  public static LoadState getServiceState() {
    return serviceState;
  }

  // -1: unknown, 0: client in foreground, 1: client in background
  static int getClientState()
  {
    // Any value "0" in activityStates means foreground; a non-null map without one, even an empty
    // map, counts as background. Example: {A="1", B="0"} gives 0, {A="1"} gives 1.
    int state;
    if (GlobalState.activityStates == null)
    {
      state = -1;
    }
    else if (!GlobalState.activityStates.containsValue("0"))
    {
      Logger.debug("SolnoRaService", "SolnoRa client is running in background.");
      state = 1;
    }
    else
    {
      Logger.debug("SolnoRaService", "SolnoRa client is running in foreground.");
      state = 0;
    }
    return state;
  }

  private static void startSolnoraThread() {
    if (solnoraThread == null) {
      solnoraThread = new HandlerThread("SolnoRaThread");
      solnoraThread.start();
    } else if (!solnoraThread.isAlive()) {
      solnoraThread.start();
    }
  }

  private static void startUploadFileThread() {
    if (uploadFileThread == null) {
      uploadFileThread = new HandlerThread("UploadFileThread");
      uploadFileThread.start();
    } else if (!uploadFileThread.isAlive()) {
      uploadFileThread.start();
    }
  }

  private static void startDownloadFileThread() {
    if (downloadFileThread == null) {
      downloadFileThread = new HandlerThread("DownloadFileThread");
      downloadFileThread.start();
    } else if (!downloadFileThread.isAlive()) {
      downloadFileThread.start();
    }
  }

  /**
   * Refreshes GlobalState.networkConnected first and does nothing without a network. Login is
   * skipped only when the XMPP connection is both connected and authenticated; a connected but
   * unauthenticated connection still triggers login. onCreate registered this service as
   * RegManagerImpl's callback, so its results reach onResult.
   */
  final void connectToServer() {

    updateNetworkState();
    if (!GlobalState.networkConnected) return;
    XmppConnectionManager manager = XmppConnectionManager.getInstance();
    if (manager.isConnected() && manager.isAuthenticated2())
    {
      Logger.info("SolnoRaService", "it has already been login !");
      return;
    }
    Logger.info("SolnoRaService", "start connect to server");
    RegManagerImpl manager1 = RegManagerImpl.getInstance();
    manager1.login();
  }

  /**
   * The push service is started and connections are cleared before the process kills itself, since
   * code after killProcess cannot be counted on to run.
   */
  final void exitProcess()
  {
    if (!PushUtils.isServiceRunning(getApplicationContext(), "com.huawei.android.pushagent.SafePushChannelService"))
    {
      PushUtils.startPushService(this.appContext);
    }
    CommonUtil.disconnectAndClear(false);
    CommonUtil.finishAllActivities();
    Process.killProcess(Process.myPid());
    System.exit(0);
  }

  public final void updateNetworkState()
  {
    // "connectivity" is Context.CONNECTIVITY_SERVICE; only the active network is checked.
    ConnectivityManager localConnectivityManager = (ConnectivityManager)this.appContext.getSystemService("connectivity");
    NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
    // With no active network networkConnected becomes false.
    if (localNetworkInfo != null)
    {
      GlobalState.networkConnected = localNetworkInfo.isConnected();
      Logger.verbose("SolnoRaService", "current active network = " + GlobalState.networkConnected);
    }
    else
      GlobalState.networkConnected = false;
  }

  /**
   * Handles only RegResponse results, and of those only state 7, which the log names
   * INVALID_SERVICETOKEN; every other result is ignored.
   */
  @Override
  public void onResult(int code, RequestState result)
  {
    if ((result instanceof RegResponse))
      switch (result.getState())
      {
      default:
        break;
      case 7:
        Logger.verbose("SolnoRaService", "handleEvent INVALID_SERVICETOKEN");

        Intent intent = new Intent();
        intent.setClass(this, AccountSmsCodeLoginActivity.class);
        // A Service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("intent_from", "invalid_token");
        startActivity(intent);
        CommonUtil.finishAllActivities();
        CommonUtil.disconnectAndClear(true);

        XmppConnectionManager.getInstance().onDisconnected();

      }
  }

  public final void setActive(boolean paramBoolean)
  {
    this.active = paramBoolean;
  }

  /**
   * Null before onCreate builds the handlers and again after releaseResources clears them.
   */
  public final ConnTimeoutHandler getSolnoraHandler()
  {
    return this.solnoraHandler;
  }

  public final ReConnectHandler getReconnHandler()
  {
    return this.reconnHandler;
  }

  /**
   * The result callback is dropped and a disconnect requested first, then each worker looper is
   * quit and its static field nulled so a later get*Thread call builds a fresh thread; the solnora
   * and reconnect handlers are nulled with their threads. Last, the screen receiver, both content
   * observers and the phone listener are removed.
   */
  public final void releaseResources()
  {
    RegManagerImpl localRegManagerImpl = RegManagerImpl.getInstance();
    localRegManagerImpl.unregisterCallback(this);
    XmppConnectionManager.requestDisconnect();
    Looper localLooper;
    if (solnoraThread != null)
    {
      localLooper = solnoraThread.getLooper();
      // getLooper returns null for a thread that is not alive, so a thread that already ended is
      // just dropped.
      if (localLooper != null)
        localLooper.quit();
      solnoraThread = null;
      this.solnoraHandler = null;
    }
    if (reconnThread != null)
    {
      localLooper = reconnThread.getLooper();
      if (localLooper != null)
        localLooper.quit();
      reconnThread = null;
      this.reconnHandler = null;
    }
    if (uploadFileThread != null)
    {
      localLooper = uploadFileThread.getLooper();
      if (localLooper != null)
        localLooper.quit();
      uploadFileThread = null;
    }
    if (downloadFileThread != null)
    {
      localLooper = downloadFileThread.getLooper();
      if (localLooper != null)
        localLooper.quit();
      downloadFileThread = null;
    }
    if (sendSmsThread != null) {
      localLooper = sendSmsThread.getLooper();
      if (localLooper != null)
        localLooper.quit();
      sendSmsThread = null;
    }

    this.appContext.unregisterReceiver(this.screenReceiver);
    this.appContext.getContentResolver().unregisterContentObserver(this.contactsObserver);
    this.appContext.getContentResolver().unregisterContentObserver(this.smsObserver);
    if (this.telephonyManager != null)
      this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
    this.phoneListener = null;
  }

  public final boolean isActive()
  {
    return this.active;
  }

  /**
   * Each call starts a new plain thread, so overlapping calls run several PendingMessageTasks at
   * once.
   */
  public final void runBackgroundTask()
  {
    new Thread(new PendingMessageTask(this)).start();
  }

  @Override
  public IBinder onBind(Intent paramIntent)
  {
    // Every client gets the same ServiceBinder created in the constructor.
    return this.binder;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // getServiceState reports isStarting from here on; no later line in onCreate changes it.
    this.serviceState = LoadState.isStarting;
    Log.e("SolnoRaService", "service is onCreating");
    this.appContext = getApplicationContext();
    SolnoRaPrefs.setContext(this.appContext);
    GlobalState.context = this.appContext;

    this.smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
    // 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver is offered the
    // ordered SMS broadcast ahead of lower-priority receivers.
    this.smsFilter.setPriority(2147483647);
    this.smsReceiver = new SmsReceiver();
    registerReceiver(this.smsReceiver, this.smsFilter);
    SolnoRaPrefs.setContext(this.appContext);
    XmppConnectionManager.getInstance().setContext(this.appContext);
    // instance is published before threads and observers exist, so getInstance can return a
    // service whose setup is still running.
    instance = this;
    // These loads run before any start command is handled; command 5 later tests GlobalState.sid
    // and serviceToken.
    SolnoRaPrefs.loadUserId();
    SolnoRaPrefs.loadPublicInfo();
    SolnoRaPrefs.loadSession();
    SolnoRaPrefs.loadServiceTokens();
    // Falls back to false when the flag was never stored.
    ServerConfig.encryptionTransfer = this.appContext.getSharedPreferences("SolnoRa_Properties", 0).getBoolean("is_encryption_transfer", false);



    // Device id and phone type are read only while no device id is known; null and empty both
    // count as unknown.
    if ((GlobalState.deviceId == null) || ("".equals(GlobalState.deviceId)))
    {
    	TelephonyManager tmpTelephonyManager = (TelephonyManager)this.appContext.getSystemService("phone");
      Log.e("TelephonyManager", "getDeviceId()=" + tmpTelephonyManager.getDeviceId());
      GlobalState.deviceId = tmpTelephonyManager.getDeviceId();
      GlobalState.phoneType = tmpTelephonyManager.getPhoneType();
    }
    // ct keeps its current value when the pref is missing, and the roster version defaults to an
    // empty string.
    GlobalState.ct = this.appContext.getSharedPreferences("SolnoRa_Properties", 0).getString("solnora_ct", GlobalState.ct);
    GlobalState.rosterVersion = this.appContext.getSharedPreferences("SolnoRa_Properties", 0).getString("solnora_roster_version", "");
    // Display values are computed once, while resolution is still null.
    if (GlobalState.resolution == null)
    {
      DisplayMetrics localDisplayMetrics1 = new DisplayMetrics();
      DisplayMetrics localDisplayMetrics2 = getResources().getDisplayMetrics();
      int width = localDisplayMetrics2.widthPixels;
      int height = localDisplayMetrics2.heightPixels;
      GlobalState.screenWidth = width;
      GlobalState.screenHeight = height;
      GlobalState.density = localDisplayMetrics2.density;
      // resolution is always short side, "*", long side, whatever the orientation. Example: width
      // 800, height 480 gives "480*800", and so does width 480, height 800.
      GlobalState.resolution = new StringBuilder(String.valueOf(GlobalState.screenWidth > height ? GlobalState.screenHeight : GlobalState.screenWidth)).append("*").append(GlobalState.screenWidth > height ? GlobalState.screenWidth : GlobalState.screenHeight).toString();
      // Exact float matches pick one preset for densities 1.5, 1.0, 0.75 or 2.0; any other density
      // leaves the layout sizes unchanged.
      if (GlobalState.density == 1.5F) {
        GlobalState.tileWidth = GlobalState.hdpiTileWidth;
        GlobalState.tileHeight = GlobalState.hdpiTileHeight;
        GlobalState.cellWidth = GlobalState.hdpiCellWidth;
        GlobalState.cellHeight = GlobalState.hdpiCellHeight;
        GlobalState.boxWidth = GlobalState.hdpiBoxWidth;
        GlobalState.boxHeight = GlobalState.hdpiBoxHeight;
        GlobalState.frameWidth = GlobalState.hdpiFrameWidth;
        GlobalState.frameHeight = GlobalState.hdpiFrameHeight;
        GlobalState.panelWidth = GlobalState.hdpiPanelWidth;
        GlobalState.panelHeight = GlobalState.hdpiPanelHeight;
        GlobalState.spacing = GlobalState.hdpiSpacing;
        GlobalState.areaWidth = GlobalState.hdpiAreaWidth;
        GlobalState.areaHeight = GlobalState.hdpiAreaHeight;
      }else if (GlobalState.density == 1.0F) {
        GlobalState.tileWidth = GlobalState.mdpiTileWidth;
        GlobalState.tileHeight = GlobalState.mdpiTileHeight;
        GlobalState.cellWidth = GlobalState.mdpiCellWidth;
        GlobalState.cellHeight = GlobalState.mdpiCellHeight;
        GlobalState.boxWidth = GlobalState.mdpiBoxWidth;
        GlobalState.boxHeight = GlobalState.mdpiBoxHeight;
        GlobalState.frameWidth = GlobalState.mdpiFrameWidth;
        GlobalState.frameHeight = GlobalState.mdpiFrameHeight;
        GlobalState.panelWidth = GlobalState.mdpiPanelWidth;
        GlobalState.panelHeight = GlobalState.mdpiPanelHeight;
        GlobalState.spacing = GlobalState.mdpiSpacing;
        GlobalState.areaWidth = GlobalState.mdpiAreaWidth;
        GlobalState.areaHeight = GlobalState.mdpiAreaHeight;
      }else if (GlobalState.density == 0.75F) {
        GlobalState.tileWidth = GlobalState.ldpiTileWidth;
        GlobalState.tileHeight = GlobalState.ldpiTileHeight;
        GlobalState.cellWidth = GlobalState.ldpiCellWidth;
        GlobalState.cellHeight = GlobalState.ldpiCellHeight;
        GlobalState.boxWidth = GlobalState.ldpiBoxWidth;
        GlobalState.boxHeight = GlobalState.ldpiBoxHeight;
        GlobalState.frameWidth = GlobalState.ldpiFrameWidth;
        GlobalState.frameHeight = GlobalState.ldpiFrameHeight;
        GlobalState.panelWidth = GlobalState.ldpiPanelWidth;
        GlobalState.panelHeight = GlobalState.ldpiPanelHeight;
        GlobalState.spacing = GlobalState.ldpiSpacing;
        GlobalState.areaWidth = GlobalState.ldpiAreaWidth;
        GlobalState.areaHeight = GlobalState.ldpiAreaHeight;
      }else if (GlobalState.density == 2.0F) {
        GlobalState.tileWidth = GlobalState.xhdpiTileWidth;
        GlobalState.tileHeight = GlobalState.xhdpiTileHeight;
        GlobalState.cellWidth = GlobalState.xhdpiCellWidth;
        GlobalState.cellHeight = GlobalState.xhdpiCellHeight;
        GlobalState.boxWidth = GlobalState.xhdpiBoxWidth;
        GlobalState.boxHeight = GlobalState.xhdpiBoxHeight;
        GlobalState.frameWidth = GlobalState.xhdpiFrameWidth;
        GlobalState.frameHeight = GlobalState.xhdpiFrameHeight;
        GlobalState.panelWidth = GlobalState.xhdpiPanelWidth;
        GlobalState.panelHeight = GlobalState.xhdpiPanelHeight;
        GlobalState.spacing = GlobalState.xhdpiSpacing;
        GlobalState.areaWidth = GlobalState.xhdpiAreaWidth;
        GlobalState.areaHeight = GlobalState.xhdpiAreaHeight;
      }

    }
    Bootstrap.initialize(this.appContext);
    SmsEngine.initialize(this.appContext);
    updateNetworkState();
    Uri uri = Uri.parse(GlobalState.conversationsUri);
    this.smsObserver = new SmsObserver(this, new Handler());
    // notifyForDescendants true also reports changes under child URIs of the conversations URI.
    this.appContext.getContentResolver().registerContentObserver(uri, true, this.smsObserver);
    Uri localUri3 = ContactsContract.Contacts.CONTENT_URI;
    this.contactsObserver = new ChatObserver(this, new Handler());
    this.appContext.getContentResolver().registerContentObserver(localUri3, true, this.contactsObserver);
    this.phoneListener = new ServiceStateListener(this);
    this.telephonyManager = ((TelephonyManager)getSystemService("phone"));
    // Only service-state changes are delivered to phoneListener.
    this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);

    this.screenReceiver = new ScreenReceiver(this);
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("android.intent.action.SCREEN_ON");
    localIntentFilter.addAction("android.intent.action.SCREEN_OFF");
    localIntentFilter.addAction("android.intent.action.USER_PRESENT");
    // Registered on the application context, the same context releaseResources unregisters it
    // from.
    this.appContext.registerReceiver(this.screenReceiver, localIntentFilter);

    // Each thread must be running before its looper is taken; HandlerThread.getLooper waits until
    // the looper exists.
    startSolnoraThread();
    startUploadFileThread();
    startDownloadFileThread();
    this.solnoraHandler = new ConnTimeoutHandler(solnoraThread.getLooper());
    // A new reconnect thread is created on every onCreate instead of through a lazy start method.
    this.reconnThread = new HandlerThread("ReconnThread");
    this.reconnThread.start();
    this.reconnHandler = new ReConnectHandler(this.reconnThread.getLooper());

    //发送短信的线程
    sendSmsThread = new HandlerThread("sendSmsHandlerThread");
    sendSmsThread.start();

    // The interface managers post to the threads started above; their requests are taken from here on.
    GlobalState.serviceReady = true;
    // Messages left sending (1) by an earlier run fail before onStartCommand can log in, so none
    // that the login's PendingMessageTask marks 1 fails with them.
    ChatManager.getInstance(this.appContext).setMessagesReadState(1);
    ChatManager.getInstance(this.appContext).setMessagesReadState(0);
    // DataLoadTask runs on its own thread so onCreate returns without waiting for it.
    new Thread(new DataLoadTask(this)).start();

    Logger.debug("SolnoRaService", "solnoraService onCreate.");
    // Registering last means login results reported before this line never reach onResult.
    RegManagerImpl localRegManagerImpl = RegManagerImpl.getInstance();
    localRegManagerImpl.registerCallback(this);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Logger.debug("SolnoRaService", "onDestroy");
    // releaseResources must run before exitProcess, which kills this process.
    releaseResources();
    exitProcess();
    instance = null;
  }

  @Override
  public void onRebind(Intent paramIntent)
  {
    super.onRebind(paramIntent);
  }

  @Override
  public void onStart(Intent paramIntent, int paramInt)
  {
    // Refreshes only the prefs Context; the start commands are handled in onStartCommand.
    super.onStart(paramIntent, paramInt);
    SolnoRaPrefs.setContext(this.appContext);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The base onStartCommand calls onStart, so onStart's work runs first on every start.
    super.onStartCommand(intent, flags, startId);
    SolnoRaPrefs.setContext(this.appContext);
    // A sticky restart delivers a null Intent, and an action-less one carries no command; both
    // skip straight to START_STICKY.
    if ((intent != null) && (intent.getAction() != null))
    {
      int action;
      try
      {
        // The action string carries a numeric command. A non-numeric action is ignored and
        // START_STICKY is returned.
        action = Integer.parseInt(intent.getAction());
      }
      catch (NumberFormatException localNumberFormatException)
      {
        return START_STICKY;
      }
      switch (action)
      {
      // Commands 3, 1 and 2 set active and connect; when the screen is off a pending scheduled
      // disconnect is cancelled and a fresh one scheduled. Command 3 also stores the deviceToken
      // extra, which is null when absent.
      case 3:
        GlobalState.deviceToken = intent.getStringExtra("deviceToken");
        active = true;
        connectToServer();
        if (screenState != ScreenState.Screen_Off) break;
        XmppConnectionManager.cancelScheduledDisconnect();
        XmppConnectionManager.scheduleDisconnect();
        break;
      case 1:
        active = true;
        connectToServer();
        if (screenState != ScreenState.Screen_Off) break;
        XmppConnectionManager.cancelScheduledDisconnect();
        XmppConnectionManager.scheduleDisconnect();
        break;
      // Command 0 only clears active; it does not disconnect.
      case 0:
        this.active = false;
        break;
      // Command 5 marks active and connects when sid or service token is non-empty; with both
      // empty it connects only if already active. Example: both empty and active false does
      // nothing.
      case 5:
        String value1 = GlobalState.sid,value2 = GlobalState.serviceToken;
        if (!TextUtils.isEmpty(value1) || !TextUtils.isEmpty(value2)){
          this.active = true;
          connectToServer();
        }else if (this.active){
        	connectToServer();
        }
        break;
      case 2:
        this.active = true;
        connectToServer();
        if (screenState != ScreenState.Screen_Off) break;
        XmppConnectionManager.cancelScheduledDisconnect();
        XmppConnectionManager.scheduleDisconnect();
        break;
      // Command 6 starts the up-SMS registration with an UpSmsRegCallback bound to this service.
      case 6:
        UpSmsRegisterManager manager = UpSmsRegisterManager.getInstance(this.appContext);
        UpSmsRegCallback cb = new UpSmsRegCallback(this);
        // Callback registration happens before execute so the result is not missed; the
        // listeners the screens added (the home screen's register prompt) are kept.
        manager.registerCallback(false, cb);
        manager.execute2();
        break;
      // Command 4 acts on the toClose extra; a missing, null or empty value does nothing, as does
      // any value other than "0" or "1".
      case 4:
        if (intent != null)
        {
          Bundle extras = intent.getExtras();
          if ((extras != null) && (extras.containsKey("toClose")))
          {
            String  value = extras.getString("toClose");
            if (TextUtils.isEmpty(value))
              break;
            // "0" cancels any pending reboot task and, with the screen off, schedules a disconnect
            // unless one is already pending.
            if ("0".equals(value))
            {
              if (this.rebootTask != null)
              {
                Logger.verbose("SolnoRaService", "cancel 5 mins for listening");
                this.rebootTask.cancel();
                this.rebootTimer.purge();
                // The Timer is cancelled and dropped too; a cancelled Timer cannot schedule again,
                // so the next "1" builds a new one.
                this.rebootTimer.cancel();
                this.rebootTask = null;
                this.rebootTimer = null;
              }
              if (screenState == ScreenState.Screen_Off)
              {
                Logger.debug("SolnoRaService", "screen off state, but client is in FG ground");
                if (!XmppConnectionManager.hasScheduledDisconnect())
                  XmppConnectionManager.scheduleDisconnect();
              }
            }
            else if (("1".equals(value)) && (GlobalState.activityStates != null) && (!GlobalState.activityStates.containsValue("0")))
            {
              // Reached for "1" only with a non-null activityStates map holding no "0", the same
              // test getClientState uses for background.
              if (this.rebootTimer == null)
                this.rebootTimer = new Timer();
              // A TimerTask cannot be scheduled twice, so a pending task is cancelled and replaced
              // while the Timer is kept.
              if (this.rebootTask != null)
              {
                Logger.verbose("SolnoRaService", "cancel 5 mins to reboot service");
                this.rebootTask.cancel();
                this.rebootTimer.purge();
                this.rebootTask = null;
              }
              if (this.rebootTask == null)
                  this.rebootTask = new PollTimerTask(this);
              // purge drops cancelled tasks from the Timer's queue.
              this.rebootTimer.purge();
              Logger.verbose("SolnoRaService", "start 5 mins to reboot service!");
              // The delay is in milliseconds and the task runs on the Timer's own thread.
              this.rebootTimer.schedule(this.rebootTask, GlobalState.rebootDelay);
            }
          }
        }
        break;
      }
    }
    // The system recreates the service after it is killed.
    return START_STICKY;
  }

  @Override
  public boolean onUnbind(Intent paramIntent)
  {
    return super.onUnbind(paramIntent);
  }
}
