/*
 * Holds an image's uri, path and type; width, height and tag are private and stay at their
 * defaults here.
 */
package com.huawei.hotalk.logic.model;

import android.net.Uri;

public final class ImageRef {
    public Uri uri;
    public String path = null;
    public int type;
    private int width = 0;
    private int height = 0;
    private String tag = null;

    public ImageRef() {
        this.uri = null;
    }
}
