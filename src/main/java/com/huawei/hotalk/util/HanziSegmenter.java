/*
 * Breaks a string into ordered KeyValueItem segments. Each Han character becomes its own type 2
 * segment with a lowercase ASCII spelling, and each maximal run of other characters becomes one
 * type 1 segment. One lazily created shared instance holds the transliterator.
 */
package com.huawei.hotalk.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits text into Chinese characters, each with its pinyin spelling (type 2), and runs of
 * other text (type 1). The spelling comes from the platform's Han-Latin transliterator.
 */
public final class HanziSegmenter {

    private static HanziSegmenter instance;

    private Transliterator transliterator;

    private HanziSegmenter() {
        try {
            // If the transliterator cannot be built, it stays null and split returns any non-empty
            // input as one type 1 segment.
            this.transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        } catch (RuntimeException e) {
            this.transliterator = null;
        }
    }

    public static synchronized HanziSegmenter getInstance() {
        if (instance == null) {
            instance = new HanziSegmenter();
        }
        return instance;
    }

    public synchronized ArrayList<KeyValueItem> split(String src) {
        ArrayList<KeyValueItem> result = new ArrayList<KeyValueItem>();
        if (src == null) {
            return result;
        }
        StringBuilder other = new StringBuilder();
        // For example, "ab中c" yields type 1 "ab", type 2 "中", then type 1 "c". The pending run is
        // flushed before each ideograph so the order is kept.
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            String pinyin = toPinyin(c);
            if (pinyin == null) {
                other.append(c);
                continue;
            }
            if (other.length() > 0) {
                result.add(segment(1, other.toString(), null));
                other.setLength(0);
            }
            result.add(segment(2, String.valueOf(c), pinyin));
        }
        if (other.length() > 0) {
            result.add(segment(1, other.toString(), null));
        }
        return result;
    }

    /** Pinyin of a CJK ideograph, or null for any other character. */
    private String toPinyin(char c) {
        // Works one char at a time, so neither half of a surrogate pair counts as HAN. Ideographs
        // outside the basic plane therefore land in type 1 runs.
        if (this.transliterator == null || Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
            return null;
        }
        String s = this.transliterator.transliterate(String.valueOf(c)).trim();
        // An unchanged first character means no romanization was found.
        if (s.length() == 0 || s.charAt(0) == c) {
            return null;
        }
        return s;
    }

    private static KeyValueItem segment(int type, String source, String pinyin) {
        KeyValueItem item = new KeyValueItem();
        item.type = type;
        item.source = source;
        item.pinyin = pinyin;
        return item;
    }
}
