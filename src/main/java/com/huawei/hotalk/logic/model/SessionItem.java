/*
 * Holds one group chat session row, which ConversationManager caches and looks up by name. It
 * keeps Object.equals, so list removal and indexOf match only the same object. version starts at
 * 1, and id, scope, syncState and rowState at 0. clone is a shallow field-by-field copy.
 */
package com.huawei.hotalk.logic.model;

public final class SessionItem implements Cloneable {
    public String address;
    public String createTime;
    public String displayName;
    public String jid;
    public String session;
    public String summary;
    public String time;
    public int boxType;
    public int chatType;
    public int displayFlag;
    public int memberCount;
    public int msgType;
    public int remindFlag;
    public int status;
    public int topFlag;
    public int unreadCount;
    public int age;
    public int id;
    public int rating;
    public int score;
    public int version;
    public String email;
    public String name;
    public String nick;
    public String note;
    public String phone;
    public int rowState;
    public int scope;
    public int syncState;

    public SessionItem() {
        this.id = 0;
        this.scope = 0;
        this.version = 1;
        this.syncState = 0;
        this.rowState = 0;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
