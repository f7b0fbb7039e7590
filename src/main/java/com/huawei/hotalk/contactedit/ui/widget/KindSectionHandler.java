/*
 * Handler for the kind section; message 0 unlocks the section's input field after
 * KindSectionTextWatcher has restricted it.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;

/**
 *  类型列表消息处理
 * 
 * 
 */
final class KindSectionHandler extends Handler
{
    private KindSectionView section;
    
    KindSectionHandler(final KindSectionView view)
    {
        section = view;
    }
    
    @Override
    public final void handleMessage(final Message msg)
    {
        super.handleMessage(msg);
        if (msg != null)
        {
            switch (msg.what)
            {
                case 0:
                    // The accept-all filter replaces the one-character filter set by
                    // KindSectionTextWatcher.
                    section.inputField.setFilters(new InputFilter[] {
                        new AcceptAllInputFilter(this)
                    });
                    // Reattaching the watcher, which was removed before the entry was added, lets
                    // the next keystroke start a new entry again.
                    section.inputField.addTextChangedListener(section.textWatcher);
                    break;
                default:
                    break;
            }
        }
    }
}
