/*
 * Keeps the coordinate strings, label text and message captured when a location row is built, and
 * turns a tap into a map request. The Google Maps path builds a query URL from the first two
 * coordinates. The other path passes the label and the message type in a Bundle and waits for a
 * result under request code 125.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

/**
 * Opens a shared location. It needs mounted external storage, then tries Google Maps, then Sydedex,
 * and otherwise shows a not-supported toast.
 */
final class MapLocationClickListener implements View.OnClickListener {

	MapLocationClickListener(
		BroadcastChatActivity activity,
		String[] coords,
		String text, 
		MessageItem message)
	{
		super();
		this.activity = activity;
		this.positionCoords = coords;
		this.positionText = text;
		this.message = message;
	}
	
	public final void onClick(View v) {
		if (!CommonUtil.isExternalStorageMounted()) {
			Toast.makeText(activity, R.string.chat_loc_nosdcard, 
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (CommonUtil.isGoogleMapsAvailable()) {
			StringBuffer sb = new StringBuffer("http://maps.google.com/maps?q=");
			sb.append(this.positionCoords[0]);
			sb.append(",");
			sb.append(this.positionCoords[1]);
			CommonUtil.openFile(activity, Intent.ACTION_VIEW, sb.toString(), "map/*");
		} else if (CommonUtil.isSydedexAvailable()) {
			Bundle bundle = new Bundle();
			// Without label text the bundle stays empty, so msgStatus is sent only together with
			// the label.
			if (positionText != null) {
				bundle.putString("postion", this.positionText);
				int msgStatus = message.type;
				bundle.putInt("msgStatus", msgStatus);
			}
			Intent intent = new Intent("android.intent.action.GET_POSITION_VIEW_AUTONAVI");
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, 125);
		} else {
			Toast.makeText(activity, R.string.load_position_not_support, 
					Toast.LENGTH_SHORT).show();
		}
	}

	private BroadcastChatActivity activity;
	private final String[] positionCoords;
	private final String positionText;
	private final MessageItem message;
	
}
