/*
 * Callback that reports a view's new and previous width and height.
 */
package com.huawei.hotalk.ui;

public interface LayoutCallback
{
    public abstract void onLayoutChanged ( int width, int height, int oldWidth,
            int oldHeight );
}
