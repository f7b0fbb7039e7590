/*
 * Intercepts incoming SMS broadcasts, holds them until the background service runs, then stores
 * them through SmsFacade. While the service is absent or starting, it aborts the broadcast and
 * re-sends it as an ordered broadcast, counting retries in shared preferences. A message it cannot
 * handle is re-sent with a smsSolnoraIgnore extra. On that pass this receiver returns early, so
 * the broadcast reaches other receivers.
 */
package com.huawei.hotalk.logic.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.server.service.LoadState;
import com.huawei.hotalk.util.SolnoRaPrefs;

/**
 * <p>
 * 任务：接收广播的类，如新接收到短信，新接收到彩信，并在需要时启动服务。
 * 
 */
public class SmsReceiver extends BroadcastReceiver {
    
    /** Log class tag */
    private final String tag = "SmsReceiver";
    private final int initialFlag = 1;    
    /**
     * The counter is checked before it is incremented, so counts 0 to 100 each trigger a re-send,
     * and at 101 the broadcast is given up.
     */
    private final int maxRetries = 100;
    Context context = null;    
    
    /**
     * Construct the receiver
     */
    public SmsReceiver() {
        // The handler field's null initializer runs before this body, so this assignment is the
        // value kept.
        handler = new ReceiverHandler(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onReceive(Context c, Intent intent) {
        SolnoRaPrefs.setContext(c);
        boolean start = true;
        Logger.debug("wei.han", intent.toString());
        context = c;
        // The setting defaults to true; when it is off, the broadcast is neither aborted nor
        // stored.
        if(!context.getSharedPreferences("SolnoRa_Properties", 0).getBoolean("is_sms_notification_on", true)) {
            Logger.debug(tag, "Sms Notificaion is Off");
            return;
        }
        /* 启动服务 */
        LoadState state = SolnoraService.getServiceState();
        // Message 1 goes to the handler only when the service has no state. In that case and while
        // it is starting, the SMS is deferred below instead of stored.
        if (LoadState.no_state == state) {
            handler.sendEmptyMessage(1);
            start = false;
        } else if (LoadState.isStarting == state) {
            start = false;
        }
        String action = intent.getAction();
        if (action == null) {
            Logger.error(tag, "Action is null.");
            return;
        }
        /* 接收短信 */
        if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            Logger.debug(tag, "Sms is received.");
            // This extra marks a broadcast this receiver already gave up on; returning before
            // abortBroadcast lets it pass on.
            String smsSolnoraIgnore = intent.getStringExtra("smsSolnoraIgnore");
            if (!android.text.TextUtils.isEmpty(smsSolnoraIgnore)) {
                Logger.error(tag, "Failur to start service, stop to receive sms.");
                return;
            }
            // 以下两行为复制intent
            Intent i = new Intent(intent);
            final Intent signal = i;
            // Stops this ordered broadcast from reaching lower-priority receivers; the copy is
            // what gets re-sent.
            abortBroadcast();
            if(!start) {
                int time = context.getSharedPreferences("SolnoRa_Properties", 0).getInt("unhandled_sms_broadcast_time", 
                                                                                           0);
                // Past the limit, the copy goes out as a normal broadcast marked to be ignored
                // here. The counter is not cleared in this branch, so later messages also skip
                // retrying until the service runs.
                if(time > maxRetries) {
                    signal.putExtra("smsSolnoraIgnore", "true");
                    context.sendBroadcast(signal, "android.permission.RECEIVE_SMS");
                    Logger.error(tag, "Failur to start service, broadcast smsSolnoraIgnore.");
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    // The ordered re-send comes back to this receiver, which checks the service
                    // state again.
                    context.sendOrderedBroadcast(signal, "android.permission.RECEIVE_SMS");
                    SharedPreferences sp = context.getSharedPreferences("SolnoRa_Properties", 0);
                    int sendTimes = sp.getInt("unhandled_sms_broadcast_time", 0);
                    // commit writes synchronously, so the next pass reads the incremented count.
                    sp.edit().putInt("unhandled_sms_broadcast_time", sendTimes + 1).commit();
                    Logger.debug(tag, "Service is not started, try to resend broadcast.");
                }
                return;
            }
            // 清除未处理短信的次数
            SharedPreferences.Editor e1 = context.getSharedPreferences("SolnoRa_Properties", 0).edit().remove("unhandled_sms_broadcast_time");
            // Reached only with a running service, so the retry count starts again from zero.
            e1.commit();            
            if (signal.getExtras() != null) {
            // 存储信息在数据库中
            Uri messageUri = null;
            try {
                // OutOfMemoryError and NullPointerException from parsing or storing are swallowed
                // and leave messageUri null.
                SmsMessage[] sms = SmsFacade.getInstance(context).parsePdus(intent);
                messageUri = SmsFacade.getInstance(context).storeIncomingMessage(c, sms);
            } catch (OutOfMemoryError o) {
            } catch (NullPointerException n) {
            }
            
            if (messageUri == null) {
                Logger.error(tag, "Store Message failed.");
                // A failed store hands the message back to other receivers with the ignore marker,
                // because the original was already aborted.
                signal.putExtra("smsSolnoraIgnore", "true");
                context.sendBroadcast(signal, "android.permission.RECEIVE_SMS");
                return;
            } else {
                Logger.debug(tag, "Store Message success.");
            }
            Logger.debug(tag, "messageUri=" + messageUri.getLastPathSegment());
            }
        /* 接收彩信 */
        } else if (action.equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
            Logger.debug(tag, "Mms is received.");
            String type = intent.getType();
            if (type != null && type.equals("application/vnd.wap.mms-message")) {
            }
        }
    }   
    
    /** Asynchronous messager */
    private Handler handler = null;   
}
