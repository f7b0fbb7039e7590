/*
 * Confirm-button listener that deletes the system contact whose id is activity.contactId through
 * its contacts content URI. It then shows a success toast and closes the activity. The toast does
 * not depend on the row count returned by delete.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.solnora.R;

final class DeleteContactListener implements
		DialogInterface.OnClickListener {

	private ContactCardActivity activity;

	DeleteContactListener(ContactCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
		activity.getContentResolver().delete(
				Uri.parse((new StringBuilder("content://com.android.contacts/contacts/"))
						.append(activity.contactId).toString()), null, null);
		Toast.makeText(activity, R.string.delete_success, Toast.LENGTH_SHORT).show();
		activity.finish();
	}
}
