package com.huawei.hotalk.ui.homepage.friend;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

final class MaybeFriendClickListener implements View.OnClickListener {
	private MaybeFriendAdapter owner;

	MaybeFriendClickListener(MaybeFriendAdapter owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		// The tag is a ContactSortKey. Its email field is passed to the contact card as solnoraId.
		ContactSortKey sortKey = (ContactSortKey) v.getTag();
		Bundle bundle = new Bundle();
		bundle.putString("solnoraId", sortKey.email);
		MaybeFriendActivity.openActivity(owner.activity, ContactCardActivity.class,
				bundle);
	}
}
