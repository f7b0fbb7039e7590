package com.huawei.hotalk.ui.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.solnora.standin.StandInProcess;
import com.welvelix.org.jivesoftware.smack.ConnectionConfiguration;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Verify;
import com.welvelix.org.jivesoftware.smack.packet.VerifyCode;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;
import com.welvelix.org.jivesoftware.smack.util.Base64;

import java.security.Security;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's and the phone's part for the job tests of the home, contacts, settings and map
 * screens: the contacts provider, the service MainActivity starts (logged out "0", or logged in
 * "2" with a number registered at the chat stand-in), the front task the launcher asks about.
 */
public final class JobSession {

    private JobSession() {
    }

    /** The phone's network goes down or up, with the app's service running. */
    public static void network(Application app, boolean up) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SolnoraService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The logged-in user's card on the chat server, as another user (registered with phone) reads it. */
    public static VCard cardOnServer(String phone) throws Exception {
        XMPPConnection peer = peer(phone);
        try {
            VCard get = new VCard();
            get.setType(IQ.Type.GET);
            get.setTo(GlobalState.solnoraId + "@im.example");
            PacketCollector collector = peer.createPacketCollector(new PacketIDFilter(get.getPacketID()));
            peer.sendPacket(get);
            VCard card = (VCard) collector.nextResult(5000);
            collector.cancel();
            return card;
        } finally {
            peer.disconnect(null);
        }
    }

    /** The next packet the collector gets, idling the main looper meanwhile (waitUntil's bound). */
    public static Packet next(String what, final PacketCollector collector) throws Exception {
        final Packet[] got = new Packet[1];
        waitUntil(what, new Condition() {
            public boolean holds() {
                got[0] = collector.nextResult(100);
                return got[0] != null;
            }
        });
        return got[0];
    }

    /** Idles the main looper until the condition holds, 30 s at most (a whole suite on a busy machine). */
    public static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(50L);
        }
    }

    /** The phone's contacts provider, then SolnoraService started with "0" as MainActivity does when logged out. */
    public static Application start() {
        Application app = phoneBook();
        Robolectric.buildService(SolnoraService.class, new Intent("0").setClass(app, SolnoraService.class)).create()
                .startCommand(0, 1);
        idle();
        return app;
    }

    private static Application phoneBookOf;

    /** The phone's contacts provider, set up once per test. */
    public static Application phoneBook() {
        Application app = RuntimeEnvironment.getApplication();
        if (phoneBookOf != app) {
            phoneBookOf = app;
            // a new phone: the phone book cache of an earlier test read another provider; its
            // uploader must not send that book for the next login
            Object old = org.robolectric.util.ReflectionHelpers.getStaticField(
                    com.huawei.hotalk.logic.contact.LocalContactCache.class, "instance");
            if (old != null) {
                org.robolectric.util.ReflectionHelpers.setField(old, "contacts", new java.util.ArrayList());
            }
            org.robolectric.util.ReflectionHelpers.setStaticField(
                    com.huawei.hotalk.logic.contact.LocalContactCache.class, "instance", null);
            Robolectric.setupContentProvider(TestContactsProvider.class, "com.android.contacts");
        }
        return app;
    }

    /** A contact as the phone's own contacts app would leave it (no name row when name is null). */
    public static long addContact(ContentResolver cr, String name, String phone) {
        Uri raw = cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = Long.parseLong(raw.getLastPathSegment());
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", id);
        if (name != null) {
            v.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            v.put("data1", name);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", phone);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        return id;
    }

    /** The activity the system reports on top of the front task. */
    public static void onTop(Class cls) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, cls);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    static XMPPConnection connect() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("xmpp.example", ServerConfig.xmppPort, "xmpp.example");
        config.setSASLAuthenticationEnabled(true);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        return connection;
    }

    static Packet ask(XMPPConnection connection, Packet request) {
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        Packet answer = collector.nextResult(30000);
        collector.cancel();
        assertNotNull("no answer to " + request.toXML(), answer);
        return answer;
    }

    private static String lastBase64Sid;

    /** Registers the number at the chat stand-in by the code it "sent"; returns the sid. */
    public static String register(String mobile) throws Exception {
        StandInProcess.start();
        XMPPConnection connection = connect();
        try {
            VerifyCode request = new VerifyCode();
            request.setMobile(mobile);
            request.setDevice("355000000000042");
            assertEquals(IQ.Type.RESULT, ((IQ) ask(connection, request)).getType());
            Verify verify = new Verify();
            verify.setMobile(mobile);
            verify.setVerifycode(StandInProcess.lastCode(mobile));
            Verify verified = (Verify) ask(connection, verify);
            assertEquals(IQ.Type.RESULT, verified.getType());
            lastBase64Sid = verified.getSid();
            return new String(Base64.decode(verified.getSid())).split("\\&")[0].split("=")[1];
        } finally {
            connection.disconnect(null);
        }
    }

    /** Registers the number and keeps its sid as SolnoRaPrefs keeps it for a logged-in user. */
    public static void keepSid(String mobile) throws Exception {
        String sid = register(mobile);
        RuntimeEnvironment.getApplication().getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE).edit()
                .putString("solnora_sid", sid).putString("solnora_base64_sid_uid", lastBase64Sid).commit();
    }

    /** Another user: registered and logged in by sid on a plain client connection. */
    public static XMPPConnection peer(String mobile) throws Exception {
        String sid = register(mobile);
        XMPPConnection connection = connect();
        connection.getSASLAuthentication().authenticate(sid, "", "peer");
        return connection;
    }

    /**
     * The contacts provider, the stand-ins, the number registered and its sid kept as SolnoRaPrefs
     * keeps it, SolnoraService started with "2" as MainActivity does for a logged-in user; returns
     * when the session is set up.
     */
    public static SolnoraService login(String mobile) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Application app = phoneBook();
        keepSid(mobile);
        Intent intent = new Intent(app, SolnoraService.class);
        intent.setAction("2");
        SolnoraService service = Robolectric.buildService(SolnoraService.class, intent).create().startCommand(0, 1).get();
        waitUntil("login", new Condition() {
            public boolean holds() {
                return GlobalState.sessionEstablished && XmppConnectionManager.getInstance().isAuthenticated2();
            }
        });
        // a new app process: the chat manager kept from an earlier test would post to that test's app
        org.robolectric.util.ReflectionHelpers.setField(
                com.huawei.hotalk.iflayer.message.handler.SingleChatManager.getInstance(), "context", app);
        return service;
    }

    /** Ends the session: the app keeps its connection in statics. */
    public static void logout() {
        XmppConnectionManager.getInstance().closeConnection();
        GlobalState.sessionEstablished = false;
        GlobalState.sid = "";
        GlobalState.jid = "";
        GlobalState.solnoraId = "";
    }

    /** Whether a visible text of the view tree contains the text. */
    public static boolean shows(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (shows(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
