/*
 * Feeds a list of AvatarInfo entries to a grid of group members, drawing each entry's name and a
 * scaled avatar. Null entries, and entries whose scale is not 1, are drawn as an add-member cell
 * instead. Before the avatar cache is queried, a contact is looked up by solnora id first and by
 * number second. The adapter also listens to scrolling so avatars are not fetched during a fling;
 * cells drawn then show the default picture until they are drawn again.
 */
package com.huawei.hotalk.ui.invite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;

public final class GroupMemberAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    private Context context;
    /**
     * Backing list held by reference from the caller. getView casts each element to AvatarInfo, so
     * it must hold only AvatarInfo or null.
     */
    private ArrayList items;
    /**
     * True only while the attached list is flinging. It is set by onScrollStateChanged and read by
     * getView.
     */
    private boolean scrolling = false;

    public GroupMemberAdapter(Context context, ArrayList arrayList) {
        this.context = context;
        this.items = arrayList;
    }

    public final int getCount() {
        return this.items.size();
    }

    public final Object getItem(int i) {
        return this.items.get(i);
    }

    public final long getItemId(int i) {
        return (long) i;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        GridViewHolder gridViewHolder;
        // Inflate and attach a new holder only for fresh cells; recycled views carry their holder
        // in the tag.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.edit_my_group_grid_item, viewGroup, false);
            gridViewHolder = new GridViewHolder(this);
            gridViewHolder.title = (TextView) view.findViewById(R.id.invite_friend_setting_item_name);
            gridViewHolder.icon = (ImageView) view.findViewById(R.id.invite_friend_setting_item_iamge);
            view.setTag(gridViewHolder);
        } else {
            gridViewHolder = (GridViewHolder) view.getTag();
        }
        if (this.items != null) {
            AvatarInfo avatarInfo = (AvatarInfo) this.items.get(i);
            // A null entry or any scale other than 1 renders the blank add-member cell instead of
            // a person.
            if (avatarInfo == null || avatarInfo.scale != 1) {
                gridViewHolder.title.setText("");
                gridViewHolder.icon.setImageResource(R.drawable.groupmember_add);
            } else {
                ContactRecord contactRecord = null;
                if (!TextUtils.isEmpty(avatarInfo.description)) {
                    contactRecord = LocalContactCache.getInstance(this.context).findContactBySolnoraId(avatarInfo.description);
                } else if (!TextUtils.isEmpty(avatarInfo.mime)) {
                    contactRecord = LocalContactCache.getInstance(this.context).findContactByNumber(avatarInfo.mime);
                }
                // Neither lookup found a contact, so a bare record carrying the solnora id as an
                // alias is passed to the avatar cache instead.
                if (contactRecord == null) {
                    contactRecord = new ContactRecord();
                    contactRecord.aliases.put("", avatarInfo.description);
                }
                gridViewHolder.title.setText(avatarInfo.name);
                Bitmap bitmap = null;
                // skip avatar loading while flinging
                if (!this.scrolling) {
                    bitmap = AvatarCache.getInstance(this.context.getApplicationContext()).getAvatar(contactRecord);
                }
                if (bitmap != null) {
                    int targetWidth = GlobalState.avatarSize;
                    int targetHeight = GlobalState.avatarSize;
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    Matrix matrix = new Matrix();
                    // Both sides are stretched to the square avatarSize without keeping the aspect
                    // ratio. For example, a 200x100 bitmap with avatarSize 50 scales by 0.25 and
                    // 0.5, giving 50x50.
                    matrix.postScale(((float) targetWidth) / ((float) width), ((float) targetHeight) / ((float) height));
                    Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(createBitmap);
                    gridViewHolder.icon.setImageBitmap(bitmapDrawable.getBitmap());
                } else {
                    // Shown both when the cache has no avatar and when loading was skipped during
                    // a fling.
                    gridViewHolder.icon.setImageResource(R.drawable.groupmember_default_avadar);
                }
            }
        }
        return view;
    }

    public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Only a fling suppresses avatar loading; touch scrolling
        // still loads avatars.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            this.scrolling = true;
        } else {
            this.scrolling = false;
        }
    }

    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
