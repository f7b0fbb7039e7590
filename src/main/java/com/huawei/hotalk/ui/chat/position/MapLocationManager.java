/*
 * Registers one LocationUpdateListener with the network provider and one with GPS, keeps the best
 * fix in the public location field, and reports to a handler shared statically with those
 * listeners. Until startLocationUpdates sets the managers and listeners, checkProvidersEnabled
 * just returns true and stopLocationUpdates does nothing. isBetterLocation decides which of two
 * fixes to keep.
 */
package com.huawei.hotalk.ui.chat.position;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

public final class MapLocationManager {
	public Location location;
	private final String tag = "MapsLocationManager";
	private static Context context;
	private LocationListener gpsListener = null;
	private LocationListener networkListener = null;
	private LocationManager gpsManager;
	private LocationManager networkManager;
	private Location gpsLocation;
	/**
	 * Static, so the most recently constructed manager's handler receives messages from every
	 * listener.
	 */
	static Handler handler;
	private final int positionMessage = 10006;
	private final int gotoPositionMessage = 10007;
	private final int gpsDisabledMessage = 120000;

	public MapLocationManager(Context context, Handler handler) {
		MapLocationManager.context = context;
		MapLocationManager.handler = handler;
	}

	/**
	 * A fix more than 30 s newer wins and one more than 30 s older loses; otherwise it wins if
	 * more accurate, if newer and not less accurate, or if newer, from the same provider and at
	 * most 200 m worse. Example: 10 s newer and 50 m worse gives true from the same provider and
	 * false from another.
	 */
	protected static boolean isBetterLocation(Location loc, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = loc.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 1000 * 30;
		boolean isSignificantlyOlder = timeDelta < -1000 * 30;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// The accuracy difference is truncated to int, so a gap under 1 m counts as equal
		// accuracy.
		int accuracyDelta = (int) (loc.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		String locProvider = loc.getProvider();
		String lastProvider = currentBestLocation.getProvider();
		boolean isFromSameProvider = (locProvider == null) ? (lastProvider == null) : locProvider.equals(lastProvider);

		if (isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)) {
			return true;
		}
		return false;
	}

	/**
	 * start location updates from the network and GPS providers
	 */
	public final void startLocationUpdates() {
		try {
			gpsManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			networkManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			networkListener = new LocationUpdateListener(this);
			// Updates arrive at most every 2000 ms and only after 2 m of movement.
			networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 2, networkListener);
			gpsListener = new LocationUpdateListener(this);
			gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 2, gpsListener);
			gpsLocation = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			location = networkManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// The network fix is preferred unless the GPS fix beats it under isBetterLocation; the
			// result, possibly null, goes out as message 10007.
			if (location == null) {
				location = gpsLocation;
			} else {
				if (gpsLocation != null) {
					if (isBetterLocation(gpsLocation, location))
						location = gpsLocation;
				}
			}
			Message msg = new Message();
			msg.what = gotoPositionMessage;
			msg.obj = location;
			handler.sendMessage(msg);
		} catch (Exception e) {
			com.lorvitro.android.util.log.Logger.log(tag, e.toString());
		}

	}

	/**
	 * Returns false and notifies the handler when neither GPS nor network location is enabled.
	 */
	public final boolean checkProvidersEnabled() {
		boolean isCanLocation = true;
		try {
			if (null != gpsManager && null != networkManager) {
				boolean GPSenabled = gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean networkEnabled = networkManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				if (!GPSenabled && !networkEnabled) {
					isCanLocation = false;
					handler.sendEmptyMessage(gpsDisabledMessage);
				}
			}
		} catch (Exception e) {
			com.lorvitro.android.util.log.Logger.log(tag, e.toString());
		}
		return isCanLocation;
	}

	/**
	 * True while updates run and no fix has been found yet.
	 */
	public final boolean isLocating() {
		return (gpsListener != null || networkListener != null) && location == null;
	}

	/**
	 * stop location
	 */
	public final void stopLocationUpdates() {
		if (gpsListener != null) {
			com.lorvitro.android.util.log.Logger.log(tag, "gpsListener onDestroy");
			// Listeners are set to null after removal, so a second call does nothing and
			// isLocating turns false.
			gpsManager.removeUpdates(gpsListener);
			gpsListener = null;
		}
		if (networkListener != null) {
			com.lorvitro.android.util.log.Logger.log(tag, "networkListner onDestroy");
			networkManager.removeUpdates(networkListener);
			networkListener = null;
		}
	}
}
