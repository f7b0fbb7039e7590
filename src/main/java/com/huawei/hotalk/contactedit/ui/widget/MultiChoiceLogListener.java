/*
 * Multi-choice listener that only logs the index of each toggled row under the "ME" tag and
 * changes no editor state or flags.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.DialogInterface;
import android.util.Log;

/**
 * 多选对话框监听
 * 
 * 
 */
final class MultiChoiceLogListener implements DialogInterface.OnMultiChoiceClickListener
{
    private ContactEditorView editor;
    
    MultiChoiceLogListener(final ContactEditorView view)
    {
        editor = view;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked)
    {
        Log.i("ME", which + "is clicked");
    }
}
