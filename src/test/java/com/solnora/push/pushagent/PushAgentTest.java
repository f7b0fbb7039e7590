package com.solnora.push.pushagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.net.URLEncoder;
import java.security.Security;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.solnora.standin.StandInProcess;

/** The push agent as its host starts it, against the TRS and push stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushAgentTest {

    @BeforeClass
    public static void standIns() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        StandInProcess.start();
    }

    /** The last broadcast of an action, waiting up to 10 s while the main looper runs. */
    static Intent waitForBroadcast(Application app, String action) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (int i = sent.size() - 1; i >= 0; i--) {
                if (action.equals(sent.get(i).getAction())) {
                    return sent.get(i);
                }
            }
            Thread.sleep(50L);
        }
        return null;
    }

    /**
     * Delivers a broadcast to the manifest's receivers it resolves to, as the system does
     * (Robolectric registers them by action only, so one with data, "package:", reaches none).
     */
    static void deliverToManifest(Application app, Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        for (int i = 0; i < receivers.size(); i++) {
            ((BroadcastReceiver) Class.forName(receivers.get(i).activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    /** The terminal register was answered: the heartbeat that follows it went out. */
    static boolean heartBeatSent(SafePushChannelService service) {
        PushMessage packet = service.currentPacket;
        return service.connectedToPushServer && packet != null && packet.type == 101;
    }

    /** Whether the push server lists the token after waiting up to ms for it to go, the main looper running. */
    static boolean tokenListedAfter(String token, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (StandInProcess.admin("/admin/tokens").contains(token) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50L);
        }
        return StandInProcess.admin("/admin/tokens").contains(token);
    }

    // TRS gives the server, the terminal registers, a token is asked for with the REGISTER
    // broadcast, and a push from the server reaches the app as RECEIVE and is acknowledged.
    @Test
    public void connectsRegistersAndDeliversAPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushUtils.writePushStatus(PushUtils.PUSH_STATUS_URI, app, "1");
        SafePushChannelService service = Robolectric.buildService(SafePushChannelService.class,
                new Intent("com.solnora.android.push.START_SERVICE")).create().startCommand(0, 1).get();

        long end = System.currentTimeMillis() + 10000L;
        while (!heartBeatSent(service) && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        assertEquals("127.0.0.1", service.serverIp);
        assertTrue("terminal registered, heartbeat sent", heartBeatSent(service));

        Intent register = new Intent("com.huawei.android.push.intent.REGISTER");
        register.putExtra("pkg_name", app.getPackageName());
        app.sendBroadcast(register);
        Intent registration = waitForBroadcast(app, "com.huawei.android.push.intent.REGISTRATION");
        assertNotNull("token answered", registration);
        String token = new String(registration.getByteArrayExtra("device_token"));
        assertTrue(StandInProcess.admin("/admin/tokens").contains(token + " " + app.getPackageName()));

        String body = "{\"type\":3,\"id\":\"m1\"}";
        String id = StandInProcess.admin("/admin/push?token=" + token + "&body=" + URLEncoder.encode(body, "UTF-8"));
        Intent receive = waitForBroadcast(app, "com.huawei.android.push.intent.RECEIVE");
        assertNotNull("push delivered", receive);
        assertEquals(app.getPackageName(), receive.getPackage());
        assertArrayEquals(body.getBytes("UTF-8"), receive.getByteArrayExtra("msg_data"));
        end = System.currentTimeMillis() + 5000L;
        String ack = StandInProcess.admin("/admin/ack?id=" + id.trim());
        while (ack.startsWith("-1") && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
            ack = StandInProcess.admin("/admin/ack?id=" + id.trim());
        }
        assertTrue(ack, ack.startsWith("0\n"));

        // a body longer than one TLS record arrives whole
        StringBuilder longBody = new StringBuilder("{\"type\":3,\"id\":\"m2\",\"text\":\"");
        while (longBody.length() < 20000) {
            longBody.append("0123456789");
        }
        body = longBody.append("\"}").toString();
        shadowOf(app).clearBroadcastIntents();
        StandInProcess.admin("/admin/push?token=" + token + "&body=" + URLEncoder.encode(body, "UTF-8"));
        receive = waitForBroadcast(app, "com.huawei.android.push.intent.RECEIVE");
        assertNotNull("long push delivered", receive);
        assertArrayEquals(body.getBytes("UTF-8"), receive.getByteArrayExtra("msg_data"));

        // the app updated (removed while it is replaced) keeps its token at the push server
        Intent update = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName()));
        update.putExtra(Intent.EXTRA_REPLACING, true);
        app.sendBroadcast(update);
        assertTrue("token kept on update", tokenListedAfter(token, 2000L));

        // The app removed, the agent drops its token at the push server; installed again,
        // the agent asks for a token for it
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName())));
        assertFalse(tokenListedAfter(token, 5000L));
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName())));
        registration = waitForBroadcast(app, "com.huawei.android.push.intent.REGISTRATION");
        assertNotNull("token answered again", registration);
        token = new String(registration.getByteArrayExtra("device_token"));
        assertTrue(StandInProcess.admin("/admin/tokens").contains(token + " " + app.getPackageName()));
    }

    // The push agent package removed: the app forgets its token and starts its own agent
    @Test
    public void pushAgentPackageRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE).edit().putString("device_token", "t1").commit();
        deliverToManifest(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.huawei.android.pushagent")));
        assertFalse(app.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE).contains("device_token"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.solnora.android.push.START_SERVICE", start.getAction());
        assertEquals(app.getPackageName(), start.getPackage());
    }

    // Push on starts the agent and marks push on; push off stops it and answers.
    @Test
    public void pushOnAndOffRelays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.solnora.intent.action.PUSH_ON"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", PushUtils.readPushStatus(PushUtils.PUSH_STATUS_URI, app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.solnora.android.push.START_SERVICE", start.getAction());
        assertEquals("push_on", start.getStringExtra("action"));

        app.sendBroadcast(new Intent("com.solnora.intent.action.PUSH_OFF"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", PushUtils.readPushStatus(PushUtils.PUSH_STATUS_URI, app));
        assertNotNull(waitForBroadcast(app, "com.solnora.intent.action.PUSH_OFF_SUCCESS"));
    }
}
