/*
 * Text watcher for the display name field that ignores the before-change and on-change callbacks
 * and acts only after each edit.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 显示名字文本更新监听
 * 
 * 
 */
final class DisplayNameWatcher implements TextWatcher
{
    private NameEditorView nameEditor;
    
    DisplayNameWatcher(final NameEditorView view)
    {
        nameEditor = view;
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
        // The edited text is trimmed and passed to updateField under the key "name", so leading
        // and trailing spaces never reach the stored value.
        nameEditor.updateField("name", s.toString().trim());
    }
}
