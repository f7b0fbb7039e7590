package com.huawei.hotalk.ui.chat.broadcastChat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.huawei.hotalk.ui.message.PhoneSmsProvider;
import com.huawei.hotalk.ui.message.SmsSteps;
import com.solnora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The members of a broadcast (J44). */
@RunWith(RobolectricTestRunner.class)
public class BroadcastMembersJobsTest {

    /** J44: the broadcast chat's member screen lists both recipients. */
    @Test
    public void broadcastMembers() throws Exception {
        PhoneSmsProvider.install();
        SmsSteps.startService();
        Intent chat = SmsSteps.compose("13900000701;13900000702", "members");
        Activity broadcast = Robolectric.buildActivity(BroadcastChatActivity.class, chat).setup().get();
        SmsSteps.idle();
        broadcast.findViewById(R.id.chat_group_head_pic_bg).performClick();
        Intent members = SmsSteps.nextActivity();
        assertEquals(BroadcastMemberActivity.class.getName(), members.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(BroadcastMemberActivity.class, members).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        long end = System.currentTimeMillis() + 10000L;
        while ((grid.getAdapter() == null || grid.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
            SmsSteps.idle();
            Thread.sleep(50L);
        }
        assertEquals(2, grid.getAdapter().getCount());
    }
}
