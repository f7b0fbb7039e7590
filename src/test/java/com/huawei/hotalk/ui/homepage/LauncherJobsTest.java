/*
 * Robolectric tests of the Launcher home screen: unread badges for chats and groups, tab
 * switching, the register prompt shown without a login, and the menu's exit path. Before each test
 * JobSession.start() runs and Launcher is passed to JobSession.onTop(); after each test,
 * JobSession.logout() runs. The badge test sends real chat traffic from a second JobSession.peer
 * connection and waits on the launcher's views. The exit test installs the KillRefused shadow, so
 * the process kill is recorded without ending the run. GlobalState unread counters are static, and
 * the badge test sets them back to zero at its end.
 */
package com.huawei.hotalk.ui.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.huawei.hotalk.ui.system.SettingsExitDialog;
import com.solnora.R;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.packet.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen and its start-up checks. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    @Before
    public void start() {
        JobSession.start();
        JobSession.onTop(Launcher.class);
    }

    @After
    public void end() {
        JobSession.logout();
    }

    // Four tabs; no chats, no badge; two messages from another user while no chat is open count on
    // the chats badge and the chat's row until the chat is opened; the group count shows on its
    // badge; a tab press shows its screen.
    @Test
    public void tabsShowBadgesAndSwitch() throws Exception {
        // The peer connection for 13900000091 is opened first; the launcher then runs as
        // 13900000090, the user the peer writes to.
        XMPPConnection peer = JobSession.peer("13900000091");
        JobSession.login("13900000090");
        // setup() takes the activity through create, start and resume; JobSession.idle() then lets
        // posted work settle before the badge is read.
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup();
        final Launcher launcher = home.get();
        JobSession.idle();
        LinearLayout tabs = (LinearLayout) launcher.findViewById(R.id.launcher_tabs);
        assertEquals(4, tabs.getChildCount());
        assertEquals(View.INVISIBLE, launcher.chatUnreadView.getVisibility());
        for (int i = 0; i < 2; i++) {
            Message message = new Message();
            // Messages go to the bare JID: splitting on "/" drops any resource part, so
            // "user@host/res" becomes "user@host".
            message.setTo(GlobalState.jid.split("/")[0]);
            message.setType(Message.Type.chat);
            message.setBody("unread " + i);
            peer.sendPacket(message);
        }
        peer.disconnect(null);
        // The badge is updated asynchronously, so the test polls until it reads "2", one for each
        // message sent.
        JobSession.waitUntil("two unread", new JobSession.Condition() {
            public boolean holds() {
                return "2".equals(launcher.chatUnreadView.getText().toString());
            }
        });
        assertEquals(View.VISIBLE, launcher.chatUnreadView.getVisibility());
        // tabManager is private; reflection gives the LocalActivityManager, whose "chatlogs"
        // activity holds the chats list.
        ListView chats = (ListView) ((LocalActivityManager) ReflectionHelpers.getField(launcher, "tabManager"))
                .getActivity("chatlogs").findViewById(R.id.chatlogs_list);
        // populateItems() lays out the rows, so getChildAt(0), the one chat, exists.
        shadowOf(chats).populateItems();
        assertTrue(JobSession.shows(chats.getChildAt(0).findViewById(R.id.chatlogs_friend_unreadnum), "2"));
        // opening the chat reads them: back on the chats tab, neither the badge nor the row counts
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        // The chat opens as a separate activity. The home screen is paused, SingleChatActivity is
        // built from the intent the click started and paused again, and then home resumes, after
        // which the unread counts are read back.
        home.pause();
        Robolectric.buildActivity(SingleChatActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().pause();
        home.resume();
        JobSession.idle();
        assertEquals(View.INVISIBLE, launcher.chatUnreadView.getVisibility());
        shadowOf(chats).populateItems();
        assertFalse(JobSession.shows(chats.getChildAt(0).findViewById(R.id.chatlogs_friend_unreadnum), "2"));
        // The group badge caps its text: 120 unread groups show as "99+". The count is set
        // directly, and HandlerRegistry's slot14 gets the empty message 1112, after which the
        // badge shows the new count.
        GlobalState.unreadGroupCount = 120;
        HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1112);
        JobSession.idle();
        assertEquals("99+", launcher.groupUnreadView.getText().toString());
        // Tab index 1 is contacts: its click selects the tab, leaves a single child in the content
        // frame and puts a ContactsActivity in the tab manager.
        tabs.getChildAt(1).performClick();
        JobSession.idle();
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals(1, ((FrameLayout) launcher.findViewById(R.id.launcher_tab_content)).getChildCount());
        LocalActivityManager tabManager = (LocalActivityManager) ReflectionHelpers.getField(launcher, "tabManager");
        assertTrue(tabManager.getActivity("contacts") instanceof ContactsActivity);
        // These counters are static fields, so they are cleared here for the tests that follow.
        GlobalState.unreadChatCount = 0;
        GlobalState.unreadGroupCount = 0;
    }

    // Logged out, the register prompt shows; "register now" wants the statement ticked, then opens the SMS login.
    @Test
    public void registerPromptNeedsTheStatementTicked() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The prompt is shown after a delay: the test sleeps 150 ms of real time, then advances
        // the main looper by 200 ms.
        Thread.sleep(150L);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Dialog prompt = launcher.secretDialog;
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        // Pressing button1 before have_read is ticked only shows the please_confirm_hadread toast.
        prompt.findViewById(R.id.button1).performClick();
        assertEquals(launcher.getString(R.string.please_confirm_hadread), ShadowToast.getTextOfLatestToast());
        prompt.findViewById(R.id.have_read).performClick();
        prompt.findViewById(R.id.button1).performClick();
        JobSession.idle();
        // After the tick, the same button starts the SMS code login screen, which is checked by
        // class name.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity", next.getComponent().getClassName());
    }

    // The tab menu's "Exit" opens SettingsExitDialog: it starts the push service, then kills the process.
    @Test
    @Config(shadows = KillRefused.class)
    public void exitKeepsPushAndKillsTheProcess() {
        // No login in this test; the current tab activity is the chats screen, whose options menu
        // is built into a RoboMenu.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        JobSession.idle();
        Activity chats = ((LocalActivityManager) ReflectionHelpers.getField(launcher, "tabManager")).getCurrentActivity();
        RoboMenu menu = new RoboMenu(chats);
        chats.onCreateOptionsMenu(menu);
        // Exit is the menu's last item.
        MenuItem exit = menu.getItem(menu.size() - 1);
        assertEquals(chats.getString(R.string.exit_title), exit.getTitle().toString());
        // Clearing the started activities here, and the started services later, makes the next
        // recorded ones the exit dialog and its push service.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        chats.onOptionsItemSelected(exit);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsExitDialog.class.getName(), open.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // create() alone runs the dialog's work: the push START_SERVICE intent, the kill that
        // KillRefused records, and the finish checked below.
        SettingsExitDialog exitDialog = Robolectric.buildActivity(SettingsExitDialog.class, open).create().get();
        assertEquals("com.solnora.android.push.START_SERVICE",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(exitDialog.isFinishing());
    }

    /**
     * The host kills the process and System.exit would end the test JVM: the kill is recorded and
     * then refused as a SecurityException, which SettingsExitDialog catches before System.exit.
     */
    @Implements(Process.class)
    public static class KillRefused extends ShadowProcess {
        /**
         * ShadowProcess records the pid before the throw, so wasKilled(Process.myPid()) in the
         * test is true even though the kill is refused.
         */
        @Implementation
        protected static void killProcess(int pid) {
            ShadowProcess.killProcess(pid);
            throw new SecurityException("the test JVM stays");
        }
    }
}
