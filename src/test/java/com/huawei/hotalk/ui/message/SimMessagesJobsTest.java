package com.huawei.hotalk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.solnora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The SIM's messages. */
@RunWith(RobolectricTestRunner.class)
public class SimMessagesJobsTest {

    /**
     * Calls the list's long-click listener directly for position 0 and returns the list inside the
     * dialog that the long press opened.
     */
    private static ListView longPressFirst(ManageSimMessages screen) {
        ListView list = (ListView) screen.findViewById(R.id.listview_sim);
        // Rows are laid out first, so getChildAt(0) is a real view rather than null.
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0L);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview);
    }

    /** A message on the SIM is copied to the phone's inbox, then deleted from the SIM. */
    @Test
    public void simMessageCopiedAndDeleted() throws Exception {
        PhoneSmsProvider sms = PhoneSmsProvider.install();
        // The index "3" is the value that the SIM delete later matches against the uri's last
        // segment.
        sms.addSimMessage("3", "13900000501", "from the sim", 1700000000000L);
        ManageSimMessages screen = Robolectric.buildActivity(ManageSimMessages.class).setup().get();
        SmsSteps.idle();
        shadowOf(longPressFirst(screen)).performItemClick(0);
        // Idling runs the work the click posted before the inbox is read.
        SmsSteps.idle();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[] {"address", "body"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("from the sim", c.getString(1));
        c.close();

        shadowOf(longPressFirst(screen)).performItemClick(1);
        SmsSteps.idle();
        c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms/sim"), null, null,
                null, null);
        // The SIM table must be empty after the second dialog entry, so the message was removed
        // from the SIM and not only hidden from the list.
        assertEquals(0, c.getCount());
        c.close();
    }
}
