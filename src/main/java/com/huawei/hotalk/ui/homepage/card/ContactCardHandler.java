/*
 * The handler's state comes from a single ContactCardActivity, whose fields it reads and updates
 * directly.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.util.CommonUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

/**
 * Handles the contact card activity's results on the looper it was created with; message codes are
 * 2, 1002, 3212 and MESSAGE_PPSTATE.
 */
final class ContactCardHandler extends Handler {
	private ContactCardActivity activity;

	ContactCardHandler(ContactCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			// A profile is accepted only when its jabberId equals the activity's solnoraId. A null
			// solnoraId or another user's profile is ignored.
			ProfileInfo profileInfo = (ProfileInfo) msg.obj;
			if (activity.solnoraId != null
					&& activity.solnoraId.equals(profileInfo.jabberId)) {
				// A ContactRecord is built only if none exists yet. An existing contact is kept as
				// is, and updateView then draws it.
				if (activity.contact == null) {
					activity.contact = new ContactRecord(profileInfo);
				}

				activity.updateView();
				// Closing the dialog and cancelling the timeout together keeps the pending 1002
				// timeout from closing the screen after the data has arrived.
				ContactCardActivity.dismissProgressDialog(activity);
				activity.cancelTimeout();
				Logger.log(activity.logTag, "getVCard lc.singatrue:"
						+ activity.contact.bio);
			}
			break;
		// No profile arrived in time, so the screen is closed after a toast.
		case 1002:
			ContactCardActivity.dismissProgressDialog(activity);
			activity.cancelTimeout();
			Toast.makeText(activity, R.string.card_find_time_remind,
					Toast.LENGTH_SHORT).show();
			activity.finish();
			break;
		// Reloads the contact when its phone or email changes.
		case 3212:
			Logger.log(activity.logTag, " Handler Phone or email change");
			activity.loadContact();
			break;
		case probePresenceState.MESSAGE_PPSTATE: // show the contact's presence state
			// A null presenceState is skipped, and any state type not matched below leaves
			// onlineView as it was.
			if (activity.presenceState != null) {
				probePresenceState.stateType type = activity.presenceState.getStateType();
				if (probePresenceState.stateType.offline.equals(type)) {
					String time = activity.presenceState.getLastStamp();
					// An offline state shows a formatted last-seen text only when a non-empty
					// timestamp exists. Otherwise the line is hidden.
					if (time != null && time.length() > 0) {
						activity.onlineView.setVisibility(View.VISIBLE);
						String statueText = CommonUtil.formatOfflineStatus(time,
								activity.getApplicationContext());
						activity.onlineView.setText(statueText);
					} else {
						activity.onlineView.setVisibility(View.GONE);
					}

				} else if (probePresenceState.stateType.invalid.equals(type)) {
					activity.onlineView.setVisibility(View.GONE);
				} else if (probePresenceState.stateType.online.equals(type)) {
					activity.onlineView.setVisibility(View.VISIBLE);
					activity.onlineView.setText(activity
							.getString(R.string.chat_status_online));
				} else if (probePresenceState.stateType.notaUserHere
						.equals(type)) {
					activity.onlineView.setVisibility(View.GONE);
				} else if (probePresenceState.stateType.unsubscribed
						.equals(type)) {
					activity.onlineView.setVisibility(View.GONE);
				}

			}
			break;
		default:
			break;
		}
	}
}
