/*
 * Sends the registration SMS and reports its outcome through RegisterSmsSentCallback.
 * sendRegisterSms checks and raises a per-day send counter in preferences, registers a receiver
 * for sent and delivery broadcasts, and sends the text with pending intents for both. It then
 * starts a 15-second timer, and SmsSendHandler turns success, send failure or timeout into a
 * single callback call.
 */
package com.huawei.hotalk.logic.upsms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.util.SolnoRaPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

/**
 * 1. 检查当天的发送次数，超过上限则取消注册
 * 2. 注册接收短信发送和送达回执的Broadcast，发送注册短信
 * 3. 发送后启动超时定时器，结果通过回调返回上层处理
 *
 */
public final class UpSmsSendRequester {

	String tag = "SMSUpSendRequester";
	RegisterSmsSentCallback callback;
	
	/**
	 * Created during construction and bound to that thread's Looper; SmsSendHandler and
	 * SmsTimeoutTask both deliver through it.
	 */
	Handler handler = new SmsSendHandler(this);
	private String requestKey;
	
	private String phoneNumber;
	
	BroadcastReceiver smsReceiver;
	Timer timeoutTimer;
	private Context context;
	
	public UpSmsSendRequester(Context context, RegisterSmsSentCallback callback, 
			                  String phoneNumber, String smsRegKey) {
		this.requestKey = smsRegKey;
		this.callback = callback;
		this.phoneNumber = phoneNumber;
		this.context = context;
	}

	/**
	 * Send register sms
	 */
	public final void sendRegisterSms() {
		// These early exits call the callback directly on the calling thread and leave it set,
		// unlike the handler paths.
		if (TextUtils.isEmpty(phoneNumber) || context == null) {
			callback.onFailure();
			return;
		}
		boolean hasTooMore = false;
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		String currentDate = sf.format(new Date());
		// Stored as date and count joined by a dash; with today's date and 3 the next send writes
		// 4, and at 10 or more the send is refused, so at most ten sends pass per day.
		String tsRaw = SolnoRaPrefs.getSmsRegTimeEachDay();
		String newTs = currentDate + "-1";
		Logger.debug(tag, "up sms regist timesOfOneDay string: " + tsRaw);
		if (!TextUtils.isEmpty(tsRaw)) {
			// An entry that does not split into exactly two parts, or that holds another date, is
			// reset to today with a count of 1.
			String[] tsInfoArray = tsRaw.split("-");
			if (tsInfoArray != null && tsInfoArray.length == 2) {
				if (tsInfoArray[0].equals(currentDate)) {
					int times = Integer.parseInt(tsInfoArray[1]);
					Logger.debug(tag, "up sms regist today times: " + times + 
							" UP_SMS_MAX_TIMES_EACH_DAY: 10");
					if (times >= 10) {
						hasTooMore = true;
					} else {
						// The count is raised before sending, so sends that later fail still count
						// toward the limit.
						SolnoRaPrefs.setSmsRegTimeEachDay(currentDate + "-" + (times+1));
					}
				} else {
					SolnoRaPrefs.setSmsRegTimeEachDay(newTs);
				}
			} else {
				SolnoRaPrefs.setSmsRegTimeEachDay(newTs);
			}
		} else {
			SolnoRaPrefs.setSmsRegTimeEachDay(newTs);
		}
		if (hasTooMore) {
			Logger.error(tag, "up sms regist today too frequent,cancel up sms regist");
			callback.onFailure();
			return;
		}
		// Register the broadcast receivers for SMS transmission and delivery
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.action_sms_delivery");
		intentFilter.addAction("com.android.action_sms_send");
		if (smsReceiver == null) {
			smsReceiver = new SmsResultReceiver(this);
		}
		context.registerReceiver(smsReceiver, intentFilter);
		
		String cuPhoneNumber = phoneNumber;
		
		// build regist sms content
		// 2:<requestKey>:<smsRegisterCode>:<packageName> [<vendor>]
		StringBuffer sb = new StringBuffer();
		sb.append(2).append(":")
		  .append(this.requestKey).append(":")
		  .append(GlobalState.smsRegisterCode).append(":")
		  .append(AppConstants.solnoraPackage).append(" [examplecorp]");
     	String smsContent = sb.toString();
     	Logger.debug(tag, "UPSMS Regist-sms content:" + cuPhoneNumber + "-" + smsContent);
     	
     	// try to send sms
		SmsManager smsManager = SmsManager.getDefault();
		Intent sentIntent = new Intent("com.android.action_sms_send");
		// Distinct actions keep the sent and delivery PendingIntents separate even though both use
		// request code 0.
		PendingIntent sendPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
		Intent deliveryIntent = new Intent("com.android.action_sms_delivery");
		PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliveryIntent, 0);
		try {
			smsManager.sendTextMessage(cuPhoneNumber, null, smsContent, sendPI, deliverPI);
		} catch (SecurityException se) {
			Logger.error(tag, "The user does not have android.permission.SEND_SMS.");
			// Without SEND_SMS permission the failure goes through the handler, and no timer is
			// started.
			handler.sendEmptyMessage(2);
			return;
		}
		
		// 启动短信超时定时器
		SmsTimeoutTask timeoutTask = new SmsTimeoutTask(this);
		timeoutTimer = new Timer();
		// If no result arrives within 15 seconds, SmsTimeoutTask posts 1018 and the callback gets
		// onFailure.
		timeoutTimer.schedule(timeoutTask, 15000L);
	}
	
}
