/*
 * Caches the column positions of an SMS cursor so rows can be read by index. The no-argument
 * constructor uses fixed positions. The cursor constructor looks up each column by name, logging
 * and skipping any column that is missing.
 */
package com.huawei.hotalk.ui.message;

import android.database.Cursor;
import android.util.Log;

public final class SmsColumnIndexes {
    private int transportTypeIndex;
    public int idIndex;
    public int addressIndex;
    public int bodyIndex;
    public int dateIndex;
    public int typeIndex;
    private int statusIndex;
    private int lockedIndex;
    private int errorCodeIndex;

    /**
     * In the fixed layout, transport type is at 0, id at 1, address at 3 and so on; positions 2
     * and 6 are not mapped.
     */
    public SmsColumnIndexes(){
        transportTypeIndex = 0;
        idIndex = 1;
        addressIndex = 3;
        bodyIndex = 4;
        dateIndex = 5;
        typeIndex = 7;
        statusIndex = 8;
        lockedIndex = 9;
        errorCodeIndex = 10;
    }

    /**
     * Each lookup has its own try block, so one missing column does not stop the others. A missing
     * column leaves its field at 0, and errorCodeIndex is never looked up here, so it stays 0.
     */
    public SmsColumnIndexes(Cursor cursor) {

        try {
            transportTypeIndex = cursor
                    .getColumnIndexOrThrow("transport_type");
        } catch (IllegalArgumentException e) {
            Log.w("colsMap", e.getMessage());
        }

        try {
            idIndex = cursor.getColumnIndexOrThrow("_id");
        } catch (IllegalArgumentException e) {
            Log.w("colsMap", e.getMessage());
        }

        try {
            addressIndex = cursor.getColumnIndexOrThrow("address");
        } catch (IllegalArgumentException e) {
            Log.w("colsMap", e.getMessage());
        }

        try {
            bodyIndex = cursor.getColumnIndexOrThrow("body");
        } catch (IllegalArgumentException e) {
            Log.w("colsMap", e.getMessage());
        }

        try {

            dateIndex = cursor.getColumnIndexOrThrow("date");

        } catch (IllegalArgumentException e) {

            Log.w("colsMap", e.getMessage());
        }

        try {

            typeIndex = cursor.getColumnIndexOrThrow("type");

        } catch (IllegalArgumentException e) {

            Log.w("colsMap", e.getMessage());
        }

        try {

            statusIndex = cursor.getColumnIndexOrThrow("status");

        } catch (IllegalArgumentException e)

        {

            Log.w("colsMap", e.getMessage());
        }

        try {

            lockedIndex = cursor.getColumnIndexOrThrow("locked");

        } catch (IllegalArgumentException e) {

            Log.w("colsMap", e.getMessage());
        }

    }

}
