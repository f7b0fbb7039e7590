/*
 * Filters the current group's contacts as the user types in the search box and adjusts the box's
 * ellipsizing, padding and clear button to match. On each change it takes the group's full list
 * from groupContactLists, builds a filtered copy and hands it to contactsAdapter. It then re-syncs
 * the select-all checkbox when fromPage is set, or refreshes the whole list when fromPage is null.
 * Finally it rebuilds the section index from the adapter's items.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

final class ContactFilterWatcher implements TextWatcher
{
	private ContactsActivity activity;
	
	ContactFilterWatcher(ContactsActivity activity) {
        this.activity = activity;
    }

	public final void afterTextChanged(Editable s)
	{
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	public final void onTextChanged(CharSequence inputText, int start, int before, int count)
	{
		// Re-read on every keystroke, so filtering always starts from the whole group rather than
		// from the previous result.
		ArrayList<ContactRecord> localArrayList = (ArrayList)this.activity.groupContactLists.get(this.activity.currentGroupIndex);
		String query = inputText.toString().trim();
		
		// Empty input gives end ellipsis, a hidden clear button and left padding only. Non-empty
		// input shows the clear button and adds the same padding on the right.
		if ((query == null) || (query.length() <= 0)) {
			this.activity.searchEdit.setEllipsize(TextUtils.TruncateAt.END);
			this.activity.clearSearchButton.setVisibility(View.GONE);
			this.activity.searchEdit.setPadding(this.activity.searchPadding, 0, 0, 0);
		} else {
			this.activity.searchEdit.setEllipsize(TextUtils.TruncateAt.START);
			this.activity.clearSearchButton.setVisibility(View.VISIBLE);
			this.activity.searchEdit.setPadding(this.activity.searchPadding, 0, this.activity.searchPadding, 0);
		}
		// An empty query restores the full group list. An empty group leaves the adapter
		// untouched.
		if ((query == null) || (query.length() <= 0) || (localArrayList.size() == 0)) {
			if ((this.activity.contactsAdapter != null) && (localArrayList.size() != 0))
				this.activity.contactsAdapter.setItems(localArrayList);
		} else {
			// The query and the nicknames are compared lowercased. The character test
			// below reads the untrimmed input, so a leading space picks the pinyin branch.
			query = query.toLowerCase();
			// input starting with a non-ASCII character is matched against the name
			if (inputText.charAt(0) > 128) {
				ArrayList<ContactRecord> list_nickname = new ArrayList<ContactRecord>();
			    for (int i = 0, size = localArrayList.size(); i < size; i++) {
			    	if (localArrayList.get(i).nickname.toLowerCase()
							.indexOf(query) < 0)
						continue;
					list_nickname.add(localArrayList.get(i));
			    }
				this.activity.contactsAdapter.setItems(list_nickname);
			}else {
				// A contact matches if its lowercased pinyin contains the query, or its sortKey
				// contains it, or any alias key contains it. For example, the query "li" matches
				// the pinyin "Li Lei". The sortKey and alias keys are not lowercased before the
				// test.
				ArrayList<ContactRecord> list_pinyin = new ArrayList<ContactRecord>();
			    for (int i = 0, size = localArrayList.size(); i < size; i++) {
			    	if ((!localArrayList.get(i).pinyin.toLowerCase().contains(query))
							&&(!localArrayList.get(i).sortKey.contains(query))
							&&(!containsMatch(localArrayList.get(i).aliases,query)))
                         continue;
					list_pinyin.add(localArrayList.get(i));
			    }
				this.activity.contactsAdapter.setItems(list_pinyin);
			}
		}
		// While selectAllLocked is set on a page with a fromPage, neither the checkbox nor the
		// list is refreshed here.
		if ((this.activity.fromPage != null)&&(!activity.selectAllLocked)) {
			ContactsActivity.setSelectAllChecked(activity, this.activity.isAllSelected());
		}else if(this.activity.fromPage == null){
			ContactsActivity.refreshContactList(activity);
		}
		if((this.activity.contactsAdapter != null)&&(null!=this.activity.contactsAdapter.items)){
			ContactsActivity.updateSectionIndex(activity, this.activity.contactsAdapter.items);
		}		
	}
	
	/**
	 * Returns true at the first map key that contains pattern as a substring. Values are ignored,
	 * and an empty map gives false.
	 */
	private static boolean containsMatch(Map map, String pattern){
		boolean contains = false;
		for(String key:(Set<String>) map.keySet()){
		   if(key.indexOf(pattern)>=0){
		   	contains = true;
		   	break;
		    }
		}
		return contains;
	  }
}
