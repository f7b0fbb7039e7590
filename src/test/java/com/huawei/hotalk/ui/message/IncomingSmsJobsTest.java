/*
 * Stores a hand-built SMS that arrives as an SMS_RECEIVED broadcast, then reads the inbox back to
 * check its sender and text. deliverPdu builds the PDU bytes.
 */
package com.huawei.hotalk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An incoming SMS. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsJobsTest {

    /** An incoming SMS reaches the receiver the service registers and is stored in the inbox. */
    @Test
    public void incomingSmsIsStored() throws Exception {
        PhoneSmsProvider.install();
        SmsSteps.startService();
        Application app = RuntimeEnvironment.getApplication();
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new Object[] {deliverPdu("13900000301", "Hello there")});
        received.putExtra("format", "3gpp");
        // The pdus and format extras match those of a platform SMS_RECEIVED intent.
        app.sendOrderedBroadcast(received, null);
        SmsSteps.idle();
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] {"address", "body"},
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("13900000301", c.getString(0));
        assertEquals("Hello there", c.getString(1));
        c.close();
    }

    /** A GSM SMS-DELIVER PDU from a national number with 7-bit text (letters, digits, spaces). */
    static byte[] deliverPdu(String from, String text) {
        StringBuilder hex = new StringBuilder("0004");
        // The address length counts digits, not octets: "13900000301" gives 0B.
        hex.append(String.format("%02X", from.length())).append("81");
        // Digits are written in swapped pairs, and an odd count is padded with F: "13900000301"
        // gives 31 09 00 00 03 F1.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        hex.append("0000").append("62216121000000");
        // The user-data length counts characters, not bytes.
        hex.append(String.format("%02X", text.length()));
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < text.length(); i++) {
            // Packs characters as 7-bit values into whole bytes: for "Hi", 0x48 then 0x69 give C8
            // 34.
            acc |= (text.charAt(i) & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                hex.append(String.format("%02X", acc & 0xff));
                acc >>= 8;
                bits -= 8;
            }
        }
        // Writes out any bits left over in a final, partial byte.
        if (bits > 0) {
            hex.append(String.format("%02X", acc & 0xff));
        }
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return pdu;
    }
}
