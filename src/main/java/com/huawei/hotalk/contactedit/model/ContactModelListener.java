/*
 * Declares two callbacks, one with no arguments and one taking an int start.
 */
package com.huawei.hotalk.contactedit.model;

public interface ContactModelListener {

    public void onModelChanged();
    
    public void onModelPositionChanged(int start);
}
