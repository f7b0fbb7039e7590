/*
 * Receives the platform's broadcast for an up SMS send or delivery and cancels the requester's
 * timeout timer. It then turns the result code into handler message 1 on success or message 2 on
 * any failure. Finally it unregisters the requester's receiver.
 */
package com.huawei.hotalk.logic.upsms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.util.SolnoRaPrefs;

final class SmsResultReceiver extends BroadcastReceiver {
	/**
	 * Requester whose tag, timeout timer, handler and receiver fields are read here; it is set
	 * once in the constructor.
	 */
	private UpSmsSendRequester sender;

	SmsResultReceiver(UpSmsSendRequester requester) {
		super();
		this.sender = requester;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		SolnoRaPrefs.setContext(context);
		String action = intent.getAction();
		Logger.debug(sender.tag, "UPSMS Regist-SMSReceiver onReceive() Action:" + action);
		// Result code attached to the send or delivery broadcast; Activity.RESULT_OK means the SMS
		// went out.
		int result = getResultCode();

		// Either action ends the wait, so the timer is cancelled before the result is posted and
		// does not fire later.
		if ((action.equals("com.android.action_sms_send")) || (action.equals("com.android.action_sms_delivery"))) {
			if (sender.timeoutTimer != null) {
				sender.timeoutTimer.cancel();
			}
			switch (result) {
				case Activity.RESULT_OK :
					sender.handler.sendEmptyMessage(1);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE :
					// 未指定Generic故障原因
					Logger.error(sender.tag, "UPSMS Regist-[SMS]send fail:RESULT_ERROR_GENERIC_FAILURE!,"
							+ "SMS gateway failure to receive SMS");
					sender.handler.sendEmptyMessage(2);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF :
					// Radio断开
					Logger.error(sender.tag, "UPSMS Regist-[SMS]send fail:RESULT_ERROR_RADIO_OFF!");
					sender.handler.sendEmptyMessage(2);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU :
					// 未指定PDU
					Logger.error(sender.tag, "UPSMS Regist-[SMS]send fail:RESULT_ERROR_NULL_PDU!");
					sender.handler.sendEmptyMessage(2);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE :
					// 无法提供此项服务或呼叫被禁止
					Logger.error(sender.tag, "UPSMS Regist-[Sent]send fail:RESULT_ERROR_NO_SERVICE!");
					sender.handler.sendEmptyMessage(2);
					break;
				// Codes not named above are treated like the named failures and also post message
				// 2.
				default:
					sender.handler.sendEmptyMessage(2);
					break;

			}
		}
		// This runs for every action, so the requester's receiver is removed after a single
		// broadcast, whatever it was.
		if ((context != null) && (sender.smsReceiver != null)) {
			context.unregisterReceiver(sender.smsReceiver);
		}
	}
}
