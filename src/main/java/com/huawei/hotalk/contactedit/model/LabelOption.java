package com.huawei.hotalk.contactedit.model;

/**
 * One choice for a DataKind's type column: the value stored there and the string shown for it.
 */
public final class LabelOption {

    /**
     * Value written to the kind's typeColumn.
     */
    public int type;

    public int labelResId;

    /**
     * Column that keeps the free text of a custom choice, or null for a plain choice.
     */
    public String labelColumn;

    /**
     * Marks a less common choice; such choices are not taken as a kind's default label.
     */
    public boolean customLabel;

    /**
     * Most entries of this type one raw contact may hold. 0 or less means no limit.
     */
    public int labelType;

    public LabelOption(int type, int labelResId) {
        this.type = type;
        this.labelResId = labelResId;
    }
}
