/*
 * Reacts to a tap on a search row's card view by reading the view's tag as the contact id and
 * logging it. It then opens ContactCardActivity with that id under "solnoraId", launched from the
 * adapter's activity.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.os.Bundle;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

final class SearchCardClickListener implements View.OnClickListener {

	@Override
	public final void onClick(View v) {
		// The tag must be a String, or the cast throws; the same tag is read again for the bundle.
		Logger.log("SearchFriendActivity", new StringBuilder().append("ID:").append((String) v.getTag())
				.append(" on clicked").toString());
		Bundle bundle = new Bundle();
		bundle.putString("solnoraId", (String) v.getTag());
		SearchFriendActivity.openActivity(adapter.activity, ContactCardActivity.class, bundle);
	}

	private SearchFriendAdapter adapter;

	SearchCardClickListener(SearchFriendAdapter adapter2) {
		this.adapter = adapter2;
	}
}
