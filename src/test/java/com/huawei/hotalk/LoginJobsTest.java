package com.huawei.hotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.chatlog.ChatLogsActivity;
import com.huawei.hotalk.ui.login.AccountLoginRegisterActivity;
import com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity;
import com.huawei.hotalk.ui.message.PhoneSmsProvider;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.solnora.R;
import com.solnora.standin.StandInProcess;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ServiceController;

/** The phone is verified by SMS code, the service logs in to the chat server, the new user sets a nickname. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneIsVerifiedByTheCodeTheAccountServerSends() throws Exception {
        StandInProcess.start();
        PhoneSmsProvider.install();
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

        // the right code comes by SMS: the screen reads it from the inbox and verifies it by itself
        ContentValues sms = new ContentValues();
        sms.put("address", "1069000017");
        sms.put("body", app.getString(R.string.login_verify_code_sms) + ": " + code);
        sms.put("date", Long.valueOf(System.currentTimeMillis()));
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        waitForToast(app.getString(R.string.msg_regist_success));
        assertEquals(code, codeEdit.getText().toString());
        assertEquals(app.getString(R.string.msg_regist_success), ShadowToast.getTextOfLatestToast());
        assertTrue(GlobalState.serviceToken != null && GlobalState.serviceToken.length() > 0);
        Intent service = host.getNextStartedService();
        assertEquals("2", service.getAction());

        // The service the app asked for logs in to the chat server with the new token; the chats tab shows
        ServiceController<SolnoraService> started = Robolectric.buildService(SolnoraService.class, service).create();
        ChatLogsActivity chats = Robolectric.buildActivity(ChatLogsActivity.class).setup().get();
        started.startCommand(0, 1);
        XmppConnectionManager manager = XmppConnectionManager.getInstance();
        for (long end = System.currentTimeMillis() + 15000; !manager.isAuthenticated2() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
        }
        assertTrue("not logged in to the chat server", manager.isConnected() && manager.isAuthenticated2());

        // The new user's own card has no nickname, so the chats tab opens the nickname screen
        JobSession.waitUntil("the nickname screen", new JobSession.Condition() {
            public boolean holds() {
                Intent next = host.peekNextStartedActivity();
                return next != null && AccountLoginRegisterActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        final AccountLoginRegisterActivity register = Robolectric
                .buildActivity(AccountLoginRegisterActivity.class, host.getNextStartedActivity()).setup().get();
        EditText name = (EditText) register.findViewById(R.id.login_register_edittext);
        // a name with markup characters is refused on the screen: nothing is sent
        name.setText("Mei<b>");
        Dialog shown = ShadowDialog.getLatestDialog();
        register.findViewById(R.id.button_register_finish).performClick();
        assertEquals(app.getString(R.string.card_input_name), ShadowToast.getTextOfLatestToast());
        assertTrue(shown == ShadowDialog.getLatestDialog());
        name.setText("Mei");
        register.findViewById(R.id.button_register_finish).performClick();
        JobSession.waitUntil("the nickname screen to finish", new JobSession.Condition() {
            public boolean holds() {
                return register.isFinishing();
            }
        });
        assertEquals("Mei", SolnoRaPrefs.getNickname());
        assertTrue(JobSession.shows(chats.getWindow().getDecorView(), "Mei"));
        // the card on the chat server, as another user reads it: the name and the verified number
        // (the number is how the other user's phone links this user to its phone book)
        VCard card = JobSession.cardOnServer("13800000024");
        assertEquals("Mei", card.getNickName());
        assertEquals(phone, card.getPhoneHome("CELL"));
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
