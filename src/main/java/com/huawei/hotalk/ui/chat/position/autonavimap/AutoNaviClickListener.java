/*
 * Handles taps on the map screen's buttons: send returns the chosen point to the caller, cancel
 * returns a cancel flag, two buttons jump to the last known or current GPS point, and the pin
 * button toggles the address popup. It reads and writes fields of the AutoNaviMapActivity it is
 * given. locPoint is the point that send returns, and snapshot and snapshotPath hold the map image
 * that is written as PNG before returning. The jump buttons replace locPoint and set autoLocate.
 * Send and cancel end by calling finish.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.solnora.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class AutoNaviClickListener implements View.OnClickListener
{
  private AutoNaviMapActivity mapActivity;

  AutoNaviClickListener(AutoNaviMapActivity activity)
  {
    mapActivity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (view.getId()) {
    case R.id.send_button:
      Intent intent = new Intent();
      try
      {
        if (mapActivity.locPoint != null) {
          // A snapshot is taken only when none exists yet and the point is on screen. The popup is
          // hidden first, so it is gone when the capture runs.
          if (mapActivity.snapshot == null) {
            if (mapActivity.isPointVisible(mapActivity.locPoint)) {
                mapActivity.setPopupVisibility(View.GONE);
                AutoNaviMapActivity.captureSnapshot(mapActivity);
            }
          }

          // Checked again because captureSnapshot may have filled it. If there is still no image,
          // no file is written, but the coordinates are still returned.
          if (mapActivity.snapshot != null) {
            Bitmap bitmap = mapActivity.snapshot;
            String path = mapActivity.snapshotPath;
            try
            {
              // Write failures are only printed, and the result is still sent.
              FileOutputStream out = new FileOutputStream(path);
              try
              {
                // PNG is lossless, so Bitmap.compress ignores the quality of 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
              } finally {
                out.close();
              }
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace(); }
          }
          intent.putExtra("cancel", false);
          // The point is stored in micro-degrees, so dividing by 1e6 gives degrees, e.g. 39904200
          // gives 39.9042.
          intent.putExtra("latitude", mapActivity.locPoint.getLatitudeE6() / 1000000.0D);
          intent.putExtra("longitude", mapActivity.locPoint.getLongitudeE6() / 1000000.0D);
          // Newlines are stripped so the address comes back as one line, e.g. "Main St\nCity"
          // becomes "Main StCity".
          intent.putExtra("locationAddress", mapActivity.bubbleText.getText().toString().replaceAll("\n", ""));
        }
        // Send and cancel both return RESULT_OK, so the "cancel" extra tells them apart. With
        // no point, the intent has no extras.
        mapActivity.setResult(Activity.RESULT_OK, intent);
        mapActivity.finish();
      }
      catch (Exception e) {
    	  // Any exception on the send path shows this toast instead, and the activity stays open.
    	  mapActivity.showToast(mapActivity.getResources().getString(R.string.geting_location));
      }

      break;
    case R.id.cancel_button:
      Intent cancelIntent = new Intent();
      cancelIntent.putExtra("cancel", true);
      mapActivity.setResult(Activity.RESULT_OK, cancelIntent);
      mapActivity.finish();
      break;
    case R.id.position_last_time:
      // With no stored last point, only a toast appears. Otherwise the send button is enabled and
      // drawn white (-1 is 0xFFFFFFFF), and autoLocate is turned off.
      if (mapActivity.lastKnownPoint != null) {
        mapActivity.isActive = true;
        mapActivity.sendButton.setEnabled(true);
        mapActivity.sendButton.setTextColor(-1);
        mapActivity.setPopupVisibility(View.GONE);
        mapActivity.locPoint = mapActivity.lastKnownPoint;
        mapActivity.autoLocate = false;
        AutoNaviMapActivity.animateToCoordinates(mapActivity, mapActivity.lastLatitude, mapActivity.lastLongitude);
      } else {
    	  mapActivity.showToast(mapActivity.getResources().getString(R.string.no_last_position));
      }
      break;
    case R.id.position_dangqian:
      // When no provider is enabled, the tap does nothing at all. When one is enabled but no fix
      // exists yet, a toast appears.
      if (mapActivity.locationProvider.checkProvidersEnabled()) {
        if (mapActivity.gpsPoint != null) {
          mapActivity.isActive = true;
          mapActivity.setPopupVisibility(View.GONE);
          mapActivity.locPoint = mapActivity.gpsPoint;
          mapActivity.autoLocate = true;
          AutoNaviMapActivity.animateToCoordinates(mapActivity, mapActivity.gpsLatitude, mapActivity.gpsLongitude);
        } else {
        	mapActivity.showToast(mapActivity.getResources().getString(R.string.geting_location));
        }
      }
      break;
    case R.id.map_pin_btn:
      if (mapActivity.popupView.getVisibility() == View.VISIBLE) {
          mapActivity.setPopupVisibility(View.GONE);
      }
      else
          mapActivity.setPopupVisibility(View.VISIBLE);
    }
  }
}
