/*
 * Handles BlessListActivity's UI messages on the thread whose looper it was created with. Codes 1
 * to 4 clear the adapter items, queue message 100 and toast a no-network, request, timeout or
 * no-server error. Message 100 sorts one of two lists, refreshes the adapter and dismisses the
 * loading dialog. Message 248 builds type views from blessingMap.
 */
package com.huawei.hotalk.ui.chat;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;

import java.util.Collections;

final class BlessListHandler extends Handler {

	private BlessListActivity activity;

	BlessListHandler(BlessListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			activity.blessingAdapter.items = null;
			activity.handler.sendEmptyMessage(100);
			Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT)
					.show();
			break;
		case 2:
			activity.blessingAdapter.items = null;
			activity.handler.sendEmptyMessage(100);
			Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT)
					.show();
			break;
		case 3:
			activity.blessingAdapter.items = null;
			activity.handler.sendEmptyMessage(100);
			Toast.makeText(activity, R.string.request_time_out,
					Toast.LENGTH_SHORT).show();
			break;
		case 4:
			activity.blessingAdapter.items = null;
			activity.handler.sendEmptyMessage(100);
			Toast.makeText(activity, R.string.no_server, Toast.LENGTH_SHORT)
					.show();
			break;
		case 100:
			try {
				// msg.obj selects the list: 9 sorts hotBlessings, and any other Integer sorts
				// smsTypes. Cases 1 to 4 queue 100 with no obj, so unboxing throws
				// NullPointerException; it is swallowed, and only the refresh and dismiss below
				// run.
				int flag = ((Integer) msg.obj).intValue();
				if (flag == 9) {
					Collections.sort(activity.hotBlessings);
				} else {
					Collections.sort(activity.smsTypes);
				}
			} catch (NullPointerException ep) {

			}
			activity.blessingAdapter.notifyDataSetChanged();
			activity.dismissLoadingDialog();
			break;
		case 248:
			if (activity.blessingMap != null) {
				Object[] keysObjects = activity.blessingMap.keySet()
						.toArray();
				for (int i = 0, keysLen = keysObjects.length; i < keysLen; i++) {
					for (int k = i + 1; k < keysLen; k++) {
						int key = (Integer) keysObjects[i];
						int key2 = (Integer) keysObjects[k];
					}
				}
				// shownIndex counts only views actually added, so skipping key -1 leaves no gap.
				// The first added entry also fills an empty titleView and becomes
				// selectedTypeIndex.
				int shownIndex = 0;
				for (int i = 0, keysLen = keysObjects.length; i < keysLen; i++) {
					int key = (Integer) keysObjects[i];
					String value = (String) activity.blessingMap.get(key);
					if (key != -1) {
						activity.addTypeView(shownIndex++, key, value);
						if (activity.titleView != null
								&& activity.titleView.getText().length() <= 0) {
							activity.titleView.setText(value);
							activity.selectedTypeIndex = key;
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
