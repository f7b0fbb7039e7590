package com.huawei.hotalk.ui.homepage.friend;

/**
 * One section of a sorted list for the letter bar: its letter, the position of its first row
 * and the number of rows.
 */
public final class SectionIndex {
    public String letter;
    public int position;
    public int count;

    public SectionIndex(String letter, int position, int count) {
        this.letter = letter;
        this.position = position;
        this.count = count;
    }
}
