package com.huawei.hotalk.logic.model;

import android.graphics.Bitmap;

/**
 * compareTo orders only by firstLetter, case-sensitively. A null firstLetter on either side throws
 * NullPointerException.
 */
public final class ContactSortKey implements Comparable {
    public String displayName;
    /** Same as displayName where CardStore builds the key. */
    public String name;
    /** Solnora id, as in email, where CardStore builds the key. */
    public String userName;
    public String email;
    public byte[] digest;
    public String filePath;
    public int rank;
    public int gender;
    public String firstLetter = "";
    public String sortName = "";
    private Bitmap thumbnail = null;
    private boolean selected = false;

    @Override
    public final int compareTo(Object another) {
        return this.firstLetter.compareTo(((ContactSortKey) another).firstLetter);
    }
}
