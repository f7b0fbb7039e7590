/*
 * Cancel listener that forwards the cancel event to cancel() on the given dialog and skips a null
 * dialog.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.DialogInterface;

/**
 * 对话框取消事件
 * 
 * 
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    private ContactEditorView editor;
    
    DialogCancelListener(final ContactEditorView view)
    {
        editor = view;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        if (dialog != null)
        {
            dialog.cancel();
        }
    }
}
