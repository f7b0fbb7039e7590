/*
 * Confirms the custom label dialog by applying the label option that LabelChoiceClickListener
 * parked in defaultLabel, together with the typed text, to the editor's values, then refreshes the
 * label.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.DialogInterface;
import android.widget.EditText;

import com.huawei.hotalk.contactedit.ContactUtils;

/**
 * 自定义标签列表点击事件
 * 
 * 
 */
final class CustomLabelClickListener implements DialogInterface.OnClickListener
{
    private GenericEditorView editor;
    
    private final EditText textField;
    
    CustomLabelClickListener(final GenericEditorView view, final EditText edit)
    {
        editor = view;
        textField = edit;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        final String text = textField.getText().toString().trim();
        // Text that fails the isGraphicText check leaves the label, values and pending
        // defaultLabel unchanged, so the choice is not applied.
        if (ContactUtils.isGraphicText(text))
        {
            editor.label = editor.defaultLabel;
            // Clearing the parked option means a second confirm cannot reapply it.
            editor.defaultLabel = null;
            editor.values.put(editor.kind.typeColumn, editor.label.type);
            editor.values.put(editor.label.labelColumn, text);
            editor.updateLabel();
            if (!editor.fieldsContainer.hasFocus())
            {
                editor.fieldsContainer.requestFocus();
            }
        }
    }
}
