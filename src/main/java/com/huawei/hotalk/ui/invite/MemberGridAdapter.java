/*
 * Adapts a list of AvatarInfo entries to a grid. Each cell shows the entry's name and the avatar
 * of the local contact found by solnora id, or else by number, with a default picture when there
 * is no match. getView reuses a recycled cell when one is passed in and fills it again each time.
 */
package com.huawei.hotalk.ui.invite;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;

/**
 * Grid of the members of a broadcast list or SMS thread: avatar and name of each AvatarInfo.
 * Unlike GroupMemberAdapter it has no add-member cell.
 */
public final class MemberGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw list of AvatarInfo entries. getCount reports a null list as zero cells, so the grid asks
     * getItem and getView for nothing.
     */
    private ArrayList items;

    public MemberGridAdapter(Context context, ArrayList arrayList) {
        this.context = context;
        this.items = arrayList;
    }

    public final int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public final Object getItem(int i) {
        return this.items.get(i);
    }

    /**
     * The position is used as the id, so ids follow the order of the list.
     */
    public final long getItemId(int i) {
        return (long) i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.edit_my_group_grid_item, viewGroup, false);
        }
        TextView title = (TextView) view.findViewById(R.id.invite_friend_setting_item_name);
        ImageView icon = (ImageView) view.findViewById(R.id.invite_friend_setting_item_iamge);
        AvatarInfo avatarInfo = (AvatarInfo) this.items.get(i);
        // A null entry still gets a cell, with an empty name and the default picture, and no
        // contact lookup is made.
        if (avatarInfo == null) {
            title.setText("");
            icon.setImageResource(R.drawable.groupmember_default_avadar);
            return view;
        }
        title.setText(avatarInfo.name);
        // description is the member's solnora id, mime its number.
        ContactRecord contactRecord = null;
        // The solnora id wins over the number: when both are set only the id lookup runs, and a
        // miss there is not retried by number.
        if (!TextUtils.isEmpty(avatarInfo.description)) {
            contactRecord = LocalContactCache.getInstance(this.context).findContactBySolnoraId(avatarInfo.description);
        } else if (!TextUtils.isEmpty(avatarInfo.mime)) {
            contactRecord = LocalContactCache.getInstance(this.context).findContactByNumber(avatarInfo.mime);
        }
        Bitmap bitmap = null;
        if (contactRecord != null) {
            // The avatar cache is reached through the application context; a null contact or a
            // null bitmap both end in the default picture below.
            bitmap = AvatarCache.getInstance(this.context.getApplicationContext()).getAvatar(contactRecord);
        }
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(R.drawable.groupmember_default_avadar);
        }
        return view;
    }
}
