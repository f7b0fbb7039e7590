/*
 * Handles the friend-search screen's messages; most cases cancel the search timeout and dismiss
 * the progress dialog. The not-found code shows a dialog. The results code reads contacts from the
 * activity's SearchContacts and either shows them or re-posts the not-found code. The timeout and
 * server-error codes show toasts. The searching flag, set on timeout, keeps late results from
 * replacing the list.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.welvelix.com.solnora.packet.SearchContacts;

final class SearchResultHandler extends Handler {
	private SearchFriendActivity activity;

	SearchResultHandler(SearchFriendActivity searchActivity) {
		activity = searchActivity;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 10018:
			activity.cancelTimeout();
			activity.dismissDialog();
			new SolnoraDialogBuilder(activity)
					.setTitleRes(R.string.notify_delay_message)
					.setMessageRes(R.string.str_friend_not_found)
					.setNegativeButtonRes(R.string.business_ok,
							new SearchDismissListener(activity))
					.create().show();
			break;
		case 2222:
			Logger.debug("SearchFriendActivity", "SEARCH_RESULT_NOT_SUCCESS");
			activity.cancelTimeout();
			activity.dismissDialog();
			break;
		case 65538:
			// The SearchContacts reader is created on the first result and reused afterwards.
			if (null == activity.searchResult)
				activity.searchResult = new SearchContacts(activity.handler);
			activity.contacts = activity.searchResult.getContacts();
			// A null or empty result shows the background, clears searching and re-posts 10018, so
			// the not-found dialog ends the search.
			if ((null == activity.contacts)
					|| (0 == activity.contacts.size())) {
				activity.searchBg.setVisibility(View.VISIBLE);
				activity.searching = false;
				activity.handler
						.sendMessage(activity.handler.obtainMessage(10018));
			} else {
				activity.cancelTimeout();
				activity.dismissDialog();
				// Results that arrive after a timeout, while searching is true, are not shown.
				if (!activity.searching) {
					activity.searchBg.setVisibility(View.GONE);
					activity.adapter.setContacts(activity.contacts);
					if (activity.resultList != null) {
						activity.resultList.setAdapter(activity.adapter);
					}
				}
			}
			break;
		case 143:
			activity.cancelTimeout();
			activity.dismissDialog();
			// Codes 143 and 1111 both redisplay the contacts the activity already holds.
			activity.adapter.setContacts(activity.contacts);
			break;
		case 1111:
			activity.cancelTimeout();
			activity.dismissDialog();
			activity.adapter.setContacts(activity.contacts);
			break;
		case 10020:// add search card time out
			// Marks the search as timed out, so a later 65538 result does not replace the list.
			activity.searching = true;
			activity.dismissDialog();
			Toast.makeText(activity, R.string.card_find_time_remind,
					Toast.LENGTH_SHORT).show();
			activity.cancelTimeout();
			break;
		case 12345:// the server is unavaiable
			Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT)
					.show();
			activity.cancelTimeout();
			activity.dismissDialog();
			break;
		}
	}
}
