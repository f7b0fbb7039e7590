package com.huawei.hotalk.ui.chat.broadcastChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.contact.ContactOnlineStatusManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.model.RecordInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.server.db.BroadcastChatContract;
import com.huawei.hotalk.ui.chat.ChatMessageDetailActivity;
import com.huawei.hotalk.ui.chat.ChatMessageResendActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.chatlog.ChatLogsActivity;
import com.huawei.hotalk.ui.message.PhoneSmsProvider;
import com.huawei.hotalk.ui.message.SmsSteps;
import com.huawei.hotalk.util.StringUtil;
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

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Broadcast chats: one message to many; members, per-recipient status, resend, options, clear. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastMembersJobsTest {

    /**
     * A broadcast opened as the chat log's row 2 opens it (id, numbers), to a user the app has a card of,
     * a plain number and a phone-book contact who is no user: the text goes to the user by IM through the chat
     * stand-in and to the others by SMS; the chat log titles it by the members' names or numbers.
     */
    @Test
    public void broadcastSendsImAndSms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmsSteps.phone();
        XMPPConnection peer = JobSession.peer("13900004302");
        // the user is in the phone book (the screen's check takes only such numbers for users)
        ContentResolver cr = JobSession.phoneBook().getContentResolver();
        JobSession.addContact(cr, null, "13900004302");
        JobSession.addContact(cr, "Dora", "13900004304");
        JobSession.login("13900004301");
        PacketCollector got = peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && ((Message) packet).getBody() != null;
            }
        });
        try {
            // the user's card, as ContactManagerImpl keeps a received one
            ProfileInfo card = new ProfileInfo();
            card.phone = "13900004302";
            card.jabberId = StringUtil.getNodeName(peer.getUser());
            ContactInfoManager.getInstance(app).updateContact(card);
            ArrayList<String> phones = new ArrayList<String>();
            phones.add("13900004302");
            phones.add("13900004304");
            phones.add("13900004303");
            // its members kept as the composer keeps them
            BroadcastChatManager.getInstance(app).saveBroadcastMembers("4300", phones);
            JobSession.waitUntil("the phone book loaded", new JobSession.Condition() {
                public boolean holds() {
                    return LocalContactCache.hasContact("13900004304");
                }
            });
            Intent row = new Intent(app, BroadcastChatActivity.class).putExtra("broadcast_id", "4300")
                    .putStringArrayListExtra("phone_list", phones);
            Activity chat = Robolectric.buildActivity(BroadcastChatActivity.class, row).setup().get();
            ((EditText) chat.findViewById(R.id.chat_body)).setText("to you both");
            chat.findViewById(R.id.chat_send_button).performClick();
            Message im = (Message) got.nextResult(10000);
            assertNotNull("the user got nothing", im);
            assertEquals("to you both", im.getBody());
            ShadowSmsManager.TextMultipartParams sms = smsTo("13900004303");
            // the radio's "sent" answer; each recipient's row in the app's provider shows how and how far it went
            sms.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
            SmsSteps.idle();
            Cursor rows = app.getContentResolver().query(BroadcastChatContract.CONTENT_URI,
                    new String[] {"address", "is_sms", "msg_status"}, "broadcast_id = ?", new String[] {"4300"}, "address");
            assertTrue(rows.moveToNext());
            assertEquals("13900004302", rows.getString(0));
            assertEquals(0, rows.getInt(1));
            assertEquals(3, rows.getInt(2));
            assertTrue(rows.moveToNext());
            assertEquals(1, rows.getInt(1));
            assertEquals(3, rows.getInt(2));
            // Dora's SMS was handed to the radio before (the sender spaces them 1 s) and waits for its answer
            assertTrue(rows.moveToNext());
            assertEquals(1, rows.getInt(1));
            assertEquals(1, rows.getInt(2));
            rows.close();
            // the chat shows the message
            ListView list = (ListView) chat.findViewById(R.id.chat_listview);
            shadowOf(list).populateItems();
            assertTrue(shadowOf(list).findIndexOfItemContainingText("to you both") >= 0);
            // the chat log lists the broadcast (row type 2); a tap opens it again
            ChatLogsActivity log = Robolectric.buildActivity(ChatLogsActivity.class).setup().get();
            SmsSteps.idle();
            ListView rowsShown = (ListView) log.findViewById(R.id.chatlogs_list);
            shadowOf(rowsShown).populateItems();
            int at = shadowOf(rowsShown).findIndexOfItemContainingText("to you both");
            assertTrue(at >= 0);
            String title = "13900004302,Dora,13900004303";
            assertTrue(title, JobSession.shows(rowsShown.getChildAt(at), title));
            rowsShown.performItemClick(rowsShown.getChildAt(at), at, 0);
            Intent again = SmsSteps.nextActivity();
            assertEquals(BroadcastChatActivity.class.getName(), again.getComponent().getClassName());
            assertEquals("4300", again.getStringExtra("broadcast_id"));
            assertEquals(title, again.getStringExtra("room_name"));
        } finally {
            peer.disconnect(null);
            JobSession.logout();
        }
    }

    /** A contact card to a plain number goes out by SMS as its "name: phones" text. */
    @Test
    public void cardGoesAsSmsText() throws Exception {
        PhoneSmsProvider.install();
        SmsSteps.startService();
        ArrayList<String> phones = new ArrayList<String>();
        phones.add("13900004311");
        Intent row = new Intent(RuntimeEnvironment.getApplication(), BroadcastChatActivity.class)
                .putExtra("broadcast_id", "4310").putExtra("phone_list", phones);
        BroadcastChatActivity chat = Robolectric.buildActivity(BroadcastChatActivity.class, row).setup().get();
        chat.findViewById(R.id.chat_send_people_card).performClick();
        GridView menu = (GridView) chat.peopleCardPopup.getContentView().findViewById(R.id.gridview);
        menu.performItemClick(null, 0, 0);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add("13900000009");
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("name", "Ann")
                .putStringArrayListExtra("phones", numbers));
        assertTrue(smsTo("13900004311").getParts().get(0).startsWith("Ann: 13900000009"));
    }

    /**
     * The online check: a broadcast to an app user (in the phone book, with the card users set at registration)
     * whom the phone knew 10 days ago: the card and the last check then, last online then. Opening the chat
     * offers SMS, sends the text to the user by SMS and asks the chat server again; the user is online, the
     * answer is kept, and the chat opened again offers the app's own chat.
     */
    @Test
    public void onlineCheckChoosesSmsThenChat() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SmsSteps.phone();
        XMPPConnection peer = JobSession.peer("13900004412");
        VCard vCard = new VCard();
        vCard.setType(IQ.Type.SET);
        vCard.setNickName("Bo");
        vCard.setPhoneHome("CELL", "13900004412");
        PacketCollector stored = peer.createPacketCollector(new PacketIDFilter(vCard.getPacketID()));
        peer.sendPacket(vCard);
        assertNotNull(stored.nextResult(10000));
        peer.sendPacket(new Presence(Presence.Type.available));
        String id = StringUtil.getNodeName(peer.getUser());
        JobSession.addContact(JobSession.phoneBook().getContentResolver(), null, "13900004412");
        ProfileInfo card = new ProfileInfo();
        card.phone = "13900004412";
        card.jabberId = id;
        ContactInfoManager.getInstance(app).updateContact(card);
        final long tenDaysAgo = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
        ContactOnlineStatusManager.getInstance(app).updateOnlineStatus(new RecordInfo(id, "13900004412", tenDaysAgo, tenDaysAgo));
        JobSession.login("13900004411");
        try {
            ArrayList<String> phones = new ArrayList<String>();
            phones.add("13900004412");
            Intent row = new Intent(app, BroadcastChatActivity.class).putExtra("broadcast_id", "4420")
                    .putStringArrayListExtra("phone_list", phones);
            BroadcastChatActivity chat = Robolectric.buildActivity(BroadcastChatActivity.class, row).setup().get();
            SmsSteps.idle();
            assertEquals(chat.getString(R.string.chat_edit_sms), chat.chatBodyInput.getHint().toString());
            chat.chatBodyInput.setText("by sms");
            chat.findViewById(R.id.chat_send_button).performClick();
            assertTrue(smsTo("13900004412").getParts().get(0).startsWith("by sms"));
            JobSession.waitUntil("the server's answer", new JobSession.Condition() {
                public boolean holds() {
                    return ContactOnlineStatusManager.getInstance(app).getOnlineStatusByPhone("13900004412").startTime > tenDaysAgo;
                }
            });
            BroadcastChatActivity again = Robolectric.buildActivity(BroadcastChatActivity.class, row).setup().get();
            SmsSteps.idle();
            assertEquals(again.getString(R.string.app_name), again.chatBodyInput.getHint().toString());
        } finally {
            peer.disconnect(null);
            JobSession.logout();
        }
    }

    /** The SMS the app hands to SmsManager for the number, 10 s at most (the sender spaces them 1 s). */
    private static ShadowSmsManager.TextMultipartParams smsTo(String number) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            ShadowSmsManager.TextMultipartParams sent = SmsSteps.lastSent();
            if (sent != null && number.equals(sent.getDestinationAddress())) {
                shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
                return sent;
            }
            SmsSteps.idle();
            Thread.sleep(50L);
        }
        throw new AssertionError("no SMS to " + number);
    }

    /**
     * Per-recipient status, resend and clear: of two SMS one fails; the message's detail button
     * opens the resend screen with the failed number; "resend all" sends it again; the menu clears the chat.
     */
    @Test
    public void failedRecipientIsResentAndChatCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneSmsProvider.install();
        SmsSteps.startService();
        Intent intent = SmsSteps.compose("13900004401;13900004402", "did it arrive");
        ActivityController<BroadcastChatActivity> controller = Robolectric.buildActivity(BroadcastChatActivity.class, intent).setup();
        BroadcastChatActivity chat = controller.get();
        smsTo("13900004401").getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        smsTo("13900004402").getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        SmsSteps.idle();
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        shadowOf(list).populateItems();
        // the message's options (long-press), "detail": one recipient got it, one did not
        list.findViewById(R.id.chat_body_text).performLongClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview)).performItemClick(3);
        Activity details = Robolectric.buildActivity(ChatMessageDetailActivity.class, SmsSteps.nextActivity()).setup().get();
        String one = details.getString(R.string.chat_send_number_subfix, 1);
        assertEquals(one, ((TextView) details.findViewById(R.id.detail_file_message_text6)).getText().toString());
        assertEquals(one, ((TextView) details.findViewById(R.id.detail_file_message_text7)).getText().toString());
        View detail = list.findViewById(R.id.chat_message_detail_btn);
        assertEquals(View.VISIBLE, detail.getVisibility());
        detail.performClick();
        Intent resendIntent = SmsSteps.nextActivity();
        assertEquals(ChatMessageResendActivity.class.getName(), resendIntent.getComponent().getClassName());
        Activity resend = Robolectric.buildActivity(ChatMessageResendActivity.class, resendIntent).setup().get();
        ListView failed = (ListView) resend.findViewById(R.id.resend_list);
        shadowOf(failed).populateItems();
        assertEquals(1, failed.getAdapter().getCount());
        assertTrue(shadowOf(failed).findIndexOfItemContainingText("13900004402") >= 0);
        resend.findViewById(R.id.resend_btn_resend).performClick();
        assertTrue(resend.isFinishing());
        controller.pause().resume();
        assertTrue(smsTo("13900004402").getParts().get(0).startsWith("did it arrive"));
        // menu 2, clear: the chat and its rows are gone
        shadowOf(chat).clickMenuItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        SmsSteps.idle();
        Cursor rows = app.getContentResolver().query(BroadcastChatContract.CONTENT_URI, null, "msg_content = ?",
                new String[] {"did it arrive"}, null);
        assertEquals(0, rows.getCount());
        rows.close();
        shadowOf(list).populateItems();
        assertEquals(-1, shadowOf(list).findIndexOfItemContainingText("did it arrive"));
    }

    /** The broadcast chat's member screen lists both recipients. */
    @Test
    public void broadcastMembers() throws Exception {
        PhoneSmsProvider.install();
        SmsSteps.startService();
        Intent chat = SmsSteps.compose("13900000701;13900000702", "members");
        Activity broadcast = Robolectric.buildActivity(BroadcastChatActivity.class, chat).setup().get();
        SmsSteps.idle();
        broadcast.findViewById(R.id.chat_group_head_pic_bg).performClick();
        Intent members = SmsSteps.nextActivity();
        assertEquals(BroadcastMemberActivity.class.getName(), members.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(BroadcastMemberActivity.class, members).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        long end = System.currentTimeMillis() + 10000L;
        while ((grid.getAdapter() == null || grid.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
            SmsSteps.idle();
            Thread.sleep(50L);
        }
        assertEquals(2, grid.getAdapter().getCount());
    }
}
