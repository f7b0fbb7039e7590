/*
 * Handler driving location attachments for one message item. Message 0 chooses a location provider
 * into GlobalState, only while locationMode is still 0, then starts a position-picker activity
 * with request code 4 or shows a not-supported toast. Message 1 takes the activity's latitude and
 * longitude, saves them to the solnora_location preferences, shows a loading placeholder, starts a
 * LocationResolveThread and writes a position JSON into the item's text and the activity's
 * locationJson before loading the attachment. Each case then removes further queued messages of
 * its own code.
 */
package com.huawei.hotalk.ui.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

final class LocationHandler extends Handler {
	/**
	 * Not private, so other classes in the package can reach the activity through this handler.
	 */
	final NewMessageActivity activity;
	private final MessageItem entry;

	LocationHandler(NewMessageActivity activity, MessageItem messageItem) {
		this.activity = activity;
		entry = messageItem;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg != null) {
			switch (msg.what) {
                case 0:
                    // Outcomes: Sydedex alone gives mode 2; Google Maps available gives mode 1
                    // whether or not Sydedex is; neither leaves mode 0 with locationAvailable
                    // false. Once the mode is 1 or 2 this detection is skipped on later messages.
                    if (GlobalState.locationMode == 0) {
                        GlobalState.locationAvailable = true;
                        if (CommonUtil.isSydedexAvailable()) {
                            GlobalState.locationMode = 2;
                        } else if (!CommonUtil.isGoogleMapsAvailable()) {
                            GlobalState.locationAvailable = false;
                        }
                        // This check runs after the Sydedex one, so Google Maps wins when both are
                        // available.
                        if (CommonUtil.isGoogleMapsAvailable()) {
                            GlobalState.locationMode = 1;
                        } else if (GlobalState.locationMode == 0) {
                            GlobalState.locationAvailable = false;
                        }
                    }
                    if (GlobalState.locationMode == 1) {
                        Intent intent = new Intent("android.intent.action.GET_POSITION_VIEW");
                        // Request code 4 identifies this pick when the result returns to the
                        // activity; both providers use it.
                        activity.startActivityForResult(intent, 4);
                    } else if (GlobalState.locationMode == 2) {
                        Intent intent = new Intent("android.intent.action.GET_POSITION_VIEW_AUTONAVI");
                        activity.startActivityForResult(intent, 4);
                    } else {
                        Toast.makeText(activity, R.string.load_position_not_support, Toast.LENGTH_SHORT).show();
                    }
                    // Drops other queued 0 messages so repeated queued requests do not open more
                    // pickers.
                    removeMessages(0);
                    break;
                case 1:
                    double lat = activity.latitude;
                    double lon = activity.longitude;
                    SharedPreferences.Editor editor = activity.getSharedPreferences("solnora_location", Context.MODE_PRIVATE).edit();
                    // Stored as floats, which keep about seven significant digits, so the last
                    // decimal places of a double coordinate may be rounded.
                    editor.putFloat("latitude", (float) lat);
                    editor.putFloat("longitude", (float) lon);
                    editor.commit();
                    Resources resources = activity.getResources();
                    // Type 4 marks a location attachment; the loading text stands in until the
                    // address is resolved.
                    activity.messageType = 4;
                    activity.showAttachment(resources.getString(R.string.loading_location), null);
                    // recipientInput is cleared before the resolve thread starts, so the
                    // positionText branch below adds text only if recipientInput is set again in
                    // the meantime.
                    activity.recipientInput = "";
                    new LocationResolveThread(LocationHandler.this, lat, lon).start();
                    ExtraJson json = new ExtraJson();
                    try {
                        // The position is the two doubles joined by a comma, e.g. latitude 39.9
                        // and longitude 116.4 give "39.9,116.4".
                        json.put("position", lat + "," + lon);
                        if (json.has("positionText")) {
                            json.remove("positionText");
                        }
                        if (activity.recipientInput != null && !"".equals(activity.recipientInput.trim())) {
                            json.put("positionText", activity.recipientInput);
                        }
                    } catch (NetException e) {
                        e.printStackTrace();
                    }
                    // The same JSON string goes to the item and to the activity's locationJson, so
                    // both carry identical content.
                    entry.text = json.toString();
                    activity.locationJson = json.toString();
                    // Makes sure the map directory exists before the attachment is loaded.
                    CommonUtil.createDirectory(AppConstants.mapDir);
                    activity.loadLocationAttachment(entry);
                    removeMessages(1);
                    break;
            }
		}
	}
}
