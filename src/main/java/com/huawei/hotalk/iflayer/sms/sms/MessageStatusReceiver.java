package com.huawei.hotalk.iflayer.sms.sms;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;

/**
 * Receives the delivery reports requested by SmsSender and stores the report status on the sent
 * SMS (the intent data), and on the SMS sent with an MMS ("mmstextUri") when there is one.
 */
public class MessageStatusReceiver extends BroadcastReceiver {
    static final String MESSAGE_STATUS_RECEIVED =
            "com.huawei.hotalk.iflayer.sms.sms.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !MESSAGE_STATUS_RECEIVED.equals(intent.getAction())) {
            return;
        }
        byte[] pdu = intent.getByteArrayExtra("pdu");
        if (pdu == null) {
            return;
        }
        SmsMessage report = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
        if (report == null) {
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put("status", Integer.valueOf(report.getStatus()));
        Uri uri = intent.getData();
        if (uri != null) {
            context.getContentResolver().update(uri, values, null, null);
        }
        String textUri = intent.getStringExtra("mmstextUri");
        if (!TextUtils.isEmpty(textUri)) {
            context.getContentResolver().update(Uri.parse(textUri), values, null, null);
        }
        Logger.log("MessageStatusReceiver", "delivery report " + report.getStatus() + " for " + uri);
    }
}
