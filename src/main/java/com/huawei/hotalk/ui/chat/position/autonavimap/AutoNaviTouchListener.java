/*
 * Watches raw touches on the map to hide the popup on press, to flag multi-finger gestures in
 * isMapReady, and to rescale accuracyRadius on release when the map's zoom level has changed.
 * Errors, including OutOfMemoryError, are only logged.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.view.MotionEvent;
import android.view.View;

import com.lorvitro.android.util.log.Logger;

final class AutoNaviTouchListener implements View.OnTouchListener
{
  private AutoNaviMapActivity mapActivity;

  AutoNaviTouchListener(AutoNaviMapActivity activity)
  {
    mapActivity = activity;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {

    try {
      // Masking with 255 (ACTION_MASK) drops the pointer index bits, so a second finger's press
      // matches ACTION_POINTER_DOWN.
      int action = event.getAction() & 255;
      switch (action) {
      case MotionEvent.ACTION_DOWN:
        mapActivity.setPopupVisibility(View.GONE);
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        if (1 < event.getPointerCount())
          mapActivity.isMapReady = true;
        break;
      case MotionEvent.ACTION_UP:
        // rescale the radius by the change in zoom level
        if (mapActivity.zoomLevel != mapActivity.mapView.getZoomLevel())
        {
          if (mapActivity.zoomLevel < mapActivity.mapView.getZoomLevel())
          {
            // Each zoom step doubles the scale. Going from 12 to 14 multiplies the radius by 4,
            // and going from 14 to 12 divides it by 4.
            mapActivity.accuracyRadius *= (float) Math.pow(2.0D, mapActivity.mapView.getZoomLevel() - mapActivity.zoomLevel);
          }

          else {
            mapActivity.accuracyRadius /= (float) Math.pow(2.0D, mapActivity.zoomLevel - mapActivity.mapView.getZoomLevel());
          }
          // The new level is stored so the next release compares against it.
          mapActivity.zoomLevel = mapActivity.mapView.getZoomLevel();
          mapActivity.mapView.invalidate();
        }

        mapActivity.isMapReady = false;
      }
      System.gc();
    }
    catch (OutOfMemoryError e) {
      Logger.log("AutoNaviMapActivity", e.toString());
    } catch (Exception e) {
      Logger.log("AutoNaviMapActivity", e.toString());
    }
    // Returning false leaves the event unconsumed, so the map view still handles panning and
    // zooming.
    return false;
  }
}
