package com.huawei.hotalk.logic.recipient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.hotalk.server.db.SolnoraDatabaseHelper;

/**
 * Finds the stored row of one recipient's copy of a sent message in table_message.
 */
public final class RecipientDao {

    private static RecipientDao instance;

    private final SolnoraDatabaseHelper helper;

    private RecipientDao(Context context) {
        this.helper = SolnoraDatabaseHelper.getInstance(context);
    }

    public static synchronized RecipientDao getInstance(Context context) {
        if (instance == null) {
            instance = new RecipientDao(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Row id of the message of thread conversationId with packet id messageId sent to address,
     * or -1 when there is none.
     */
    public int findMessageId(Object conversationId, Object messageId, String address) {
        if (messageId == null || address == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.helper.getReadableDatabase();
            String thread = conversationId == null ? "0" : String.valueOf(conversationId);
            cursor = db.rawQuery("select _id from table_message where thread_id = ? and msg_packetid = ? and phone = ?",
                    new String[] { thread, String.valueOf(messageId), address });
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            // no table yet
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
