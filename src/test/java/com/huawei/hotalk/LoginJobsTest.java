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

/** J5 and J8: the phone is verified by SMS code, then the service logs in to the chat server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneIsVerifiedByTheCodeTheAccountServerSends() throws Exception {
        // J5
        StandInProcess.start();
        String phone = "13800000017";
        AccountSmsCodeLoginActivity login = Robolectric.buildActivity(AccountSmsCodeLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
        login.findViewById(R.id.button_get_authcode).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button1).performClick();
        String code = null;
        for (long end = System.currentTimeMillis() + 10000; code == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            code = StandInProcess.lastCode("0086" + phone);
        }
        assertNotNull("the account stand-in sent no code", code);

        // an empty code is refused with the app's message
        login.findViewById(R.id.button_confirm).performClick();
        assertEquals(app.getString(R.string.text_login_tip4), ShadowToast.getTextOfLatestToast());

        // a wrong code: the account server refuses it, no login follows
        EditText codeEdit = (EditText) login.findViewById(R.id.edit_authcode);
        codeEdit.setText(code.equals("111111") ? "222222" : "111111");
        login.findViewById(R.id.button_confirm).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 10000; progress.isShowing() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
        }
        assertTrue(!progress.isShowing());
        assertEquals(null, host.getNextStartedService());

        codeEdit.setText(code);
        login.findViewById(R.id.button_confirm).performClick();
        waitForToast(app.getString(R.string.msg_regist_success));
        assertEquals(app.getString(R.string.msg_regist_success), ShadowToast.getTextOfLatestToast());
        assertTrue(GlobalState.serviceToken != null && GlobalState.serviceToken.length() > 0);
        Intent service = host.getNextStartedService();
        assertEquals("2", service.getAction());

        // J8: the service the app asked for logs in to the chat server with the new token
        Robolectric.buildService(SolnoraService.class, service).create().startCommand(0, 1);
        XmppConnectionManager manager = XmppConnectionManager.getInstance();
        for (long end = System.currentTimeMillis() + 15000; !manager.isAuthenticated2() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
        }
        assertTrue("not logged in to the chat server", manager.isConnected() && manager.isAuthenticated2());
    }


    private static void waitForToast(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            if (text.equals(ShadowToast.getTextOfLatestToast())) {
                return;
            }
        }
    }
}
