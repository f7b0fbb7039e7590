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
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity;
import com.huawei.hotalk.ui.login.LoginNewFunction;
import com.huawei.hotalk.ui.login.WelcomeActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.solnora.R;
import com.solnora.standin.StandInProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** J4: the silent up-SMS registration of service action "6". */
@RunWith(RobolectricTestRunner.class)
public class UpSmsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startRequestedServicesFor(Intent intent) {
        Robolectric.buildService(SolnoraService.class, intent.setClass(app, SolnoraService.class)).create().startCommand(0, 1);
    }

    @Test
    public void serviceActionSixSendsTheUpSmsToTheOperatorsNumber() throws Exception {
        // J4: the silent registration texts the number the up-SMS server gives for the SIM's operator
        StandInProcess.start();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        startRequestedServicesFor(new Intent("6"));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (long end = System.currentTimeMillis() + 15000; sms.getLastSentTextMessageParams() == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
        }
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertNotNull("no up-SMS was sent", sent);
        assertEquals("1069000000001", sent.getDestinationAddress());
        assertTrue(sent.getText(), sent.getText().startsWith("2:"));
    }

}
