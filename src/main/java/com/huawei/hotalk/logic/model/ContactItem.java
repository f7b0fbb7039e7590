package com.huawei.hotalk.logic.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A plain field holder. Object.clone gives a shallow copy, so groups and the bitmap are shared
 * with the copy.
 */
public final class ContactItem implements Cloneable {
    public int count;
    public String pinyin;
    public String shortPinyin;
    /** Solnora id of a roster contact. */
    public String solnoraId;
    /** Roster relation: 1 possible friend, 2 to 4 roster entries. */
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
    private int hidden = 0;
    public int flags = 0;
    public int level = 0;
    public int mark = 0;
    public int kind = 0;
    public int unread = 0;
    private Bitmap avatarBitmap = null;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
