/*
 * Reacts to typing in the friend-search box. When the text matches the resource number pattern and
 * is exactly four characters once trimmed, it hides the keyboard and checks the login state. It
 * then schedules a ten-second SearchTimeoutTask on GlobalState.timer, calls
 * ContactManagerImpl.removeContact with the keyword and shows the search dialog. Shorter or longer
 * matching input clears old results, and non-matching input shows a toast.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.util.CommonUtil;

final class SearchTextWatcher implements TextWatcher {
	final SearchFriendActivity activity;
	
	SearchTextWatcher(SearchFriendActivity activity) {
		this.activity = activity;
	}

	public final void afterTextChanged(Editable s) {
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// Reads the field itself rather than s and stores it in lastKeyword for the activity.
		activity.lastKeyword = activity.searchInput.getText().toString();

		if (activity.lastKeyword.length() > 0) {
			activity.deleteButton.setVisibility(View.VISIBLE);
			if (activity.lastKeyword.matches(activity.getString(R.string.regex_searchNum))) {
				// Only exactly four characters after trimming starts a request. A matching keyword
				// of any other length clears the shown contacts, if there are any.
				if (4 == activity.lastKeyword.trim().length()) {
					activity.hideKeyboard(activity.searchInput);
					// A login state of -1 blocks the search with a toast and schedules no timeout.
					if (-1 == CommonUtil
							.getLoginState(activity.appContext)) {
						Toast.makeText(activity,
							activity.getResources().getString(R.string.not_yanzheng),
								Toast.LENGTH_SHORT).show();
					} else {
						// The task is stored on the activity before it is scheduled, so the
						// activity holds the current timeout task.
						activity.timeoutTask = new SearchTimeoutTask(this);
						// the search request times out after ten seconds
						GlobalState.timer
								.schedule(
										activity.timeoutTask,
										10000L);
						ContactManagerImpl.getInstance().removeContact(
								activity.lastKeyword);
						if (activity.searchDialog != null
								&& !activity.searchDialog.isShowing())
							activity.searchDialog.show();
					}
				} else {
					if (null != activity.contacts) {
						activity.contacts.clear();
						activity.adapter.setContacts(activity.contacts);
						activity.searchBg.setVisibility(View.VISIBLE);
					}
				}
			} else {
				Toast.makeText(activity, R.string.num_input_wrong,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			activity.deleteButton.setVisibility(View.GONE);
		}
	}
}
