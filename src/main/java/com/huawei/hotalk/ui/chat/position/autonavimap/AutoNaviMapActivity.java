/*
 * Shows a map screen that either locates the user so they can pick and send a position, or
 * displays a position passed in through the intent extras. onCreate builds the pin and popup
 * views, parses any received position and posts MSG_INIT_MAP; initMap then restores the received
 * or saved point and starts location updates through a MapLocationManager bound to initHandler.
 * handleLocationUpdate turns the current Location into gpsPoint and accuracyRadius and calls
 * updateLocation, which moves the pin or only redraws the marker. Centering is tracked by
 * recheckCenter, waitForCenter and resetCenterState, after which placePopup anchors the address
 * bubble over the pin and getAddressAt supplies its text. The static helpers take the activity as
 * a parameter, so the separate handler, listener and runnable classes can drive its
 * package-visible state.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.ui.chat.position.MapLocationManager;
import com.huawei.hotalk.util.CommonUtil;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.Geocoder;
import com.sydedex.mapapi.MapActivity;
import com.sydedex.mapapi.MapController;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.OverlayItem;

import java.io.File;
import java.util.List;

/**
 * A view to show the current user position or the received position.
 * 
 */
public class AutoNaviMapActivity extends MapActivity
{
  private final String TAG = "AutoNaviMapActivity";
  MapController mapController;
  MapView mapView;
  /**
   * Map point under the pin; computePinLocation derives it from the pin's screen position,
   * updateLocation resets it to the fix, and placePopup only shows the bubble when its point
   * equals this one.
   */
  public GeoPoint locPoint;
  /**
   * Latest fix in E6 integer form; it stays null until the first fix, which is also when
   * handleLocationUpdate computes accuracyRadius.
   */
  public GeoPoint gpsPoint;
  /**
   * The map view's own overlay list, fetched once in ensureOverlays; updateLocation replaces its
   * last entry with overlayGroup.
   */
  List overlays;
  public Button pinButton = null;
  // "cancel" button
  private Button cancelButton = null;
  // "send" button
  Button sendButton = null;
  // "current position" button
  private View currentPositionView = null;
  // "history position" button
  private View lastTimeView = null;
  // "to google map" button
  private View googleMapView = null;
  // control layout which has the "send, cancel, current, history" buttons
  View messageControlLayout = null;
  View pinView;
  View popupView;
  TextView bubbleText;
  private Drawable overlayDrawable;
  /**
   * Zoom used by every animate and move; showCurrentPosition lowers it to 5 for the fallback point
   * and handleLocationUpdate raises it to 16 on the first fix after that.
   */
  int zoomLevel = 15;
  double gpsLatitude = 0;
  double gpsLongitude = 0;
  double lastLatitude = 0;
  double lastLongitude = 0;
  /**
   * Set in onCreate when the extras hold a "postion" value; initMap then uses the received point
   * instead of saved preferences.
   */
  boolean hasReceivedPosition = false;
  double receiveLatitude = 0;
  double receiveLongitude = 0;
  OverlayItem locationItem = null;
  public PinItemizedOverlay overlayGroup;
  /**
   * What codes for messages posted to mainHandler and initHandler from this class.
   */
  private final int MSG_CENTER_MAP = 10001;
  private final int MSG_ADDRESS_READY = 10002;
  private final int MSG_LOCATION_FOUND = 10006;
  private final int MSG_LOCATION_UPDATE = 10007;
  private final int MSG_INIT_MAP = 10008;
  private final int MSG_HIDE_POPUP = 10009;
  private final int MSG_HIDE_PIN = 10010;
  private final int MSG_SHOW_POPUP = 10006;
  private final int MSG_LOCATE_DONE = 10007;
  private final int MSG_LOCATE_START = 11008;
  private final int MSG_MOVE_STEP = 11006;
  private final int MSG_ZOOM_STEP = 11002;
  private final int MSG_PIN_UPDATE = 11009;
  private final int MSG_POPUP_UPDATE = 11010;
  private final int MSG_ADDRESS_ERROR = 11011;
  private final int MSG_TOAST = 11012;
  private final int MSG_TIMEOUT_MS = 12000 * 10;

