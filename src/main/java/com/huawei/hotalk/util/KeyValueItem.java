package com.huawei.hotalk.util;

/**
 * Mutable holder. The no-argument form leaves id at 0 and both strings null.
 */
public final class KeyValueItem {
    public int id;
    public String name;
    public String value;
    /** Segment kind from HanziSegmenter: 2 for a Chinese character, 1 for other text. */
    public int type;
    /** Text of the segment as it stands in the source. */
    public String source;
    /** Pinyin spelling of a type 2 segment, without tones. */
    public String pinyin;

    public KeyValueItem() {
    }

    public KeyValueItem(int id2, String name2, String value2) {
        this.id = id2;
        this.name = name2;
        this.value = value2;
    }
}
