/*
 * Caches the name and avatar views of one member grid cell so getView can reuse them.
 */
package com.huawei.hotalk.ui.invite;

import android.widget.ImageView;
import android.widget.TextView;

final class GridViewHolder {
    ImageView icon;
    private GroupMemberAdapter owner;
    TextView title;

    GridViewHolder(GroupMemberAdapter groupMemberAdapter) {
        this.owner = groupMemberAdapter;
    }
}
