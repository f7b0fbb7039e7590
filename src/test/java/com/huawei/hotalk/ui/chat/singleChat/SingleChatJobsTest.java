package com.huawei.hotalk.ui.chat.singleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.server.service.LoadState;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.message.PhoneMmsProvider;
import com.huawei.hotalk.ui.message.SmsSteps;
import com.huawei.hotalk.ui.mms.SlideShowActivity;
import com.solnora.R;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SingleChatJobsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The service MainActivity starts first ("0": not logged in), started as the host would. */
    @Before
    public void startService() {
        SmsSteps.phone();
        Robolectric.buildService(SolnoraService.class, new Intent("0").setClass(app, SolnoraService.class)).create().startCommand(0, 1);
        idle();
    }

    private SingleChatActivity openSms(String phone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleChatActivity.class);
        intent.putExtra("phone", phone);
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The SMS thread of a number that is no app user; the typed text goes out through SmsManager. */
    @Test
    public void smsThreadSendsText() throws Exception {
        // another thread holds two SMS already, so the new thread's id differs from its SMS ids
        ContentValues other = new ContentValues();
        other.put("address", "13900000009");
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), other);
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), other);
        SingleChatActivity activity = openSms("13900000001");
        EditText input = (EditText) activity.findViewById(R.id.chat_body);
        input.setText("hello by sms");
        activity.findViewById(R.id.chat_send_button).performClick();
        idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals("13900000001", sent.getDestinationAddress());
        assertTrue(sent.getParts().get(0).startsWith("hello by sms"));
        // the phone's SMS store has it, queued in the thread of that number
        Cursor row = app.getContentResolver().query(Uri.parse("content://sms"), null, "address = ?", new String[] {"13900000001"}, null);
        assertTrue(row.moveToFirst());
        assertEquals("hello by sms", row.getString(row.getColumnIndex("body")));
        row.close();
        // the check stays: an empty input sends nothing more
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        activity.findViewById(R.id.chat_send_button).performClick();
        idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        // An answer received in that thread (id > 0) is drawn as received (left row, no send state)
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app, SingleChatActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
        ContentValues in = new ContentValues();
        in.put("address", "13900000001");
        in.put("body", "hello back");
        in.put("date", Long.valueOf(System.currentTimeMillis() + 1000));
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), in);
        // the open chat reloads on the SMS change
        ListView list = messages(activity);
        for (long end = System.currentTimeMillis() + 5000; list.getAdapter().getCount() - list.getFooterViewsCount() < 2
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
        View back = list.getAdapter().getView(1, null, list);
        assertTrue(shadowOf(back).innerText().contains("hello back"));
        assertNull(back.findViewById(R.id.chat_state));
    }

    private static ListView messages(SingleChatActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.chat_listview);
        shadowOf(list).populateItems();
        return list;
    }

    /** The chat menu calls the number, opens the card, adds the number as a contact, and clears the chat (the list is emptied). */
    @Test
    public void menuCallsOpensCardAndClears() {
        SingleChatActivity activity = openSms("13900000004");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(activity).clickMenuItem(2);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000004", call.getDataString());
        shadowOf(activity).clickMenuItem(3);
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("ContactCardActivity"));
        shadowOf(activity).clickMenuItem(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(add.getComponent().getClassName().endsWith("AddContactActivity"));
        assertEquals("13900000004", add.getStringExtra("phone"));
        shadowOf(activity).clickMenuItem(6);
        Dialog clear = ShadowDialog.getLatestDialog();
        assertTrue(clear.isShowing());
        clear.findViewById(R.id.button1).performClick();
        idle();
        assertFalse(clear.isShowing());
        assertEquals(0, messages(activity).getCount() - messages(activity).getFooterViewsCount());
    }

    /**
     * An app user's chat shows the message stored as SingleChatManager stores a received one;
     * its long-press menu copies the text.
     */
    @Test
    public void imChatShowsMessageAndLongPressCopies() {
        MessageItem received = new MessageItem(0, 0, 1, "hello from 1002", System.currentTimeMillis(), "1002", null, "p1", null);
        ChatManager.getInstance(app).addMessage(received);
        Intent intent = new Intent(app, SingleChatActivity.class).putExtra("solnora_id", "1002");
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        idle();
        ListView list = messages(activity);
        int row = shadowOf(list).findIndexOfItemContainingText("hello from 1002");
        assertTrue(row >= 0);
        TextView body = (TextView) list.getChildAt(row).findViewById(R.id.chat_body_text);
        body.performLongClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview);
        // no numbers in the text: copy is the first entry
        shadowOf(items).performItemClick(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello from 1002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * An SMS that comes in while another app is in front: the service's SMS observer, the
     * SMS-changed receiver and the quick-reply broadcast open QuickReplyActivity with it; the
     * reply typed there goes out by SMS.
     */
    @Test
    public void newSmsPopsUpQuickReply() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; SolnoraService.getServiceState() != LoadState.loadingComplete
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
        // no screen of the app in front: on SDK 35 the running tasks are the app's own, none here;
        // the phone stores the SMS it received
        ContentValues sms = new ContentValues();
        sms.put("address", "13900000038");
        sms.put("body", "lunch at noon?");
        sms.put("date", Long.valueOf(System.currentTimeMillis()));
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        Intent popup = null;
        for (long end = System.currentTimeMillis() + 10000; popup == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            popup = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no quick reply", popup);
        assertEquals(QuickReplyActivity.class.getName(), popup.getComponent().getClassName());
        // The status bar tells of it too
        NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("lunch at noon?", String.valueOf(shadowOf(bar).getNotification(256).tickerText));
        QuickReplyActivity quick = Robolectric.buildActivity(QuickReplyActivity.class, popup).setup().get();
        idle();
        assertTrue(JobSession.shows(quick.getWindow().getDecorView(), "lunch at noon?"));
        ((EditText) quick.findViewById(R.id.quick_reply_edit)).setText("yes");
        quick.findViewById(R.id.quick_reply_send_button).performClick();
        idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals("13900000038", sent.getDestinationAddress());
        assertTrue(sent.getParts().get(0).startsWith("yes"));
        // the reply changes the SMS store too, but the inbox has nothing newer: no second popup
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
        Intent again = shadowOf(app).getNextStartedActivity();
        assertTrue(again == null || !QuickReplyActivity.class.getName().equals(again.getComponent().getClassName()));
    }

    /**
     * An MMS the phone received (a picture and a text laid out by SMIL) shows in the number's
     * thread under its subject; a press opens the slide show, which shows its text.
     */
    @Test
    public void receivedMmsOpensSlideShow() throws Exception {
        PhoneMmsProvider.install();
        int threadId = smsThread("13900000007", "photos follow");
        ContentValues pdu = new ContentValues();
        pdu.put("thread_id", Integer.valueOf(threadId));
        pdu.put("date", Long.valueOf(System.currentTimeMillis() / 1000));
        pdu.put("m_type", Integer.valueOf(132));
        pdu.put("ct_t", "application/vnd.wap.multipart.related");
        pdu.put("sub", "Holiday");
        pdu.put("sub_cs", Integer.valueOf(106));
        String mms = app.getContentResolver().insert(Uri.parse("content://mms/inbox"), pdu).toString();
        ContentValues from = new ContentValues();
        from.put("address", "13900000007");
        from.put("type", Integer.valueOf(137));
        from.put("charset", Integer.valueOf(106));
        app.getContentResolver().insert(Uri.parse(mms + "/addr"), from);
        part(mms, "application/smil", "<smil><body><par><img src=\"pic.jpg\"/><text src=\"text.txt\"/></par></body></smil>");
        part(mms, "image/jpeg", null);
        part(mms, "text/plain", "Greetings from the sea");
        ListView list = messages(openSms("13900000007"));
        int row = shadowOf(list).findIndexOfItemContainingText(app.getString(R.string.mms_subject) + "Holiday");
        assertTrue(row >= 0);
        list.getChildAt(row).findViewById(R.id.chat_thumbnail_shadow).performClick();
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(SlideShowActivity.class.getName(), show.getComponent().getClassName());
        SlideShowActivity slides = Robolectric.buildActivity(SlideShowActivity.class, show).setup().get();
        assertTrue(JobSession.shows(slides.getWindow().getDecorView(), "Greetings from the sea"));
    }

    /** A received SMS from the number, once its thread is in the chat list; returns the thread id. */
    private int smsThread(String phone, String body) throws Exception {
        ContentValues sms = new ContentValues();
        sms.put("address", phone);
        sms.put("body", body);
        sms.put("date", Long.valueOf(System.currentTimeMillis() - 60000));
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        Cursor thread = app.getContentResolver().query(Uri.parse("content://mms-sms/threadID?recipient=" + phone), null, null, null, null);
        assertTrue(thread.moveToFirst());
        final int threadId = thread.getInt(0);
        thread.close();
        JobSession.waitUntil("the SMS thread in the chat list", new JobSession.Condition() {
            public boolean holds() {
                return ChatListManager.getInstance(app).findChat(null, threadId) != null;
            }
        });
        return threadId;
    }

    /** Menu 5, "delete selected": the SMS ticked in the thread goes from the chat and from the phone's store. */
    @Test
    public void deletesSelectedSms() throws Exception {
        smsThread("13900000005", "old news");
        SingleChatActivity activity = openSms("13900000005");
        shadowOf(activity).clickMenuItem(5);
        ListView list = messages(activity);
        list.getChildAt(shadowOf(list).findIndexOfItemContainingText("old news")).findViewById(R.id.chat_body_text).performClick();
        activity.findViewById(R.id.delete_msg_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        idle();
        assertEquals(-1, shadowOf(messages(activity)).findIndexOfItemContainingText("old news"));
        Cursor left = app.getContentResolver().query(Uri.parse("content://sms"), null, "body = ?", new String[] {"old news"}, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    private void part(String mms, String type, String text) {
        ContentValues part = new ContentValues();
        part.put("ct", type);
        String name = type.startsWith("image") ? "pic.jpg" : type.startsWith("text") ? "text.txt" : "smil.xml";
        part.put("cl", name);
        part.put("text", text);
        app.getContentResolver().insert(Uri.parse(mms + "/part"), part);
    }
}
