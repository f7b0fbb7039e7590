/*
 * Holds a titled link with start and end times; total is an Integer and stays null unless a caller
 * sets it.
 */
package com.huawei.hotalk.logic.model;

public final class RecordInfo {
    public Integer total;
    public String title;
    public String url;
    public long startTime;
    public long endTime;

    public RecordInfo() {
    }

    public RecordInfo(String title, String link, long start, long end) {
        this.title = title;
        this.url = link;
        this.startTime = start;
        this.endTime = end;
    }
}
