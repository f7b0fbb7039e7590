package com.huawei.hotalk.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hotalk.MainActivity;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.solnora.R;
import com.solnora.standin.StandInProcess;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.packet.Message;

import java.security.Security;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core service, its receivers and what reaches a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void standIns() throws Exception {
        StandInProcess.start();
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private void waitForLogin() throws Exception {
        JobSession.waitUntil("login", new JobSession.Condition() {
            public boolean holds() {
                return GlobalState.sessionEstablished && XmppConnectionManager.getInstance().isAuthenticated2();
            }
        });
    }

    // One logged-in session for all (the app's managers keep their handlers in statics, so a
    // second login in the same run would post to the loopers of the first).
    // Boot starts the service inactive ("0"); "2" logs in.
    // The agent's token enables push; a pushed message wakes the service ("3") and is
    // acknowledged to the push ack server.
    // A message from another user is dispatched and notified.
    // A network loss drops the link and its return reconnects.
    @Test
    public void serviceSession() throws Exception {
        XMPPConnection peer = JobSession.peer("13700000069");
        JobSession.keepSid("13700000065");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SolnoraService.class.getName(), started.getComponent().getClassName());
        assertEquals("0", started.getAction());
        SolnoraService service = Robolectric.buildService(SolnoraService.class, started).create().startCommand(0, 1).get();
        assertFalse(service.isActive());
        service.onStartCommand(new Intent("2").setClass(app, SolnoraService.class), 0, 2);
        assertTrue(service.isActive());
        waitForLogin();
        JobSession.waitUntil("data loaded", new JobSession.Condition() {
            public boolean holds() {
                return SolnoraService.getServiceState() == LoadState.loadingComplete;
            }
        });

        String token = "0123456789abcdef0123456789abcdef";
        Intent registration = new Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(app.getPackageName());
        registration.putExtra("device_token", token.getBytes());
        app.sendBroadcast(registration);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, app.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE).getString("device_token", ""));
        // the login starts the push service from a thread of its own: it is one of the earlier requests
        JobSession.waitUntil("push service start", new JobSession.Condition() {
            public boolean holds() {
                for (Intent request : shadowOf(app).getAllStartedServices()) {
                    if ("com.solnora.android.push.START_SERVICE".equals(request.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier requests
        }
        String body = "{\"type\":3,\"pnum\":\"13700000001\",\"hid\":\"u1\",\"rid\":\"u2\",\"nick\":\"A\",\"vcode\":\"ab12\","
                + "\"mid\":\"push63\",\"body\":\"hi\",\"off\":\"1\"}";
        Intent receive = new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName());
        receive.putExtra("msg_data", body.getBytes("UTF-8"));
        receive.putExtra("device_token", token.getBytes());
        app.sendBroadcast(receive);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", shadowOf(app).getNextStartedService().getAction());
        JobSession.waitUntil("push ack", new JobSession.Condition() {
            public boolean holds() throws Exception {
                return StandInProcess.admin("/admin/list?kind=pushack").contains("message push63 type 3");
            }
        });

        // no screen of the app in front: on SDK 35 the running tasks are the app's own, none here
        Message message = new Message();
        message.setTo(GlobalState.jid.split("/")[0]);
        message.setType(Message.Type.chat);
        message.setBody("peer hello");
        peer.sendPacket(message);
        // outside the app the new message pops up the quick reply
        JobSession.waitUntil("the message dispatched", new JobSession.Condition() {
            public boolean holds() {
                List<Intent> sent = shadowOf(app).getBroadcastIntents();
                for (int i = 0; i < sent.size(); i++) {
                    if (GlobalState.messageReceiverName.equals(sent.get(i).getAction())
                            && "solnora".equals(sent.get(i).getStringExtra("solnoraOrsms"))) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The notice in the status bar opens the chat with the sender
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        JobSession.waitUntil("the notification", new JobSession.Condition() {
            public boolean holds() {
                return shadowOf(notifications).getNotification(256) != null;
            }
        });
        Notification notice = shadowOf(notifications).getNotification(256);
        assertEquals(app.getString(R.string.person_unknown) + ": peer hello", String.valueOf(notice.tickerText));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SingleChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer.getUser().split("@")[0], open.getStringExtra("solnora_id"));
        peer.disconnect(null);

        // After login the channel report reached the portal (marked so it is not sent again)
        // and the features reached the chat server; both are sent from other threads
        JobSession.waitUntil("the channel report", new JobSession.Condition() {
            public boolean holds() throws Exception {
                return "1".equals(app.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE).getString("isChannelReported", ""))
                        && StandInProcess.admin("/admin/list?kind=channel").contains("\"dc\"");
            }
        });
        JobSession.waitUntil("the features report", new JobSession.Condition() {
            public boolean holds() throws Exception {
                return StandInProcess.admin("/admin/list?kind=feature").contains(" 01 app ");
            }
        });

        JobSession.network(app, false);
        assertFalse(XmppConnectionManager.getInstance().isConnected());
        JobSession.network(app, true);
        JobSession.waitUntil("reconnect", new JobSession.Condition() {
            public boolean holds() {
                return XmppConnectionManager.getInstance().isConnected() && XmppConnectionManager.getInstance().isAuthenticated2();
            }
        });
    }

    // The first start reports the registration event to the portal; the agent's token, come
    // before the service has loaded, is kept once it has
    @Test
    public void firstStartReportsTheRegistrationEvent() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent registration = new Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(app.getPackageName());
        app.sendBroadcast(registration.putExtra("device_token", "fedcba9876543210".getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(SolnoraService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        JobSession.waitUntil("the register report", new JobSession.Condition() {
            public boolean holds() throws Exception {
                return StandInProcess.admin("/admin/list?kind=register").contains("\"event\":1");
            }
        });
        JobSession.waitUntil("data loaded", new JobSession.Condition() {
            public boolean holds() {
                return SolnoraService.getServiceState() == LoadState.loadingComplete;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("fedcba9876543210", app.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE).getString("device_token", ""));
    }
}
