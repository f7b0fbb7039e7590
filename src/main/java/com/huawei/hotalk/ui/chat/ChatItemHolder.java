/*
 * Groups the icon, name, time and content views of one chat row and keeps a reference to the
 * resend message adapter that owns it.
 */
package com.huawei.hotalk.ui.chat;

import android.widget.ImageView;
import android.widget.TextView;

final class ChatItemHolder {

    /*—- icon视图 —-*/
    ImageView icon;

    /**
     * 名称视图
     */
    TextView nameView;

    /**
     * 时间视图
     */
    TextView timeView;

    /**
     * 内容视图
     */
    TextView contentView;

    private ResendMessageAdapter owner;
    
    ChatItemHolder(ResendMessageAdapter owner) {
        this.owner = owner;
    }
}
