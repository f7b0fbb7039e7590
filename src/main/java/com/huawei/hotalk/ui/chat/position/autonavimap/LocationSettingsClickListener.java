/*
 * Opens the system location-source settings screen when the dialog button is pressed, starting it
 * from the handler's activity and then dismissing the dialog.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * onClick event of location settings pop up 
 * */
final class LocationSettingsClickListener implements DialogInterface.OnClickListener {

	private ActivityMessageHandler handler;
	
	LocationSettingsClickListener(ActivityMessageHandler activityMessageHandler) {
		this.handler = activityMessageHandler;
	}
	
    public final void onClick(DialogInterface dialog, int which) {
	    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		handler.activity.startActivity(intent);
		dialog.dismiss();
    }
}
