/*
 * Static helpers used by the push agent: network queries through ConnectivityManager and
 * TelephonyManager, reflective calls into a Systemex class nested in Settings, and reads and
 * writes of the push_status row through PUSH_STATUS_URI. It also schedules wake-up broadcasts with
 * AlarmManager, validates and compares dotted IPv4 strings, and normalises the device id to 16
 * characters. The only state is a cached PendingIntent for the repeating alarm.
 */
package com.solnora.push.pushagent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PushUtils
{
  /**
   * Cipher suite names with one entry.
   */
  public static final String[] cipherSuites = { "AES128-SHA" };

  /**
   * Must match the authority and path registered in PushStatusProvider's UriMatcher.
   */
  public static final Uri PUSH_STATUS_URI = Uri.parse("content://com.solnora.pushstatusprovider/pushstatus");

  /**
   * Created on the first setRepeatingAlarm call and reused afterwards, so each later call cancels
   * and replaces the same alarm.
   */
  private static PendingIntent alarmIntent = null;

  /**
   * Returns the type of the first network in getAllNetworkInfo order whose state is CONNECTED, or
   * -1 when there is none or no ConnectivityManager; callers treat -1 as offline.
   */
  public static int getConnectedNetworkType(Context context)
  {
    ConnectivityManager connectivitymanager = (ConnectivityManager)context.getSystemService("connectivity");

    if (connectivitymanager != null)
    {
      NetworkInfo[] arrnetworkinfo = connectivitymanager.getAllNetworkInfo();
      if (arrnetworkinfo != null)
      {
        for (int i = 0; i < arrnetworkinfo.length; i++)
        {
          if (arrnetworkinfo[i].getState() == NetworkInfo.State.CONNECTED)
          {
            return arrnetworkinfo[i].getType();
          }
        }
      }
    }

    return -1;
  }

  /**
   * Finds the nested Settings class whose simple name is Systemex, looks up a public method by
   * name and parameter types, and invokes it with a null receiver, so only a static method works.
   * A missing class, a lookup failure or an invoke failure is logged and yields null.
   */
  private static Object invokeSettingsMethod(String methodName, Class[] params, Object[] args)
  {
    Object result = null;
    Class systemClaz = null;
    Class<?>[] declaredClasses = Settings.class.getDeclaredClasses();
    int len = declaredClasses.length;

    // Look up the vendor-specific Settings.Systemex inner class
    for (int i = 0; i < len; i++) {
      if ("Systemex".equals(declaredClasses[i].getSimpleName())) {
        systemClaz = declaredClasses[i];
        break;
      }
    }

    if (systemClaz == null)
    {
      Log.e("PushConstant", "Settings.Systemex is null");
    }
    else
    {
      Method method = null;
      try
      {
        method = systemClaz.getMethod(methodName, params);
      }
      catch (SecurityException e)
      {
        e.printStackTrace();
        Log.e("PushConstant", "Settings.Systemex.getString is SecurityException");

        return result;
      }
      catch (NoSuchMethodException e)
      {
        e.printStackTrace();
        Log.e("PushConstant", "Settings.Systemex.getString is SecurityException");

        return result;
      }
      if (null == method)
      {
        Log.e("PushConstant", "Settings.Systemex.getString is null");
      }
      else
      {
        try
        {
          result = method.invoke(null, args);
        }
        catch (IllegalArgumentException e)
        {
          e.printStackTrace();
          Log.e("PushConstant", "method.invoke IllegalArgumentException");
        }
        catch (IllegalAccessException e)
        {
          e.printStackTrace();
          Log.e("PushConstant", "method.invoke IllegalAccessException");
        }
        catch (InvocationTargetException e)
        {
          e.printStackTrace();
          Log.e("PushConstant", "method.invoke InvocationTargetException");
        }
      }
    }

    return result;
  }

  /**
   * Formats epoch milliseconds in the default time zone; for example, 0 becomes "1970-01-01
   * 00:00:00" when the zone is UTC. A new formatter is built on each call, so no SimpleDateFormat
   * is shared between threads.
   */
  public static String formatTime(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = new Date(time);

    return sdf.format(date);
  }

  /**
   * Queries the value column of the row named push_status and returns the first match. It returns
   * null when there is no cursor, no row, or any exception; the cursor is closed in finally in
   * every case.
   */
  public static String readPushStatus(Uri uri, Context context)
  {
    String value = null;

    String selectionValues = "push_status";
    Cursor cursor = null;
    ContentResolver contentresolver = context.getContentResolver();
    String[] projection = { "value" };
    try
    {
      String selection = "name = ?";
      String[] selectionArgs = { selectionValues };
      cursor = contentresolver.query(uri, projection, selection, selectionArgs, null);

      if ((null != cursor) && (cursor.moveToFirst()))
      {
        value = cursor.getString(cursor.getColumnIndexOrThrow("value"));

        Log.i("PushConstant", "value = " + value);
      }
    }
    catch (Exception e)
    {
      // The finally block still runs before this return, so the cursor is closed.
      return null;
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
    return value;
  }

  /**
   * RTC_WAKEUP uses wall-clock time. Example: base=now and interval=60000 first
   * fires one minute from now, then every minute.
   */
  public static void setRepeatingAlarm(Context context, long base, long interval)
  {
    AlarmManager alarmMgr = (AlarmManager)context.getSystemService("alarm");

    // The PendingIntent is built once, with the context from the first call.
    if (alarmIntent == null)
    {
      Intent intent = new Intent("com.huawei.ALARM_ACTION");
      alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    // Cancelling first makes each call reschedule from the new base and interval.
    alarmMgr.cancel(alarmIntent);

    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, base + interval, interval, alarmIntent);
  }

  /**
   * Builds a PendingIntent with the same action, request code 0 and flags 0 as setBroadcastAlarm,
   * so it matches and cancels the alarm that method set.
   */
  public static void cancelBroadcastAlarm(Context context, String action)
  {
    AlarmManager alarmMgr = (AlarmManager)context.getSystemService("alarm");

    Intent intent = new Intent(action);
    PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);

    alarmMgr.cancel(alarmSender);
  }

  /**
   * Sets a one-shot broadcast at base + interval after cancelling any earlier one for the action;
   * for example, base = now and interval = 5000 fires once, five seconds later.
   */
  public static void setBroadcastAlarm(Context context, String action, long base, long interval)
  {
    AlarmManager alarmMgr = (AlarmManager)context.getSystemService("alarm");

    Intent intent = new Intent(action);
    PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);

    alarmMgr.cancel(alarmSender);

    alarmMgr.set(AlarmManager.RTC_WAKEUP, base + interval, alarmSender);
  }

  /**
   * Updates the value of the row named push_status. This only changes an existing row, which
   * PushDbHelper seeds, and the returned count is ignored.
   */
  public static void writePushStatus(Uri uri, Context context, String value)
  {
    String selectionValues = "push_status";
    ContentResolver contentresover = context.getContentResolver();
    ContentValues updateValues = new ContentValues();
    updateValues.put("value", value);
    String where = "name = ?";
    String[] selectionArgs = { selectionValues };
    contentresover.update(uri, updateValues, where, selectionArgs);
  }

  public static final boolean isValidIp(String ipAddress)
  {
    if (TextUtils.isEmpty(ipAddress))
    {
      Log.d("PushConstant", "TextUtils.isEmpty");
      return false;
    }

    String[] segment = ipAddress.split("\\.");

    if ((segment == null) || (segment.length != 4))
    {
      Log.d("PushConstant", ipAddress + " segment == null || segment.length != 4");

      return false;
    }

    try
    {
      for (String seg : segment)
      {
        int iseg = Integer.parseInt(seg);

        if ((iseg < 0) || (iseg > 255))
        {
          Log.d("PushConstant", "iseg < 0 ||iseg > 255");
          return false;
        }
      }

      return true;
    }
    catch (NumberFormatException e)
    {
      Log.d("PushConstant", e.toString());
    }

    return false;
  }

  public static boolean isSameSubnet(String ip1, String ip2)
  {
    if ((ip1 == null) || (ip2 == null)) {
      return false;
    }

    int index1 = ip1.lastIndexOf(".");
    int index2 = ip2.lastIndexOf(".");
    if ((index1 < 0) || (index2 < 0)) {
      return false;
    }

    String subnet1 = ip1.substring(0, index1);
    String subnet2 = ip2.substring(0, index2);

    return (subnet1 != null) && (subnet1.equals(subnet2));
  }

  /**
   * Always returns exactly 16 characters. A longer id keeps its last 16, a null or empty id or a
   * missing TelephonyManager gives sixteen zeros, and a shorter id is padded.
   */
  public static String getDeviceId16(Context context)
  {
    String deviceId = null;

    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");

    if (telephonyManager == null)
    {
      deviceId = "0000000000000000";
    }
    else
    {
      deviceId = telephonyManager.getDeviceId();

      if (TextUtils.isEmpty(deviceId))
      {
        deviceId = "0000000000000000";
      }
      else
      {
        // Worked example for "12345" (length 5): the first loop appends 15 - 5 = 10 zeros to give
        // "123450000000000" (15 chars), then the second loop adds one leading zero, giving
        // "0123450000000000". A 15-char id gets only the leading zero, and a 16-char id is
        // unchanged.
        if (deviceId.length() > 16)
        {
          deviceId = deviceId.substring(deviceId.length() - 16);
        }
        else
        {
          StringBuffer tmp = new StringBuffer();
          int len = deviceId.length();
          for (int i = 0; i <= 14 - len; i++)
          {
            tmp.append("0");
          }
          if (tmp.length() > 0)
          {
            deviceId = deviceId + tmp.toString();
            tmp.delete(0, tmp.length());
          }

          len = deviceId.length();
          for (int i = 0; i < 16 - len; i++)
          {
            tmp.append("0");
          }
          if (tmp.length() > 0)
          {
            deviceId = tmp.toString() + deviceId;
            tmp.delete(0, tmp.length());
          }
        }
      }

    }

    return deviceId;
  }

  /**
   * Calls Systemex.getString(ContentResolver, String) through reflection; returns null when the
   * class or method is unavailable.
   */
  public static String getSettingsString(Context context, String key)
  {
    return (String)invokeSettingsMethod("getString", new Class[] { ContentResolver.class, String.class }, new Object[] { context.getContentResolver(), key });
  }

  /**
   * Returns TelephonyManager's radio network type code, which is a different numbering from the
   * ConnectivityManager type returned by getConnectedNetworkType.
   */
  public static int getNetworkType2(Context context)
  {
    TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
    return tm.getNetworkType();
  }
}
