/*
 * Follows SolnoraService through screen and foreground changes and through the watchers it runs
 * after login. Each test logs in via JobSession.login, and @After logs out. The first test hands
 * the service the "4" intents the app starts for it, through deliverForeground, and checks the
 * screen-off disconnect timer and the self-exit message queued once every screen has gone to the
 * background. The second test seeds the message table through the provider before logging in and
 * collects what a peer connection receives. It then triggers the SMS and contacts observers with
 * notifyChange, and has the peer send a picture whose thumbnail must be downloaded into the
 * message row.
 */
package com.huawei.hotalk.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.server.db.MessageContract;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.chatlog.ChatLogsActivity;
import com.huawei.hotalk.ui.system.SettingsAbout;
import com.welvelix.com.solnora.packet.SolnoraMultimediaExtension;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the service makes of the screen, its screens coming and going, and what it watches. */
@RunWith(RobolectricTestRunner.class)
public class ServiceWatchJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void logOut() {
        // Ends the session each test opened, so a later test starts logged out.
        JobSession.logout();
    }

    /** The host delivers the next "4" the app asked for; returns its toClose. */
    private String deliverForeground(SolnoraService service) {
        // Robolectric queues the service intents the app started. The loop drops those before the
        // first "4".
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !"4".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // Start id 3; the intent is handed to the service directly because Robolectric does not
        // deliver it.
        service.onStartCommand(intent, 0, 3);
        // toClose is "0" while a screen is in front and "1" after they have all gone, as the
        // assertions below show.
        return intent.getStringExtra("toClose");
    }

    // A screen in front and the phone's screen off: the link is dropped after five minutes
    // (Robolectric's clock); screen on logs in again. All screens gone to the background: the
    // reboot timer posts the self-exit (1001) to the service's handler.
    @Test
    public void screenAndForegroundTracking() throws Exception {
        final SolnoraService service = JobSession.login("13700000166");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SolnoraService.class);
        // Registers SolnoraService in the ActivityManager shadow, so code that lists running
        // services finds it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // A resumed SettingsAbout puts an app screen in front, which leads to a "4" carrying
        // toClose "0".
        ActivityController<SettingsAbout> about = Robolectric.buildActivity(SettingsAbout.class).setup();
        assertEquals("0", deliverForeground(service));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JobSession.idle();
        assertEquals(ScreenState.Screen_Off, SolnoraService.screenState);
        // Screen off only schedules the disconnect; the link stays until the clock moves.
        assertTrue(XmppConnectionManager.hasScheduledDisconnect());
        // Advances Robolectric's main-looper clock by five minutes so the scheduled disconnect
        // runs without real waiting; the poll then covers work on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        JobSession.waitUntil("the link dropped", new JobSession.Condition() {
            public boolean holds() {
                return !XmppConnectionManager.getInstance().isConnected();
            }
        });
        assertFalse(service.isActive());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        JobSession.waitUntil("logged in again", new JobSession.Condition() {
            public boolean holds() {
                return XmppConnectionManager.getInstance().isConnected() && XmppConnectionManager.getInstance().isAuthenticated2();
            }
        });
        assertTrue(service.isActive());
        // Turning the screen on again cancels the pending disconnect.
        assertFalse(XmppConnectionManager.hasScheduledDisconnect());

        long delay = GlobalState.rebootDelay;
        // The delay is shortened so the timer fires within the three-second poll below; the
        // finally block restores it for other tests.
        GlobalState.rebootDelay = 10L;
        try {
            // Pausing and stopping the only screen sends the app to the background, which yields
            // toClose "1".
            about.pause().stop();
            assertEquals("1", deliverForeground(service));
            // the timer's own thread posts; the main looper is not run, so the exit stays queued
            long end = System.currentTimeMillis() + 3000L;
            // Polls real time for up to 3000 ms in 20 ms steps. hasMessages inspects the queue
            // without running it.
            while (!service.handler.hasMessages(1001) && System.currentTimeMillis() < end) {
                Thread.sleep(20L);
            }
            assertTrue("self-exit posted", service.handler.hasMessages(1001));
            // Removing the message keeps the self-exit from running when the main looper is idled
            // later, for example during logout.
            service.handler.removeMessages(1001);
        } finally {
            GlobalState.rebootDelay = delay;
        }
    }

    private Cursor message(String selection) {
        return app.getContentResolver().query(MessageContract.CONTENT_URI, null, selection, null, null);
    }

    /**
     * Reads send_msg_status from the first row with that content, or returns -1 when there is
     * none.
     */
    private int sendStatus(String content) {
        Cursor c = message("msg_content = '" + content + "'");
        try {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("send_msg_status")) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * type is stored in msg_status and status in send_msg_status. The packet id is the content
     * without spaces, so "pending read" becomes "pendingread", the marker looked for in the read
     * notice.
     */
    private void pending(String peerId, String content, long date, int type, int status) {
        ContentValues v = new ContentValues();
        v.put("msg_status", type);
        v.put("send_msg_status", status);
        v.put("msg_packetid", content.replace(" ", ""));
        v.put("msg_content_type", 1);
        v.put("solnora_id", peerId);
        v.put("msg_content", content);
        v.put("msg_date", date);
        app.getContentResolver().insert(MessageContract.CONTENT_URI, v);
    }

    // At login, messages left pending are retried (an old one is given up: status 5) and read
    // notices left pending are sent; a change of the phone's SMS store is announced (SmsChange),
    // one of its contacts reloads the phone book; a picture another user sends is fetched from the
    // file server (DownloadFileImpl).
    @Test
    public void pendingMessagesWatchersAndMediaDownload() throws Exception {
        final XMPPConnection peer = JobSession.peer("13700000168");
        final String peerId = peer.getUser().split("@")[0];
        // The collector keeps only Message packets addressed to the peer, so presence and IQ
        // traffic do not end the loop early.
        PacketCollector inbox = peer.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message;
            }
        });
        pending(peerId, "pending again", System.currentTimeMillis(), 1, 6);
        // This row is dated ten minutes back, old enough to be given up (status 5) instead of
        // retried.
        pending(peerId, "pending too old", System.currentTimeMillis() - 10 * 60 * 1000L, 1, 6);
        // a received message whose read notice is still to be sent
        pending(peerId, "pending read", System.currentTimeMillis(), 0, 2);
        // Login comes after the rows are seeded, so the startup scan finds them.
        JobSession.login("13700000167");
        long end = System.currentTimeMillis() + 10000L;
        boolean retried = false;
        boolean noticed = false;
        // Loops for up to 10 s; each pass idles the main looper and waits up to 200 ms for one
        // packet. The flags latch with |=, so the order of arrival does not matter.
        while (!(retried && noticed) && System.currentTimeMillis() < end) {
            JobSession.idle();
            Message m = (Message) inbox.nextResult(200);
            retried |= m != null && "pending again".equals(m.getBody());
            noticed |= m != null && m.toXML().contains("pendingread");
        }
        assertTrue("the pending message was sent again", retried);
        assertTrue("the read notice was sent", noticed);
        JobSession.waitUntil("the old one given up, the notice marked sent", new JobSession.Condition() {
            public boolean holds() {
                // The old message must end at 5 (given up) and the read notice at 1 (sent).
                return sendStatus("pending too old") == 5 && sendStatus("pending read") == 1;
            }
        });

        // Clearing the recorded broadcasts means only a SmsChange sent after this notifyChange can
        // satisfy the wait.
        shadowOf(app).clearBroadcastIntents();
        // A change notified on the conversations URI is what the service's SMS observer reacts to.
        app.getContentResolver().notifyChange(Uri.parse(GlobalState.conversationsUri), null);
        JobSession.waitUntil("SmsChange", new JobSession.Condition() {
            public boolean holds() {
                List<Intent> sent = shadowOf(app).getBroadcastIntents();
                for (int i = 0; i < sent.size(); i++) {
                    if ("com.huawei.hotalk.server.service.SolnoraService.SmsChange".equals(sent.get(i).getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });

        Robolectric.buildActivity(ChatLogsActivity.class).setup();
        final LocalContactCache phoneBook = LocalContactCache.getInstance(app);
        // The number must be absent first, so finding it later proves the reload happened.
        assertFalse(phoneBook.hasNumber("13700000169"));
        ContentResolver cr = app.getContentResolver();
        JobSession.addContact(cr, null, "13700000169");
        // the phone's contacts provider announces its contacts changed
        cr.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        JobSession.waitUntil("the phone book reloaded", new JobSession.Condition() {
            public boolean holds() {
                return phoneBook.hasNumber("13700000169");
            }
        });

        // Waits for the mcode set after login; the upload below needs it.
        JobSession.waitUntil("an mcode", new JobSession.Condition() {
            public boolean holds() {
                return GlobalState.mcode != null && GlobalState.mcode.length() > 0;
            }
        });
        // the other client uploads a picture to the file server (with a media code it accepts)
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 16×12 image is encoded as JPEG to serve as the picture.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        HttpPost upload = new HttpPost("http://mt.im.example:8080/MTS/u");
        upload.setEntity(MultipartEntityBuilder.create().addTextBody("mcode", GlobalState.mcode).addTextBody("op", "1")
                .addBinaryBody("file", jpeg.toByteArray(), ContentType.create("image/jpeg"), "j67.jpg").build());
        String answer = EntityUtils.toString(HttpClients.createDefault().execute(upload).getEntity());
        // The regex keeps only the value of "mid": an answer like {"mid":"m1"} gives "m1". Without
        // a match, replaceAll returns the answer unchanged.
        String mid = answer.replaceAll(".*\"mid\":\"([^\"]+)\".*", "$1");
        Message picture = new Message();
        picture.setTo("file@newmultimedia.chat.example");
        picture.setType(Message.Type.chat);
        SolnoraMultimediaExtension media = new SolnoraMultimediaExtension("data", "solnora-newmedia");
        media.setMediaId(mid);
        media.setType("image/jpeg");
        media.setSize(String.valueOf(jpeg.size()));
        // The receiver is the local part of the app user's jid with "@chat.example" appended.
        media.addReceivers(GlobalState.jid.split("@")[0] + "@chat.example");
        picture.addExtension(media);
        new File(AppConstants.thumbnailDir).mkdirs(); // the app's folders on the card, as the chat screen makes them
        peer.sendPacket(picture);
        // The app stores the incoming picture under this packet id, which the poll uses to find
        // the row.
        final String packetId = picture.getPacketID();
        JobSession.waitUntil("the thumbnail fetched", new JobSession.Condition() {
            public boolean holds() {
                Cursor c = message("msg_packetid = '" + packetId + "'");
                try {
                    String thumbnail = c.moveToFirst() ? c.getString(c.getColumnIndex("msg_thumbnail")) : null;
                    // The row must name a thumbnail path, and the file there must be non-empty.
                    return thumbnail != null && new File(thumbnail).length() > 0;
                } finally {
                    c.close();
                }
            }
        });
        peer.disconnect(null);
    }
}
