/*
 * Narrows AddContactActivity's contact list as the search box changes and switches the box between
 * its empty and typing states. onTextChanged trims and lowercases the text, keeps each contact
 * that matches accepts, and hands the result to the activity's adapter. It reads and writes the
 * activity's fields directly, so those fields must be set before any text can change.
 */
package com.huawei.hotalk.contactedit.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Filters AddContactActivity's list by name, pinyin or number as the search text changes, and
 * shows the clear button while there is text.
 */
final class SearchTextWatcher implements TextWatcher {
    private AddContactActivity activity;

    SearchTextWatcher(AddContactActivity activity) {
        this.activity = activity;
    }

    public final void afterTextChanged(Editable s) {
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimming makes text of only spaces count as empty, which restores the full list.
        String text = s.toString().trim().toLowerCase();
        // With no contacts loaded yet, nothing changes, not even the clear button or the padding.
        if (activity.contacts == null) {
            return;
        }
        if (text.length() == 0) {
            activity.searchInput.setEllipsize(TextUtils.TruncateAt.END);
            activity.clearButton.setVisibility(View.GONE);
            activity.searchInput.setPadding(activity.paddingLeft, 0, 0, 0);
            activity.fastSearchBar.setVisibility(View.VISIBLE);
            activity.adapter.setItems(activity.contacts);
            return;
        }
        // While typing, the start is ellipsized so the newest characters stay visible. Right
        // padding equal to the left padding is added while the clear button shows.
        activity.searchInput.setEllipsize(TextUtils.TruncateAt.START);
        activity.clearButton.setVisibility(View.VISIBLE);
        activity.searchInput.setPadding(activity.paddingLeft, 0, activity.paddingLeft, 0);
        activity.fastSearchBar.setVisibility(View.GONE);
        ArrayList found = new ArrayList();
        for (Iterator it = activity.contacts.iterator(); it.hasNext();) {
            ContactRecord contact = (ContactRecord) it.next();
            if (matches(contact, text)) {
                found.add(contact);
            }
        }
        activity.adapter.setItems(found);
    }

    /**
     * Checks the nickname, the pinyin, the sort key and then each alias key, and returns at the
     * first hit. The three name fields are lowercased, so the text "zh" matches the pinyin
     * "ZhangSan".
     */
    private static boolean matches(ContactRecord contact, String text) {
        if (contact.nickname != null && contact.nickname.toLowerCase().contains(text)) {
            return true;
        }
        if (contact.pinyin != null && contact.pinyin.toLowerCase().contains(text)) {
            return true;
        }
        if (contact.sortKey != null && contact.sortKey.toLowerCase().contains(text)) {
            return true;
        }
        if (contact.aliases != null) {
            for (Iterator it = contact.aliases.keySet().iterator(); it.hasNext();) {
                String number = (String) it.next();
                // Numbers are compared as they stand, without lowercasing, so the text "138"
                // matches the key "13800001111".
                if (number != null && number.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
