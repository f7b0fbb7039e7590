/*
 * Receives connectivity, push on/off and account-status broadcasts and turns each into a Handler
 * message with code 1 to 4 carrying a PendingReceiverEvent, so the work is posted to
 * ReceiverHandler instead of being done inside onReceive. The static helpers carry out push on and
 * off: they update the is_checked preference, write push_status through the content provider, and
 * start or stop the push service. Account status turns push on only when no preference is stored
 * yet. Network changes update static fields shared by every receiver instance and schedule
 * NetworkCheckTask on a shared Timer.
 */
package com.solnora.push.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.hotalk.util.SolnoRaPrefs;

import java.util.Timer;
import java.util.TimerTask;

public class PushBroadcastReceiver extends BroadcastReceiver {
  /**
   * Shared by all instances. The check is scheduled only while this is BUT_FLAG; START_FLAG and
   * STOP_FLAG record whether the latest event was connected or disconnected.
   */
  static ConnectionFlag connectionFlag = ConnectionFlag.BUT_FLAG;

  /**
   * One static Timer serves every receiver instance, and its single background thread runs the
   * scheduled checks.
   */
  private static Timer timer = new Timer();

  TimerTask networkCheckTask = new NetworkCheckTask(this);

  /**
   * Context from the most recent connected or disconnected event; because it is static, it
   * outlives the receiver instance that set it.
   */
  static Context appContext;

  private Handler handler = new ReceiverHandler(this);

  /**
   * Wraps the context and intent in a PendingReceiverEvent as the message object. The intent is
   * null for push on and off, which need only the context.
   */
  private void sendHandlerMessage(int what, Context context, Intent intent) {
    Message message = handler.obtainMessage(what);

    message.what = what;
    message.obj = new PendingReceiverEvent(this, context, intent);
    handler.sendMessage(message);
  }

  /**
   * Turns push on: sets is_checked, writes "1" to the push_status row, and starts the push service
   * if a network is connected.
   */
  static void responsePushOn(Context context)
  {
    PushSettingsStore pushpreference = new PushSettingsStore(context);
    pushpreference.setChecked(true);
    Log.i("PushConstant", "responsePushOn.isChecked=" + pushpreference.getBoolean("is_checked"));
    PushUtils.writePushStatus(PushUtils.PUSH_STATUS_URI, context, "1");

    // -1 from getConnectedNetworkType means no network is connected, so instead of starting the
    // service the method reports success at once with PUSH_ON_SUCCESS.
    if (-1 != PushUtils.getConnectedNetworkType(context)) {
      Intent pushbruIntent = new Intent("com.solnora.android.push.START_SERVICE");
      // Restricting the intent to this app's package makes the service intent explicit.
      pushbruIntent.setPackage(context.getPackageName());
      pushbruIntent.putExtra("action", "push_on");
      context.startService(pushbruIntent);
      Log.i("PushBroadcastReceiver", "responsePushOn.");
    } else {
      Intent pushbruIntent = new Intent("com.solnora.intent.action.PUSH_ON_SUCCESS");
      context.sendBroadcast(pushbruIntent);
      Log.i("PushBroadcastReceiver", "responsePushOn, no network.");
    }
  }

  /**
   * Turns push off: clears is_checked, writes "0" to push_status, stops the service and broadcasts
   * PUSH_OFF_SUCCESS whether or not the service was running.
   */
  static void responsePushOff(Context context) {
    PushSettingsStore pushpreference = new PushSettingsStore(context);
    pushpreference.setChecked(false);
    Log.i("PushConstant", "responsePushOff.isChecked=" + pushpreference.getBoolean("is_checked"));
    PushUtils.writePushStatus(PushUtils.PUSH_STATUS_URI, context, "0");
    Intent pushbrsIntent = new Intent("com.solnora.android.push.START_SERVICE");
    pushbrsIntent.setPackage(context.getPackageName());
    context.stopService(pushbrsIntent);
    pushbrsIntent = new Intent("com.solnora.intent.action.PUSH_OFF_SUCCESS");
    context.sendBroadcast(pushbrsIntent);
    Log.i("PushBroadcastReceiver", "responsePushOff.");
  }

  /**
   * Turns push on only when the intent carries AccountState 1 and is_checked has never been
   * stored, so a choice the user already made, on or off, is kept. A missing extra (read as -1) or
   * any other state does nothing.
   */
  static void handleAccountState(Context context, Intent intent)
  {
    if (intent.hasExtra("AccountState"))
    {
      int state = intent.getIntExtra("AccountState", -1);
      if (1 == state) {
        PushSettingsStore pushpreference = new PushSettingsStore(context);
        if (!pushpreference.contains("is_checked"))
        {
          pushpreference.setChecked(true);
          PushUtils.writePushStatus(PushUtils.PUSH_STATUS_URI, context, "1");

          // Unlike responsePushOn, this starts the service without checking the network and
          // without the push_on action extra.
          Intent pushbrsIntent = new Intent("com.solnora.android.push.START_SERVICE");
          pushbrsIntent.setPackage(context.getPackageName());
          context.startService(pushbrsIntent);
        }
      }
    }
  }

  /**
   * Reads the networkInfo extra. A network that is still connecting matches neither branch and is
   * ignored.
   */
  final void handleNetworkChange(Context context, Intent intent)
  {
    NetworkInfo networkinfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");

    if (networkinfo.isConnected())
    {
      Log.i("PushBroadcastReceiver", "network connected.");
      Log.i("PushBroadcastReceiver", "extra info: " + networkinfo.getExtraInfo());

      // Only an event arriving while the flag is BUT_FLAG schedules the 3000 ms check; later
      // events only overwrite the flag and appContext.
      if (connectionFlag == ConnectionFlag.BUT_FLAG) {
        timer.schedule(networkCheckTask, 3000L);
      }

      appContext = context;
      connectionFlag = ConnectionFlag.START_FLAG;
    }
    else if (!networkinfo.isConnectedOrConnecting())
    {
      Log.i("PushBroadcastReceiver", "network disconnected.");

      if (connectionFlag == ConnectionFlag.BUT_FLAG) {
        timer.schedule(networkCheckTask, 3000L);
      }

      appContext = context;
      connectionFlag = ConnectionFlag.STOP_FLAG;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent)   {
	//向HoTalkPrefs注册Context对象
	SolnoRaPrefs.setContext(context);
    try {
      String action = intent.getAction();
      Log.i("PushBroadcastReceiver", "received action:" + action);

      // Connectivity and account intents are passed on whole; actions other than these four are
      // logged and dropped.
      if ("com.solnora.net.conn.CONNECTIVITY_CHANGE".equals(action))
      {
        sendHandlerMessage(1, context, intent);
      }
      else if ("com.solnora.intent.action.PUSH_ON".equals(action))
      {
        sendHandlerMessage(2, context, null);
      } else if ("com.solnora.intent.action.PUSH_OFF".equals(action))
      {
        sendHandlerMessage(3, context, null);
      } else if ("com.solnora.android.UnifiedAccount.Status".equals(action))
      {
        sendHandlerMessage(4, context, intent);
      }
    }
    catch (RuntimeException e) {
      // Runtime failures are logged so that onReceive still returns normally.
      Log.i("PushBroadcastReceiver", "PushBroadcastReceiver,RuntimeException=" + e);
    }
  }
}
