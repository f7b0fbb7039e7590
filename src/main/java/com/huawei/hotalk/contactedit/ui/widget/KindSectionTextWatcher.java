/*
 * Turns typing in a list-type kind section's input field into a new entry. On a change it locks
 * the field, adds an entry labelled with the current title, advances the title, and posts a
 * message that KindSectionHandler uses to unlock the field one second later. Kinds that are not
 * lists are ignored.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

/**
 * 类型文本更新监听
 * 
 * 
 */
final class KindSectionTextWatcher implements TextWatcher
{
    private KindSectionView section;
    
    KindSectionTextWatcher(final KindSectionView input)
    {
        section = input;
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
        if (section.kind.isList)
        {
            // The blocking filter and the removed watcher stop further keystrokes from starting
            // more entries until the delayed message arrives.
            section.inputField.setFilters(new InputFilter[] {
                new KindSectionInputFilter(section)
            });
            section.inputField.removeTextChangedListener(section.textWatcher);
            section.addFieldEntry();
            // The new entry is read as the last child of editorContainer.
            final GenericEditorView entry = (GenericEditorView)section.editorContainer
                    .getChildAt(section.editorContainer.getChildCount() - 1);
            entry.setLabel(section.titleView.getText().toString().trim());
            entry.label = section.findLabelByTitle();
            section.pendingLabel = null;
            // Website kinds keep their current title text, while other kinds show the next label's
            // string.
            if (section.kind.mimeType != "vnd.android.cursor.item/website")
            {
                section.titleView.setText(section.getResources().getString(
                        (section.findNextLabel().labelResId)));
            }
            // After 1000 ms message 0 reaches KindSectionHandler, which restores free input and
            // this watcher.
            section.handler.sendEmptyMessageDelayed(0, 1000);
        }
    }
    
    @Override
    public final void afterTextChanged(final Editable s)
    {
    }
}
