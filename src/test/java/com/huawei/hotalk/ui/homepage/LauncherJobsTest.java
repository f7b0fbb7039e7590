package com.huawei.hotalk.ui.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.solnora.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    // J9: four tabs; no chats, no badge; the counts the chat lists report show on the badges; a tab press shows its screen.
    @Test
    public void tabsShowBadgesAndSwitch() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        JobSession.idle();
        LinearLayout tabs = (LinearLayout) launcher.findViewById(R.id.launcher_tabs);
        assertEquals(4, tabs.getChildCount());
        assertEquals(View.INVISIBLE, launcher.chatUnreadView.getVisibility());
        GlobalState.unreadChatCount = 5;
        GlobalState.unreadGroupCount = 120;
        HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1111);
        HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1112);
        JobSession.idle();
        assertEquals(View.VISIBLE, launcher.chatUnreadView.getVisibility());
        assertEquals("5", launcher.chatUnreadView.getText().toString());
        assertEquals("99+", launcher.groupUnreadView.getText().toString());
        tabs.getChildAt(1).performClick();
        JobSession.idle();
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals(1, ((FrameLayout) launcher.findViewById(R.id.launcher_tab_content)).getChildCount());
        LocalActivityManager tabManager = (LocalActivityManager) ReflectionHelpers.getField(launcher, "tabManager");
        assertTrue(tabManager.getActivity("contacts") instanceof ContactsActivity);
        GlobalState.unreadChatCount = 0;
        GlobalState.unreadGroupCount = 0;
    }

    // J11: logged out, the register prompt shows; "register now" wants the statement ticked, then opens the SMS login.
    @Test
    public void registerPromptNeedsTheStatementTicked() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Thread.sleep(150L);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Dialog prompt = launcher.secretDialog;
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.button1).performClick();
        assertEquals(launcher.getString(R.string.please_confirm_hadread), ShadowToast.getTextOfLatestToast());
        prompt.findViewById(R.id.have_read).performClick();
        prompt.findViewById(R.id.button1).performClick();
        JobSession.idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.huawei.hotalk.ui.login.AccountSmsCodeLoginActivity", next.getComponent().getClassName());
    }
}