  /**
   * True while the map shows the fixed fallback point because no position was known.
   */
  boolean useDefaultLocation = false;
  /**
   * False when viewing a received position; handleLocationUpdate then only records gpsPoint and
   * never moves the map.
   */
  public boolean autoLocate = true;
  int pendingCount = 0;
  int startZoom = 6;
  int pinOffset = 25;
  /**
   * Added to every raw Location coordinate before use, e.g. a latitude of 30.0 becomes 29.9975 and
   * a longitude of 120.0 becomes 120.0045.
   */
  double latOffset = -0.0025;
  double lngOffset = 0.0045;
  Location currentLocation;
  /**
   * Accuracy circle radius in screen pixels, computed from the location accuracy in meters and the
   * map's pixels per meter.
   */
  public float accuracyRadius = 0;
  /**
   * Reused buffer filled by getLocationOnScreen in computePinLocation.
   */
  int[] screenLocation = new int[2];
  int mapOffsetY = 0;
  /**
   * Equatorial earth radius in meters, used for the map width in handleLocationUpdate.
   */
  double earthRadius = 6378137.0;// 地球半径米
  /**
   * At most one live thread per field is intended: starting a new one interrupts the previous if
   * it is still alive.
   */
  Thread addressThread = null;
  Thread locationThread = null;
  private List addressList = null;
  MapLocationManager locationProvider;
  public boolean isMapReady = false;
  String apiKey = "";
  /**
   * Status strings sent to the service and stored in GlobalState.concurrentCache on pause, stop
   * and resume.
   */
  private final String STATUS_PAUSED = "1";
  private final String STATUS_RESUMED = "0";
  /**
   * Point to show first: the received or saved point from initMap, replaced by the current fix in
   * showCurrentPosition.
   */
  GeoPoint initialPoint;
  /**
   * Cropped map image built by captureSnapshot; null when the map does not cover the center, when
   * a file for this point already exists, or on failure.
   */
  Bitmap snapshot = null;
  String snapshotPath = null;
  /**
   * Compared with moveAttemptLimit / 10 = 15 in waitForCenter; resetCenterState sets it to 0 and
   * an exception there sets it to the limit.
   */
  int moveAttempts = 0;
  private final int moveAttemptLimit = 150;
  /**
   * Latched by waitForCenter once the map center reaches the target, so the popup message is
   * posted only once per move.
   */
  private boolean centered = false;
  private final int centerDelayMs = 100;
  public boolean isActive = true;
  Context appContext = null;
  private final int minZoomLevel = 5;
  private final int maxZoomLevel = 15;
  /**
   * Toast throttle: showToast closes it and enableToast opens it again.
   */
  boolean canShowToast = true;

  public GeoPoint lastKnownPoint;

  /**
   * Degrees to radians, e.g. 180 gives pi.
   */
  private static double toRadians(double degrees)
  {
    return 3.141592653589793D * degrees / 180.0D;
  }

  /**
   * Receives MSG_INIT_MAP from onCreate and is handed to MapLocationManager in initMap.
   */
  Handler initHandler = new ActivityMessageHandler(this);

  private final View.OnTouchListener mapTouchListener = new AutoNaviTouchListener(this);

  private final View.OnClickListener buttonClickListener = new AutoNaviClickListener(this);

  Handler mainHandler = new MapMessageHandler(this);

  /**
   * Posted by recheckCenter after centerDelayMs and removed by resetCenterState and on a
   * waitForCenter failure.
   */
  Runnable centerChecker = new PositionWaitRunnable(this);

