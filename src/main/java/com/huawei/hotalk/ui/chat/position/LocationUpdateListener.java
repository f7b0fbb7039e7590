/*
 * Receives location fixes from a provider, keeps the manager's location as the best fix seen so
 * far, and forwards it to the manager's static handler. MapLocationManager registers one instance
 * for the network provider and one for GPS, so both write into the same location field. Provider
 * enable, disable and status callbacks are ignored.
 */
package com.huawei.hotalk.ui.chat.position;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Message;

final class LocationUpdateListener implements LocationListener {
	private MapLocationManager manager;

	LocationUpdateListener(MapLocationManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onLocationChanged(Location location) {
		com.lorvitro.android.util.log.Logger.log("MapsLocationManager", "Got New Location of provider:"
				+ location.getProvider());

		if (manager.location != null) {
			if (MapLocationManager.isBetterLocation(location, manager.location)) {
				com.lorvitro.android.util.log.Logger.log("MapsLocationManager", "It's a better location");
				manager.location = location;
			} else {
				com.lorvitro.android.util.log.Logger.log("MapsLocationManager", "Not very good!");
			}
		} else {
			com.lorvitro.android.util.log.Logger.log("MapsLocationManager", "It's first location");
			manager.location = location;
		}
		com.lorvitro.android.util.log.Logger.log("MapsLocationManager", "send message to mapActivity!");
		// Message 10006 carries manager.location even when the incoming fix was rejected, so
		// receivers get the kept fix rather than the new one.
		Message msg = new Message();
		msg.what = 10006;
		msg.obj = manager.location;
		MapLocationManager.handler.sendMessage(msg);
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
