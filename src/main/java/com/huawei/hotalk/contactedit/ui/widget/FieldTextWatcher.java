/*
 * Text watcher tied to one column of a GenericEditorView field, which reports each finished edit
 * to the editor under the column key given at construction.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * editorText文本更新监听
 * 
 * 
 */
final class FieldTextWatcher implements TextWatcher
{
    private GenericEditorView editor;
    
    private final String key;
    
    FieldTextWatcher(final GenericEditorView view, final String columnKey)
    {
        editor = view;
        key = columnKey;
    }
    
    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after)
    {
    }
    
    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before,
            final int count)
    {
    }
    
    @Override
    public final void afterTextChanged(final Editable s)
    {
        // Unlike the name watchers, this passes the whole text untrimmed, so surrounding spaces
        // are kept in the stored value.
        editor.updateValue(key, s.toString());
    }
}
