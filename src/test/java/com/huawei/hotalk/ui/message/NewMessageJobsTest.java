package com.huawei.hotalk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.solnora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The composer (J45), its recipients review (J46) and an SMS's sent status (J47). */
@RunWith(RobolectricTestRunner.class)
public class NewMessageJobsTest {

    /** J45, J47: a text composed to one number goes out by SmsManager from its chat; the radio's
     * "sent" answer marks the stored message sent. */
    @Test
    public void composeSendAndTrackSms() throws Exception {
        PhoneSmsProvider.install();
        SmsSteps.startService();
        Intent chat = SmsSteps.compose("13900000201", "see you at six");
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        Robolectric.buildActivity(SingleChatActivity.class, chat).setup();
        ShadowSmsManager.TextMultipartParams sent = SmsSteps.waitSent();
        assertNotNull(sent);
        assertEquals("13900000201", sent.getDestinationAddress());
        assertTrue(sent.getParts().get(0).startsWith("see you at six"));

        sent.getSentIntents().get(0).send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        SmsSteps.idle();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
                new String[] {"type"}, "address = ?", new String[] {"13900000201"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        c.close();
    }

    /** J46: the recipients review takes one of two numbers off; the text then goes to the other. */
    @Test
    public void reviewRecipients() throws Exception {
        Activity composer = SmsSteps.openComposer("13900000601;13900000602", "only one of you");
        composer.findViewById(R.id.message_contact_manager).performClick();
        Intent review = shadowOf(composer).getNextStartedActivityForResult().intent;
        assertEquals(RecipientManagerActivty.class.getName(), review.getComponent().getClassName());
        shadowOf(composer).getNextStartedActivity();
        Activity manager = Robolectric.buildActivity(RecipientManagerActivty.class, review).setup().get();
        ListView rows = (ListView) manager.findViewById(R.id.recipient_list);
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(1);
        manager.findViewById(R.id.recipient_button_positive).performClick();
        shadowOf(composer).receiveResult(review, Activity.RESULT_OK, null);
        SmsSteps.idle();
        composer.findViewById(R.id.message_send_button).performClick();
        Intent chat = SmsSteps.nextActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("13900000601", chat.getStringExtra("phone"));
    }
}
