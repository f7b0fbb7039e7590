/*
 * Looks up a street address for a latitude and longitude on a background thread. The result goes
 * into holder.activity.locationAddress, and message 77916 is then posted to the activity's
 * uiHandler so the UI thread can read it.
 */
package com.huawei.hotalk.ui.message;

import com.lorvitro.android.util.log.Logger;
import com.google.android.maps.GeoPoint;
import com.solnora.R;
import com.huawei.hotalk.util.CommonUtil;

final class LocationResolveThread extends Thread {
    private LocationHandler holder;
    private final double latitude;
    private final double longitude;
    
    LocationResolveThread(LocationHandler handler, double latitude, double longitude) {
        super();
        holder = handler;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final void run() {
        boolean isServiceAvailable = false;
        if (CommonUtil.isGoogleMapsAvailable()) {
            // Coordinates are scaled to integer microdegrees and truncated, so 39.9123456789
            // becomes 39912345.
            GeoPoint geoPoint = new GeoPoint((int) (new Double(latitude) * 1E6D), (int) (new Double(longitude) * 1E6D));
            holder.activity.locationAddress = CommonUtil.reverseGeocode(geoPoint, holder.activity);
            isServiceAvailable = true;
        }
        // Fall back to Sydedex when the first lookup returned nothing
        if ("".equals(holder.activity.locationAddress) && CommonUtil.isSydedexAvailable()) {
            com.sydedex.mapapi.GeoPoint geoPoint = new com.sydedex.mapapi.GeoPoint((int) (new Double(latitude) * 1E6D), (int) (new Double(longitude) * 1E6D), (byte) 0);
            holder.activity.locationAddress = CommonUtil.reverseGeocodeSydedex(geoPoint, holder.activity);
            isServiceAvailable = true;
        }
        // Only when neither availability check passed does the load_position_not_support text
        // become the address.
        if (!isServiceAvailable) {
            holder.activity.locationAddress = holder.activity.getString(R.string.load_position_not_support);
        }
        // A null result from either lookup skips both the log and the message, so the UI thread is
        // not told.
        if (holder.activity.locationAddress != null) {
            Logger.log("NewMessageActivity", "the locationAddress is " + holder.activity.locationAddress);
            holder.activity.uiHandler.sendMessage(holder.activity.uiHandler.obtainMessage(77916));
        }
    }
}
