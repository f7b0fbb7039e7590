/*
 * Abstract list adapter base that keeps the chat activity passed in; subclasses supply the
 * BaseAdapter count, item and view methods.
 */
package com.huawei.hotalk.ui.chat;

import android.widget.BaseAdapter;

/**
 * 通用聊天Adapter
 * 
 */
public abstract class ChatCommonAdapter extends BaseAdapter {

    /**
     * 外部activity对象
     */
    private ChatCommonActivity activity;

    /**
     * 构造方法
     * 
     * @param activity 外部activity对象
     */
    public ChatCommonAdapter(ChatCommonActivity activity) {
        this.activity = activity;

    }

}
