package com.huawei.hotalk.logic.model;

import android.graphics.Bitmap;

/**
 * version defaults to 1 and scale to 0. bitmap stays null.
 */
public final class AvatarInfo {
    public String description;
    public byte[] data;
    public String mime;
    public String title;
    public int scale = 0;
    public int version = 1;
    public String name;
    private Bitmap bitmap = null;
}
