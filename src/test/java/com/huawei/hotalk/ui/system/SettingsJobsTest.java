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
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.util.CommonUtil;
import com.solnora.R;
import com.solnora.standin.StandInProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, feedback and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void end() {
        JobSession.logout();
    }

    private static SharedPreferences prefs(Application app) {
        return app.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
    }

    // J50: a switch flips its setting and says so; the signature shows its remaining length and is kept.
    @Test
    public void switchesAndSignatureAreKept() {
        Application app = JobSession.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.lay_toggle_sms_notification).performClick();
        assertFalse(prefs(app).getBoolean("is_sms_notification_on", true));
        assertEquals(settings.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        boolean append = prefs(app).getBoolean("is_append_sms_msg", false);
        settings.findViewById(R.id.append_sms_msg).performClick();
        assertEquals(!append, prefs(app).getBoolean("is_append_sms_msg", false));
        settings.findViewById(R.id.msg_signature).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.signature_edit)).setText("Best, Li");
        assertEquals("22", ((TextView) dialog.findViewById(R.id.remain_count)).getText().toString());
        dialog.findViewById(R.id.button1).performClick();
        assertEquals("Best, Li", prefs(app).getString("custom_sms_signature", null));
        assertEquals("Best, Li", settings.signatureText.getText().toString());
    }

    // J52: feedback reaches the feedback stand-in; an empty one is refused on the phone.
    @Test
    public void feedbackReachesTheServer() throws Exception {
        JobSession.login("13700000052");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.mfeedback).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        feedback.findViewById(R.id.submit).performClick();
        assertEquals(feedback.getString(R.string.feedback_null), ShadowToast.getTextOfLatestToast());
        feedback.feedbackInput.setText("The map button is hard to find");
        feedback.findViewById(R.id.submit).performClick();
        JobSession.waitUntil("the feedback answered", new JobSession.Condition() {
            public boolean holds() {
                return feedback.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(StandInProcess.admin("/admin/list?kind=feedback").contains("The map button is hard to find"));
    }

    // J53: logging out clears the session and opens the welcome screen.
    @Test
    public void logoutClearsTheSession() throws Exception {
        JobSession.login("13700000053");
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        JobSession.idle();
        assertEquals(-1, CommonUtil.getLoginState(app));
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.huawei.hotalk.ui.login.WelcomeActivity", next.getComponent().getClassName());
    }
}
