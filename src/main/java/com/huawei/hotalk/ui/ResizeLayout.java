package com.huawei.hotalk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout of the chat and new message screens; tells a listener when its size changes
 * (the soft keyboard shown or hidden).
 */
public class ResizeLayout extends LinearLayout
{
    private LayoutCallback resizeListener;

    public ResizeLayout(Context context)
    {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnResizeListener(LayoutCallback listener)
    {
        resizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (resizeListener != null)
        {
            resizeListener.onLayoutChanged(w, h, oldw, oldh);
        }
    }
}
