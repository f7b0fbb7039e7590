/*
 * Holds one pickable recipient with its names, numbers, source and selection flags. compareTo
 * orders items by sortKey ignoring case, so a sorted list runs alphabetically.
 */
package com.huawei.hotalk.ui.message;

public final class RecipientItem implements Comparable {
    public String phone;
    public String solnoraId;
    public String uri;
    public int userType;
    public boolean isSolnoraUser;
    public int source;
    public String searchKey;
    public String pinyin;
    public String sortKey;
    public boolean hidden;
    private boolean loaded;
    public CharSequence displayName;
    public CharSequence number;
    public String address;
    public String normalizedNumber;
    public int typeCode;
    public boolean selected;
    
    
    public RecipientItem() {
        pinyin = "";
        sortKey = "";
        // The default source is 1; RecipientListAdapter gives source 2 the solnora icon.
        source = 1;
        hidden = false;
        loaded = false;
    }
    
    @Override
    public final int compareTo(Object another) {
        RecipientItem item = (RecipientItem) another;
        // Empty sort keys are replaced by "#" before comparing
        if (sortKey == null || sortKey.length() <= 0) {
            // Both items are changed in place, so after sorting, every compared item that had an
            // empty key keeps '#'.
            sortKey = "#";
        }
        if (item.sortKey == null || item.sortKey.length() <= 0) {
            item.sortKey = "#";
        }
        // Lowercasing first makes "Bob" against "alice" compare "bob" to "alice" and return a
        // positive number; '#' sorts before digits and letters.
        return sortKey.toLowerCase().compareTo(item.sortKey.toLowerCase());

    }
}
