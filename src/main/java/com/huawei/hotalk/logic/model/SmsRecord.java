/*
 * Raw SMS fields that MessageItem reads: index as the thread, size as the date, source as the
 * text, and kind, duration and codec for the status.
 */
package com.huawei.hotalk.logic.model;

public final class SmsRecord {
    public int codec;
    public int duration;
    public int height;
    public int index;
    public int kind;
    public String name;
    public long size;
    public String source;
    public int width;

    public SmsRecord() {
        this.index = 0;
    }
}
