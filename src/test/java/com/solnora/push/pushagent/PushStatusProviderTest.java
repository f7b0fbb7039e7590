/*
 * Checks under Robolectric the push status that PushUtils reads and writes through
 * PUSH_STATUS_URI. A new status reads "0", and a write is seen by the next read. Any other path of
 * the same authority is turned away: an update returns -1 and a read returns null.
 */
package com.solnora.push.pushagent;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push status that other apps read through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class PushStatusProviderTest {

    @Test
    public void pushStatusStartsOffAndFollowsWrites() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new application, so no earlier write can be seen here.
        assertEquals("0", PushUtils.readPushStatus(PushUtils.PUSH_STATUS_URI, context));
        PushUtils.writePushStatus(PushUtils.PUSH_STATUS_URI, context, "1");
        assertEquals("1", PushUtils.readPushStatus(PushUtils.PUSH_STATUS_URI, context));
    }

    @Test
    public void unknownPathIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        Uri other = Uri.parse("content://com.solnora.pushstatusprovider/other");
        ContentValues values = new ContentValues();
        values.put("value", "1");
        assertEquals(-1, context.getContentResolver().update(other, values, null, null));
        assertEquals(null, PushUtils.readPushStatus(other, context));
    }
}
