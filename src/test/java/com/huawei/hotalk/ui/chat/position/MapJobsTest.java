/*
 * Checks the position screen that a chat opens to send a location. JobSession and StandInProcess
 * are started first. Then GPS and network providers are enabled on Robolectric's shadow location
 * manager, and SolnoraMapActivity is built with the GET_POSITION_VIEW action. A simulated fix is
 * fed in, and each step waits until the screen reacts. The screen has to show the point, then the
 * address bubble has to fill. Pressing send must finish the activity with RESULT_OK and return
 * coordinates and an address that match what is shown.
 */
package com.huawei.hotalk.ui.chat.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.huawei.hotalk.ui.homepage.JobSession;
import com.solnora.R;
import com.solnora.standin.StandInProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The position screen a chat opens to send a location. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    // The phone's fix, corrected onto the map grid, shows with its address from the geocoding stand-in;
    // "current position" then "send" returns it to the chat.
    @Test
    public void sendsTheCurrentPosition() throws Exception {
        StandInProcess.start();
        Application app = JobSession.start();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final SolnoraMapActivity map = Robolectric.buildActivity(SolnoraMapActivity.class,
                new Intent("android.intent.action.GET_POSITION_VIEW").setClass(app, SolnoraMapActivity.class)).setup().get();
        JobSession.idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        // The fix reaches the screen asynchronously, so the test polls until displayGeoPoint is
        // set before pressing the current-position button.
        JobSession.waitUntil("the fix shown", new JobSession.Condition() {
            public boolean holds() {
                return map.displayGeoPoint != null;
            }
        });
        map.findViewById(R.id.position_dangqian).performClick();
        // The address comes after the fix. Waiting for non-empty bubble text ensures the sent
        // result carries the address compared at the end.
        JobSession.waitUntil("the address", new JobSession.Condition() {
            public boolean holds() {
                return map.bubbleText.getText().length() > 0;
            }
        });
        map.findViewById(R.id.send_button).performClick();
        assertTrue(map.isFinishing());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The default of true means a result with no "cancel" extra fails here.
        assertFalse(result.getBooleanExtra("cancel", true));
        // the fix as the position correction moved it onto the map's grid
        assertEquals(39.9042, result.getDoubleExtra("latitude", 0), 0.01);
        assertEquals(116.4074, result.getDoubleExtra("longitude", 0), 0.01);
        assertEquals(map.bubbleText.getText().toString(), result.getStringExtra("locationAddress"));
    }
}
