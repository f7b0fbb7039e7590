package com.huawei.hotalk.logic.model;

import android.graphics.Bitmap;

/**
 * version and scale default to 1 (scale 0 marks the add-member cell of a group's grid). bitmap
 * stays null.
 */
public final class AvatarInfo {
    public String description;
    public byte[] data;
    public String mime;
    public String title;
    public int scale = 1;
    public int version = 1;
    public String name;
    // Group member rows: the group, the member's JID and nickname, role 1 for the owner.
    public String groupId;
    public String roomId;
    public String memberJid;
    public String nickName;
    public String signature;
    public String userId;
    public int role;
    private Bitmap bitmap = null;
}
