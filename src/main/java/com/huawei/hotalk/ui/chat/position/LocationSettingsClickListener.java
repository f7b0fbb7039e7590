/*
 * Serves as the settings button of the dialog MapActivityHandler shows for message 120000, when
 * neither location provider is enabled; it opens the system location settings through the
 * handler's activity.
 */
package com.huawei.hotalk.ui.chat.position;

import android.content.DialogInterface;
import android.content.Intent;

final class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    private MapActivityHandler handler;

    LocationSettingsClickListener(MapActivityHandler mapActivityHandler) {
        this.handler = mapActivityHandler;
    }

    /**
     * Opens the system location source settings screen, then closes the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        handler.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        dialog.dismiss();
    }
}
