/*
 * Input filter set on the kind section's input field while a new entry is being added.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 *  输入过滤器
 * 
 * 
 */
public final class KindSectionInputFilter implements InputFilter
{
    private KindSectionView section;
    
    public KindSectionInputFilter(final KindSectionView input)
    {
        section = input;
    }
    
    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end,
            final Spanned dest, final int dstart, final int dend)
    {
        // 超过1个字符直接返回空
        return source.length() < 2 ? dest.subSequence(dstart, dend) : "";
    }
}
