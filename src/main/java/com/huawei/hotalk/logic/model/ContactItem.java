/*
 * Plain holder for one entry of the conversation or contact lists, with public fields that callers
 * read and set directly. Counters and flags start at 0, position and pendingPosition at -1, and
 * sortOrder and weight at 1. phoneNumbers starts as an empty list while groups starts null, and
 * the avatar bitmap is private and starts null.
 */
package com.huawei.hotalk.logic.model;

import java.util.ArrayList;

import android.graphics.Bitmap;

import java.util.List;

public final class ContactItem implements Cloneable {
    public String address;
    public String broadcastTag;
    public String content;
    public String date;
    public String dateText;
    public String displayName;
    public String draft;
    public String draftJson;
    public String draftText;
    public String jid;
    public String lastDate;
    public String lastText;
    public String snippet;
    public String summary;
    public String time;
    public String title;
    public int boxType;
    public int category;
    public int chatType;
    public int draftFlag;
    public int flag;
    public int id;
    public int lastProtocol;
    public int lastStatus;
    public int lastType;
    public int mediaType;
    public int msgState;
    public int msgType;
    public int notifyCount;
    public int pendingCount;
    public int protocol;
    public int state;
    public int unreadCount;
    public int userUnreadStatus;
    public boolean enabled;
    public boolean isGroup;
    /**
     * Starts empty rather than null, so callers can add numbers without a null check, unlike
     * groups.
     */
    public ArrayList phoneNumbers = new ArrayList();
    public int count;
    public String pinyin;
    public String shortPinyin;
    /** Solnora id of a roster contact. */
    public String solnoraId;
    /** Roster relation (subscription none 1, from 2, to 3, both 4); 2 is also a recommended friend. */
    public int relation;
    public String signature;
    public String name = null;
    public String avatar = null;
    public String remark = null;
    public String avatarUrl = null;
    public int sortOrder = 1;
    public int tag = 0;
    public int status = 0;
    public int weight = 1;
    public boolean starred = false;
    public List groups = null;
    public int pageNo = 0;
    public int position = -1;
    public int hidden = 0;
    public int flags = 0;
    public int level = 0;
    public int mark = 0;
    public int kind = 0;
    public int unread = 0;
    public int unreadMmsCount = 0;
    public int pendingState = 0;
    public int pendingPosition = -1;
    private Bitmap avatarBitmap = null;

    /**
     * Object.clone copies field by field, so a clone shares phoneNumbers, groups and avatarBitmap
     * with the original; a number added through one shows in both.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
