/*
 * Sends a text SMS through the default SmsManager, splitting it into parts and optionally
 * appending a user signature. sendSms builds one sent-result PendingIntent aimed at
 * MsgStateReceiver, keyed by the recipient's searchKey URI, and reuses it for every part. It adds
 * delivery-report intents when the report setting is on. The signature is added only when the last
 * part has room, judged by a character limit that shrinks for Unicode text and for the signature's
 * own length.
 */
package com.huawei.hotalk.iflayer.sms.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.SmsManager;

import com.solnora.R;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;

/**
 * A class of sending sms.
 */
public final class SmsSender {
    /**
     * Read once at construction; every PendingIntent is built from its application context.
     */
    private Context context = null;

    private SmsManager smsManager = null;

    /**
     * Set on each sendSms call when preferences load; starts true.
     */
    private boolean appendSignature = true;

    private static SmsSender instance = null;

    private SharedPreferences preferences;

    /**
     * constructor function.
     */
    private SmsSender() {
        this.context = XmppConnectionManager.getInstance().getContext();
        this.smsManager = null;
        this.smsManager = SmsManager.getDefault();
    }

    /**
     * get singleton instance of SmsSender.
     * 
     * @return singleton instance of SmsSender
     */
    public static SmsSender getInstance() {
        // Created on first call; the constructor reads the context from XmppConnectionManager at
        // that moment, so that manager must already hold one.
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    private static boolean isUnicode(String message) {
        // Text counts as Unicode when its byte length in the default charset differs from its char
        // count: "abc" gives 3 and 3, while an accented letter adds bytes under UTF-8.
        return (message != null) && (message.getBytes().length != message.length());
    }

    /**
     * Count sms parts.
     * 
     * @param string sms text
     * @return sms parts
     */
    public final int countParts(String string) {
        // Returns 0 for null text or a null split, otherwise the number of parts SmsManager would
        // send.
        int count = 0;
        if (string != null) {
            ArrayList<String> smsparts = smsManager.divideMessage(string);
            if (smsparts != null) {
                count = smsparts.size();
            }
        }
        return count;
    }

    /**
     * send sms to the phone number.
     * 
     * @param recipientItem the recipient
     * @param text the sms text to be sent
     */
    public final void sendSms(RecipientItem recipientItem, String text) {
        preferences = context.getSharedPreferences("SolnoRa_Properties",
                Context.MODE_PRIVATE);
        // Returns without sending when any required field is missing or the number cannot be
        // normalised; searchKey is required because it becomes the intent data URI that
        // MsgStateReceiver uses to find the message.
        if (text == null || recipientItem == null || recipientItem.number == null
                || StringUtil.normalizeNumber(recipientItem.number.toString()) == null
                || recipientItem.searchKey == null) {
            return;
        }
        if (preferences != null) {
            // Numbers that fail the mobile-number check never get a signature; valid ones follow
            // the is_append_sms_msg setting, which defaults to true.
            if (!CommonUtil.isValidMobileNumber(context, recipientItem.number.toString())) {
                appendSignature = false;
            } else {
                appendSignature = preferences.getBoolean("is_append_sms_msg", true);
            }
        }

        PendingIntent sentPI = null;
        ArrayList<String> messages = null;

        ArrayList<PendingIntent> sendPIList = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> sendReportPIList = new ArrayList<PendingIntent>();

        Uri smsUri = Uri.parse(recipientItem.searchKey);
        // The data URI identifies the stored message and the extra carries the companion SMS URI
        // for MMS sends, matching what MsgStateReceiver reads back.
        Intent intent = new Intent("SENT_SMS_ACTION", smsUri, context.getApplicationContext(),
                MsgStateReceiver.class);
        intent.putExtra("mmstextUri", recipientItem.normalizedNumber);
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this call's extras,
        // while a different data URI keeps messages apart.
        sentPI = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        messages = smsManager.divideMessage(text);
        for (int i = 0; i < messages.size(); i++) {
            // The same sent intent is added once per part, so the receiver runs once for each
            // part.
            sendPIList.add(sentPI);

            // delivery reports are requested only when enabled in the settings
            if (preferences.getBoolean(ServerConfig.smsReportKey, true)) {
                Intent reportIntent = new Intent(
                        "com.huawei.hotalk.iflayer.sms.sms.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
                        smsUri, context.getApplicationContext(), MessageStatusReceiver.class);
                reportIntent.putExtra("mmstextUri", recipientItem.normalizedNumber);
                sendReportPIList.add(PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        reportIntent, 0));
            } else {
                // With reports off the list becomes null, which SmsManager accepts as no delivery
                // reports.
                sendReportPIList = null;
            }
        }

        int maxAllowedDelta;

        try {
            // If divideMessage returns no parts, this index is -1 and the exception is caught
            // below, so nothing is sent.
            String lastSmsPart = messages.get(messages.size() - 1);
            // margin kept below the part length limit before appending the signature
            maxAllowedDelta = 4;

            int lastPartLength = lastSmsPart.length();

            String signature = null;
            if (preferences == null) {
                preferences = context.getSharedPreferences("SolnoRa_Properties",
                        Context.MODE_PRIVATE);
            }
            signature = preferences.getString("custom_sms_signature", context.getResources()
                    .getString(R.string.message_ex_default_signature));
            // A leading space is ensured so the signature stays separated from the message text.
            if (!signature.startsWith(" ")) {
                signature = " " + signature;

            }
            // The base limit is 160 characters for GSM text and 70 when the last part is Unicode.
            int maxAllowedLengthToAppendSignature = 160;
            if (lastSmsPart == null) {
                maxAllowedLengthToAppendSignature = 160;
            } else if (isUnicode(lastSmsPart)) {
                maxAllowedLengthToAppendSignature = 70;
            }
            // When signing, the signature length comes off the limit, and a Unicode signature sets
            // it to 70 first. For example, a 5-char ASCII signature on GSM text gives 160 - 5 = 155.
            if (appendSignature && signature != null) {
                if (isUnicode(signature)) {
                    maxAllowedLengthToAppendSignature = 70 - signature.length();
                } else {
                    maxAllowedLengthToAppendSignature = maxAllowedLengthToAppendSignature
                            - signature.length();
                }
            }

            // The signature goes on only if the last part is shorter than the limit minus the
            // 4-char margin. ASCII text with a 5-char ASCII signature needs a last part under 160
            // - 5 - 4 = 151 chars, and then the whole text plus signature is split again.
            if ((lastPartLength < maxAllowedLengthToAppendSignature - maxAllowedDelta)
                    && appendSignature) {
                messages = smsManager.divideMessage(text + signature);
                smsManager.sendMultipartTextMessage(recipientItem.number.toString(), null,
                        messages, sendPIList, sendReportPIList);
            } else {
                smsManager.sendMultipartTextMessage(recipientItem.number.toString(), null,
                        messages, sendPIList, sendReportPIList);
            }
        } catch (Exception e) {
            // Any failure while sizing or sending is only printed, and the caller gets no signal.
            e.printStackTrace();
        }
    }
}
