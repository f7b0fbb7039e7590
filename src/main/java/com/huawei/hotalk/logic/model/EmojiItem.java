/*
 * Holds a phone number and id with send, protocol and user flags, plus a screen position, text and
 * label. The constructor keeps the given BroadcastChatItem, which nothing in this class reads, and
 * index starts at 0.
 */
package com.huawei.hotalk.logic.model;

public final class EmojiItem {
    public String phone;
    public String solnoraId;
    public int protocol;
    public int sendState;
    public int smsFlag;
    public int status;
    public int userType;
    public boolean isSolnoraUser;
    public int index;
    public int x;
    public int y;
    public String text;
    private BroadcastChatItem holder;
    public boolean visible;
    public String label;

    public EmojiItem(BroadcastChatItem group) {
        this.holder = group;
        this.index = 0;
    }
}
