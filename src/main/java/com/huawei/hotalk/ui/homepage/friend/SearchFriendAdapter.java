/*
 * Lists the ContactInfo results of a friend search, one row per entry with an avatar, a name and a
 * phone number whose last four characters are emphasized. While binding a row, getView also writes
 * into SearchFriendActivity: the previous and current jid, the id before '@', the matched
 * ContactRecord and avatar bitmaps. After a layout pass those fields therefore describe the most
 * recently bound row. Ids the contact info manager does not know show the default avatar and may
 * be passed to ContactManagerImpl.addContact. The avatar's click listener is built from this
 * adapter, with the row's id in the avatar's tag.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.ContactInfo;

import java.util.ArrayList;

public final class SearchFriendAdapter extends BaseAdapter {
    final SearchFriendActivity activity;
    /**
     * Must be non-null, since getCount calls size on it directly.
     */
    private ArrayList contacts;
    private Context context;
    private int layoutId;

    public SearchFriendAdapter(SearchFriendActivity activity, Context context, ArrayList list) {
        this.activity = activity;
        this.context = context;
        this.layoutId = R.layout.searchfriend_adapter;
        this.contacts = list;
    }

    /**
     * Keeps the new list by reference and asks the list view to redraw.
     */
    public final void setContacts(ArrayList list) {
        this.contacts = list;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.contacts.size();
    }

    @Override
    public final Object getItem(int position) {
        // An empty list yields null instead of an index error.
        if (this.contacts.size() == 0) {
            return null;
        }
        return this.contacts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;
        View view;
        String nickName = "";
        ContactInfo contact = (ContactInfo) getItem(position);
        // Rows are inflated once and then recycled, with their views held in the tag's
        // FriendViewHolder.
        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(this.layoutId, parent, false);
            holder = new FriendViewHolder(this);
            holder.avatar = (ImageView) view.findViewById(R.id.search_friend_iamge);
            holder.nameView = (TextView) view.findViewById(R.id.friend_name);
            holder.detailView = (TextView) view.findViewById(R.id.friend_num);
            view.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.avatar.setTag(contact);
        ContactInfo contactInfo = (ContactInfo) this.contacts.get(position);
        // The previously bound jid moves into pendingKeyword before this row's jid is stored; the
        // two are compared below when deciding whether to call addContact.
        this.activity.pendingKeyword = this.activity.selectedId;
        this.activity.selectedId = contactInfo.jid();
        // For example, jid "12345@host" gives "12345"; a jid without '@' is used whole.
        this.activity.selectedSolnoraId = this.activity.selectedId.split("@")[0];
        String phone = contactInfo.phone();
        ContactInfoManager contactMgr = ContactInfoManager.getInstance(this.context);
        // Only ids known to ContactInfoManager get an avatar and nickname. If no record is found,
        // one is built that maps the phone to the solnora id.
        if (contactMgr.getContactByPhone(this.activity.selectedSolnoraId) != null) {
            this.activity.pendingContact = LocalContactCache.getInstance(this.activity).findContactOrRemote(phone);
            if (this.activity.pendingContact == null) {
                this.activity.pendingContact = new ContactRecord();
                this.activity.pendingContact.aliases.put(phone, this.activity.selectedSolnoraId);
            }
            if (this.activity.pendingContact != null) {
                ContactRecord contact2 = this.activity.pendingContact;
                // The avatar comes from the cache built on the application context, and the
                // nickname from the matched record.
                this.activity.bgBitmap = AvatarCache.getInstance(this.context.getApplicationContext()).getAvatar(contact2);
                nickName = contact2.nickname;
            }
            if (this.activity.bgBitmap != null) {
                // The bitmap is scaled to a square of GlobalState.avatarSize on each side before
                // it is shown.
                Drawable drawable = StringUtil.resize(this.activity.bgBitmap, GlobalState.avatarSize, GlobalState.avatarSize);
                if (drawable != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    this.activity.placeholderBitmap = bitmapDrawable.getBitmap();
                    if (this.activity.placeholderBitmap != null) {
                        holder.avatar.setImageBitmap(this.activity.placeholderBitmap);
                    } else {
                        holder.avatar.setImageResource(R.drawable.icon_avatar_list);
                    }
                }
            } else {
                holder.avatar.setImageResource(R.drawable.icon_avatar_list);
            }
        } else {
            // For an unknown id, addContact runs only when the previous jid is non-empty and
            // differs from this one. For example, pendingKeyword "a@x" and selectedId "b@x" add
            // "b@x", while binding the same jid twice in a row adds nothing.
            holder.avatar.setImageResource(R.drawable.icon_avatar_list);
            if (!TextUtils.isEmpty(this.activity.pendingKeyword) && !this.activity.pendingKeyword.equals(this.activity.selectedId)) {
                ContactManagerImpl.getInstance().addContact(this.activity.selectedId);
            }
        }
        // Replaces the ContactInfo tag set above with the solnora id.
        holder.avatar.setTag(this.activity.selectedSolnoraId);
        // The listener receives this adapter and reads the row's id from the avatar's tag.
        holder.avatar.setOnClickListener(new SearchCardClickListener(this));
        // The last four characters of the phone are drawn in opaque black and bold. For example,
        // a length of 11 spans 7 to 11; a shorter phone is styled whole.
        int phoneLength = contactInfo.phone().length();
        int spanStart = Math.max(0, phoneLength - 4);
        SpannableString spannableString = new SpannableString(contactInfo.phone());
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), spanStart, phoneLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), spanStart, phoneLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.detailView.setText(spannableString);
        // The record's nickname wins; otherwise the search result's own nickName is used, held in
        // the reused phone variable, and an empty one hides the name line.
        if (nickName == null || nickName.equals("")) {
            phone = contactInfo.nickName();
            if (phone == null || phone.equals("")) {
                holder.nameView.setText("");
                holder.nameView.setVisibility(View.GONE);
            } else {
                holder.nameView.setText(contactInfo.nickName());
                holder.nameView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.nameView.setText(nickName);
            holder.nameView.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
