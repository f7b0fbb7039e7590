/*
 * Binds the contact records of the currently chosen group to rows of the contact list in
 * ContactsActivity. setItems swaps in a group's list and fixes the row count. getView then reads
 * many activity fields to decide each row's header, avatar click, choose icon, phone line and text
 * widths: the page the list was opened from, browse mode, the per-group multi-select flags and
 * selection maps, and the index bar's visibility. Rows are recycled, so the branches set
 * visibility, listeners and widths explicitly instead of relying on the inflated layout's
 * defaults.
 */
package com.huawei.hotalk.ui.homepage.friend;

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
import java.util.HashMap;
import java.util.Iterator;

final class ContactsAdapter extends BaseAdapter {
    final ContactsActivity activity;
    private int selectedIndex = 0;
    /**
     * Start of the window into items that getItem and getItemId add to position; this class only
     * ever sets it to 0.
     */
    private int offset = 0;
    /**
     * Row count captured by setItems from the list size; getCount reports this stored value, not
     * the live size of items.
     */
    private int count = 0;
    /**
     * Raw list whose elements getView casts to ContactRecord.
     */
    ArrayList items = new ArrayList();

    public ContactsAdapter(ContactsActivity activity) {
        this.activity = activity;
        this.offset = 0;
        this.count = 0;
    }