  // the map point under the tip of the pin button
  static void computePinLocation(AutoNaviMapActivity activity)
  {
    // Orientation 0 takes screenHeight as the vertical extent, otherwise screenWidth; mapOffsetY
    // is the height not used by the map or the control bar, e.g. 800 - 650 - 100 = 50.
    if (((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation() == 0)
    {
      activity.mapOffsetY = GlobalState.screenHeight - activity.mapView.getHeight()
          - activity.messageControlLayout.getHeight();
    }
    else
    {
      activity.mapOffsetY = GlobalState.screenWidth - activity.mapView.getHeight()
          - activity.messageControlLayout.getHeight();
    }
    // Converts the pin's bottom-center tip to a map point; subtracting mapOffsetY makes y relative
    // to the map view, e.g. a 40x60 pin at (200, 300) maps pixel (220, 310) with an offset of 50.
    activity.pinButton.getLocationOnScreen(activity.screenLocation);
    activity.locPoint = activity.mapView.getProjection().fromPixels(
        activity.screenLocation[0] + activity.pinButton.getWidth() / 2,
        activity.screenLocation[1] - activity.mapOffsetY + activity.pinButton.getHeight());
  }

  // retries the address lookup a few times before giving up
  static void loadAddress(AutoNaviMapActivity activity)
  {
    // The loop stops as soon as a non-empty address returns, or after six empty results; e.g.
    // empty, empty, then an address stops at attempt 3 and posts it, while six empty results leave
    // attempts at 6 and post nothing.
    int attempts = 0;
    String address;
    do
    {
      attempts++;
      address = activity.getAddressAt(activity.locPoint);
    }
    while ((!"".equals(address) || attempts <= 5) && "".equals(address));
    if (!"".equals(address) || attempts < 5)
    {
      Message msg = new Message();
      msg.what = activity.MSG_ADDRESS_READY;
      msg.obj = address;
      activity.mainHandler.sendMessage(msg);
    }
  }

  static void enableToast(AutoNaviMapActivity activity)
  {
    activity.canShowToast = true;
  }

  /**
   * Degrees become E6 integers by truncation, e.g. 39.9 becomes 39900000; MSG_CENTER_MAP then asks
   * mainHandler to follow up on the move.
   */
  static void animateToCoordinates(AutoNaviMapActivity activity, double latitude, double longitude)
  {
    GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6), (byte) 0);
    activity.mapController.animateTo(point);
    activity.mapController.setZoom(activity.zoomLevel);
    activity.mainHandler.sendEmptyMessage(activity.MSG_CENTER_MAP);
  }

  static void centerOnPoint(AutoNaviMapActivity activity, GeoPoint point)
  {
    activity.moveToPoint(point);
  }

  static void postToast(AutoNaviMapActivity activity, String message)
  {
    activity.showToast(message);
  }

  /**
   * Does nothing until ensureOverlays succeeds; a point at (0, 0) counts as no position, which is
   * what the zero-initialised gps fields produce, and a null point only shows the location_null
   * toast.
   */
  private void moveToPoint(GeoPoint point)
  {
    if (!ensureOverlays())
    {
      return;
    }
    if (null != point)
    {
      if (point.getLatitudeE6() == 0 && point.getLongitudeE6() == 0)
      {
        return;
      }
      mapController.animateTo(point);
      mapController.setZoom(zoomLevel);
      mainHandler.sendEmptyMessage(MSG_CENTER_MAP);
    }
    else
    {
      showToast(getResources().getString(R.string.location_null));
    }
  }

