/*
 * Opens the contact card screen for the ContactRecord held as the clicked view's tag. It passes
 * the record's hash as contact_id, plus a flag saying whether any of its alias values is set.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

import java.util.Collection;
import java.util.Iterator;

final class ContactCardClickListener implements View.OnClickListener {

	private ContactsAdapter owner;

	ContactCardClickListener(ContactsAdapter owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		// The view's tag must hold a ContactRecord: another type throws ClassCastException, and
		// null fails on the next line.
		ContactRecord contacts_record = (ContactRecord) v.getTag();
		Bundle bundle = new Bundle();
		bundle.putInt("contact_id", contacts_record.hash);
		// isSolnoraUser is true when at least one alias value is non-null. An empty alias map gives
		// false.
		boolean isSolnoraUser = false;
		Collection collection = contacts_record.aliases.values();
		
		for(Iterator iterator = collection.iterator(); iterator.hasNext();) {
			String alias = (String)iterator.next();
			if (alias != null)  isSolnoraUser = true;
		}

		// Both branches write the flag, so the bundle always carries the isSolnoraUser key.
		if (isSolnoraUser)
			bundle.putBoolean("isSolnoraUser", true);
		else
			bundle.putBoolean("isSolnoraUser", false);
		
		ContactsActivity.launchActivity(owner.activity, ContactCardActivity.class,
				bundle, false);
	}
}
