/*
 * Input filter that accepts every edit as typed; KindSectionHandler installs it to lift the
 * one-character lock on the section's input field.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 接受所有字符
 * 
 * 
 */
final class AcceptAllInputFilter implements InputFilter
{
    private KindSectionHandler handler;
    
    AcceptAllInputFilter(final KindSectionHandler handler)
    {
        this.handler = handler;
    }
    
    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end,
            final Spanned dest, final int dstart, final int dend)
    {
        // A null result tells Android to keep the source text unchanged, so no edit is altered.
        return null;
    }
}
