/*
 * Checks the app's content provider through a ContentResolver, using the bless SMS table. An
 * insert returns a row URI, and a row URI narrows queries, updates and deletes to that row. A
 * table URI applies the selection to every row. An unknown table path is refused with
 * IllegalArgumentException.
 */
package com.huawei.hotalk.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's provider answers on its tables, by table and by row. */
@RunWith(RobolectricTestRunner.class)
public class SolnoraContentProviderTest {

    @Test
    public void rowsGoInAndOutByTableAndById() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("msg_type", 1);
        values.put("msg_id", 7);
        values.put("msg_content", "Happy new year");
        // The returned URI ends with the new row id and is reused below.
        Uri row = resolver.insert(BlessSmsContract.CONTENT_URI, values);
        assertNotNull(row);
        // The second identical row lets the table-wide counts below tell the two URI forms apart.
        resolver.insert(BlessSmsContract.CONTENT_URI, values);

        Cursor one = resolver.query(row, new String[] {"msg_content"}, null, null, null);
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals("Happy new year", one.getString(0));
        one.close();

        values.clear();
        values.put("msg_content", "Happy birthday");
        // Both rows match msg_type = 1, but the row URI restricts the update, so the count is 1.
        assertEquals(1, resolver.update(row, values, "msg_type = ?", new String[] {"1"}));
        // The table URI applies the selection to both rows with msg_id 7, so the count is 2.
        assertEquals(2, resolver.delete(BlessSmsContract.CONTENT_URI, "msg_id = ?", new String[] {"7"}));
        // The row URI is rebuilt from its parsed id; the row it names no longer exists after the
        // delete.
        Cursor none = resolver.query(ContentUris.withAppendedId(BlessSmsContract.CONTENT_URI, ContentUris.parseId(row)),
                null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    public void deleteByRowLeavesTheOtherRows() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("msg_type", 2);
        values.put("msg_id", 8);
        values.put("msg_content", "Happy birthday");
        Uri row = resolver.insert(BlessSmsContract.CONTENT_URI, values);
        resolver.insert(BlessSmsContract.CONTENT_URI, values);

        // With no selection, the row URI deletes one of the two identical rows.
        assertEquals(1, resolver.delete(row, null, null));
        Cursor left = resolver.query(BlessSmsContract.CONTENT_URI, null, "msg_id = ?", new String[] {"8"}, null);
        assertEquals(1, left.getCount());
        left.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTableIsRefused() {
        // The authority is the app's, but the path names no table.
        RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.solnora/no_such_table"), null, null, null, null);
    }
}
