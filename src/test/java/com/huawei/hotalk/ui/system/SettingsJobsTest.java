package com.huawei.hotalk.ui.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.hotalk.ui.homepage.JobSession;
import com.solnora.R;
import com.solnora.standin.StandInProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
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

    // J10: "new version" asks the update server with the app's version; the same version needs no update.
    @Test
    public void versionCheckAsksTheUpdateServer() throws Exception {
        StandInProcess.start();
        JobSession.start();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.search_new_version).performClick();
        JobSession.waitUntil("the answer shown", new JobSession.Condition() {
            public boolean holds() {
                Dialog shown = ShadowDialog.getLatestDialog();
                return shown != null && shown.isShowing()
                        && JobSession.shows(shown.getWindow().getDecorView(), settings.getString(R.string.no_need_update));
            }
        });
        assertTrue(StandInProcess.admin("/admin/list?kind=update").contains("version " + settings.getAppVersionName()));
    }
}
