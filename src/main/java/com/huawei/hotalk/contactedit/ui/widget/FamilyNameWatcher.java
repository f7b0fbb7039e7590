/*
 * Text watcher for the family name field that ignores the before-change and on-change callbacks
 * and acts only after each edit.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 姓氏文本更新监听
 * 
 * 
 */
final class FamilyNameWatcher implements TextWatcher
{
    private NameEditorView nameEditor;
    
    FamilyNameWatcher(final NameEditorView view)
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
        // The edited text is trimmed and passed to updateField under the key "family", so leading
        // and trailing spaces never reach the stored value.
        nameEditor.updateField("family", s.toString().trim());
    }
}
