/*
 * Holds the title and subtitle text views of one blessing list row, tied to its activity.
 */
package com.huawei.hotalk.ui.chat;

import android.widget.TextView;

final class BlessListViewHolder {

    private BlessListActivity activity;
    TextView titleView;
    TextView subtitleView;

    BlessListViewHolder(BlessListActivity activity) {
        this.activity = activity;
    }
}
