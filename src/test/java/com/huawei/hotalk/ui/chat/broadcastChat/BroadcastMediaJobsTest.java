/*
 * Robolectric tests that drive BroadcastChatActivity end to end for two cases: a gallery picture
 * sent to an app user and a plain number, and a text that fails to reach the user by IM and is
 * later resent. Each test first prepares a peer connection and a phone-book contact with a profile
 * card through userInPhoneBook. It then opens the chat with a broadcast id and a member list, and
 * checks what arrives through a packet collector, through smsTo's polling of the last SMS, and in
 * the BroadcastChatContract rows. Each test disconnects the peer and logs out in finally, so no
 * session carries over to the next test.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.server.db.BroadcastChatContract;
import com.huawei.hotalk.ui.chat.ChatMessageResendActivity;
import com.huawei.hotalk.ui.chat.ImagePreviewActivity;
import com.huawei.hotalk.ui.chat.singleChat.ChatMediaJobsTest;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.message.SmsSteps;
import com.huawei.hotalk.util.StringUtil;
import com.solnora.R;
import com.solnora.standin.StandInProcess;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** Broadcast chats: a picture to many (with the MMS upload and SMS link); the IM resend. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastMediaJobsTest {

    /**
     * A gallery picture, picked on the attach panel the "+" opens, to an app user and a plain
     * number: the user gets it by IM (file stand-in), the number gets an SMS with the link of the
     * upload.example copy; the saved item keeps its thumbnail.
     */
    @Test
    public void pictureGoesByImAndSmsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted and the picture and thumbnail directories are
        // created first, so any files the app writes there have existing folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] dirs = {AppConstants.picDir, AppConstants.thumbnailDir};
        for (int i = 0; i < dirs.length; i++) {
            new File(dirs[i]).mkdirs();
        }
        SmsSteps.phone();
        XMPPConnection peer = userInPhoneBook("13900004322", "13900004321");
        // The collector is made before anything is sent, so the packet cannot be missed. It
        // accepts only Message packets whose XML contains "solnora-newmedia", so other messages to
        // the peer never satisfy JobSession.next.
        final PacketCollector got = peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && packet.toXML().indexOf("solnora-newmedia") >= 0;
            }
        });
        try {
            // the phone's gallery with one picture (ChatMediaJobsTest's)
            ReflectionHelpers.setStaticField(ChatMediaJobsTest.Gallery.class, "path", picture().getPath());
            Robolectric.setupContentProvider(ChatMediaJobsTest.Gallery.class, "media");
            ArrayList<String> phones = new ArrayList<String>();
            phones.add("13900004322");
            phones.add("13900004323");
            // The intent carries what a chat log row carries: the broadcast id and the member
            // numbers, here the app user 13900004322 and the plain number 13900004323.
            Intent row = new Intent(app, BroadcastChatActivity.class).putExtra("broadcast_id", "4320")
                    .putStringArrayListExtra("phone_list", phones);
            BroadcastChatActivity chat = Robolectric.buildActivity(BroadcastChatActivity.class, row).setup().get();
            chat.findViewById(R.id.chat_menu).performClick();
            // Advancing the main looper 300 ms runs whatever the menu click posted within that
            // span before the picture button is checked as shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(chat.findViewById(R.id.chat_send_pic).isShown());
            chat.findViewById(R.id.chat_send_pic).performClick();
            // The picture button starts an activity for result. The test answers it directly with
            // the gallery item's URI instead of running a picker.
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/1")));
            // After the picked URI comes back, the chat starts the preview screen for result; that
            // screen's intent is used to build ImagePreviewActivity.
            Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
            ImagePreviewActivity screen = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
            screen.findViewById(R.id.image_preview_commit).performClick();
            // The preview's result code and intent after commit are passed back to the chat, and
            // the assertions below then expect the picture to be sent.
            shadowOf(chat).receiveResult(preview, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            // the user: the picture's media id by IM
            String im = JobSession.next("the picture by IM", got).toXML();
            // The IM must mention an image/ type; the packet XML is used as the failure message.
            assertTrue(im, im.indexOf("image/") >= 0);
            // The collector is cancelled once its packet is taken.
            got.cancel();
            // the number: an SMS with the link of the copy on the upload stand-in
            ShadowSmsManager.TextMultipartParams sms = smsTo("13900004323");
            String text = sms.getParts().get(0);
            // The SMS text must start with the mms_picture string immediately followed by the
            // upload link prefix.
            assertTrue(text, text.startsWith(chat.getString(R.string.mms_picture) + "http://upload.example/f/"));
            // The admin list of mms uploads must name sunset.jpg, the file name picture() chose.
            String list = StandInProcess.admin("/admin/list?kind=mms");
            assertTrue(list, list.indexOf("sunset.jpg") >= 0);
            // the saved item keeps the thumbnail the chat shows
            Cursor rows = app.getContentResolver().query(BroadcastChatContract.CONTENT_URI,
                    new String[] {"msg_thumbnail"}, "broadcast_id = ?", new String[] {"4320"}, null);
            assertTrue(rows.moveToNext());
            // The saved row's msg_thumbnail must be a path to an existing file, not just a
            // non-empty value.
            assertTrue(rows.getString(0), new File(rows.getString(0)).isFile());
            rows.close();
        } finally {
            // This cleanup runs even when an assertion fails.
            peer.disconnect(null);
            JobSession.logout();
        }
    }

    /**
     * Resend: a text to an app user and a number sent while logged out reaches the number only;
     * logged in again, the resend screen's "resend all" sends it to the user by IM (sendPendingMessages).
     */
    @Test
    public void failedUserIsResentByIm() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SmsSteps.phone();
        XMPPConnection peer = userInPhoneBook("13900004332", "13900004331");
        final PacketCollector got = peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && "are you there".equals(((Message) packet).getBody());
            }
        });
        try {
            ArrayList<String> phones = new ArrayList<String>();
            phones.add("13900004332");
            phones.add("13900004333");
            // a broadcast made earlier: its members kept as the composer keeps them
            BroadcastChatManager.getInstance(app).saveBroadcastMembers("4330", phones);
            Intent row = new Intent(app, BroadcastChatActivity.class).putExtra("broadcast_id", "4330")
                    .putStringArrayListExtra("phone_list", phones);
            BroadcastChatActivity chat = Robolectric.buildActivity(BroadcastChatActivity.class, row).setup().get();
            // the session ends (no sid to connect again with)
            JobSession.logout();
            ((EditText) chat.findViewById(R.id.chat_body)).setText("are you there");
            chat.findViewById(R.id.chat_send_button).performClick();
            // Firing the SMS's sent PendingIntent with RESULT_OK stands for the radio confirming
            // the plain number's copy.
            smsTo("13900004333").getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
            // The wait ends when exactly one IM row (is_sms 0) of broadcast 4330 has msg_status 5,
            // the user's failed row.
            JobSession.waitUntil("the user's row failed", new JobSession.Condition() {
                public boolean holds() {
                    Cursor rows = app.getContentResolver().query(BroadcastChatContract.CONTENT_URI, null,
                            "broadcast_id = ? and is_sms = 0 and msg_status = 5", new String[] {"4330"}, null);
                    boolean failed = rows.getCount() == 1;
                    rows.close();
                    return failed;
                }
            });
            JobSession.login("13900004331");
            // the chat opened again shows the message as partly sent
            ActivityController<BroadcastChatActivity> controller =
                    Robolectric.buildActivity(BroadcastChatActivity.class, row).setup();
            chat = controller.get();
            JobSession.idle();
            ListView list = (ListView) chat.findViewById(R.id.chat_listview);
            // populateItems lays out the list's children so findViewById can reach the message's
            // detail button.
            shadowOf(list).populateItems();
            list.findViewById(R.id.chat_message_detail_btn).performClick();
            Intent failed = SmsSteps.nextActivity();
            Activity resend = Robolectric.buildActivity(ChatMessageResendActivity.class, failed).setup().get();
            resend.findViewById(R.id.resend_btn_resend).performClick();
            // The resent text is expected at the user only after this pause and resume of the
            // chat.
            controller.pause().resume();
            // The wait is for a Message whose body is exactly "are you there".
            JobSession.next("the text by IM", got);
        } finally {
            peer.disconnect(null);
            JobSession.logout();
        }
    }

    /** Another user, in the phone book and with the card the app keeps; logged in as me. */
    private static XMPPConnection userInPhoneBook(String user, String me) throws Exception {
        // The peer connects as the user before the login as me. The card then ties the user's
        // phone to the peer's node name in ContactInfoManager, so the app treats that number as an
        // app user.
        XMPPConnection peer = JobSession.peer(user);
        ContentResolver cr = JobSession.phoneBook().getContentResolver();
        JobSession.addContact(cr, null, user);
        JobSession.login(me);
        ProfileInfo card = new ProfileInfo();
        card.phone = user;
        card.jabberId = StringUtil.getNodeName(peer.getUser());
        ContactInfoManager.getInstance(RuntimeEnvironment.getApplication()).updateContact(card);
        return peer;
    }

    /**
     * Writes a 64×48 bitmap filled with one colour to DCIM/sunset.jpg as a JPEG at quality 90, and
     * returns the file.
     */
    private static File picture() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, "sunset.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc6633);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The SMS the app hands to SmsManager for the number, 15 s at most. */
    private static ShadowSmsManager.TextMultipartParams smsTo(String number) throws Exception {
        // The deadline is 15 s from now; each pass below takes at least 50 ms.
        long end = System.currentTimeMillis() + 15000L;
        while (System.currentTimeMillis() < end) {
            ShadowSmsManager.TextMultipartParams sent = SmsSteps.lastSent();
            // Only the most recent SMS is checked and it is not cleared here, so an SMS to this
            // number that a later one has replaced is never seen.
            if (sent != null && number.equals(sent.getDestinationAddress())) {
                return sent;
            }
            // Idling between polls lets queued app work run before the next check.
            JobSession.idle();
            Thread.sleep(50L);
        }
        // Reaching the deadline fails the test with the number named.
        throw new AssertionError("no SMS to " + number);
    }
}