  /**
   * At most one toast per throttle window: canShowToast closes here and PositionRefreshTask is
   * scheduled 3000 ms later; no toast is shown while GlobalState.currentActivity is null.
   */
  void showToast(String message)
  {
    if (!canShowToast || null == GlobalState.currentActivity)
    {
      return;
    }
    canShowToast = false;
    GlobalState.timer.schedule(new PositionRefreshTask(this), 3000);
    Toast.makeText(GlobalState.currentActivity, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Joins locality, sub-locality and feature name of the first of up to three results, putting a
   * feature name longer than 13 characters on a new line; no results or any exception give an
   * empty string.
   */
  final String getAddressAt(GeoPoint gp)
  {
    String addressStr = "";
    try
    {
      Geocoder geoCoder = new Geocoder(this);
      addressList = geoCoder.getFromLocation((gp.getLatitudeE6()) / 1E6, (gp.getLongitudeE6()) / 1E6, 3);
      if (addressList != null && addressList.size() != 0)
      {
        StringBuffer locationAddress = new StringBuffer();
        Address address = (Address) addressList.get(0);
        if (address.getLocality() != null)
        {
          locationAddress.append(address.getLocality());
        }
        if (address.getSubLocality() != null)
        {
          locationAddress.append(address.getSubLocality());
        }
        if (address.getFeatureName() != null)
        {
          if (address.getFeatureName().length() > 13)
          {
            locationAddress.append("\n");
          }
          locationAddress.append(address.getFeatureName());
        }
        addressStr = locationAddress.toString();
        Logger.log(TAG, "locationAddress=" + locationAddress);
      }
    }
    catch (Exception ee)
    {
      addressStr = "";
      ee.printStackTrace();
    }
    return addressStr;
  }

  /**
   * Three cases: first fix (locPoint null) sets both points and moves there; a pin moved away from
   * the fix only redraws the location marker; otherwise pin and fix both jump to the new fix, the
   * popup hides and recentering is requested. Synchronized so calls from different threads do not
   * interleave these field updates.
   */
  final synchronized void updateLocation()
  {
    try
    {
      if (null == locPoint)
      {

        Logger.log(TAG, "null == locPoint");
        locPoint = new GeoPoint((int) (gpsLatitude * 1E6), (int) (gpsLongitude * 1E6), (byte) 0);
        gpsPoint = new GeoPoint((int) (gpsLatitude * 1E6), (int) (gpsLongitude * 1E6), (byte) 0);

        moveToPoint(locPoint);
      }
      else
      {
        // When gpsPoint is still null but locPoint is set, this falls through to the else branch
        // and the pin follows the fix.
        if (null != gpsPoint //
            && (locPoint.getLatitudeE6() != gpsPoint.getLatitudeE6() //
            || locPoint.getLongitudeE6() != gpsPoint.getLongitudeE6()))
        {
          Logger.log(TAG, "locPoint != gpsPoint");
          gpsPoint = new GeoPoint((int) (gpsLatitude * 1E6), (int) (gpsLongitude * 1E6), (byte) 0);
          GeoPoint point = gpsPoint;
          if (ensureOverlays())
          {
            locationItem = new OverlayItem(point, "", "");
            if (overlayGroup.size() > 0)
            {
              // Drops the previous marker, then removes the last overlay entry only when the list
              // holds more than one, keeping the first entry before overlayGroup is appended
              // again.
              overlayGroup.removeFirstItem();
            }
            int index = 1;
            if (index < overlays.size())
            {
              overlays.remove(overlays.size() - 1);
            }

            overlayGroup.addItem(locationItem);
            overlays.add(overlayGroup);
            mapView.invalidate();
          }
        }
        else
        {
          locPoint = new GeoPoint((int) (gpsLatitude * 1E6), (int) (gpsLongitude * 1E6), (byte) 0);
          Logger.log(TAG, "locPoint = gpsPoint");
          gpsPoint = new GeoPoint((int) (gpsLatitude * 1E6), (int) (gpsLongitude * 1E6), (byte) 0);

          setPopupVisibility(View.GONE);

          mainHandler.sendEmptyMessage(MSG_CENTER_MAP);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The received position wins over the saved preferences, and a zero latitude or longitude counts
   * as absent, e.g. "31.2,121.4" gives lastKnownPoint (31200000, 121400000). Location updates
   * start in both cases, but the locating toast only appears when showing the user's own position.
   */
  static void initMap(AutoNaviMapActivity activity)
  {
    try
    {
      activity.mapController = activity.mapView.getController();
      activity.apiKey = activity.getResources().getString(R.string.autonavi_key);
      if (activity.hasReceivedPosition)
      {
        activity.autoLocate = false;
        activity.lastKnownPoint = new GeoPoint((int) (activity.receiveLatitude * 1E6),
            (int) (activity.receiveLongitude * 1E6), (byte) 0);
        activity.lastLatitude = activity.receiveLatitude;
        activity.lastLongitude = activity.receiveLongitude;
      }
      else
      {
        // Saved coordinates are read as floats with 0.0 meaning none stored.
        SharedPreferences preferences = activity.getSharedPreferences("solnora_location", 0);
        activity.lastLatitude = preferences.getFloat("latitude", 0.0F);
        activity.lastLongitude = preferences.getFloat("longitude", 0.0F);
      }
      if (0.0 != activity.lastLatitude && 0.0 != activity.lastLongitude)
      {
        activity.lastKnownPoint = new GeoPoint((int) (activity.lastLatitude * 1E6),
            (int) (activity.lastLongitude * 1E6), (byte) 0);
      }
      activity.initialPoint = activity.lastKnownPoint;
      activity.locationProvider = new MapLocationManager(activity.appContext, activity.initHandler);
      activity.locationProvider.startLocationUpdates();
      if (!activity.hasReceivedPosition && activity.locationProvider.isLocating())
      {
        activity.showToast(activity.getResources().getString(R.string.geting_location));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // moves the pin towards the point in three steps along the line from the map center
  static void animatePinTo(AutoNaviMapActivity activity, GeoPoint point)
  {
    double slope = 0.0;
    GeoPoint center = activity.mapView.getMapCenter();
    double longitudeDiff = center.getLongitudeE6() - point.getLongitudeE6();
    double latitudeDiff = center.getLatitudeE6() - point.getLatitudeE6();
    if (0.0 != longitudeDiff && 0.0 != latitudeDiff)
    {
      slope = longitudeDiff / latitudeDiff;
    }
    double intercept = center.getLongitudeE6() - center.getLatitudeE6() * slope;
    double step = (point.getLatitudeE6() - center.getLatitudeE6()) / 3.0;
    double latitude = center.getLatitudeE6();
    for (int i = 1; i <= 3; i++)
    {
      latitude += step;
      GeoPoint stepPoint = new GeoPoint((int) latitude, (int) (slope * latitude + intercept), (byte) 0);
      Message msg = new Message();
      msg.what = activity.MSG_ADDRESS_ERROR;
      msg.obj = stepPoint;
      activity.mainHandler.sendMessageDelayed(msg, i * 80);
    }
    activity.recheckCenter();
  }

  // 获得mapView和controller结果为真，否则为假
  final boolean ensureOverlays()
  {
    try
    {
      if (null != mapView)
      {
        if (null == overlayGroup)
        {// make sure only one creation
          overlayGroup = new PinItemizedOverlay(overlayDrawable, this, mapView, mapController, pinView, mainHandler);
          overlays = mapView.getOverlays();
          LongPressOverlay longPressMapOverlay = new LongPressOverlay(this, mapView, mainHandler, mapController, pinView);
          overlays.add(longPressMapOverlay);
        }
      }
      else
      {
        return false;
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Counts as centered when both E6 differences are within 11 (strictly under 12); it then posts
   * MSG_POPUP_UPDATE with the point after 100 ms. Otherwise, past 15 attempts, it forces
   * setCenter. Returns true only when centered and the map covers its center; an exception stops
   * polling.
   */
  final boolean waitForCenter(GeoPoint point)
  {
    try
    {
      if (!centered)
      {
        GeoPoint center = mapView.getMapCenter();
        int latitudeDiff = center.getLatitudeE6() - point.getLatitudeE6();
        int longitudeDiff = center.getLongitudeE6() - point.getLongitudeE6();
        if (latitudeDiff < 12 && latitudeDiff > -12 && longitudeDiff < 12 && longitudeDiff > -12)
        {
          centered = true;
          Message msg = new Message();
          msg.what = MSG_POPUP_UPDATE;
          msg.obj = point;
          mainHandler.sendMessageDelayed(msg, centerDelayMs);
        }
        else if (moveAttempts > (moveAttemptLimit / 10))
        {
          mapController.setCenter(point);
        }
      }
      return centered && mapView.canCoverCenter();
    }
    catch (Exception e)
    {
      moveAttempts = moveAttemptLimit;
      mainHandler.removeCallbacks(centerChecker);
      Logger.log(TAG, e.toString());
    }
    return false;
  }

  /**
   * Clears any previous centering state first, so a stale check cannot place the popup, then polls
   * again after 100 ms.
   */
  final void recheckCenter()
  {
    resetCenterState();
    mainHandler.postDelayed(centerChecker, centerDelayMs);
  }

  /**
   * Anchors the bubble at the point, lifted by the pin height less pinOffset; it becomes visible
   * only for the pin's own point, but the send button is enabled either way.
   */
  static void placePopup(AutoNaviMapActivity activity, GeoPoint point)
  {
    MapView.LayoutParams layoutParams = (MapView.LayoutParams) activity.popupView.getLayoutParams();
    layoutParams.x = 0;
    layoutParams.y = -activity.pinButton.getHeight() + activity.pinOffset;
    layoutParams.point = point;
    activity.mapView.updateViewLayout(activity.popupView, layoutParams);
    if (point.getLatitudeE6() == activity.locPoint.getLatitudeE6()
        && point.getLongitudeE6() == activity.locPoint.getLongitudeE6())
    {
      activity.setPopupVisibility(View.VISIBLE);
    }
    activity.sendButton.setEnabled(true);
    activity.sendButton.setTextColor(Color.WHITE);
  }

  /**
   * Same 11 E6 tolerance as waitForCenter but with no side effects; false when the map cannot
   * cover its center, when mapView is null, or on any exception.
   */
  final boolean isPointVisible(GeoPoint point)
  {
    boolean visible = false;
    try
    {
      if (null != mapView && mapView.canCoverCenter())
      {
        GeoPoint center = mapView.getMapCenter();
        int latitudeDiff = center.getLatitudeE6() - point.getLatitudeE6();
        int longitudeDiff = center.getLongitudeE6() - point.getLongitudeE6();
        if (latitudeDiff < 12 && latitudeDiff > -12 && longitudeDiff < 12 && longitudeDiff > -12)
        {
          visible = true;
        }
      }
    }
    catch (Exception e)
    {
      Logger.log(TAG, e.toString());
    }
    return visible;
  }

  /**
   * Cancels the pending center check and any queued pin or popup updates, so results from an
   * earlier move are dropped.
   */
  final void resetCenterState()
  {
    snapshot = null;
    moveAttempts = 0;
    centered = false;
    mainHandler.removeCallbacks(centerChecker);
    mainHandler.removeMessages(MSG_PIN_UPDATE);
    mainHandler.removeMessages(MSG_POPUP_UPDATE);
  }

  // falls back to a fixed default point when no position is known yet
  static void showCurrentPosition(AutoNaviMapActivity activity)
  {
    if (activity.currentLocation != null)
    {
      activity.pinButton.setBackgroundResource(R.drawable.falling_blue_pin);
      Logger.log(activity.TAG, "null != currentLocation");
      activity.initialPoint = new GeoPoint(
          (int) ((activity.currentLocation.getLatitude() + activity.latOffset) * 1E6),
          (int) ((activity.currentLocation.getLongitude() + activity.lngOffset) * 1E6), (byte) 0);
    }
    if (activity.initialPoint == null)
    {
      activity.useDefaultLocation = true;
      activity.ensureOverlays();
      activity.zoomLevel = 5;
      GeoPoint defaultPoint = new GeoPoint(34221437, 108886098, (byte) 0);
      activity.mapController.animateTo(defaultPoint);
      activity.mapController.setZoom(activity.zoomLevel);
    }
    else
    {
      activity.useDefaultLocation = false;
      activity.moveToPoint(activity.initialPoint);
    }
  }

  /**
   * Needs currentLocation set; a null value throws and is only logged. The location thread is
   * restarted on every update.
   */
  static void handleLocationUpdate(AutoNaviMapActivity activity)
  {
    try
    {
      try
      {
        if (activity.locationThread != null && activity.locationThread.isAlive())
        {
          activity.locationThread.interrupt();
        }
        activity.locationThread = new Thread(new LocationRequestRunnable(activity));
        activity.locationThread.start();
      }
      catch (Exception e)
      {
        Logger.log(activity.TAG, e.toString());
      }
      activity.gpsLatitude = activity.currentLocation.getLatitude() + activity.latOffset;
      activity.gpsLongitude = activity.currentLocation.getLongitude() + activity.lngOffset;
      if (activity.gpsPoint == null)
      {
        // width of the visible map in meters, used to scale the accuracy circle
        double startLongitude = activity.gpsLongitude;
        double endLongitude = activity.gpsLongitude + activity.mapView.getLongitudeSpan() / 1E6;
        double startLatitude = toRadians(0.0);
        double endLatitude = toRadians(0.0);
        double longitudeDelta = toRadians(startLongitude) - toRadians(endLongitude);
        double latitudeTerm = Math.pow(Math.sin((startLatitude - endLatitude) / 2.0), 2.0);
        double cosProduct = Math.cos(startLatitude) * Math.cos(endLatitude);
        double mapWidthMeters = Math.asin(Math.sqrt(Math.pow(Math.sin(longitudeDelta / 2.0), 2.0) * cosProduct
            + latitudeTerm)) * 2.0 * activity.earthRadius;
        activity.accuracyRadius = (float) (activity.mapView.getWidth() / mapWidthMeters)
            * activity.currentLocation.getAccuracy();
      }
      // A received position is being viewed, so only the fix is recorded and the map stays put.
      if (!activity.autoLocate)
      {
        activity.gpsPoint = new GeoPoint((int) (activity.gpsLatitude * 1E6), (int) (activity.gpsLongitude * 1E6),
            (byte) 0);
        return;
      }
      // The first fix after the fallback view zooms in close instead of keeping zoom 5.
      if (activity.useDefaultLocation)
      {
        activity.useDefaultLocation = false;
        activity.zoomLevel = 16;
      }
      activity.updateLocation();
    }
    catch (Exception e)
    {
      Logger.log(activity.TAG, e.toString());
    }
  }

  // crops the middle of the map into a bitmap unless an image for this point already exists
  static void captureSnapshot(AutoNaviMapActivity activity)
  {
    try
    {
      if (activity.mapView.canCoverCenter() && activity.locPoint != null)
      {
        Logger.log(activity.TAG, "******has map in center=" + activity.mapView.canCoverCenter());
        activity.snapshot = null;
        String latitude = "" + activity.locPoint.getLatitudeE6() / 1E6;
        String longitude = "" + activity.locPoint.getLongitudeE6() / 1E6;
        String fileName = latitude.length() > 9 ? latitude.substring(0, 9) : latitude;
        fileName += longitude.length() > 9 ? longitude.substring(0, 9) : longitude;
        CommonUtil.createDirectory(AppConstants.mapDir);
        activity.snapshotPath = AppConstants.mapDir + "/" + fileName + ".jpg";
        if (!new File(activity.snapshotPath).exists())
        {
          activity.mapView.setDrawingCacheEnabled(true);
          activity.mapView.buildDrawingCache();
          Bitmap drawingCache = activity.mapView.getDrawingCache();
          if (drawingCache != null)
          {
            activity.snapshot = Bitmap.createBitmap(drawingCache, (activity.mapView.getWidth() - 280) / 2,
                (activity.mapView.getHeight() - 165) / 2, 280, 165);
            drawingCache.recycle();
          }
          activity.mapView.setDrawingCacheEnabled(false);
        }
      }
      else
      {
        activity.snapshot = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      activity.snapshot = null;
    }
  }

  /**
   * Clears and hides the bubble before the new lookup so old address text never shows for the new
   * point.
   */
  static void startAddressLookup(AutoNaviMapActivity activity)
  {
    try
    {
      if (activity.addressThread != null && activity.addressThread.isAlive())
      {
        activity.addressThread.interrupt();
      }
      activity.bubbleText.setText("");
      activity.bubbleText.setVisibility(View.GONE);
      activity.addressThread = new Thread(new MapRefreshRunnable(activity));
      activity.addressThread.start();
    }
    catch (Exception e)
    {
      Logger.log(activity.TAG, e.toString());
    }
  }

  public final void setPopupVisibility(int visibility)
  {
    popupView.setVisibility(visibility);
  }

  /**
   * Sets up the views and listeners, parses a received "lat,lng" value, then measures and lays out
   * the map at its unconstrained size before posting MSG_INIT_MAP so initMap runs on a later
   * handler turn.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.chat_map_view_mabc);

    appContext = getApplicationContext();
    Intent intent = getIntent();
    if (!"android.intent.action.GET_POSITION_VIEW_AUTONAVI".equals(intent.getAction()))
    {
      finish();
    }

    overlayDrawable = getResources().getDrawable(R.drawable.map_guangyun);

    mapView = (MapView) findViewById(R.id.map_view);
    mapView.setOnTouchListener(mapTouchListener);

    if (pinView == null)
    {
      pinView = getLayoutInflater().inflate(R.layout.overlay_pin, null);
      mapView.addView(pinView, new MapView.LayoutParams(//
          MapView.LayoutParams.WRAP_CONTENT,//
          MapView.LayoutParams.WRAP_CONTENT,//
          null, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
      pinView.setVisibility(View.GONE);
      pinButton = (Button) pinView.findViewById(R.id.map_pin_btn);
      pinButton.setOnClickListener(buttonClickListener);
    }

    GeoPoint center = mapView.getMapCenter();

    if (popupView == null)
    {
      popupView = getLayoutInflater().inflate(R.layout.overlay_popup, null);
      mapView.addView(popupView, new MapView.LayoutParams(//
          MapView.LayoutParams.WRAP_CONTENT,//
          MapView.LayoutParams.WRAP_CONTENT,//
          center, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
      popupView.setVisibility(View.INVISIBLE);
      bubbleText = (TextView) popupView.findViewById(R.id.map_bubbleText);
      Button google_btn = (Button) popupView.findViewById(R.id.go_google_map);
      google_btn.setVisibility(View.GONE);
    }

    // Scales pinOffset with screen height against an 800 px base, e.g. 25 at 800 px and 15 at 480
    // px.
    final float scale = GlobalState.screenHeight / 800f;
    pinOffset = (int) (pinOffset * scale);

    cancelButton = (Button) findViewById(R.id.cancel_button);

    sendButton = (Button) findViewById(R.id.send_button);
    // Stays disabled and greyed until placePopup places the bubble for a point.
    sendButton.setEnabled(false);
    sendButton.setTextColor(getResources().getColor(R.color.login_btn_text));

    currentPositionView = findViewById(R.id.position_dangqian);
    lastTimeView = findViewById(R.id.position_last_time);
    googleMapView = findViewById(R.id.go_google_map);

    cancelButton.setOnClickListener(buttonClickListener);
    sendButton.setOnClickListener(buttonClickListener);
    currentPositionView.setOnClickListener(buttonClickListener);
    lastTimeView.setOnClickListener(buttonClickListener);
    googleMapView.setOnClickListener(buttonClickListener);
    messageControlLayout = findViewById(R.id.message_control_layout);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      if (bundle.containsKey("postion"))
      {// 接收到的位置
        hasReceivedPosition = true;
        autoLocate = false;
        String position = bundle.getString("postion");
        String postions[] = position.split(",");
        // With fewer than two parts the received coordinates stay 0, and moveToPoint later ignores
        // a (0, 0) point.
        if (postions != null && postions.length >= 2)
        {
          receiveLatitude = Double.parseDouble(postions[0]);
          receiveLongitude = Double.parseDouble(postions[1]);
        }
        else
        {
          Logger.log(TAG, "sendPositionMsg error, the param of postion is error.");
        }

        Logger.log(TAG, "receiveLatitude=" + receiveLatitude);
        Logger.log(TAG, "receiveLongitude=" + receiveLongitude);

        int msgStatus = bundle.getInt("msgStatus");

        LinearLayout layout = (LinearLayout) findViewById(R.id.message_control_layout);
        layout.setVisibility(View.GONE);

        TextView currentTextView = (TextView) findViewById(R.id.position_txt_dangqian);
        TextView lastTextView = (TextView) findViewById(R.id.position_txt_last);
        currentTextView.setText(R.string.my_position);
        // msgStatus 1 labels the point as sent, any other value as received.
        if (msgStatus == 1)
        {// 发送的位置
          lastTextView.setText(R.string.sended_position);
        }
        else
        {// 接收到的位置
          lastTextView.setText(R.string.receive_position);
        }

      }
    }

    mapView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), //
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int l = 0;
    int t = 0;
    int w = mapView.getMeasuredWidth();
    int h = mapView.getMeasuredHeight();
    mapView.layout(l, t, l + w, t + h);

    initHandler.sendEmptyMessage(MSG_INIT_MAP);
  }

  /**
   * Records a coverage status when the map cannot cover its center, cancels centering and the
   * address thread, and stops location updates; it relies on initMap having created
   * locationProvider.
   */
  @Override
  protected void onDestroy()
  {
    if (GlobalState.mapCoverageCheck //
        && !mapView.canCoverCenter())
    {
      GlobalState.mapCoverageStatus = 1;
    }
    if (null != mainHandler)
    {
      resetCenterState();
    }
    if (null != addressThread && addressThread.isAlive())
    {
      addressThread.interrupt();
    }
    locationProvider.stopLocationUpdates();
    GlobalState.concurrentCache.remove(this);
    super.onDestroy();
  }

  /**
   * Pause and stop both report STATUS_PAUSED to the service and to the shared cache keyed by this
   * activity; resume reports STATUS_RESUMED.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    CommonUtil.startSolnoraService(this, STATUS_PAUSED);
    GlobalState.concurrentCache.put(this, STATUS_PAUSED);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    CommonUtil.startSolnoraService(this, STATUS_RESUMED);
    GlobalState.concurrentCache.put(this, STATUS_RESUMED);
  }

  /**
   * Opens search with no initial query and returns true to consume the request.
   */
  @Override
  public boolean onSearchRequested()
  {
    startSearch(null, false, null, false);
    return true;
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    CommonUtil.startSolnoraService(this, STATUS_PAUSED);
    GlobalState.concurrentCache.put(this, STATUS_PAUSED);
  }
}
