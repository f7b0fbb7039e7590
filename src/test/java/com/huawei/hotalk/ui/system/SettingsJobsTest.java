/*
 * Drives the settings screen and the activities it opens under Robolectric, checking what each
 * user action leaves behind in shared preferences, toasts, dialogs, started-activity intents and
 * the records that StandInProcess.admin reports. Every test that builds the settings screen does
 * so through settings(), which stores the controller so that end() can tear the screen down and
 * then log the JobSession out after each test. Answers that arrive from a server are awaited with
 * JobSession.waitUntil polling a Condition. Tests run in name order, and the tests that change
 * static state (ServerConfig.mmsReportEnabled, the security provider list) restore it in a finally
 * block.
 */
package com.huawei.hotalk.ui.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.magic.gif.GifView;
import com.huawei.hotalk.ui.chat.magic.MagicMainActivity;
import com.huawei.hotalk.ui.chat.magic.MagicPlayActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.util.CommonUtil;
import com.solnora.R;
import com.solnora.standin.StandInProcess;
import com.welvelix.com.solnora.packet.SearchContacts;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.IQ;

import java.security.Provider;
import java.security.Security;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, feedback, logging out, the hidden log switch and the magic emoticons. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {

    /**
     * JUnit makes a new instance for each test, so this starts null and stays null in tests that
     * never call settings(); end() then skips the teardown.
     */
    private ActivityController<SettingsActivity> shown;

    /** The settings screen as the tab menu opens it; closed after the test (it is a listener of SettingsImpl). */
    private SettingsActivity settings() {
        // The controller is stored before anything else can fail, so end() still destroys the
        // screen when a later assertion throws.
        shown = Robolectric.buildActivity(SettingsActivity.class).setup();
        return shown.get();
    }

    @After
    public void end() {
        if (shown != null) {
            // Steps the activity back through pause, stop and destroy, the reverse of what setup()
            // ran.
            shown.pause().stop().destroy();
        }
        // Runs after every test, whichever of start, login or peer the test used.
        JobSession.logout();
    }

    private static SharedPreferences prefs(Application app) {
        // The file the app keeps its settings in; the tests read it directly to see what a click
        // stored.
        return app.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
    }

    // A switch flips its setting and says so; the signature shows its remaining length and is kept.
    @Test
    public void switchesAndSignatureAreKept() {
        Application app = JobSession.start();
        SettingsActivity settings = settings();
        // The preference defaults to true when unset, so a single click is expected to leave it
        // false.
        settings.findViewById(R.id.lay_toggle_sms_notification).performClick();
        assertFalse(prefs(app).getBoolean("is_sms_notification_on", true));
        assertEquals(settings.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        // The starting value is read first, so the assertion checks that the click flips it,
        // whatever the earlier state was.
        boolean append = prefs(app).getBoolean("is_append_sms_msg", false);
        settings.findViewById(R.id.append_sms_msg).performClick();
        assertEquals(!append, prefs(app).getBoolean("is_append_sms_msg", false));
        settings.findViewById(R.id.msg_signature).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.signature_edit)).setText("Best, Li");
        // The text is 8 characters and 22 remain, which implies a limit of 30: 30 - 8 = 22.
        assertEquals("22", ((TextView) dialog.findViewById(R.id.remain_count)).getText().toString());
        dialog.findViewById(R.id.button1).performClick();
        assertEquals("Best, Li", prefs(app).getString("custom_sms_signature", null));
        // Checks the screen's own label as well as the stored preference, so the displayed
        // signature must be refreshed after the dialog closes.
        assertEquals("Best, Li", settings.signatureText.getText().toString());
    }

    // Help lists its questions, about shows the version; feedback reaches the feedback stand-in,
    // an empty one is refused on the phone.
    @Test
    public void feedbackReachesTheServer() throws Exception {
        JobSession.login("13700000052");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.using_help).performClick();
        // Robolectric only records started intents; the test replays the recorded intent to build
        // the help screen itself.
        SettingUseHelpActivity help = Robolectric.buildActivity(SettingUseHelpActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The help list is expected to have 18 question groups.
        assertEquals(18, ((ExpandableListView) help.findViewById(R.id.expand_list)).getExpandableListAdapter()
                .getGroupCount());
        settings.findViewById(R.id.about).performClick();
        SettingsAbout about = Robolectric.buildActivity(SettingsAbout.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
        // The version line is the label string followed directly by the version name, with no
        // separator.
        assertEquals(about.getString(R.string.setting_current_version) + settings.getAppVersionName(),
                ((TextView) about.findViewById(R.id.current_version)).getText().toString());
        settings.findViewById(R.id.mfeedback).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        // Submitting with no text is expected to show the feedback_null toast.
        feedback.findViewById(R.id.submit).performClick();
        assertEquals(feedback.getString(R.string.feedback_null), ShadowToast.getTextOfLatestToast());
        feedback.feedbackInput.setText("The map button is hard to find");
        feedback.findViewById(R.id.submit).performClick();
        // The reply comes back asynchronously, so the success toast is polled for instead of
        // asserted right away.
        JobSession.waitUntil("the feedback answered", new JobSession.Condition() {
            public boolean holds() {
                return feedback.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The server's feedback records must hold the submitted text.
        assertTrue(StandInProcess.admin("/admin/list?kind=feedback").contains("The map button is hard to find"));
    }

    // Logging out clears the session and opens the welcome screen (named to run last: the app
    // keeps its logged-out connection state in statics for the rest of the process).
    @Test
    public void zLogoutClearsTheSession() throws Exception {
        JobSession.login("13700000053");
        // Reads the application from Robolectric because login() returns nothing that the test
        // uses here.
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        SettingsActivity settings = settings();
        settings.findViewById(R.id.logout_button).performClick();
        // Confirms the logout dialog with its button1.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Runs the pending main-looper work so that the logout has finished before its effects are
        // checked.
        JobSession.idle();
        // After logout the stored login state is expected to read -1.
        assertEquals(-1, CommonUtil.getLoginState(app));
        assertTrue(settings.isFinishing());
        // The welcome screen's intent is taken from the application's queue of started activities.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.huawei.hotalk.ui.login.WelcomeActivity", next.getComponent().getClassName());
    }

    // "new version" asks the update server with the app's version; the same version needs no update.
    @Test
    public void versionCheckAsksTheUpdateServer() throws Exception {
        // The servers are started before the session, so the update request has something to
        // reach.
        StandInProcess.start();
        JobSession.start();
        final SettingsActivity settings = settings();
        settings.findViewById(R.id.search_new_version).performClick();
        JobSession.waitUntil("the answer shown", new JobSession.Condition() {
            public boolean holds() {
                // Until the answer arrives there may be no dialog, or an earlier one, so the
                // condition needs a showing dialog whose view tree contains the no_need_update
                // text.
                Dialog shown = ShadowDialog.getLatestDialog();
                return shown != null && shown.isShowing()
                        && JobSession.shows(shown.getWindow().getDecorView(), settings.getString(R.string.no_need_update));
            }
        });
        // The update server logs the version it was asked about; this must equal the app's own
        // version name.
        assertTrue(StandInProcess.admin("/admin/list?kind=update").contains("version " + settings.getAppVersionName()));
    }

    /** How many users a peer's exact phone search finds at the chat stand-in. */
    private static int found(XMPPConnection peer, String number) {
        // Builds a GET query that searches for the number with search type 1.
        SearchContacts search = new SearchContacts();
        search.setType(IQ.Type.GET);
        search.setSearchValue(number);
        search.setIsearchType(1);
        // The collector is created before sending and is keyed on the packet ID, so a reply
        // arriving quickly is not missed and replies to other packets are ignored.
        PacketCollector collector = peer.createPacketCollector(new PacketIDFilter(search.getPacketID()));
        peer.sendPacket(search);
        // Waits up to 5000 ms for the reply.
        SearchContacts answer = (SearchContacts) collector.nextResult(5000);
        // Removes the collector from the connection so it stops gathering packets.
        collector.cancel();
        return answer.getContacts().size();
    }

    // The search switch makes the number unsearchable at the chat server.
    @Test
    public void searchSwitchHidesTheNumber() throws Exception {
        // A second account whose connection searches for the number of the account logged in next.
        XMPPConnection peer = JobSession.peer("13700000151");
        JobSession.login("13700000051");
        // Before the switch is used, the search finds exactly one user.
        assertEquals(1, found(peer, "13700000051"));
        final SettingsActivity settings = settings();
        settings.findViewById(R.id.rl_settings_search_enable).performClick();
        JobSession.waitUntil("the switch answered", new JobSession.Condition() {
            public boolean holds() {
                return settings.getString(R.string.setting_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The setting is stored as the string "0", not as a boolean.
        assertEquals("0", prefs(settings.getApplication()).getString("search_enable", null));
        assertEquals(0, found(peer, "13700000051"));
        // Closes the peer's own connection.
        peer.disconnect(null);
    }

    // The hidden log switch flips app logging only for a value that decrypts (DES, the key sent along) to "encrypt".
    @Test
    public void logSwitchNeedsTheEncryptedValue() throws Exception {
        Application app = JobSession.start();
        // Builds the value that the broadcast must carry: the plaintext encrypted with DES in ECB
        // mode with PKCS5 padding, under the key also sent in the broadcast, then Base64-encoded.
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("k3y4logs".getBytes(), "DES"));
        String value = Base64.getEncoder().encodeToString(des.doFinal("logs on".getBytes()));
        Intent broadcast = new Intent("com.huawei.hotalk.server.receiver.system1").putExtra("key", "k3y4logs")
                .putExtra("value", value);
        // The flag is static and outlives this test, so its value is saved and restored in the
        // finally block.
        boolean before = ServerConfig.mmsReportEnabled;
        // the phone's crypto provider (BouncyCastle) answers "DES"
        Provider bc = new BouncyCastleProvider();
        // insertProviderAt does nothing when a provider of that name is already installed, so any
        // existing copy is removed first to make sure this one ends up first in the list.
        Security.removeProvider(bc.getName());
        Security.insertProviderAt(bc, 1);
        try {
            // The "encrypt" extra does not match what the value decrypts to, so the flag must stay
            // unchanged.
            app.sendBroadcast(new Intent(broadcast).putExtra("encrypt", "logs off"));
            JobSession.idle();
            assertEquals(before, ServerConfig.mmsReportEnabled);
            // Now the extra matches the decrypted value, so the flag must flip.
            app.sendBroadcast(new Intent(broadcast).putExtra("encrypt", "logs on"));
            JobSession.idle();
            assertEquals(!before, ServerConfig.mmsReportEnabled);
        } finally {
            ServerConfig.mmsReportEnabled = before;
            Security.removeProvider(bc.getName());
            // Puts BouncyCastle back at the end of the list, so later lookups get the default
            // providers first.
            Security.addProvider(bc);
        }
    }

    // The magic emoticon screen (no screen of the app opens it): the page loads, "Send" plays the
    // emoticon, whose GifView decodes the logo GIF (16x16).
    @Test
    public void magicEmoticonPlays() throws Exception {
        MagicMainActivity magic = Robolectric.buildActivity(MagicMainActivity.class).setup().get();
        WebView page = (WebView) magic.findViewById(R.id.magic_webview);
        ShadowWebView web = shadowOf(page);
        // The page must be requested over https.
        assertTrue(web.getLastLoadedUrl().startsWith("https://"));
        // Robolectric's WebView loads nothing, so the client's page-finished callback is called by
        // hand; that is what hides the loading layout.
        web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl());
        assertEquals(View.GONE, magic.findViewById(R.id.magic_loading_layout).getVisibility());
        magic.findViewById(R.id.magic_btn_send).performClick();
        Intent play = shadowOf(magic).getNextStartedActivity();
        ActivityController<MagicPlayActivity> playing = Robolectric.buildActivity(MagicPlayActivity.class, play).setup();
        MagicPlayActivity player = playing.get();
        // The GifView is expected to be the first child of the play layout.
        final GifView gif = (GifView) ((ViewGroup) player.findViewById(R.id.play_layout)).getChildAt(0);
        JobSession.waitUntil("the logo decoded", new JobSession.Condition() {
            public boolean holds() {
                // Measured with unspecified specs, the view reports the size of the decoded image,
                // which is 16x16 once decoding is done.
                gif.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                return gif.getMeasuredWidth() == 16 && gif.getMeasuredHeight() == 16;
            }
        });
        // leaving the player ends the animation; its render thread's SystemClock.sleep would move the
        // test clock, which would time out the next tests' requests
        JobSession.waitUntil("the animation started", new JobSession.Condition() {
            public boolean holds() {
                // renderThread is private and is read by reflection; waiting until it exists makes
                // sure there is a thread to watch once the player is destroyed.
                return ReflectionHelpers.getField(gif, "renderThread") != null;
            }
        });
        final Thread render = ReflectionHelpers.getField(gif, "renderThread");
        playing.pause().stop().destroy();
        JobSession.waitUntil("the animation ended", new JobSession.Condition() {
            public boolean holds() {
                return !render.isAlive();
            }
        });
    }
}
