/*
 * Robolectric tests of the chats tab over the phone's SMS store. Before each test,
 * PhoneSmsProvider.install() runs, one received SMS from 13900000002 is inserted, and
 * SolnoraService is started and polled until it reports LoadState.loadingComplete. Each test then
 * opens ChatLogsActivity through open(), which sets the activity up and idles the main looper. The
 * tests check the list, the chat it opens, the long-press delete or the menu. idle() runs the main
 * looper's queued work and is called after each step whose result is posted there.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.huawei.hotalk.server.service.LoadState;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.message.PhoneSmsProvider;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.solnora.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The chats tab over the phone's SMS store. */
@RunWith(RobolectricTestRunner.class)
public class ChatLogJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A received SMS in the phone's store, then the service as MainActivity starts it; it loads the chats. */
    @Before
    public void receivedSmsAndService() throws Exception {
        PhoneSmsProvider.install();
        ContentValues sms = new ContentValues();
        sms.put("address", "13900000002");
        sms.put("body", "are you there?");
        // The date is the current time in milliseconds.
        sms.put("date", Long.valueOf(System.currentTimeMillis()));
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        // The intent carries the action "0" and an explicit class; create() followed by
        // startCommand(0, 1) starts the service with flags 0 and start id 1.
        Robolectric.buildService(SolnoraService.class, new Intent("0").setClass(app, SolnoraService.class)).create().startCommand(0, 1);
        // Polls for at most 10 s of real time, idling the main looper and sleeping 50 ms per pass;
        // if loading never completes, the loop simply stops and the test goes on.
        for (long end = System.currentTimeMillis() + 10000; SolnoraService.getServiceState() != LoadState.loadingComplete
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
    }

    private ChatLogsActivity open() {
        // setup() runs create, start and resume; the idle lets the list's posted loading run.
        ChatLogsActivity activity = Robolectric.buildActivity(ChatLogsActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The SMS thread is listed; a click opens its chat with the number, which shows the thread's SMS. */
    @Test
    public void listsTheThreadAndOpensIt() {
        ChatLogsActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.chatlogs_list);
        // The one SMS makes one thread, so the list has one row.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), next.getComponent().getClassName());
        // The chat is opened for the thread's number, passed as the phone extra.
        assertEquals("13900000002", next.getStringExtra("phone"));
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, next).setup().get();
        idle();
        ListView messages = (ListView) chat.findViewById(R.id.chat_listview);
        shadowOf(messages).populateItems();
        // The opened chat lists the SMS body; findIndexOfItemContainingText returns -1 when no row
        // has it.
        assertTrue(shadowOf(messages).findIndexOfItemContainingText("are you there?") >= 0);
    }

    /** A received SMS of brackets only, "[[", shows in its chat as it came. */
    @Test
    public void showsBracketsOnlySms() {
        // A second SMS from the same number joins the thread, so row 0 opens it.
        ContentValues sms = new ContentValues();
        sms.put("address", "13900000002");
        sms.put("body", "[[");
        sms.put("date", Long.valueOf(System.currentTimeMillis()));
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        ListView list = (ListView) open().findViewById(R.id.chatlogs_list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ListView messages = (ListView) chat.findViewById(R.id.chat_listview);
        shadowOf(messages).populateItems();
        assertTrue(shadowOf(messages).findIndexOfItemContainingText("[[") >= 0);
    }

    /** Long-press, "delete chat": the row goes from the list and the thread from the phone's store. */
    @Test
    public void longPressDeletesTheChat() throws Exception {
        ChatLogsActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.chatlogs_list);
        shadowOf(list).populateItems();
        // The long-click listener is called directly; item 0 of the dialog it opens is "delete
        // chat".
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview);
        shadowOf(items).performItemClick(0);
        Cursor left = app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
        // the SMS observer marks the list stale; the screen reloads
        for (long end = System.currentTimeMillis() + 5000; list.getAdapter().getCount() > 0
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The menu: new chat, delete several, settings, exit open their screens; mark all read keeps the list. */
    @Test
    public void menuOpensItsScreens() {
        ChatLogsActivity activity = open();
        // Menu ids 1, 3, 4 and 5 each start a screen, checked in turn. Id 2, mark all read, comes
        // last and starts nothing the test checks.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(NewMessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(3);
        assertEquals(ChatLogsDeleteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(4);
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("SettingsActivity"));
        shadowOf(activity).clickMenuItem(5);
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("SettingsExitDialog"));
        shadowOf(activity).clickMenuItem(2);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.chatlogs_list);
        // Mark all read leaves the one thread listed.
        assertEquals(1, list.getAdapter().getCount());
    }
}
