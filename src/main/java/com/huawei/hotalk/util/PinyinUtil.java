/*
 * Converts text to lowercase pinyin, using the segmenter's split of the input into items. toPinyin
 * joins full spellings and toPinyinInitials joins first letters. Both keep items not of type 2 as
 * their source text, return null for null input, and return an empty string when the split gives
 * null or no items.
 */
package com.huawei.hotalk.util;

import java.util.ArrayList;

public final class PinyinUtil {
    public static String toPinyin(String src) {
        String str = null;
        if (src == null) {
            return str;
        }
        ArrayList<KeyValueItem> l = HanziSegmenter.getInstance().split(src);
        StringBuilder sb = new StringBuilder();
        if (l != null && l.size() > 0) {
            // entries of type 2 carry a pinyin spelling, others are appended as they are
            for (KeyValueItem pair : l) {
                if (2 == pair.type) {
                    sb.append(pair.pinyin);
                } else {
                    sb.append(pair.source);
                }
            }
        }
        // Lowercasing covers both kinds of item, so a type 2 item spelled "Zhang" followed by a
        // kept "A" gives "zhanga".
        return sb.toString().toLowerCase();
    }


    public static String toPinyinInitials(String src) {
        String str = null;
        if (src == null) {
            return str;
        }
        ArrayList<KeyValueItem> l = HanziSegmenter.getInstance().split(src);
        StringBuilder sb = new StringBuilder();
        if (l != null && l.size() > 0) {
            // only the first letter of each pinyin spelling is used
            for (KeyValueItem pair : l) {
                if (2 == pair.type) {
                    // An item spelled "zhang" adds just 'z', and the spelling must not be empty.
                    sb.append(pair.pinyin.charAt(0));
                } else {
                    sb.append(pair.source);
                }
            }
        }
        return sb.toString().toLowerCase();
    }
}
