/*
 * On a long press, shows a five-item action menu for the pressed contact: call, send message, send
 * contact, edit and delete. The menu is titled with the current group name, and
 * ContactActionListener handles the chosen item for that record.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

final class ContactLongClickListener implements AdapterView.OnItemLongClickListener{
	final ContactsActivity activity;
	
	ContactLongClickListener(ContactsActivity activity){
		super();
		this.activity = activity;
	}
	
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// The row id is used as the index into the adapter's items, and this check skips ids past
		// the end of the list.
		if (this.activity.contactsAdapter.items.size() > id) {
        	ContactRecord record = (ContactRecord)this.activity.contactsAdapter.items.get((int)id);
			String[] items = new String[] { activity.getString(R.string.call_contact),
					activity.getString(R.string.contactcard_send_message),activity.getString(R.string.send_contact),
					activity.getString(R.string.edit_contact),activity.getString(R.string.menu_deleteContact) };
			SolnoraDialogBuilder builder = new SolnoraDialogBuilder(
					this.activity).setTitle(this.activity.currentGroupName).setItemsList(items,
					new ContactActionListener(this, record));
			Dialog dialog = builder.create();
			dialog.show();
		}
		// Returns false, so the long press is reported as not consumed, even when the menu was
		// shown.
		return false;
	}
}
