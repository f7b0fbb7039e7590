/*
 * Runs a background push channel: it keeps one SSL connection to a push server, registers the
 * device as a terminal, relays pushed messages to apps by broadcast and answers each with an
 * acknowledgement. The server address comes from saved settings or, failing that, from a TRS
 * query, and failures are retried through broadcast alarms with growing delays. Work moves between
 * the caller's thread, helper threads (connect, TRS query, first connect, startup) and handler
 * messages, which come back through the static response and timeout methods. Mutable fields such
 * as serviceStatus, sslClient, serverIp, connectCount and the static error and state codes are
 * shared by all of these without locking.
 */
package com.solnora.push.pushagent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class SafePushChannelService extends Service {
    /**
     * Last failure reason for the whole process; the values set here are 0, 1 and 2 to 6 for the
     * TRS backoff steps, 10 to 12 for connect retries and 13 for a certificate error, and -1 until
     * one of these is set.
     */
    public static int lastErrorCode;
    private static int defaultState;
    public static int trsQueryState;
    /**
     * Which branch last scheduled the TRS requery alarm: 9 when reset to the default cycle at
     * create, 8 when the saved cycle resumes, 7 after a TRS answer sets a new cycle.
     */
    public static int trsRequeryStep;
    public static int pendingQueryType;
    /**
     * Set outside the code shown; when true, cancelAlarms keeps the TRS reconnect alarm, and
     * requeryTrs and reconnectTrs clear the flag and take their time-change paths.
     */
    public static boolean timeChanged;
    SSLConnectionClient sslClient;
    String deviceId;
    Context context;
    HeartBeatManager heartBeat;
    /**
     * Connection status shared by all threads: 1 while a send or connect is in progress, 0 once a
     * response arrives, 2 after a failed connect or while a TRS query runs.
     */
    ConnectionState serviceStatus;
    DeviceTokenManager tokenRegistry;
    Handler workHandler;
    /**
     * Last packet handed to sendPacket, kept even when the send fails, so responses and timeouts
     * can be matched against its type.
     */
    PushMessage currentPacket;
    String serverIp;
    int serverPort;
    /**
     * Holds PushMessage commands; the head is the one awaiting a server answer and its text field
     * carries the package name used for token register responses.
     */
    Queue cmdPacketQueue;
    /**
     * TRS retry delay in milliseconds; starts at 2100000 (35 minutes) and is doubled by
     * handleTrsQueryFailure up to 33600000.
     */
    long trsRetryInterval;
    boolean firstLaunch;
    boolean reconnected;
    boolean firstConnected;
    boolean connectedToPushServer;
    /**
     * When false, cancelAlarms leaves the heart beat alarm running; reconnectTrs clears it for the
     * length of its TRS query.
     */
    boolean heartBeatAlarmEnabled;
    private Thread receiveThread;
    /**
     * Stays true until firstConnectOnCreate has started a connection, so the first onStartCommand
     * does not connect a second time.
     */
    boolean onCreateFlag;
    PushSettingsStore settingsPrefs;
    private ReceiveLoop receiveRunnable;
    private BroadcastReceiver alarmReceiver;
    private BroadcastReceiver packageReceiver;
    private TrsRequeryStore persistentStore;

    public SafePushChannelService() {
        // The address can be overridden by a system property; port 5223 is fixed here and both are
        // replaced by saved settings or a TRS answer before most connects.
        this.serverIp = System.getProperty("solnora.push.ip", "203.0.113.10");
        this.serverPort = 5223;
        this.cmdPacketQueue = new LinkedList();
        this.trsRetryInterval = 2100000L;
        this.firstLaunch = true;
        this.reconnected = false;
        this.firstConnected = false;
        this.connectedToPushServer = false;
        this.heartBeatAlarmEnabled = true;
        this.receiveThread = null;
        this.onCreateFlag = true;
        this.settingsPrefs = null;
        // Receivers and the receive loop are built with this service, so they can call back into
        // its package-private methods.
        this.receiveRunnable = new ReceiveLoop(this);
        this.alarmReceiver = new PushServiceReceiver(this);
        this.packageReceiver = new PackageReceiver(this);
    }

    /**
     * Clears pending broadcast alarms before a new connect or retry schedule is set, so an old
     * alarm cannot start a second attempt. The heart beat alarm is cancelled only while
     * heartBeatAlarmEnabled is true, and the TRS reconnect alarm only when the time has not
     * changed.
     */
    final void cancelAlarms() {
        if(this.heartBeatAlarmEnabled) {
            PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.ALARM_ACTION");
        } else {
            Log.i("SafePushChannelService", "if the current ip is ok,when TRS query fail,not cancel the heart beat alarm.");
        }

        if(!timeChanged) {
            timeChanged = false;
            Log.i("SafePushChannelService", "cancel some alarm not by time changed");
            PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT");
        } else {
            Log.i("SafePushChannelService", "if time changed,not cancel some alarm.");
        }

        // The reconnect, first-connect and timeout alarms are always cancelled, whatever the
        // flags.
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_RECONNECT");
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_FIRSTCONNECT ");
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TIMEOUT");
    }

    /**
     * Sends one packet and starts the response timeout; returns true only when a client exists and
     * sendBytes did not throw. A false result still leaves status at 1, the timeout alarm armed
     * and currentPacket replaced.
     */
    final boolean sendPacket(int type, byte[] data) {
        this.serviceStatus.status = 1;
        this.serviceStatus.lastActiveTime = System.currentTimeMillis();
        // Arms the timeout for 60000 ms (one minute); responseReceivedPacket resets the status
        // when an answer arrives first.
        PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TIMEOUT", System.currentTimeMillis(), 60000L);
        this.currentPacket = new PushMessage(type, data);

        try {
            if(this.sslClient != null) {
                this.sslClient.sendBytes(data);
                Log.i("SafePushChannelService", "send message:" + ByteUtils.toHexString(data));
                return true;
            }
        } catch (Exception ex) {
            Log.e("SafePushChannelService", "send message error: " + ex);
        }

        return false;
    }

    /**
     * Posts the last sent packet again as message code 5: heart beat packets (type 101) go to the
     * heart beat handler, all other types to the work handler. Nothing happens when no packet has
     * been sent yet.
     */
    final void sendPendingMessage() {
        if(this.currentPacket != null) {
            Message heartMsg;
            if(this.currentPacket.type == 101) {
                // If the heart beat manager is not built yet, a type 101 packet is dropped rather
                // than sent to the work handler.
                if(this.heartBeat != null) {
                    heartMsg = this.heartBeat.handler.obtainMessage();
                    heartMsg.what = 5;
                    heartMsg.arg1 = this.currentPacket.type;
                    heartMsg.obj = this.currentPacket.data;
                    this.heartBeat.handler.sendMessage(heartMsg);
                }
            } else {
                heartMsg = this.workHandler.obtainMessage();
                heartMsg.what = 5;
                heartMsg.arg1 = this.currentPacket.type;
                heartMsg.obj = this.currentPacket.data;
                this.workHandler.sendMessage(heartMsg);
            }

        }
    }

    /**
     * Tells one app its device token by a broadcast limited to that package; the token is sent as
     * bytes in the platform default charset. A null package or token sends nothing.
     */
    public static void sendRegistrationIntent(Context context, String app, String token) {
        if(app != null && token != null) {
            Intent appIntent = new Intent("com.huawei.android.push.intent.REGISTRATION");
            appIntent.setPackage(app);
            appIntent.putExtra("device_token", token.getBytes());
            // FLAG_INCLUDE_STOPPED_PACKAGES, added in API 12, lets the broadcast
            // reach apps that are in the stopped state.
            if(Build.VERSION.SDK_INT >= 12) {
                appIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            Log.i("SafePushChannelService", "send broadcast:" + appIntent.getAction());
            context.sendBroadcast(appIntent);
        }
    }

    /**
     * Runs on the first connect thread at create time and connects only when a saved return flag
     * is true and the push status reads "1". With the flag true but push off, the service stops
     * itself; with no flag or a false flag it does nothing and leaves the work to onStartCommand.
     */
    static void firstConnectOnCreate(SafePushChannelService service, Context context) {
        service.settingsPrefs = new PushSettingsStore(context);
        Log.i("SafePushChannelService", "new PushSettingsPerferences");
        // The return flag is written by saveReturnFlag, so this key exists only after an earlier
        // onStartCommand ran.
        if(service.settingsPrefs.contains("return_value")) {
            boolean returnFlag = service.settingsPrefs.getBoolean("return_value");
            Log.i("SafePushChannelService", "returnFlag=" + returnFlag);
            if(returnFlag) {
                String pushStatus = PushUtils.readPushStatus(PushUtils.PUSH_STATUS_URI, context);
                if(!TextUtils.isEmpty(pushStatus) && "1".equals(pushStatus)) {
                    int netType = PushUtils.getConnectedNetworkType(context);
                    service.serviceStatus.netType = netType;
                    // Loads the saved server first; if none is saved, connectToPushServer finds a
                    // null IP and starts a TRS query instead.
                    service.loadServerInfoFromXml();
                    if(service.heartBeat == null) {
                        service.heartBeat = new HeartBeatManager(service, context);
                    }

                    Log.i("SafePushChannelService", "connect to server onCreate.");
                    service.connectToPushServer(true, 1);
                    // Marks the create-time connect as done so connectOnStart will not repeat it.
                    service.onCreateFlag = false;
                } else {
                    service.stopSelf();
                    Log.i("SafePushChannelService", "onCreate,stopSelf().");
                }
            }
        }
    }

    /**
     * Handles a start request: pushOn is true only when the intent carries the extra action equal
     * to "push_on". The first start connects unless onCreate already did; later starts refresh
     * heart beat state on a network change and reconnect if the link is down.
     */
    static void connectOnStart(SafePushChannelService service, Context context, Intent intent) {
        boolean pushOn;
        if(intent != null && intent.hasExtra("action")) {
            if("push_on".equals(intent.getStringExtra("action"))) {
                pushOn = true;
            } else {
                pushOn = false;
            }
        } else {
            pushOn = false;
        }

        int netType = PushUtils.getConnectedNetworkType(context);
        Log.i("SafePushChannelService", "mFirstLaunch = " + service.firstLaunch + ",newType=" + netType);
        if(service.firstLaunch) {
            // onCreateFlag is still true here when firstConnectOnCreate did not connect, so this
            // start does the first connect with connection type 1.
            if(service.onCreateFlag) {
                Log.i("SafePushChannelService", "startCommand,mOnCreateFlag=" + service.onCreateFlag);
                service.serviceStatus.netType = netType;
                service.loadServerInfoFromXml();
                if(service.heartBeat == null) {
                    service.heartBeat = new HeartBeatManager(service, context);
                }

                service.connectToPushServer(pushOn, 1);
            }

            service.firstLaunch = false;
        } else {
            Log.i("SafePushChannelService", "mServiceStatus.mNetType=" + service.serviceStatus.netType);
            // -1 stands for no network type, so a change counts only when both the old and the new
            // type are known and differ, e.g. 1 then 0.
            if(-1 != service.serviceStatus.netType && -1 != netType && service.serviceStatus.netType != netType) {
                service.serviceStatus.netType = netType;
                if(service.heartBeat != null) {
                    Log.i("SafePushChannelService", "startCommand,initHeartBeatStatus");
                    service.heartBeat.restoreStatus(context);
                } else {
                    service.heartBeat = new HeartBeatManager(service, context);
                }
            }

            Log.i("SafePushChannelService", "SafePushChannelService onStart,check connection.");
            // A missing or closed client means the link is down; a reconnect of type 2 is started
            // only when a server address is known, otherwise nothing is done here.
            if(service.sslClient == null || service.sslClient.closed) {
                Log.i("SafePushChannelService", "if mSSLCilent is null,then reconnecting.");
                if(service.serverIp != null && service.serverPort != 0) {
                    service.connectToPushServer(pushOn, 2);
                }
            }
        }

        // Saved after every start so firstConnectOnCreate can decide what to do the next time the
        // service is created.
        service.saveReturnFlag();
    }

    /**
     * Handles one answer from the server by its type in arg1, then marks the channel idle, re-arms
     * the heart beat alarm and sends the next queued command. The handling types are 102 (push
     * message), 103 (terminal register), 104 (token register) and 105 (token unregister).
     */
    static void responseReceivedPacket(SafePushChannelService service, Message message) {
        Log.i("SafePushChannelService", "responseReceivedPacket,start to deal with message packet received,msg.arg1=" + message.arg1);
        switch(message.arg1) {
            case 102: {
                Log.i("SafePushChannelService", "responseReceivedPacket,deal with push message.");
                if(service.tokenRegistry != null) {
                    Bundle bundle = (Bundle) message.obj;
                    byte[] token = bundle.getByteArray("device_token");
                    byte[] pushMessage = bundle.getByteArray("push_message");
                    // The device token is mapped to the package it was issued for; an unknown
                    // token gives a null package.
                    String pkgName = (String) service.tokenRegistry.tokenPackageMap.get(new String(token));
                    Log.i("SafePushChannelService", "token:" + new String(token) + ", pkgname:" + pkgName);
                    // acknowledgement: header byte, 8-byte message id, result code
                    byte[] ack = new byte[10];
                    // Example: a message ID of 8 bytes fills ack[1..8]; with a known package
                    // ack[9] is 0, with an unknown one 2. A null msgID leaves those bytes zero,
                    // and only the first 8 bytes of a longer ID are copied.
                    ack[0] = -95;
                    byte[] msgId = bundle.getByteArray("msgID");
                    if(msgId != null) {
                        System.arraycopy(msgId, 0, ack, 1, 8);
                    }

                    if(pkgName != null) {
                        ack[9] = 0;
                    } else {
                        ack[9] = 2;
                    }

                    // The acknowledgement is sent whether or not the message can be delivered, so
                    // the server learns the result in both cases.
                    service.sendResponse(ack);
                    Intent intent = new Intent("com.huawei.android.push.intent.RECEIVE");
                    if(pkgName != null) {
                        intent.setPackage(pkgName);
                        intent.putExtra("msg_data", pushMessage);
                        intent.putExtra("device_token", token);
                        // Lets the broadcast reach a stopped app, as in sendRegistrationIntent.
                        if(Build.VERSION.SDK_INT >= 12) {
                            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        }

                        service.context.sendBroadcast(intent);
                        Log.i("SafePushChannelService", "send broadcast:" + intent.getAction());
                        break;
                    }

                    Log.d("SafePushChannelService", "responsePushMessage, pkgname == null, return");
                }
                break;
            }
            case 103: {
                Log.i("SafePushChannelService", "responseReceivedPacket,deal with message of terminal registe .");
                // The result is used only while the last sent packet is the terminal register; a
                // 103 answer after another send is ignored.
                if(service.currentPacket != null && service.currentPacket.type == 103) {
                    // A result of 0 means success and starts the heart beat; any other value
                    // schedules a TRS requery in 86400000 ms (one day).
                    if(((Integer) message.obj).intValue() == 0) {
                        Log.i("SafePushChannelService", "terminal registe success.");
                        if(service.heartBeat != null) {
                            service.heartBeat.sendHeartBeat(null);
                        }
                        break;
                    }

                    Log.i("SafePushChannelService", "send terminal register failed. update TRS in 1440minutes later");
                    PushUtils.setBroadcastAlarm(service.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT", System.currentTimeMillis(), 86400000L);
                    lastErrorCode = 0;
                }
                break;
            }
            case 104: {
                Log.i("SafePushChannelService", "responseReceivedPacket,deal with message of deviceToken registe");
                if(service.tokenRegistry != null && service.cmdPacketQueue != null && !service.cmdPacketQueue.isEmpty()) {
                    // The register answer belongs to the queue head, whose text field names the
                    // requesting package.
                    String pkgName = ((PushMessage) service.cmdPacketQueue.peek()).text;
                    Log.i("SafePushChannelService", "pkgname=" + pkgName);
                    DeviceTokenManager.responseRegister(service.tokenRegistry, message.obj, pkgName);
                }
                break;
            }
            case 105: {
                Log.i("SafePushChannelService", "responseReceivedPacket,deal with message of deviceToken unregiste");
                if(service.tokenRegistry != null) {
                    Log.i("SafePushChannelService", "response unregiste deviceToken,msg.obj=" + message.obj);
                    DeviceTokenManager.responseUnregister(service.tokenRegistry, message.obj);
                }
                break;
            }
            default: {
                Log.i("SafePushChannelService", "responseReceivedPacket,unkown message.");
                break;
            }
        }

        if(service.heartBeat != null) {
            // Each answer re-arms the repeating heart beat alarm from now, using the current heart
            // beat interval.
            PushUtils.setRepeatingAlarm(service.context, System.currentTimeMillis(), service.heartBeat.getHeartBeat());
        }

        // An answer clears the timeout count and returns the status to 0, which reconnectIfIdle
        // and sendHeartBeatIfDue test for.
        if(service.serviceStatus != null) {
            service.serviceStatus.timeoutCount = 0;
            service.serviceStatus.lastActiveTime = System.currentTimeMillis();
            service.serviceStatus.status = 0;
        }

        Log.i("SafePushChannelService", "deal with received packet complete: " + message.obj);
        int msgType = message.arg1;
        Log.i("SafePushChannelService", "sendNextPacket,msg_type=" + msgType);
        // A terminal register answer (103) never touches the queue; the heart beat started above
        // handles what follows.
        if(service.cmdPacketQueue != null && 103 != msgType) {
            // Only register and unregister answers remove the head, since only those commands come
            // from the queue; for other types the head stays and is sent again below.
            if(104 == msgType || 105 == msgType) {
                Log.i("SafePushChannelService", "pop a cmd from mCmdPacketQueue and send to push server,msg_type=" + msgType);
                Log.i("SafePushChannelService", "mCmdPacketQueue.size()1=" + service.cmdPacketQueue.size());
                service.cmdPacketQueue.poll();
            }

            // Sends one queued command at a time, so the next one goes out only after the previous
            // answer.
            if(!service.cmdPacketQueue.isEmpty()) {
                Log.i("SafePushChannelService", "mCmdPacketQueue.size()2=" + service.cmdPacketQueue.size());
                PushMessage cmd = (PushMessage) service.cmdPacketQueue.peek();
                if(cmd != null) {
                    Log.i("SafePushChannelService", "send Message in mCmdPacketQueue to push server,cmd.type=" + cmd.type + ",cmd.pkgname=" + cmd.text);
                    service.sendPacket(cmd.type, cmd.data);
                }
            }
        }
    }

    /**
     * Dispatches a timeout for the pending packet type in arg1: a terminal register timeout falls
     * through to a heart beat, token timeouts go to the token manager, other types are ignored.
     */
    static void handlePendingMessage(SafePushChannelService service, Message message) {
        switch(message.arg1) {
            case 103:
                if(service.heartBeat != null) {
                    service.heartBeat.sendHeartBeat(null);
                }
                break;
            case 104:
                if(service.tokenRegistry != null) {
                    DeviceTokenManager.handleRegisterTimeout(service.tokenRegistry, message.obj);
                }
                break;
            case 105:
                if(service.tokenRegistry != null) {
                    DeviceTokenManager.handleUnregisterTimeout(service.tokenRegistry, message.obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Retries the first connect with the saved server, but only while the push status reads "1".
     */
    static void firstConnectWithSavedServer(SafePushChannelService service) {
        String pushStatus = PushUtils.readPushStatus(PushUtils.PUSH_STATUS_URI, service.context);
        if(!TextUtils.isEmpty(pushStatus) && "1".equals(pushStatus)) {
            service.loadServerInfoFromXml();
            service.firstConnect2(service.context);
        }
    }

    static void handleTrsQueryResult(SafePushChannelService service, Message message) {
        ContentValues trsServer = (ContentValues) message.obj;
        if(trsServer != null && PushUtils.isValidIp(trsServer.getAsString("ip")) && !"0.0.0.0".equals(trsServer.getAsString("ip"))) {
            service.updateServerFromTrs(service.context, trsServer);
            Log.i("SafePushChannelService", "mServerIp=" + service.serverIp);
            service.connectToPushServer(message.arg1 == 1, 1);
        } else {
            service.handleTrsQueryFailure();
        }
    }

    /**
     * Reconnects only when no send or connect is in progress (status other than 1). A failed
     * reconnect sets status 0 so the next alarm can try again.
     */
    static void reconnectIfIdle(SafePushChannelService service) {
        if(service.serviceStatus != null) {
            if(service.serviceStatus.status != 1) {
                service.serviceStatus.timeoutCount = 0;
                if(!service.reconnectToPushServer(service.context)) {
                    Log.i("SafePushChannelService", "reconnect failed.");
                    service.serviceStatus.status = 0;
                } else {
                    Log.i("SafePushChannelService", "reconnect ok.");
                }
            } else {
                Log.i("SafePushChannelService", "the current status is not idle, discard reconnect.");
            }
        }
    }

    /**
     * Runs a scheduled TRS requery and, when it returns a server, reconnects with fresh counters.
     * pendingQueryType is cleared on every path.
     */
    static void requeryTrs(SafePushChannelService service) {
        if(timeChanged) {
            timeChanged = false;
            // After a time change with no known server, error code 1 records that a first TRS
            // query is needed.
            if(service.serverIp == null || service.serverPort == 0) {
                Log.i("SafePushChannelService", "when time changes,if the ip and port is null ,then first query TRS.");
                lastErrorCode = 1;
                pendingQueryType = -1;
            }
        }

        if(service.queryServerInfo(service.context)) {
            pendingQueryType = -1;
            if(service.serviceStatus == null) {
                return;
            }

            service.serviceStatus.timeoutCount = 0;
            service.serviceStatus.connectCount = 0;
            if(service.reconnectToPushServer(service.context)) {
                Log.i("SafePushChannelService", "connect to TRS server and update the push server success.");
            }
        }

        pendingQueryType = -1;
    }

    /**
     * Runs the TRS reconnect alarm: queries TRS and reconnects to the new server, or on failure
     * falls back to the old one. The address and port are saved first so they can be put back when
     * a connection already exists.
     */
    static void reconnectTrs(SafePushChannelService service) {
        String savedIp = service.serverIp;
        int savedPort = service.serverPort;
        // On a time change this runs only while no push server connection has been made; an
        // existing connection is kept as it is.
        if(timeChanged) {
            timeChanged = false;
            if(service.connectedToPushServer) {
                Log.i("SafePushChannelService", "pushAgent already connects to push server success!");
                service.serverIp = savedIp;
                service.serverPort = savedPort;
                return;
            }

            Log.i("SafePushChannelService", "time change,if pushAgent has not connect to push server,then query TRS immediately.");
        }

        // While the query runs, cancelAlarms (reached through handleTrsQueryFailure) must keep the
        // heart beat alarm.
        service.heartBeatAlarmEnabled = false;
        PushUtils.cancelBroadcastAlarm(service.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT");
        // Resetting to the base interval makes a failed query cancel alarms and start its backoff
        // from step one; the failure branch below then cancels that alarm again.
        service.trsRetryInterval = 2100000L;
        if(service.queryServerInfo(service.context)) {
            trsQueryState = -1;
            service.heartBeatAlarmEnabled = true;
            service.serviceStatus.connectCount = 0;
            Log.i("SafePushChannelService", "connect to TRS server and update the push server success.");
            if(!service.reconnectToPushServer(service.context)) {
                Log.i("SafePushChannelService", "connect to new push server failed.");
            }
        } else {
            trsQueryState = -1;
            service.heartBeatAlarmEnabled = true;
            PushUtils.cancelBroadcastAlarm(service.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT");
            Log.i("SafePushChannelService", "cancel the TRS reconnect alarm and reset the trsReconnectTime.");
            service.trsRetryInterval = 2100000L;
            // The old server is kept when already connected; otherwise the fallback is a first
            // connect if none has succeeded, or a reconnect if the last reconnect did not succeed.
            if(service.connectedToPushServer) {
                Log.i("SafePushChannelService", "pushAgent already connects to push server success!");
                service.serverIp = savedIp;
                service.serverPort = savedPort;
            } else if(!service.firstConnected) {
                service.serviceStatus.connectCount = 0;
                if(!service.firstConnect2(service.context)) {
                    Log.i("SafePushChannelService", "first connect to old push server failed.");
                }
            } else if(!service.reconnected) {
                service.serviceStatus.connectCount = 0;
                if(!service.reconnectToPushServer(service.context)) {
                    Log.i("SafePushChannelService", "connect to old push server failed.");
                }
            }
        }
    }

    /**
     * Called when a first connect succeeds elsewhere; it records the success and sends the
     * terminal register packet.
     */
    static void responseFirstConnectSuccess(SafePushChannelService service) {
        Log.i("SafePushChannelService", "responseFirstConnectSuccess.");
        service.firstConnected = true;
        service.registerTerminal();
    }

    /**
     * Sends a heart beat only when at least half the heart beat interval has passed since the last
     * activity. Example: with curHeartBeat 300000 ms and the last activity 100 s ago, 100000 <
     * 150000 so nothing is sent; at 160 s it is sent if the status is idle (0).
     */
    final void sendHeartBeatIfDue() {
        if(this.serviceStatus != null && this.heartBeat != null) {
            long now = System.currentTimeMillis();
            if(now - this.serviceStatus.lastActiveTime < this.heartBeat.curHeartBeat / 2L) {
                Log.i("SafePushChannelService", "no need to send heart beat in " + (now - this.serviceStatus.lastActiveTime) / 1000L + " seconds");
            } else {
                Log.i("SafePushChannelService", "mCurrHeartBeat=" + this.heartBeat.curHeartBeat);
                if(this.serviceStatus.status == 0) {
                    Log.i("SafePushChannelService", "send broadcast by alarm manager.");
                    (new Thread(new SendHeartBeatRunnable(this, this.heartBeat, "com.huawei.ALARM_ACTION"))).start();
                }

            }
        } else {
            Log.i("SafePushChannelService", "mHeartBeat == null, or mServiceStatus == null.");
        }
    }

    /**
     * Sends an acknowledgement without arming the timeout alarm or replacing currentPacket, so the
     * pending command is still the one waiting for an answer. It returns false only when sendBytes
     * throws; with no client it returns true without sending.
     */
    private boolean sendResponse(byte[] packet) {
        boolean result = true;
        this.serviceStatus.status = 1;
        this.serviceStatus.lastActiveTime = System.currentTimeMillis();

        try {
            if(this.sslClient != null) {
                this.sslClient.sendBytes(packet);
            }

            Log.i("SafePushChannelService", "response message:" + ByteUtils.toHexString(packet));
        } catch (Exception ex) {
            Log.e("SafePushChannelService", "response message error: " + ex);
            result = false;
        }

        return result;
    }

    public IBinder onBind(Intent parambIntent) {
        return null;
    }

    /**
     * Starts the receive thread first and waits for the work handler, then sets up state,
     * receivers and the TRS requery schedule, and ends by starting the first connect on its own
     * thread.
     */
    public void onCreate() {
        super.onCreate();
        Log.i("SafePushChannelService", "SafePushChannelService onCreate.");
        this.receiveThread = new Thread(this.receiveRunnable, "ReceivMsgThread");
        this.receiveThread.start();
        this.waitForHandler();
        // The context must be set before cancelAlarms and the other alarm calls below, which all
        // use it.
        this.context = this.getApplicationContext();
        this.cancelAlarms();
        this.deviceId = PushUtils.getDeviceId16(this);
        this.serviceStatus = new ConnectionState();
        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.huawei.intent.action.GOOGLE_HEARTBEAT");
        alarmFilter.addAction("com.huawei.intent.action.NETWORKPACKAGE_HEARTBEAT");
        alarmFilter.addAction("com.huawei.ALARM_ACTION");
        alarmFilter.addAction("com.huawei.intent.action.ALARM_TIMEOUT");
        alarmFilter.addAction("com.huawei.intent.action.ALARM_TRS_REQUERY");
        alarmFilter.addAction("com.huawei.intent.action.ALARM_FIRSTCONNECT ");
        alarmFilter.addAction("com.huawei.intent.action.ALARM_RECONNECT");
        alarmFilter.addAction("com.huawei.intent.action.ALARM_TRS_RECONNECT");
        alarmFilter.addAction("com.huawei.android.push.intent.REGISTER");
        alarmFilter.addAction("com.huawei.android.push.intent.UNREGISTER");
        alarmFilter.addAction("android.intent.action.TIME_SET");
        alarmFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        // One receiver gets all alarm, register and clock-change broadcasts; the package receiver
        // below needs the "package" data scheme to match package added and removed intents.
        this.registerReceiver(this.alarmReceiver, alarmFilter);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addDataScheme("package");
        this.registerReceiver(this.packageReceiver, packageFilter);
        Log.i("SafePushChannelService", "pushVersion=" + TrsClient.getVersionCode(this.context));
        this.persistentStore = new TrsRequeryStore(this.context);
        // Resumes the TRS requery schedule saved before a restart; with no saved values no requery
        // alarm is set here.
        if(this.persistentStore.contains("current_time") && this.persistentStore.contains("trs_requery_cycle")) {
            Long lastRequeryTime = this.persistentStore.getLong("current_time");
            Long requeryCycle = this.persistentStore.getLong("trs_requery_cycle");
            Long nowTime = Long.valueOf(System.currentTimeMillis());
            Long timeSpan = nowTime.longValue() - lastRequeryTime.longValue();
            Long requeryDelay = Long.valueOf(0L);
            // A span of zero or less (clock moved back) or one at least the saved cycle restarts
            // the schedule with 2100000 ms. Example: cycle 3600000 and span 1000000 give an alarm
            // in 2600000 ms, saved with the current time.
            if(0L >= timeSpan.longValue() || timeSpan.longValue() >= requeryCycle.longValue()) {
                Log.i("SafePushChannelService", "when the time interval that user start up the terminal is greater than the TRS requery cycle,the trs requery alarm will be reset by default time interval ");
                requeryCycle = Long.valueOf(2100000L);
                PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_REQUERY", System.currentTimeMillis(), requeryCycle.longValue());
                this.persistentStore.saveTrsRequeryInfo(this.context, Long.valueOf(System.currentTimeMillis()), requeryCycle);
                trsRequeryStep = 9;
            } else {
                requeryDelay = Long.valueOf(requeryCycle.longValue() - timeSpan.longValue());
                Log.i("SafePushChannelService", "trsRequeryAlarm=" + requeryDelay.longValue());
                PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_REQUERY", System.currentTimeMillis(), requeryDelay.longValue());
                this.persistentStore.saveTrsRequeryInfo(this.context, Long.valueOf(System.currentTimeMillis()), requeryDelay);
                trsRequeryStep = 8;
            }
        }

        (new Thread(new FirstConnectRunnable(this, this.context), "mFirstConnect2ServerThread")).start();
    }

    /**
     * Polls every 100 ms until the receive thread sets workHandler. After 11 sleeps (about 1.1 s)
     * without a handler it calls stopSelf and returns, and onCreate goes on.
     */
    private void waitForHandler() {
        int sleepCount = 0;

        while(this.workHandler == null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                Log.i("SafePushChannelService", "sleep exception");
                ex.printStackTrace();
            }

            ++sleepCount;
            Log.i("SafePushChannelService", "waitThreadStarted,Thread,sleep,sleepCount=" + sleepCount);
            if(10 < sleepCount) {
                this.stopSelf();
                break;
            }
        }

    }

    final void saveReturnFlag() {
        if(this.settingsPrefs != null) {
            Log.i("SafePushChannelService", "save onStartCommand() return flag info.");
            this.settingsPrefs.saveReturnFlagInfo(this.context);
        }

    }

    /**
     * Starts a connect on a background thread and returns at once; true means an attempt started,
     * not that it succeeded. With no known server it sets status 2 and starts a TRS query thread
     * instead, returning false.
     */
    final boolean connectToPushServer(boolean connectOnStart, int connectionType) {
        boolean result = false;
        // Clears old retry alarms so they cannot start a parallel attempt.
        this.cancelAlarms();
        if(this.serviceStatus != null) {
            ConnectionRunnable connectRunnable;
            TrsQueryRunnable queryRunnable;
            if(this.serverIp != null && this.serverPort != 0) {
                Log.i("SafePushChannelService", "mServerIp is not null");
                // Closes any old client before a new one replaces it, so only one connection is
                // open at a time.
                if(this.sslClient != null) {
                    this.sslClient.close();
                }

                this.sslClient = new SSLConnectionClient(this.context, this.serverIp, this.serverPort, new ObjectCallbackHandler(this));
                this.serviceStatus.status = 1;
                ConnectionState serviceStatus = this.serviceStatus;
                ++serviceStatus.connectCount;
                connectRunnable = new ConnectionRunnable(this, this.context, this.sslClient, this.workHandler, connectOnStart, connectionType, this.serviceStatus);
                (new Thread(connectRunnable, "ConnectionThread")).start();
                result = true;
            } else {
                Log.i("SafePushChannelService", "mServerIp == null || mServerPort == 0");
                this.serviceStatus.status = 2;
                queryRunnable = new TrsQueryRunnable(this, this.context, this.workHandler, connectOnStart);
                (new Thread(queryRunnable, "TRSQueryThread")).start();
            }

            return result;
        } else {
            return false;
        }
    }

    /**
     * Blocks the caller: it closes the old client, waits 1000 ms and connects synchronously,
     * registering the terminal on success. On failure it schedules the next step by connectCount
     * and returns false.
     */
    final boolean reconnectToPushServer(Context context) {
        boolean result = true;
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_FIRSTCONNECT ");
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_RECONNECT");
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.ALARM_ACTION");
        if(this.serviceStatus == null) {
            return false;
        } else {
            this.serviceStatus.status = 1;
            if(this.sslClient != null) {
                this.sslClient.close();
            }

            try {
                Log.i("SafePushChannelService", "sleep 1000ms.");
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            long minute;
            this.sslClient = new SSLConnectionClient(context, this.serverIp, this.serverPort, new ObjectCallbackHandler(this));
            if(!this.sslClient.connect()) {
                Log.i("SafePushChannelService", "reConnect2PushServer, connect to server failed.");
                // Error 13 is a certificate failure; it skips the retry ladder and asks TRS again
                // in 86400000 ms (one day).
                if(13 == this.sslClient.getErrorCode()) {
                    Log.i("SafePushChannelService", "reConnect2PushServer,certificate exception ,query TRS in one day(1440 minutes).");
                    minute = 86400000L;
                    PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT", System.currentTimeMillis(), minute);
                    lastErrorCode = 13;
                    result = false;
                } else {
                    this.serviceStatus.status = 2;
                    // Cancels before scheduling, so the alarm set below is the only pending retry.
                    this.cancelAlarms();
                    ConnectionState status = this.serviceStatus;
                    ++status.connectCount;
                    if(this.serviceStatus.connectCount == 1) {
                        // nextInt(25) gives 0 to 24, so the delay is 5 to 29 minutes; e.g. 10
                        // gives 15 minutes, 900000 ms. The random spread keeps devices from
                        // retrying at the same moment.
                        minute = (long)((new Random()).nextInt(25) + 5) * 60L * 1000L;
                        Log.i("SafePushChannelService", "reConnect2PushServer,minute=" + minute);
                        PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_RECONNECT", System.currentTimeMillis(), minute);
                        Log.i("SafePushChannelService", "reConnect2PushServer first. the seconds reconnection will happened at " + PushUtils.formatTime(System.currentTimeMillis() + minute));
                    } else if(this.serviceStatus.connectCount == 2) {
                        minute = 1500000L;
                        PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_RECONNECT", System.currentTimeMillis(), minute);
                        Log.i("SafePushChannelService", "reConnect2PushServer second. the third reconnection will happened at " + PushUtils.formatTime(System.currentTimeMillis() + minute));
                    } else if(this.serviceStatus.connectCount == 3) {
                        Log.i("SafePushChannelService", "reConnect2PushServer third. ");
                        lastErrorCode = 11;
                        this.reconnected = false;
                        this.connectedToPushServer = false;
                        Log.i("SafePushChannelService", "reconnect to push server fail!");
                        // After three failures the server is asked for again; the recursive call
                        // fails at connectCount 4, which resets the count and schedules a TRS
                        // reconnect in 14400000 ms (four hours).
                        if(queryServerInfo(context) && reconnectToPushServer(context)) {
                            return true;
                        }
                    } else if(this.serviceStatus.connectCount == 4) {
                        this.serviceStatus.connectCount = 0;
                        Log.i("SafePushChannelService", "reConnect2PushServer fourth.");
                        minute = 14400000L;
                        PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT", System.currentTimeMillis(), minute);
                        lastErrorCode = 12;
                    }

                    result = false;
                }
            } else {
                this.reconnected = true;
                Log.i("SafePushChannelService", "reConnect2PushServer connect success.");
                result = this.registerTerminal();
            }

            return result;
        }
    }

    final boolean queryServerInfo(Context context) {
        ContentValues trsServer = TrsClient.queryTrsServer(context);
        boolean result;
        if(trsServer != null && PushUtils.isValidIp(trsServer.getAsString("ip"))) {
            if("0.0.0.0".equals(trsServer.getAsString("ip"))) {
                this.handleTrsQueryFailure();
                result = false;
            } else {
                this.updateServerFromTrs(context, trsServer);
                result = true;
            }
        } else {
            this.handleTrsQueryFailure();
            result = false;
        }

        return result;
    }

    /**
     * Stores the server from a TRS answer in fields and saved settings, tells the heart beat
     * manager when the /24 part of the address changed, and applies any requery cycle the answer
     * carries.
     */
    private void updateServerFromTrs(Context context, ContentValues trsData) {
        // A successful answer ends the backoff: any doubled interval drops back to the base
        // 2100000 ms.
        if(this.trsRetryInterval > 2100000L) {
            this.trsRetryInterval = 2100000L;
        }

        Log.i("SafePushChannelService", "get the push server info from TRS server.");
        String oldIp = this.serverIp;
        this.serverIp = trsData.getAsString("ip");
        this.serverPort = trsData.getAsInteger("port");
        // A missing or empty BelongId is stored as "-1".
        String belongId = "-1";
        if(trsData.containsKey("BelongId")) {
            belongId = trsData.getAsString("BelongId");
        }

        if(TextUtils.isEmpty(belongId)) {
            belongId = "-1";
        }

        PushServerInfoStore serverStore = new PushServerInfoStore(context);
        serverStore.savePushServerInfo(context, this.serverIp, this.serverPort, belongId);
        Log.i("SafePushChannelService", "new IP/PORT=[" + this.serverIp + "/" + this.serverPort + "], BelongId=" + belongId);
        if(this.heartBeat != null) {
            if(oldIp != null && this.serverIp != null) {
                String oldSubnet = oldIp.substring(0, oldIp.lastIndexOf("."));
                String newSubnet = this.serverIp.substring(0, this.serverIp.lastIndexOf("."));
                if(oldSubnet == null || newSubnet == null || !oldSubnet.equals(newSubnet)) {
                    this.heartBeat.markIpChanged();
                }
            } else {
                this.heartBeat.markIpChanged();
            }
        }

        if(trsData.containsKey("time")) {
            // The cycle comes in seconds: 3600 logs 60 minutes and sets the alarm in 3600000 ms.
            // It is saved with the current time so onCreate can resume it after a restart; 0 keeps
            // the old schedule.
            long requeryCycle = trsData.getAsLong("time").longValue();
            if(requeryCycle != 0L) {
                Log.i("SafePushChannelService", "update TRS server in " + requeryCycle / 60L + " minutes later.");
                requeryCycle = requeryCycle * 1000L;
                PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_REQUERY", System.currentTimeMillis(), requeryCycle);
                this.persistentStore.saveTrsRequeryInfo(this.context, Long.valueOf(System.currentTimeMillis()), Long.valueOf(requeryCycle));
                trsRequeryStep = 7;
            }
        }

    }

    /**
     * Reads the server saved by an earlier TRS answer; with none saved it clears IP and port,
     * which makes connectToPushServer and firstConnect2 query TRS.
     */
    final void loadServerInfoFromXml() {
        PushServerInfoStore serverStore = new PushServerInfoStore(this.context);
        if(serverStore.hasPushServerInfo()) {
            Log.i("SafePushChannelService", "get the push server info from xml.");
            this.serverIp = serverStore.getString("ip");
            this.serverPort = serverStore.getInt("port");
        } else {
            Log.i("SafePushChannelService", "get push server info failed.");
            this.serverIp = null;
            this.serverPort = 0;
        }

    }

    /**
     * Schedules the next TRS attempt. A certificate error (13) waits one day; otherwise the
     * current interval is used and then doubled. Trace from the base: 35, 70, 140, 280 and 560
     * minutes with error codes 2 to 6, then it stays at 560.
     */
    final void handleTrsQueryFailure() {
        if(13 == TrsClient.trsCertExpCode) {
            Log.i("SafePushChannelService", "TRS certificate exception ,query TRS in one day(1440 minutes).");
            PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT", System.currentTimeMillis(), 86400000L);
            lastErrorCode = 13;
        } else {
            // Alarms are cleared only at the first backoff step; later steps keep what is already
            // scheduled.
            if(this.trsRetryInterval == 2100000L) {
                this.cancelAlarms();
            }

            PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT", System.currentTimeMillis(), this.trsRetryInterval);
            Log.i("SafePushChannelService", "update Push Server By query TRS failed. retry in " + this.trsRetryInterval / 1000L / 60L + " minutes later.");
            if(2100000L == this.trsRetryInterval) {
                lastErrorCode = 2;
            } else if(4200000L == this.trsRetryInterval) {
                lastErrorCode = 3;
            } else if(8400000L == this.trsRetryInterval) {
                lastErrorCode = 4;
            } else if(16800000L == this.trsRetryInterval) {
                lastErrorCode = 5;
            } else if(33600000L == this.trsRetryInterval) {
                lastErrorCode = 6;
            }

            // Doubling stops at 8400000: that value goes to 16800000, and anything above it
            // becomes 33600000.
            if(this.trsRetryInterval <= 8400000L) {
                this.trsRetryInterval *= 2L;
            } else {
                this.trsRetryInterval = 33600000L;
            }

        }
    }

    /**
     * Marks the channel connected and busy, builds the token manager on first use and sends the
     * terminal register packet as type 103. Its answer arrives in responseReceivedPacket case 103.
     */
    final boolean registerTerminal() {
        this.serviceStatus.connectCount = 0;
        this.serviceStatus.status = 1;
        this.connectedToPushServer = true;
        if(this.tokenRegistry == null) {
            this.tokenRegistry = new DeviceTokenManager(this, this.context);
        }

        // terminal register packet: header byte, device id, network type
        byte[] packet = new byte[this.deviceId.getBytes().length + 1 + 1];
        packet[0] = -46;
        System.arraycopy(this.deviceId.getBytes(), 0, packet, 1, this.deviceId.getBytes().length);
        packet[packet.length - 1] = (byte)PushUtils.getNetworkType2(this.context);
        return this.sendPacket(103, packet);
    }

    /**
     * Blocking first connect: it gets a server from TRS if none is known, then connects and
     * registers. On failure it retries through an alarm in 960000 ms (16 minutes), and on the
     * third failure it resets the count and asks TRS for a new server.
     */
    final boolean firstConnect2(Context context) {
        boolean rc = true;
        Log.i("SafePushChannelService", "firstConnect().");
        long minute;
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_FIRSTCONNECT ");
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_RECONNECT");
        PushUtils.cancelBroadcastAlarm(this.context, "com.huawei.ALARM_ACTION");
        if(this.serviceStatus == null) {
            return false;
        } else {
            this.serviceStatus.status = 1;
            // Without a saved server the TRS query must succeed first; a failed query leaves
            // status 2 and its backoff alarm.
            if((this.serverIp == null || this.serverPort == 0) && !this.queryServerInfo(context)) {
                this.serviceStatus.status = 2;
                return false;
            } else {
                if(this.sslClient != null) {
                    this.sslClient.close();
                }

                this.sslClient = new SSLConnectionClient(context, this.serverIp, this.serverPort, new ObjectCallbackHandler(this));
                if(!this.sslClient.connect()) {
                    Log.i("SafePushChannelService", "firstConnect, connect to server failed.");
                    if(13 == this.sslClient.getErrorCode()) {
                        Log.i("SafePushChannelService", "firstConnect,certificate exception ,query TRS in one day(1440 minutes).");
                        minute = 86400000L;
                        PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_TRS_RECONNECT", System.currentTimeMillis(), minute);
                        lastErrorCode = 13;
                        rc = false;
                    } else {
                        this.serviceStatus.status = 2;
                        this.cancelAlarms();
                        ConnectionState status = this.serviceStatus;
                        ++status.connectCount;
                        // The count is reset before the recursive call, so a failure there starts
                        // a fresh run of three attempts.
                        if(this.serviceStatus.connectCount == 3) {
                            lastErrorCode = 10;
                            firstConnected = false;
                            connectedToPushServer = false;
                            Log.i("SafePushChannelService", "first connect to push server fail!");
                            this.serviceStatus.connectCount = 0;
                            if(this.queryServerInfo(context) && this.firstConnect2(context)) {
                                return true;
                            }

                            rc = false;
                        } else {
                            minute = 960000L;
                            PushUtils.setBroadcastAlarm(this.context, "com.huawei.intent.action.ALARM_FIRSTCONNECT ", System.currentTimeMillis(), minute);
                            Log.i("SafePushChannelService", "reconnect to push server in 16 minutes later.");
                            rc = false;
                        }
                    }
                } else {
                    Log.i("SafePushChannelService", "first connect success.");
                    firstConnected = true;
                    rc = this.registerTerminal();
                }

                return rc;
            }
        }
    }

    /**
     * Stops the work and heart beat loopers and drops the handler fields before the base teardown;
     * a RuntimeException here is logged so the alarm cancels and receiver unregistering below
     * still run.
     */
    public void onDestroy() {
        Looper looper;
        try {
            if(this.workHandler != null) {
                Log.i("SafePushChannelService", "mThread,mHandler");
                looper = this.workHandler.getLooper();
                this.workHandler = null;
                if(looper != null) {
                    looper.quit();
                    Log.i("SafePushChannelService", "mHandler looper.quit().");
                }
            }

            if(this.heartBeat.handler != null) {
                Log.i("SafePushChannelService", "mThread,mHeartBeat.mHeartBeatHandler");
                looper = this.heartBeat.handler.getLooper();
                this.heartBeat.handler = null;
                if(looper != null) {
                    looper.quit();
                    Log.i("SafePushChannelService", "mHeartBeat.mHeartBeatHandler looper.quit().");
                }
            }

            if(this.receiveThread != null) {
                this.receiveThread = null;
            }
        } catch (RuntimeException ex) {
            Log.i("SafePushChannelService", "abortThread,e=" + ex.toString());
        }

        super.onDestroy();
        Log.i("SafePushChannelService", "SafePushChannelService onDestroy.");
        this.cancelAlarms();
        this.unregisterReceiver(this.packageReceiver);
        this.unregisterReceiver(this.alarmReceiver);
        // The client is closed by CloseTask on its own thread instead of the main thread.
        if(this.sslClient != null) {
            (new Thread(new CloseTask(this), "SSLClientThread")).start();
        }

    }

    static {
        // Static blocks run in text order; together they start every code and state value at -1
        // and timeChanged at false.
        defaultState = -1;
        lastErrorCode = defaultState;
    }

    static {
        defaultState = -1;
        trsQueryState = defaultState;
        trsRequeryStep = defaultState;
        pendingQueryType = defaultState;
        timeChanged = false;
    }

    /**
     * Checks the push status on each start: with push on ("1") the start work runs on a new
     * thread; with it off the return flag is saved and the service stops.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("SafePushChannelService", "SafePushChannelService onStartCommand.");
        Log.i("SafePushChannelService", "intent=" + intent);
        String returnValue = PushUtils.readPushStatus(PushUtils.PUSH_STATUS_URI, context);
        if (!TextUtils.isEmpty(returnValue) && "1".equals(returnValue)) {
            (new Thread(new StartupTask(this, context, intent), "mConnectToServerOnStartThread")).start();
        } else {
            saveReturnFlag();
            stopSelf();
            Log.i("SafePushChannelService", "onStartCommand,stopSelf().");
        }
        // The system restarts the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }
}
