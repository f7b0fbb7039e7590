package com.huawei.hotalk.contactedit.model;

/**
 * One editable column of a DataKind: the data column it stores, the hint shown in its field and
 * the field's input type.
 */
public final class DataColumn {

    /**
     * Column of the data row this field edits, such as "data1".
     */
    public String name;

    /**
     * String shown as the field's hint; 0 or less means none.
     */
    public int hintRes;

    public int inputType;

    public int minLines = 1;

    /**
     * True for a field that stays hidden while it is empty, until the row is expanded.
     */
    public boolean collapsed;

    public DataColumn(String name, int hintRes, int inputType) {
        this.name = name;
        this.hintRes = hintRes;
        this.inputType = inputType;
    }
}
