/*
 * Supplies the rows of AddContactActivity's phone book list from the ContactRecord list that
 * ConnectionTask passes to setItems. Each row shows the nickname at the global name size, the
 * cached avatar or the activity's default icon, the first alias key as the number, an app mark
 * when any alias has a non-null value, and a section letter. The letter appears only for records
 * whose hidden flag is set, and only while the fast search bar is visible. Rows are recycled
 * through convertView, so every view that getView changes is set again on each call.
 */
package com.huawei.hotalk.contactedit.ui;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The phone book rows of AddContactActivity: photo, name, first number, and the section letter
 * above the first contact of each letter.
 */
final class ContactListAdapter extends BaseAdapter {
    private AddContactActivity activity;
    /**
     * Starts empty, so getCount and getView work before the first load arrives.
     */
    ArrayList items = new ArrayList();

    ContactListAdapter(AddContactActivity activity) {
        this.activity = activity;
    }

    final void setItems(ArrayList list) {
        // A null list becomes an empty one, so items is never null; notifyDataSetChanged makes the
        // list redraw with the new rows.
        this.items = list != null ? list : new ArrayList();
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position is the id, so ids change whenever setItems replaces the list.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when there is no recycled row; the three views hidden here stay hidden in
        // reused rows, because getView never shows them again.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.contact_item, parent, false);
            view.findViewById(R.id.invite_friend_yes).setVisibility(View.GONE);
            view.findViewById(R.id.invite_contact_no).setVisibility(View.GONE);
            view.findViewById(R.id.friend_signature_str).setVisibility(View.GONE);
        }
        ContactRecord contact = (ContactRecord) items.get(position);
        ImageView photo = (ImageView) view.findViewById(R.id.firend_join_headphoto2);
        TextView name = (TextView) view.findViewById(R.id.firend_join_name2);
        TextView phone = (TextView) view.findViewById(R.id.phone_number);
        TextView head = (TextView) view.findViewById(R.id.list_item_head2);
        ImageView appUser = (ImageView) view.findViewById(R.id.ico_solnora_clickable);

        name.setTextSize(GlobalState.nameTextSize);
        name.setText(contact.nickname);
        Bitmap avatar = AvatarCache.getInstance(activity.appContext).getAvatar(contact);
        // With no cached avatar the shared default icon is set, so a recycled row never keeps
        // another contact's photo.
        if (avatar != null) {
            photo.setImageBitmap(avatar);
        } else {
            photo.setImageDrawable(activity.avatarIcon);
        }
        // the first number, and the app mark when a number has an account
        String number = null;
        boolean hasAccount = false;
        if (contact.aliases != null) {
            for (Iterator it = contact.aliases.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                // The number is the first key in the map's iteration order, but the loop still
                // visits every key so that any alias with a non-null value sets the mark.
                if (number == null) {
                    number = key;
                }
                if (contact.aliases.get(key) != null) {
                    hasAccount = true;
                }
            }
        }
        // An empty text clears the number a recycled row showed before.
        phone.setText(number != null ? number : "");
        appUser.setVisibility(hasAccount ? View.VISIBLE : View.GONE);
        // buildSections marks the first contact of each letter; not while searching
        if (contact.hidden && activity.fastSearchBar.getVisibility() == View.VISIBLE) {
            // For example, sortKey "zhang" with a non-empty pinyin gives "Z"; an empty or null
            // sortKey, or an empty pinyin, gives "#".
            String letter = contact.sortKey != null && contact.sortKey.length() > 0
                    && contact.pinyin.length() > 0 ? contact.sortKey.substring(0, 1) : "#";
            head.setText(letter.toUpperCase());
            head.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly, because a recycled row may still show the letter of its earlier
            // contact.
            head.setVisibility(View.GONE);
        }
        return view;
    }
}
