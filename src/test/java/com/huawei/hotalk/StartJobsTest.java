package com.huawei.hotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity;
import com.huawei.hotalk.ui.login.LoginNewFunction;
import com.huawei.hotalk.ui.login.WelcomeActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.solnora.R;
import com.solnora.standin.StandInProcess;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The first-run path from the launcher (the up-SMS and SMS-code registrations in their own classes; the up-SMS registration's failure on a later start and with no SIM here), with the host's part played as LaunchApp does. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);

    /** Starts the services the app asked for, as the system would. */
    private void startRequestedServices() {
        Intent service;
        while ((service = host.getNextStartedService()) != null) {
            Robolectric.buildService(SolnoraService.class, service).create().startCommand(0, 1);
        }
    }

    /** The next activity the app starts, waiting (bounded) for its worker threads. */
    private Intent nextActivity(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = host.getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return next;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartStartsTheServiceAndShowsWelcome() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent service = host.peekNextStartedService();
        assertEquals("0", service.getAction());
        startRequestedServices();
        Intent next = nextActivity(10000);
        assertNotNull(next);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sharedTextWithoutLoginGoesToWelcome() throws Exception {
        startRequestedServicesFor(new Intent("0"));
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class).putExtra(Intent.EXTRA_TEXT, "hi");
        Robolectric.buildActivity(MainActivity.class, share).setup();
        Intent next = nextActivity(2000);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.share_logout), ShadowToast.getTextOfLatestToast());
    }

    private void startRequestedServicesFor(Intent intent) {
        Robolectric.buildService(SolnoraService.class, intent.setClass(app, SolnoraService.class)).create().startCommand(0, 1);
    }

    @Test
    public void welcomeStartRegistersAndShowsTheGuide() throws Exception {
        // On a new phone (SolnoRaPrefs keeps the prefs of the last start in a static)
        SolnoRaPrefs.setContext(app);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button_start).performClick();
        assertEquals("6", host.getNextStartedService().getAction());
        Intent next = nextActivity(2000);
        assertEquals(LoginNewFunction.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theGuideLeadsToTheHomeScreen() throws Exception {
        Activity guide = Robolectric.buildActivity(LoginNewFunction.class).setup().get();
        guide.findViewById(R.id.s_use).performClick();
        assertEquals(Launcher.class.getName(), nextActivity(2000).getComponent().getClassName());
    }

    @Test
    public void firstStartWithoutASimShowsTheRegisterPrompt() throws Exception {
        // On a new phone with no SIM operator the registration Start asks for ends at once;
        // the home screen, reached through the guide, still offers to register by SMS code
        SolnoRaPrefs.setContext(app);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button_start).performClick();
        startRequestedServices();
        Activity guide = Robolectric.buildActivity(LoginNewFunction.class, nextActivity(2000)).setup().get();
        guide.findViewById(R.id.s_use).performClick();
        Intent home = nextActivity(2000);
        JobSession.onTop(Launcher.class);
        Robolectric.buildActivity(Launcher.class, home).setup();
        assertTrue(registerPromptShows());
    }

    /** Whether the home screen shows the register prompt (100 ms after it decides), 30 s at most. */
    private boolean registerPromptShows() throws Exception {
        JobSession.waitUntil("the register prompt", new JobSession.Condition() {
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return JobSession.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.title_alert_regist));
    }

    @Test
    public void failedUpSmsRegistrationOnTheNextStartShowsTheRegisterPrompt() throws Exception {
        // The up-SMS registration on a later start fails (no SIM operator): the home screen offers to register by SMS code
        app.getSharedPreferences("SolnoRa_Properties", 0).edit().putString("is_upgrade_frist_login", "1.0").commit();
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        startRequestedServicesFor(host.getNextStartedService());
        Intent home = nextActivity(10000);
        assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
        // the home screen is up when the service gets the "6" asked for with it
        JobSession.onTop(Launcher.class);
        Robolectric.buildActivity(Launcher.class, home).setup();
        Intent service = host.getNextStartedService();
        assertEquals("6", service.getAction());
        startRequestedServicesFor(service);
        assertTrue(registerPromptShows());
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.have_read).performClick();
        prompt.findViewById(R.id.button1).performClick();
        assertEquals(AccountSmsCodeLoginActivity.class.getName(), nextActivity(2000).getComponent().getClassName());
    }

    @Test
    public void aLaterStartKeepsTheSavedServiceTokens() throws Exception {
        // On a later start (the guide has recorded this version): the saved tokens read back as saved
        SolnoRaPrefs.setContext(app);
        app.getSharedPreferences("SolnoRa_Properties", 0).edit().putString("is_upgrade_frist_login", "1.0").commit();
        GlobalState.serviceToken = "st-1";
        GlobalState.base64ServiceToken = "c3QtMQ==";
        SolnoRaPrefs.saveServiceTokens();
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        startRequestedServices();
        assertNotNull(nextActivity(10000));
        SolnoRaPrefs.loadServiceTokens();
        assertEquals("st-1", GlobalState.serviceToken);
        assertEquals("c3QtMQ==", GlobalState.base64ServiceToken);
    }

    private static void waitForToast(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            if (text.equals(ShadowToast.getTextOfLatestToast())) {
                return;
            }
        }
    }

    @Test
    public void sharedTextWhenLoggedInOpensTheComposer() throws Exception {
        // Logged in (a saved sid): MainActivity hands the share to the composer
        app.getSharedPreferences("SolnoRa_Properties", 0).edit().putString("solnora_base64_sid_uid", "c2lk").commit();
        startRequestedServicesFor(new Intent("0"));
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class).putExtra(Intent.EXTRA_TEXT, "hi");
        Robolectric.buildActivity(MainActivity.class, share).setup();
        assertEquals(NewMessageActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
    }
}