    /**
     * Keeps the given list by reference, resets the offset and records its size before asking the
     * attached list view to redraw.
     */
    public final void setItems(ArrayList list) {
        this.items = list;
        this.offset = 0;
        this.count = this.items.size();
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final Object getItem(int position) {
        // An empty list yields null instead of an index error, and getView then binds nothing
        // beyond text sizes.
        if (this.items.size() == 0) {
            return null;
        }
        return this.items.get(this.offset + position);
    }

    @Override
    public final long getItemId(int position) {
        return this.offset + position;
    }

    /**
     * Builds or recycles a row and fills it from the contact at position; the holder stored in the
     * view's tag saves repeated findViewById calls on recycled rows.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ContactViewHolder holder;
        ContactRecord contact = (ContactRecord) getItem(position);
        if (convertView == null) {
            holder = new ContactViewHolder(this.activity);
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params while leaving the list view to add it.
            view = LayoutInflater.from(this.activity.context).inflate(R.layout.contact_item, parent, false);
            holder.photoView = (ImageView) view.findViewById(R.id.firend_join_headphoto2);
            holder.subtitleView = (TextView) view.findViewById(R.id.firend_join_name2);
            holder.detailView = (TextView) view.findViewById(R.id.friend_signature_str);
            holder.arrowView = (ImageView) view.findViewById(R.id.ico_solnora_clickable);
            holder.nameView = (TextView) view.findViewById(R.id.list_item_head2);
            holder.actionIcon = (ImageView) view.findViewById(R.id.invite_contact_no);
            holder.extraView = (TextView) view.findViewById(R.id.invite_friend_yes);
            holder.footerView = (TextView) view.findViewById(R.id.phone_number);
            view.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
            view = convertView;
            // A recycled holder whose arrow view is null gets it looked up again from the row
            // before it is used below.
            if (holder.arrowView == null) {
                holder.arrowView = (ImageView) view.findViewById(R.id.ico_solnora_clickable);
            }
        }
        // Sizes are applied on every bind, so changes to the GlobalState sizes also reach recycled
        // rows.
        holder.subtitleView.setTextSize(GlobalState.nameTextSize);
        holder.detailView.setTextSize(GlobalState.detailTextSize);
        holder.footerView.setTextSize(GlobalState.detailTextSize);
        if (contact != null) {
            // Tagging the avatar with its contact lets a listener on that view tell which row was
            // tapped.
            holder.photoView.setTag(contact);
            // Falls back to the activity's default drawable when the cache has no bitmap for this
            // contact.
            Bitmap avatar = AvatarCache.getInstance(this.activity.context).getAvatar(contact);
            if (avatar != null) {
                holder.photoView.setImageBitmap(avatar);
            } else {
                holder.photoView.setImageDrawable(this.activity.defaultAvatar);
            }
            // The avatar opens a contact card only in plain browsing or browse mode. Otherwise the
            // listener is cleared, so a recycled row does not keep the one it had before.
            if ((this.activity.fromPage == null && !this.activity.multiSelectModes[this.activity.currentGroup]) || this.activity.browseMode) {
                holder.photoView.setOnClickListener(new ContactCardClickListener(this));
            } else {
                holder.photoView.setOnClickListener(null);
                holder.photoView.setClickable(false);
            }
            // true when at least one linked account of the contact is set
            boolean hasAccount = false;
            // A null alias map, or one whose values are all null, counts as no linked account.
            if (contact.aliases != null) {
                Iterator iterator = contact.aliases.values().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() != null) {
                        hasAccount = true;
                        break;
                    }
                }
            }
            // The arrow and the bio line are shown only for contacts with a linked account; an
            // empty or null bio hides the line.
            if (hasAccount) {
                holder.arrowView.setVisibility(View.VISIBLE);
                if (contact.bio == null || "".equals(contact.bio)) {
                    holder.detailView.setText("");
                    holder.detailView.setVisibility(View.GONE);
                } else {
                    holder.detailView.setText(contact.bio);
                    holder.detailView.setVisibility(View.VISIBLE);
                }
                // The bio gets more room when the index bar is hidden.
                if (this.activity.indexBar.getVisibility() == View.GONE) {
                    holder.detailView.setMaxWidth(this.activity.maxWidthNoIndex);
                } else {
                    holder.detailView.setMaxWidth(this.activity.maxWidthWithIndex);
                }
                holder.arrowView.setTag(contact);
            } else {
                holder.detailView.setVisibility(View.GONE);
                holder.arrowView.setVisibility(View.GONE);
            }
            // Chooses the section header above the row. In the choose page, a contact already in
            // selectedMembers gets the selected-member header only at position 0, and not in the
            // 最近 group. A hidden contact outside 最近 shows its index letter. Every other row hides
            // the header.
            if (this.activity.fromPage != null && "chooseContact_page".equals(this.activity.fromPage) && this.activity.selectedMembers.containsKey(ContactsActivity.getPhoneNumber(contact))) {
                if (position == 0 && !this.activity.currentGroupName.equals("最近")) {
                    String header = this.activity.getString(R.string.seleced_member);
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.nameView.setText(header.toUpperCase());
                } else {
                    holder.nameView.setVisibility(View.GONE);
                    holder.nameView.setVisibility(View.GONE);
                }
            } else if (contact.hidden && !this.activity.currentGroupName.equals("最近")) {
                String letter;
                // For example, pinyin "li" gives the letter "L"; a null or empty pinyin gives "#".
                if (contact.pinyin != null && contact.pinyin.length() > 0) {
                    letter = contact.pinyin.substring(0, 1);
                } else {
                    letter = "#";
                }
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(letter.toUpperCase());
            } else {
                holder.nameView.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.GONE);
            }
            String name = contact.nickname;
            holder.subtitleView.setText(name);
            // Opened from another page and not browsing, the row becomes a choose row with icon
            // and phone line. Widths depend on the source page. For example, the choose page with
            // wideLayout set skips its own branch and takes the find-page widths.
            if (this.activity.fromPage != null && !this.activity.browseMode) {
                if ("multichat_page".equals(this.activity.fromPage) || "grouplist_page".equals(this.activity.fromPage)) {
                    holder.subtitleView.setMaxWidth(this.activity.maxWidthGroup);
                } else if ("chooseContact_page".equals(this.activity.fromPage) && !this.activity.wideLayout) {
                    holder.subtitleView.setMaxWidth(this.activity.maxWidthChoosePage);
                    holder.footerView.setMaxWidth(this.activity.maxPhoneWidthChoosePage);
                } else if ("findfriend_page".equals(this.activity.fromPage) || this.activity.wideLayout) {
                    holder.subtitleView.setMaxWidth(this.activity.maxWidthFindPage);
                    holder.footerView.setMaxWidth(this.activity.maxWidthFindPage);
                } else if ("groupAddMemeber_page".equals(this.activity.fromPage)) {
                    holder.subtitleView.setMaxWidth(this.activity.maxWidthGroup);
                    holder.footerView.setMaxWidth(this.activity.maxWidthFindPage);
                }
                holder.actionIcon.setVisibility(View.VISIBLE);
                holder.detailView.setVisibility(View.GONE);
                holder.footerView.setText(ContactsActivity.getPhoneNumber(contact));
                holder.footerView.setVisibility(View.VISIBLE);
                // The group-add page keys its selections by the contact hash as a string; the
                // other pages key them by phone number and show the extra label for invited
                // accounts.
                if ("groupAddMemeber_page".equals(this.activity.fromPage)) {
                    if (ContactsActivity.chosenMembers == null || !ContactsActivity.chosenMembers.containsKey("" + contact.hash)) {
                        holder.actionIcon.setBackgroundResource(R.drawable.ico_choose);
                    } else {
                        holder.actionIcon.setBackgroundResource(R.drawable.ico_choose_on);
                    }
                    if (this.activity.selectedMembers.containsKey("" + contact.hash)) {
                        holder.extraView.setVisibility(View.VISIBLE);
                    } else {
                        holder.extraView.setVisibility(View.GONE);
                    }
                } else {
                    if (this.activity.chosenContacts == null || !this.activity.chosenContacts.containsKey(ContactsActivity.getPhoneNumber(contact))) {
                        holder.actionIcon.setBackgroundResource(R.drawable.ico_choose);
                    } else {
                        holder.actionIcon.setBackgroundResource(R.drawable.ico_choose_on);
                    }
                    if (this.activity.invitedContacts == null || !this.activity.isInvited(ContactsActivity.getContactAccount(contact))) {
                        holder.extraView.setVisibility(View.GONE);
                    } else {
                        holder.extraView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (this.activity.currentGroupName.equals("最近")) {
                holder.detailView.setVisibility(View.GONE);
                holder.footerView.setText(ContactsActivity.getPhoneNumber(contact));
                holder.footerView.setVisibility(View.VISIBLE);
                holder.footerView.setMaxWidth(this.activity.maxWidthFindPage);
            }
            // Multi-select for the current group overrides the choose state set above. The checked
            // icon comes from that group's map in groupSelections, keyed by the hash as a string;
            // for example, hash 42 is looked up as "42".
            if (this.activity.multiSelectModes[this.activity.currentGroup]) {
                holder.subtitleView.setMaxWidth(this.activity.maxWidthChoosePage);
                holder.actionIcon.setVisibility(View.VISIBLE);
                holder.detailView.setVisibility(View.GONE);
                holder.footerView.setText(ContactsActivity.getPhoneNumber(contact));
                holder.footerView.setVisibility(View.VISIBLE);
                if (((HashMap) this.activity.groupSelections.get(this.activity.currentGroup)).containsKey("" + contact.hash)) {
                    holder.actionIcon.setBackgroundResource(R.drawable.ico_choose_on);
                } else {
                    holder.actionIcon.setBackgroundResource(R.drawable.ico_choose);
                }
            } else if (this.activity.fromPage == null) {
                holder.actionIcon.setVisibility(View.GONE);
                if (!this.activity.currentGroupName.equals("最近")) {
                    holder.footerView.setVisibility(View.GONE);
                }
            }
            // Runs last, so its width replaces any subtitle width set above. For example, in
            // multi-select with the index bar hidden, maxWidthNoIndex replaces maxWidthChoosePage.
            if (this.activity.indexBar.getVisibility() == View.GONE) {
                holder.subtitleView.setMaxWidth(this.activity.maxWidthNoIndex);
            } else if (this.activity.fromPage == null && !this.activity.multiSelectModes[this.activity.currentGroup]) {
                holder.subtitleView.setMaxWidth(this.activity.maxWidthWithIndex);
                holder.footerView.setMaxWidth(this.activity.maxWidthWithIndex);
            }
        }
        return view;
    }
}
