/*
 * Caches the views of one list row so a recycled row skips findViewById, and keeps the
 * MaybeFriendAdapter passed to it.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hotalk.util.ImageAlternateButton;

final class ViewHolder {
    TextView titleView;
    LinearLayout itemLayout;
    ImageView iconView;
    TextView nameView;
    TextView detailView;
    ImageAlternateButton actionButton;
    private MaybeFriendAdapter adapter;

    ViewHolder(MaybeFriendAdapter adapter) {
        this.adapter = adapter;
    }
}
