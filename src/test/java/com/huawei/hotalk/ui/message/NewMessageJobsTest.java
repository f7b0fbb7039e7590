package com.huawei.hotalk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.ui.chat.broadcastChat.BroadcastChatActivity;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.solnora.R;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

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

    /**
     * J45: to a user (a friend in the phone book, with a card) and a plain number: the online check finds the user online; the
     * send gives the user the IM through the chat stand-in and the number an SMS.
     */
    @Test
    public void mixedSendAndOnlineCheck() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        PhoneSmsProvider.install();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        XMPPConnection peer = JobSession.peer("13900004502");
        peer.sendPacket(new Presence(Presence.Type.available));
        // the user's own card carries the number (the app takes it when it asks for the card)
        VCard own = new VCard();
        own.setType(IQ.Type.SET);
        own.setPhoneHome("CELL", "13900004502");
        PacketCollector saved = peer.createPacketCollector(new PacketIDFilter(own.getPacketID()));
        peer.sendPacket(own);
        assertNotNull(saved.nextResult(5000));
        // the user is in the phone book, as a friend's number is
        ContentResolver cr = JobSession.phoneBook().getContentResolver();
        JobSession.addContact(cr, null, "13900004502");
        JobSession.login("13900004501");
        PacketCollector got = peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && ((Message) packet).getBody() != null;
            }
        });
        try {
            // the app asks for the card of the friend it finds in the phone book and keeps it
            JobSession.waitUntil("the user's card", new JobSession.Condition() {
                public boolean holds() {
                    return ContactInfoManager.getInstance(app).getPhoneBySolnoraId("13900004502") != null;
                }
            });
            final NewMessageActivity composer = (NewMessageActivity) SmsSteps.openComposer("13900004502;13900004503",
                    "to you both");
            JobSession.waitUntil("the user online", new JobSession.Condition() {
                public boolean holds() {
                    return composer.onlineUsers.contains("13900004502");
                }
            });
            composer.findViewById(R.id.message_send_button).performClick();
            Intent chat = SmsSteps.nextActivity();
            assertEquals(BroadcastChatActivity.class.getName(), chat.getComponent().getClassName());
            Robolectric.buildActivity(BroadcastChatActivity.class, chat).setup();
            Message im = (Message) got.nextResult(10000);
            assertNotNull("the user got nothing", im);
            assertEquals("to you both", im.getBody());
            ShadowSmsManager.TextMultipartParams sms = SmsSteps.waitSent();
            assertNotNull("no SMS", sms);
            assertEquals("13900004503", sms.getDestinationAddress());
        } finally {
            peer.disconnect(null);
            JobSession.logout();
        }
    }
}
