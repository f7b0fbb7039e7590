/*
 * Drives the silent registration end to end under Robolectric. Tapping Start on the welcome screen
 * must ask for service action "6", and the started SolnoraService must send one up-SMS. Once the
 * test plays the operator's and the radio's parts, the service must end up connected and
 * authenticated on the chat server. Waits go through JobSession.waitUntil because the service
 * works on other threads.
 */
package com.huawei.hotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.login.WelcomeActivity;
import com.solnora.R;
import com.solnora.standin.StandInProcess;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

/** The silent up-SMS registration of service action "6". */
@RunWith(RobolectricTestRunner.class)
public class UpSmsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);

    @Test
    public void welcomeStartRegistersByUpSmsAndLogsIn() throws Exception {
        // The silent registration texts the number the up-SMS server gives for the SIM's operator
        StandInProcess.start();
        // Gives the emulated SIM an operator code; the up-SMS destination checked below depends on
        // it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View start = welcome.findViewById(R.id.button_start);
        assertTrue(start.isShown());
        start.performClick();
        // Robolectric only records the started service, so the test builds it and runs
        // startCommand itself with the recorded intent.
        Intent service = host.getNextStartedService();
        assertEquals("6", service.getAction());
        Robolectric.buildService(SolnoraService.class, service).create().startCommand(0, 1);
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        JobSession.waitUntil("the up-SMS", new JobSession.Condition() {
            public boolean holds() {
                // Polls until the shadow SmsManager records a sent text.
                return sms.getLastSentTextMessageParams() != null;
            }
        });
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("1069000000002", sent.getDestinationAddress());
        assertTrue(sent.getText(), sent.getText().startsWith("2:"));
        // Clearing the record lets the final assertNull prove that no second up-SMS went out after
        // this one.
        sms.clearLastSentTextMessageParams();

        // the phone's part: the operator passes the up-SMS on to the account server, the radio reports it sent and delivered
        StandInProcess.admin("/admin/upsms?from=13800000041&text=" + URLEncoder.encode(sent.getText(), "UTF-8"));
        // With no radio present, the sent and delivery PendingIntents are fired by hand with
        // RESULT_OK, and the main looper idles between them so the sent report is handled first.
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        JobSession.idle();
        sent.getDeliveryIntent().send(app, Activity.RESULT_OK, null);

        // the check finds the up-SMS, the account server registers the number, the service logs in to the chat server
        final XmppConnectionManager manager = XmppConnectionManager.getInstance();
        JobSession.waitUntil("the chat login", new JobSession.Condition() {
            public boolean holds() {
                return manager.isConnected() && manager.isAuthenticated2();
            }
        });
        // Null here means nothing was sent after the clear, across the whole login.
        assertNull("one registration sends one up-SMS", sms.getLastSentTextMessageParams());
    }

}
