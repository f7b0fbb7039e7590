/*
 * Holds one message with its popularity count hotNum. compareTo sorts by hotNum descending: 9
 * comes before 4, and equal counts compare as 0. toString lists type, id, content, date and
 * hotNum.
 */
package com.huawei.hotalk.logic.model;

public final class HotMessage implements Comparable {
    public String msgContent;
    public long hotNum = 0;
    public long msgDate = 0;
    public int msgId = 0;
    public int replyCount = 0;
    public int level = 0;
    private int hidden = 0;
    public int msgType = 0;

    public HotMessage() {
    }

    @Override
    public final int compareTo(Object another) {
        HotMessage messge = (HotMessage) another;
        if (this.hotNum > messge.hotNum) {
            return -1;
        }
        if (this.hotNum < messge.hotNum) {
            return 1;
        }
        return 0;
    }

    @Override
    public final String toString() {
        return "msgType = " + this.msgType + "  msgId = " + this.msgId + " msgContent =  " + this.msgContent + " msgDate = " + this.msgDate + "  hotNum = " + this.hotNum;
    }
}
