/*
 * Handles a tap in a field's label dialog.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.DialogInterface;

import com.huawei.hotalk.contactedit.model.LabelOption;

import java.util.List;

/**
 * 标签列表点击事件
 * 
 * 
 */
final class LabelChoiceClickListener implements DialogInterface.OnClickListener
{
    private GenericEditorView editor;
    
    private final List choices;
    
    LabelChoiceClickListener(final GenericEditorView view, final List list)
    {
        editor = view;
        choices = list;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
        final LabelOption labelOption = ((LabelOption)choices.get(which));
        // An option that carries a labelColumn needs custom text, so it is parked in defaultLabel
        // and the custom label dialog takes over, where CustomLabelClickListener applies it.
        if (labelOption.labelColumn != null)
        {
            editor.defaultLabel = labelOption;
            GenericEditorView.createCustomLabelDialog(editor).show();
        }
        else
        {
            // Other options are applied at once: the type is stored in the values, the label is
            // refreshed, and focus moves to the fields if they lack it.
            editor.label = labelOption;
            editor.values.put(editor.kind.typeColumn, editor.label.type);
            editor.updateLabel();
            if (!editor.fieldsContainer.hasFocus())
            {
                editor.fieldsContainer.requestFocus();
            }
        }
    }
}
