package com.huawei.hotalk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.ui.chat.broadcastChat.BroadcastChatActivity;
import com.huawei.hotalk.ui.chat.singleChat.ChatMediaJobsTest;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.chatlog.ChatLogsActivity;
import com.huawei.hotalk.util.StringUtil;
import com.solnora.R;
import com.solnora.standin.StandInProcess;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The composer, its recipients review and an SMS's sent status. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageJobsTest {

    /** A text composed to one number goes out by SmsManager from its chat; the radio's
     * "sent" answer marks the stored message sent. */
    @Test
    public void composeSendAndTrackSms() throws Exception {
        PhoneSmsProvider.install();
        SmsSteps.startService();
        Intent chat = SmsSteps.compose("13900000201", "see you at six");
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        SingleChatActivity shown = Robolectric.buildActivity(SingleChatActivity.class, chat).setup().get();
        ShadowSmsManager.TextMultipartParams sent = SmsSteps.waitSent();
        assertNotNull(sent);
        assertEquals("13900000201", sent.getDestinationAddress());
        assertTrue(sent.getParts().get(0).startsWith("see you at six"));
        // the open chat shows it
        ListView list = (ListView) shown.findViewById(R.id.chat_listview);
        shadowOf(list).populateItems();
        assertTrue(JobSession.shows(list, "see you at six"));

        sent.getSentIntents().get(0).send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        SmsSteps.idle();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
                new String[] {"type"}, "address = ?", new String[] {"13900000201"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        c.close();
    }

    /** The recipients review takes one of two numbers off; the text then goes to the other. */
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
     * To a user (a friend in the phone book, with a card) and a plain number: the online check finds the user online; the
     * send gives the user the IM through the chat stand-in and the number an SMS.
     */
    @Test
    public void mixedSendAndOnlineCheck() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SmsSteps.phone();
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
        ActivityController<BroadcastChatActivity> shown = null;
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
            shown = Robolectric.buildActivity(BroadcastChatActivity.class, chat).setup();
            Message im = (Message) got.nextResult(10000);
            assertNotNull("the user got nothing", im);
            assertEquals("to you both", im.getBody());
            ShadowSmsManager.TextMultipartParams sms = SmsSteps.waitSent();
            assertNotNull("no SMS", sms);
            assertEquals("13900004503", sms.getDestinationAddress());
        } finally {
            // the chat leaves the screen: its handlers no longer get the next test's events
            if (shown != null) {
                shown.pause();
            }
            peer.disconnect(null);
            JobSession.logout();
        }
    }

    /**
     * Drafts: back with text and a recipient keeps it as a draft row of the chat log; a click on
     * the row opens the composer with the text and the recipient again.
     */
    @Test
    public void draftKeptAndReopened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneSmsProvider.install();
        SmsSteps.startService();
        NewMessageActivity composer = (NewMessageActivity) SmsSteps.openComposer("13900004521", "half a thought");
        assertTrue(composer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        SmsSteps.idle();
        shadowOf(app).clearNextStartedActivities();
        ChatLogsActivity log = Robolectric.buildActivity(ChatLogsActivity.class).setup().get();
        SmsSteps.idle();
        ListView rows = (ListView) log.findViewById(R.id.chatlogs_list);
        shadowOf(rows).populateItems();
        int row = shadowOf(rows).findIndexOfItemContainingText("half a thought");
        assertTrue("no draft row", row >= 0);
        rows.performItemClick(rows.getChildAt(row), row, 0);
        Intent reopen = SmsSteps.nextActivity();
        assertEquals(NewMessageActivity.class.getName(), reopen.getComponent().getClassName());
        NewMessageActivity again = Robolectric.buildActivity(NewMessageActivity.class, reopen).setup().get();
        SmsSteps.idle();
        assertEquals("half a thought", ((EditText) again.findViewById(R.id.message_body)).getText().toString());
        assertEquals(1, again.recipientList.size());
        assertEquals("13900004521", again.recipientList.get(0).number.toString());
    }

    /**
     * Attachments: a gallery picture attached in the composer to an app user and a plain number:
     * the user gets it by IM (uploaded to the file stand-in), the number an SMS with the link of its copy.
     */
    @Test
    public void pictureToUserAndNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConstants.picDir).mkdirs();
        new File(AppConstants.thumbnailDir).mkdirs();
        SmsSteps.phone();
        XMPPConnection peer = JobSession.peer("13900004532");
        JobSession.addContact(JobSession.phoneBook().getContentResolver(), null, "13900004532");
        JobSession.login("13900004531");
        // the card the app keeps of the user in the phone book
        ProfileInfo card = new ProfileInfo();
        card.phone = "13900004532";
        card.jabberId = StringUtil.getNodeName(peer.getUser());
        ContactInfoManager.getInstance(app).updateContact(card);
        final PacketCollector got = peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && packet.toXML().indexOf("solnora-newmedia") >= 0;
            }
        });
        ActivityController<BroadcastChatActivity> shown = null;
        try {
            NewMessageActivity composer = (NewMessageActivity) SmsSteps.openComposer("13900004532;13900004533", "");
            composer.findViewById(R.id.message_send_pic).performClick();
            Intent pick = shadowOf(composer).getNextStartedActivityForResult().intent;
            shadowOf(composer).getNextStartedActivity();
            // the gallery answers with a photo's file, over the 100 KB the chats send unscaled
            File photo = ChatMediaJobsTest.picture("harbour.jpg");
            RandomAccessFile padded = new RandomAccessFile(photo, "rw");
            padded.setLength(150 * 1024);
            padded.close();
            shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            assertTrue(composer.hasAttachment());
            composer.findViewById(R.id.message_send_button).performClick();
            Intent chat = SmsSteps.nextActivity();
            assertEquals(BroadcastChatActivity.class.getName(), chat.getComponent().getClassName());
            shown = Robolectric.buildActivity(BroadcastChatActivity.class, chat).setup();
            String im = JobSession.next("the picture by IM", got).toXML();
            assertTrue(im, im.indexOf("image/") >= 0);
            String media = StandInProcess.admin("/admin/list?kind=media");
            assertTrue(media, media.indexOf("harbour") >= 0);
            ShadowSmsManager.TextMultipartParams sms = SmsSteps.waitSent();
            assertNotNull("no SMS", sms);
            assertEquals("13900004533", sms.getDestinationAddress());
            assertTrue(sms.getParts().get(0), sms.getParts().get(0).indexOf("http://upload.example/f/") >= 0);
            String list = StandInProcess.admin("/admin/list?kind=mms");
            assertTrue(list, list.indexOf("harbour") >= 0);
        } finally {
            // the chat leaves the screen: its handlers no longer get the next test's events
            if (shown != null) {
                shown.pause();
            }
            peer.disconnect(null);
            JobSession.logout();
        }
    }
}
