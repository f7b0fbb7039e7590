/*
 * Holds the text and image views of one contacts list row, plus a reference to the contacts
 * activity that created it.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.widget.ImageView;
import android.widget.TextView;

final class ContactViewHolder {

    ContactViewHolder(ContactsActivity contactsActivity) {
        super();
        activity = contactsActivity;
    }

    TextView detailView;
    TextView nameView;
    TextView footerView;
    ImageView photoView;
    TextView subtitleView;
    ImageView arrowView;
    TextView extraView;
    ImageView actionIcon;
    private ContactsActivity activity;
}
