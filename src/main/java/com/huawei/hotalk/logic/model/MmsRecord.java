package com.huawei.hotalk.logic.model;

/**
 * One row of the system MMS table: its id, date (milliseconds) and thread.
 */
public final class MmsRecord {
    public int id;
    public long date;
    public int threadId;

    public MmsRecord() {
        this.id = -1;
    }
}
