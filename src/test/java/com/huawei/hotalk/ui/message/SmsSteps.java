package com.huawei.hotalk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.huawei.hotalk.server.service.LoadState;
import com.huawei.hotalk.server.service.SolnoraService;
import com.solnora.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** The steps the SMS job tests share: the phone's part (service start, SMS provider) and the person's. */
public final class SmsSteps {

    private SmsSteps() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's part: a SIM that sends SMS (subscription 1). */
    public static void sim() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
    }

    /** The phone's SMS store and a SIM that sends SMS. */
    public static PhoneSmsProvider phone() {
        PhoneSmsProvider sms = PhoneSmsProvider.install();
        sim();
        return sms;
    }

    /** The service as MainActivity starts it, with its data loaded; its threads send the SMS. */
    public static void startService() throws Exception {
        sim();
        Robolectric.buildService(SolnoraService.class).create();
        long end = System.currentTimeMillis() + 10000L;
        while (SolnoraService.getServiceState() != LoadState.loadingComplete && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20L);
        }
    }

    /** The next activity the app starts, waiting for its worker threads (10 s at most). */
    public static Intent nextActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50L);
        }
        throw new AssertionError("no activity started");
    }

    /** An sms: link opens the composer with the numbers and text. */
    public static Activity openComposer(String numbers, String text) {
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
        link.setClass(RuntimeEnvironment.getApplication(), NewMessageActivity.class);
        link.putExtra("sms_body", text);
        Activity composer = Robolectric.buildActivity(NewMessageActivity.class, link).setup().get();
        idle();
        assertEquals(text, ((EditText) composer.findViewById(R.id.message_body)).getText().toString());
        return composer;
    }

    /** Composes and presses send: the chat the composer passes the message to. */
    public static Intent compose(String numbers, String text) throws Exception {
        openComposer(numbers, text).findViewById(R.id.message_send_button).performClick();
        return nextActivity();
    }

    public static ShadowSmsManager.TextMultipartParams waitSent() throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (lastSent() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50L);
        }
        return lastSent();
    }

    public static ShadowSmsManager.TextMultipartParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }
}
