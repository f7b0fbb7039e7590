package com.huawei.hotalk.logic.model;

public final class EmojiItem {
    public int index;
    public int x;
    public int y;
    public String text;
    private BroadcastChatItem holder;
    public boolean visible;
    public String label;

    /**
     * Keeps a reference to the owning BroadcastChatItem. index starts at 0.
     */
    public EmojiItem(BroadcastChatItem group) {
        this.holder = group;
        this.index = 0;
    }
}
