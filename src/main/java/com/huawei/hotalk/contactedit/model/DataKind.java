package com.huawei.hotalk.contactedit.model;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * Describes how one mimetype of the contacts data table is edited: its fields, the choices of its
 * type column and how many entries a raw contact may have.
 */
public final class DataKind {

    public String mimeType;

    /**
     * Title of the kind's section.
     */
    public int titleResId;

    /**
     * Column that holds the chosen LabelOption's type, or null when the kind has no labels.
     */
    public String typeColumn;

    /**
     * LabelOption choices, in the order they are offered.
     */
    public ArrayList labels;

    /**
     * Further LabelOptions a stored row may carry although they are not offered in labels.
     */
    public ArrayList primaryLabels;

    /**
     * DataColumn fields of one entry.
     */
    public ArrayList fields;

    /**
     * Values every new entry starts with.
     */
    public ContentValues defaultValues;

    /**
     * Most entries of this kind; -1 means no limit.
     */
    public int maxEntries = -1;

    /**
     * False when an entry shows no label picker, even if the kind has labels.
     */
    public boolean hasLabel = true;

    /**
     * False for a kind that always keeps one entry.
     */
    public boolean optional = true;

    public boolean visible = true;

    /**
     * True for a kind shown in the editor's secondary section.
     */
    public boolean secondary;

    /**
     * True for a kind whose entries are added by typing into the section header.
     */
    public boolean isList;

    public DataKind(String mimeType, int titleResId) {
        this.mimeType = mimeType;
        this.titleResId = titleResId;
    }
}
