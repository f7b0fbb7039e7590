/*
 * Lets the user pick a position on a map and prepares an address string and a cropped map image
 * for it. onCreate inflates the pin and popup views into the MapView, wires every button to one
 * click listener and ends by sending MSG_INIT_MAP to initHandler; initMap reads a saved position
 * and starts MapLocationManager with that handler. Each fix then goes through onLocationUpdated,
 * which derives a raw point for the satellite layer and an offset point for the standard map,
 * scales the accuracy to pixels and moves the marker. locatePointFromPin turns the pin's screen
 * position into locatedPoint, and lookupAddress reverse-geocodes it and posts MSG_ADDRESS_READY to
 * mainHandler. The static methods take the activity as a parameter and work on its package-visible
 * fields, which the handler, listener and runnable objects built in the field initializers share.
 */
package com.huawei.hotalk.ui.chat.position;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.chat.position.pin.PinItemOverlay;
import com.huawei.hotalk.ui.chat.position.pin.PinOverlay;
import com.huawei.hotalk.util.CommonUtil;
import com.sydedex.mapapi.Geocoder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Map screen that keeps two coordinate systems: raw coordinates on the satellite layer and
 * coordinates shifted by latOffset and lngOffset on the standard map; every layer switch converts
 * the pin, the marker and the map centre by adding or subtracting those offsets.
 */
public class SolnoraMapActivity extends MapActivity {

	private final String logTag = "SolnoraMapActivity";

	/**
	 * When true, each fix goes through updateCurrentLocation and may move locatedPoint; when
	 * false, only displayGeoPoint follows the fix.
	 */
	public boolean autoLocate = true;
	// Map settings
	boolean useAutoNavi = false;
	/**
	 * Added to the popup's y offset; onCreate scales it by screenHeight / 800, so on a
	 * 1280-pixel-high screen 25 becomes 40.
	 */
	public int pinOffsetY = 25;
	// horizontal gap between the address popup and the map edge
	int popupMarginX = 0;
	/**
	 * Added to raw degrees to get standard-map coordinates and subtracted to go back; at
	 * micro-degree scale they are roughly -2500 and 4500.
	 */
	double latOffset = -0.0025, lngOffset = 0.0045;
	/**
	 * Accuracy radius of a fix in pixels, computed in onLocationUpdated only while displayGeoPoint
	 * is still null.
	 */
	public float accuracyScale = 0.0F;
	/**
	 * Radius in metres used by the haversine distance in onLocationUpdated.
	 */
	double earthRadius = 6.378137E06;
	/**
	 * Key handed to the mapapi Geocoder; empty until initMap loads it from resources.
	 */
	String autoNaviKey = "";

	/**
	 * Its on-screen position is what locatePointFromPin projects onto the map, and
	 * updatePinPosition uses its height to lift the popup.
	 */
	public Button pinButton = null;
	private Button cancelButton = null;
	Button sendButton = null;
	Button satelliteButton = null;
	/**
	 * Option views for the current position, the last position and the external map; all share
	 * clickListener.
	 */
	private View currentPositionView = null, lastTimeView = null,
			googleMapView = null;

	/**
	 * Set by initMap; centring, zooming and overlay construction all use it, so they need initMap
	 * to have run.
	 */
	MapController mapController;

	// Map label
	TextView bubbleText = null;
	/**
	 * Address bubble anchored to a GeoPoint inside the MapView; starts INVISIBLE and is shown by
	 * updatePinPosition only when anchored on locatedPoint.
	 */
	public View popupView;

	// Overlay
	List overlays;

	// UI elements
	MapView mapView;
	/**
	 * Bottom control bar; locatePointFromPin subtracts its height to find how far the map view
	 * starts below the screen top.
	 */
	View controlLayout = null;

	// Location data
	Location currentLocation;
	/**
	 * initialPoint starts as the saved point and is replaced by a live fix in showInitialPosition;
	 * satellitePoint is the unshifted position of the latest fix.
	 */
	GeoPoint initialPoint, satellitePoint;
	/**
	 * Point the user has chosen; set from the pin, from the first fix or by layer switches, and
	 * read by lookupAddress and saveMapSnapshot.
	 */
	public GeoPoint locatedPoint;
	/**
	 * Zoom used by centring calls; showInitialPosition drops it to 5 for the default overview and
	 * the next fix raises it to 16.
	 */
	int zoomLevel = 15;
	/**
	 * Latest fix in degrees, already shifted by the offsets when the standard map is showing.
	 */
	double lastKnownLat = 0.0, lastKnownLng = 0.0;
	/**
	 * Position read from preferences; 0.0 in either coordinate means no saved point.
	 */
	double savedLat = 0.0, savedLng = 0.0;

	/**
	 * Where the position marker overlay is drawn; compared with locatedPoint to tell whether the
	 * pin still sits on the user's own position.
	 */
	public GeoPoint displayGeoPoint;
	/**
	 * Latest fix shifted by the offsets, i.e. its standard-map position.
	 */
	GeoPoint offsetPoint;
	/**
	 * Stays null when no position was saved.
	 */
	public GeoPoint savedPoint;
	/**
	 * Marker drawable passed to PinItemOverlay; onCreate loads it before any overlay can be built.
	 */
	Drawable overlayIcon;
	/**
	 * Built once by ensureOverlays; each time the marker moves its first item is removed before
	 * the new one is added.
	 */
	public PinItemOverlay pinOverlay;
	OverlayItem pinItem = null;
	/**
	 * Built in initMap around initHandler and stopped in onDestroy.
	 */
	MapLocationManager locationHelper;

	/**
	 * MSG_MAP_CENTERED is sent after centring in centerOnPoint, animateToLocation and
	 * updateCurrentLocation; MSG_ADDRESS_READY carries the address string in obj.
	 */
	private int MSG_MAP_CENTERED = 10001;
	private int MSG_ADDRESS_READY = 10002;

	private int MSG_PIN_MOVED = 10006;
	private int MSG_LOCATION_SHOWN = 10007;

	private int MSG_INIT_MAP = 10008;
	private int MSG_PIN_UPDATE = 10009;
	private int MSG_POPUP_REFRESH = 10010;

	/**
	 * These share the values 10006 and 10007 with MSG_PIN_MOVED and MSG_LOCATION_SHOWN, so either
	 * name matches the same message.
	 */
	private final int MSG_PIN_MOVED_ALT = 10006;
	private final int MSG_LOCATION_SHOWN_ALT = 10007;

	/**
	 * resetCenterCheck removes MSG_CHECK_CENTER and MSG_CHECK_CENTER_DELAYED; checkMapCentered
	 * posts the delayed one with locatedPoint once the centre matches.
	 */
	private int MSG_CHECK_CENTER = 11009;
	private int MSG_CHECK_CENTER_DELAYED = 11010;
	private int MSG_CENTER_SATELLITE = 11011;
	private final int MSG_CENTER_STANDARD = 11012;

	private final int locationTimeoutMs = 120000;

	// GPS status flags
	boolean defaultAreaShown = false;
	int status = 0;
	int statusMax = 6;

	/**
	 * locateThread runs MapUpdateRunnable and centerThread runs PositionRequestRunnable; each is
	 * interrupted before its replacement starts.
	 */
	Thread locateThread = null, centerThread = null;

	/**
	 * Same strings as those passed to the service and stored in concurrentCache: "1" from onPause
	 * and onStop, "0" from onResume.
	 */
	private final String stateHidden = "1";
	private final String stateVisible = "0";

	/**
	 * Cropped map image from saveMapSnapshot; reset to null by resetCenterCheck and whenever no
	 * image can be built.
	 */
	Bitmap snapshot = null;
	/**
	 * Set from locatedPoint even when the file already exists and no new bitmap is made.
	 */
	String snapshotPath = null;
	/**
	 * Delay in milliseconds before MSG_CHECK_CENTER_DELAYED is delivered.
	 */
	private final int animDelay = 100;
	/**
	 * Read by checkMapCentered, which forces setCenter once it exceeds 15; set to 150 on an
	 * exception there and back to 0 by resetCenterCheck.
	 */
	int checkCount = 0;
	private final int maxCheckCount = 150;
	private final int maxAddressRetries = 5;
	private final int initialZoom = 15;

	/**
	 * Latched by checkMapCentered on the first match so the delayed message is posted once per
	 * check cycle; cleared by resetCenterCheck.
	 */
	private boolean centered = false;
	public boolean isActive = true;

	/**
	 * Set in onCreate and handed to MapLocationManager by initMap, so initMap must run after
	 * onCreate.
	 */
	Context appContext = null;
	/**
	 * Lets showToast show one toast at a time; cleared on each toast and set again by enableToast.
	 */
	boolean canShowToast = true;

	/**
	 * Passed to MapLocationManager and the target of MSG_INIT_MAP from onCreate.
	 */
	Handler initHandler = new MapActivityHandler(this);

	private final View.OnTouchListener mapTouchListener = new MapTouchListener(
			this);

	/**
	 * One listener shared by the pin and every button and option view wired in onCreate.
	 */
	private final View.OnClickListener clickListener = new MapButtonClickListener(
			this);

	/**
	 * Receives address results and centring and centre-check messages, and is handed to both
	 * overlays built by ensureOverlays.
	 */
	Handler mainHandler = new MapMessageHandler(this);

	/**
	 * Posted 100 ms later by restartCenterCheck; resetCenterCheck and the failure path of
	 * checkMapCentered remove it.
	 */
	Runnable centerCheckTask = new LocationPollRunnable(this);

	/**
	 * Holds pinButton; added to the MapView in onCreate, hidden at first, and tied to a map
	 * coordinate through its LayoutParams.point.
	 */
	View pinView;

	/* Convert the pin button's screen position into the located point */
	static void locatePointFromPin(SolnoraMapActivity activity) {
		// Height above the map view that is not part of it, depending on orientation
		int offsetY = ((WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getOrientation() == 0
				? GlobalState.screenHeight - activity.mapView.getHeight()
						- activity.controlLayout.getHeight()
				: GlobalState.screenWidth - activity.mapView.getHeight()
						- activity.controlLayout.getHeight();
		// Screen coordinates of the pin are made relative to the map view by subtracting offsetY,
		// the height not taken by the map or the control bar; the x is the pin's middle and the y
		// its bottom edge.
		int[] pinPosition = new int[2];
		activity.pinButton.getLocationOnScreen(pinPosition);
		// Example: portrait, screen 800 high, map 700 and bar 60 give offsetY 40; a 50 px pin at
		// screen y 300 projects from map y 300 - 40 + 50 = 310.
		activity.locatedPoint = activity.mapView.getProjection().fromPixels(
				pinPosition[0] + activity.pinButton.getWidth() / 2,
				pinPosition[1] - offsetY + activity.pinButton.getHeight());
	}

	/**
	 * Clears pending checks and the centred state first, so the newly posted poll does not run
	 * alongside an older one.
	 */
	static void restartCenterCheck(SolnoraMapActivity activity) {
		activity.resetCenterCheck();
		activity.mainHandler.postDelayed(activity.centerCheckTask, 100L);
	}

	/* Look up the address of the located point, retrying while none is found */
	static void lookupAddress(SolnoraMapActivity activity) {
		// The empty string stands for no result, so the first pass always queries.
		String address = "";
		int attempts = 0;
		// The loop condition reduces to address still empty and attempts at most 5, so it queries
		// up to six times and stops at the first non-empty answer; each pass tries the mapapi
		// geocoder first when useAutoNavi is set and falls back to the platform Geocoder only when
		// that gave nothing.
		do {
			attempts++;
			if (activity.useAutoNavi) {
				address = activity.reverseGeocodeAutoNavi(
						activity.locatedPoint.getLatitudeE6(),
						activity.locatedPoint.getLongitudeE6());
				Logger.log(activity.logTag, "getAutoNaviLocationAddress = "
						+ address);
			}
			if ("".equals(address)) {
				address = activity.getAddressText(activity.locatedPoint);
			}
		} while ((!"".equals(address) || attempts <= 5) && "".equals(address));
		// An empty address here means attempts reached 6, so this passes only when an address was
		// found; nothing is sent on failure.
		if (!"".equals(address) || attempts < 5) {
			Message message = new Message();
			message.what = activity.MSG_ADDRESS_READY;
			message.obj = address;
			activity.mainHandler.sendMessage(message);
		}
	}

	static void enableToast(SolnoraMapActivity activity) {
		activity.canShowToast = true;
	}

	/* Set up the map controller, the saved position and the location helper */
	static void initMap(SolnoraMapActivity activity) {
		// Needs mapView, appContext and initHandler from onCreate; an exception is logged and
		// leaves later fields such as locationHelper unset.
		try {
			activity.mapController = activity.mapView.getController();
			activity.autoNaviKey = activity.getString(R.string.autonavi_key);
			// Mode 0 is MODE_PRIVATE; coordinates are stored as floats, so they carry float
			// precision only.
			SharedPreferences preferences = activity.getSharedPreferences(
					"solnora_location", 0);
			activity.savedLat = preferences.getFloat("latitude", 0.0F);
			activity.savedLng = preferences.getFloat("longitude", 0.0F);
			// Both coordinates must be non-zero; a saved point with either at exactly 0.0 counts
			// as absent.
			if (0.0 != activity.savedLat && 0.0 != activity.savedLng) {
				// Truncates degrees to micro-degrees, e.g. 12.5 becomes 12500000.
				activity.savedPoint = new GeoPoint(
						(int) (activity.savedLat * 1E6),
						(int) (activity.savedLng * 1E6));
			}
			// Null when nothing was saved, which makes showInitialPosition fall back to the
			// default overview unless a fix has arrived.
			activity.initialPoint = activity.savedPoint;
			activity.locationHelper = new MapLocationManager(
					activity.appContext, activity.initHandler);
			activity.locationHelper.startLocationUpdates();
			// The toast appears only if locating is already in progress right after the updates
			// start.
			if (activity.locationHelper.isLocating()) {
				activity.showToast(activity.getResources().getString(
						R.string.geting_location));
			}
		} catch (Exception e) {
			Logger.log(activity.logTag, e.toString());
		}
	}

	static void animateToLocation(SolnoraMapActivity activity, double lat,
			double lng) {
		// Converts degrees to micro-degrees, centres and zooms, then tells mainHandler the map is
		// centred.
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		activity.mapController.animateTo(point);
		activity.mapController.setZoom(activity.zoomLevel);
		activity.mainHandler.sendEmptyMessage(activity.MSG_MAP_CENTERED);
	}

	static void showMessage(SolnoraMapActivity activity, String msg) {
		activity.showToast(msg);
	}

	/* Show toast to user */
	void showToast(String msg) {
		// Drops the message while a previous toast is on its cooldown or no global context exists.
		if (!canShowToast || GlobalState.context == null)
			return;

		canShowToast = false;

		// Schedules MapRefreshTimerTask 3000 ms later; until canShowToast is set again, further
		// messages are dropped rather than queued.
		GlobalState.timer.schedule(new MapRefreshTimerTask(this), 3000L);
		Toast.makeText(GlobalState.context, msg, Toast.LENGTH_LONG).show();
	}

	/* Center on the best known position, or on a default overview */
	static void showInitialPosition(SolnoraMapActivity activity) {
		// A live fix overrides the saved point: raw coordinates on the satellite layer, offset
		// ones on the standard map.
		if (activity.currentLocation != null) {
			activity.pinButton
					.setBackgroundResource(R.drawable.falling_blue_pin);
			Logger.log(activity.logTag, "null != currentLocation");
			if (activity.mapView.isSatellite()) {
				activity.initialPoint = new GeoPoint(
						(int) (activity.currentLocation.getLatitude() * 1E6),
						(int) (activity.currentLocation.getLongitude() * 1E6));
			} else {
				activity.initialPoint = new GeoPoint(
						(int) ((activity.currentLocation.getLatitude() + activity.latOffset) * 1E6),
						(int) ((activity.currentLocation.getLongitude() + activity.lngOffset) * 1E6));
			}
		}
		// With neither fix nor saved point, shows a fixed overview at zoom 5 and sets
		// defaultAreaShown so the first real fix zooms to 16; this path sends no MSG_MAP_CENTERED.
		if (activity.initialPoint == null) {
			activity.defaultAreaShown = true;
			activity.ensureOverlays();
			activity.zoomLevel = 5;
			GeoPoint point = new GeoPoint(34221437, 108886098);
			activity.mapController.animateTo(point);
			activity.mapController.setZoom(activity.zoomLevel);
		} else {
			// centerOnPoint also builds the overlays and sends MSG_MAP_CENTERED.
			activity.defaultAreaShown = false;
			activity.centerOnPoint(activity.initialPoint);
		}
	}

	/* Handle a new location fix */
	static void onLocationUpdated(SolnoraMapActivity activity) {
		// Expects currentLocation to hold the new fix already; the steps after the first try block
		// read it outside any catch.
		try {
			// interrupt only asks the old thread to stop; it is not joined before the new one
			// starts.
			if (activity.centerThread != null
					&& activity.centerThread.isAlive()) {
				activity.centerThread.interrupt();
			}
			activity.centerThread = new Thread(new PositionRequestRunnable(
					activity));
			activity.centerThread.start();
		} catch (Exception e) {
			Logger.log(activity.logTag, e.toString());
		}
		if (activity.defaultAreaShown) {
			activity.defaultAreaShown = false;
			activity.zoomLevel = 16;
		}
		// Both forms of the fix are kept so a later layer switch can use the matching one without
		// waiting for another fix.
		activity.satellitePoint = new GeoPoint(
				(int) (activity.currentLocation.getLatitude() * 1E6),
				(int) (activity.currentLocation.getLongitude() * 1E6));
		activity.offsetPoint = new GeoPoint(
				(int) ((activity.currentLocation.getLatitude() + activity.latOffset) * 1E6),
				(int) ((activity.currentLocation.getLongitude() + activity.lngOffset) * 1E6));
		// lastKnownLat and lastKnownLng follow whichever coordinate system the visible layer uses.
		if (activity.mapView.isSatellite()) {
			activity.lastKnownLat = activity.currentLocation.getLatitude();
			activity.lastKnownLng = activity.currentLocation.getLongitude();
		} else {
			activity.lastKnownLat = activity.currentLocation.getLatitude()
					+ activity.latOffset;
			activity.lastKnownLng = activity.currentLocation.getLongitude()
					+ activity.lngOffset;
		}
		try {
			// Only computed before the first marker exists, so later zoom changes leave
			// accuracyScale as it was.
			if (activity.displayGeoPoint == null) {
				// Haversine distance of the visible longitude span along the
				// equator, used to scale the accuracy to pixels
				double startLng = activity.lastKnownLng;
				// Both latitudes are 0, so latTerm is 0 and cosProduct is 1 and this is the
				// equatorial length of the visible longitude span; 0.01 degrees gives 2 × 6378137
				// × 0.0000873 ≈ 1113 m.
				double endLng = activity.lastKnownLng
						+ activity.mapView.getLongitudeSpan() / 1E6;
				double startLat = toRadians(0.0);
				double endLat = toRadians(0.0);
				double lngDelta = toRadians(startLng) - toRadians(endLng);
				double latTerm = Math.pow(Math.sin((startLat - endLat) / 2.0),
						2.0);
				double cosProduct = Math.cos(startLat) * Math.cos(endLat);
				double spanMeters = Math.asin(Math.sqrt(Math.pow(
						Math.sin(lngDelta / 2.0), 2.0)
						* cosProduct + latTerm))
						* 2.0 * activity.earthRadius;
				// Pixels per metre times accuracy in metres: a 480 px map over 1113 m with 50 m
				// accuracy gives about 21.6 px.
				activity.accuracyScale = (float) (activity.mapView.getWidth() / spanMeters)
						* activity.currentLocation.getAccuracy();
				Logger.log(activity.logTag, "currentLocation.getAccuracy()="
						+ activity.currentLocation.getAccuracy());
			}
		} catch (Exception e) {
			Logger.log(activity.logTag, e.toString());
		}
		// Only the marker follows the fix here; locatedPoint, the pin and the popup stay where
		// they were.
		if (!activity.autoLocate) {
			activity.displayGeoPoint = new GeoPoint(
					(int) (activity.lastKnownLat * 1E6),
					(int) (activity.lastKnownLng * 1E6));
		} else {
			activity.updateCurrentLocation();
		}
	}

	/* Switch from satellite to the standard map, which uses offset coordinates */
	static void switchToStandardMap(SolnoraMapActivity activity) {
		// Pin handling runs only once a point has been located.
		if (activity.locatedPoint != null) {
			MapView.LayoutParams layoutParams = (MapView.LayoutParams) activity.pinView
					.getLayoutParams();
			// A pin on the user's own position snaps to offsetPoint from the fix; a moved pin is
			// shifted by the same offsets.
			if (activity.displayGeoPoint != null
					&& activity.locatedPoint.getLatitudeE6() == activity.displayGeoPoint
							.getLatitudeE6()
					&& activity.locatedPoint.getLongitudeE6() == activity.displayGeoPoint
							.getLongitudeE6()) {
				layoutParams.point = activity.offsetPoint;
				activity.locatedPoint = activity.offsetPoint;
			} else {
				activity.locatedPoint = new GeoPoint(
						activity.locatedPoint.getLatitudeE6()
								+ (int) (activity.latOffset * 1E6),
						activity.locatedPoint.getLongitudeE6()
								+ (int) (activity.lngOffset * 1E6));
				layoutParams.point = activity.locatedPoint;
			}
			// Moves the pin view, then re-anchors the popup through updatePinPosition.
			activity.mapView.updateViewLayout(activity.pinView, layoutParams);
			activity.updatePinPosition(activity.locatedPoint);
		}
		// The map centre is shifted the same way, so the visible area follows the coordinate
		// change.
		GeoPoint mapCenter = activity.mapView.getMapCenter();
		GeoPoint point = new GeoPoint(mapCenter.getLatitudeE6()
				+ (int) (activity.latOffset * 1E6), mapCenter.getLongitudeE6()
				+ (int) (activity.lngOffset * 1E6));
		activity.mapController.animateTo(point);
		activity.satelliteButton.setText(R.string.satellite_style);
		activity.mapView.setSatellite(false);
		// ensureOverlays adds the PinOverlay dot first and this class appends pinOverlay after it,
		// so removing the last entry when there are two or more drops the earlier pinOverlay and
		// keeps the dot.
		if (activity.displayGeoPoint != null && activity.ensureOverlays()) {
			activity.displayGeoPoint = activity.offsetPoint;
			activity.pinItem = new OverlayItem(activity.offsetPoint, "", "");
			if (activity.pinOverlay.size() > 0) {
				activity.pinOverlay.removeFirstItem();
			}
			activity.pinOverlay.addItem(activity.pinItem);
			if (1 < activity.overlays.size()) {
				activity.overlays.remove(activity.overlays.size() - 1);
			}
			activity.overlays.add(activity.pinOverlay);
			activity.mapView.invalidate();
		}
	}

	/* Switch from the standard map to satellite, which uses raw coordinates */
	static void switchToSatelliteMap(SolnoraMapActivity activity) {
		// Mirror of switchToStandardMap: offsets are subtracted and satellitePoint takes the place
		// of offsetPoint.
		if (activity.locatedPoint != null) {
			MapView.LayoutParams layoutParams = (MapView.LayoutParams) activity.pinView
					.getLayoutParams();
			if (activity.displayGeoPoint != null
					&& activity.locatedPoint.getLatitudeE6() == activity.displayGeoPoint
							.getLatitudeE6()
					&& activity.locatedPoint.getLongitudeE6() == activity.displayGeoPoint
							.getLongitudeE6()) {
				layoutParams.point = activity.satellitePoint;
				activity.locatedPoint = activity.satellitePoint;
			} else {
				activity.locatedPoint = new GeoPoint(
						activity.locatedPoint.getLatitudeE6()
								- (int) (activity.latOffset * 1E6),
						activity.locatedPoint.getLongitudeE6()
								- (int) (activity.lngOffset * 1E6));
				layoutParams.point = activity.locatedPoint;
			}
			activity.mapView.updateViewLayout(activity.pinView, layoutParams);
			activity.updatePinPosition(activity.locatedPoint);
		}
		GeoPoint mapCenter = activity.mapView.getMapCenter();
		GeoPoint point = new GeoPoint(mapCenter.getLatitudeE6()
				- (int) (activity.latOffset * 1E6), mapCenter.getLongitudeE6()
				- (int) (activity.lngOffset * 1E6));
		activity.mapController.animateTo(point);
		activity.satelliteButton.setText(R.string.not_satellite_style);
		activity.mapView.setSatellite(true);
		// The guard is satellitePoint, so the marker is redrawn whenever any fix has arrived.
		if (activity.satellitePoint != null && activity.ensureOverlays()) {
			activity.displayGeoPoint = activity.satellitePoint;
			activity.pinItem = new OverlayItem(activity.satellitePoint, "", "");
			if (activity.pinOverlay.size() > 0) {
				activity.pinOverlay.removeFirstItem();
			}
			activity.pinOverlay.addItem(activity.pinItem);
			if (1 < activity.overlays.size()) {
				activity.overlays.remove(activity.overlays.size() - 1);
			}
			activity.overlays.add(activity.pinOverlay);
			activity.mapView.invalidate();
		}
	}

	/* Clear the bubble and start a new address lookup thread */
	static void startAddressLookup(SolnoraMapActivity activity) {
		// Touches bubbleText, so it must run on the UI thread; the bubble is emptied and hidden so
		// stale text is not shown while MapUpdateRunnable starts on a new thread.
		try {
			if (activity.locateThread != null
					&& activity.locateThread.isAlive()) {
				activity.locateThread.interrupt();
			}
			activity.bubbleText.setText("");
			activity.bubbleText.setVisibility(View.GONE);
			activity.locateThread = new Thread(new MapUpdateRunnable(
					activity));
			activity.locateThread.start();
		} catch (Exception e) {
			Logger.log(activity.logTag, e.toString());
		}
	}

	/**
	 * True when canCoverCenter() holds and the centre lies within 11 micro-degrees of the point on
	 * both axes: a difference of 10 passes, 12 fails; errors are logged and count as not centred.
	 */
	final boolean isPointCentered(GeoPoint mapPoint) {
		try {
			if (mapView != null && mapView.canCoverCenter()) {
				GeoPoint mapCenter = mapView.getMapCenter();
				int latDiff = mapCenter.getLatitudeE6() - mapPoint.getLatitudeE6();
				int lngDiff = mapCenter.getLongitudeE6() - mapPoint.getLongitudeE6();
				if (latDiff < 12 && latDiff > -12 && lngDiff < 12
						&& lngDiff > -12) {
					return true;
				}
			}
		} catch (Exception e) {
			Logger.log(this.logTag, e.toString());
		}
		return false;
	}

	/* Ensure overlays are initialized */
	final boolean ensureOverlays() {
		// Builds both overlays on first use and adds only the PinOverlay dot to the map list;
		// callers append pinOverlay themselves. A true result means pinOverlay and overlays can be
		// used.
		try {
			if (mapView == null)
				return false;

			if (pinOverlay == null) {
				pinOverlay = new PinItemOverlay(overlayIcon, this,
						mapView, mapController, pinView, mainHandler);
				overlays = mapView.getOverlays();

				PinOverlay whiteDot = new PinOverlay(this,
						mapView, mainHandler, mapController, pinView);
				overlays.add(whiteDot);
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses the same 11 micro-degree window as isPointCentered; on the first match it posts
	 * MSG_CHECK_CENTER_DELAYED with locatedPoint after animDelay, and before a match with
	 * checkCount above 15 it jumps to the point with setCenter. Returns true only once centred and
	 * the centre can be covered.
	 */
	final boolean checkMapCentered(GeoPoint expectedCenter) {
		try {
			if (centered == false) {
				GeoPoint actualCenter = mapView.getMapCenter();
				int latDiff = actualCenter.getLatitudeE6()
						- expectedCenter.getLatitudeE6();
				int lngDiff = actualCenter.getLongitudeE6()
						- expectedCenter.getLongitudeE6();
				if (latDiff < 12 && latDiff > -12 && lngDiff < 12
						&& lngDiff > -12) {
					centered = true;
					Message msg = new Message();
					msg.what = MSG_CHECK_CENTER_DELAYED;
					msg.obj = locatedPoint;
					mainHandler.sendMessageDelayed(msg, animDelay);
				} else if (checkCount > 15) {
					mapController.setCenter(expectedCenter);
				}
			}

			if (centered == true && mapView.canCoverCenter()) {
				return true;
			}

		} catch (Exception e) {
			// An exception ends polling: checkCount goes to 150 and the pending poll is removed.
			checkCount = 150;
			mainHandler.removeCallbacks(centerCheckTask);
			Logger.log(logTag, e.toString());
		}
		return false;
	}

	/**
	 * Needs locatedPoint to be non-null; the popup sits pin height minus pinOffsetY above the
	 * point, so a 60 px pin with pinOffsetY 25 gives y = -35.
	 */
	final void updatePinPosition(GeoPoint targetGeoPoint) {
		int[] pinPosition = new int[2];
		pinButton.getLocationOnScreen(pinPosition);

		MapView.LayoutParams layoutParams = (MapView.LayoutParams) popupView
				.getLayoutParams();
		layoutParams.x = 0;
		layoutParams.y = -this.pinButton.getHeight() + pinOffsetY;
		layoutParams.point = targetGeoPoint;
		mapView.updateViewLayout(this.popupView, layoutParams);

		if ((targetGeoPoint.getLatitudeE6() == locatedPoint.getLatitudeE6())
				&& (targetGeoPoint.getLongitudeE6() == locatedPoint
						.getLongitudeE6())) {
			setPopupVisibility(View.VISIBLE);
		}

		sendButton.setEnabled(true);
		// -1 is the ARGB value 0xFFFFFFFF, opaque white, replacing the colour set in onCreate.
		sendButton.setTextColor(-1);
	}

	/* Save map snapshot */
	public final void saveMapSnapshot() {
		// The file name joins latitude and longitude text each cut to 9 characters, e.g. 12.345678
		// and -123.456789 give 12.345678-123.4567.jpg; if that file exists no bitmap is built and
		// snapshot stays null.
		try {
			if (mapView == null || !mapView.canCoverCenter()
					|| locatedPoint == null) {
				snapshot = null;
				return;
			}

			Logger.log(this.logTag, "******has map in center="
					+ mapView.canCoverCenter());

			snapshot = null;
			String latStr = locatedPoint.getLatitudeE6() / 1.0E6 + "";
			String lngStr = locatedPoint.getLongitudeE6() / 1.0E6 + "";
			String fileName = "";

			if (latStr.length() > 9) {
				fileName = fileName + latStr.substring(0, 9);
			} else {
				fileName = fileName + latStr;
			}

			if (lngStr.length() > 9) {
				fileName = fileName + lngStr.substring(0, 9);
			} else {
				fileName = fileName + lngStr;
			}

			CommonUtil.createDirectory(AppConstants.mapDir);
			this.snapshotPath = (AppConstants.mapDir + "/" + fileName + ".jpg");

			Logger.log(this.logTag, "**fileName=" + this.snapshotPath);
			File f = new File(this.snapshotPath);
			if (!f.exists()) {
				mapView.setDrawingCacheEnabled(true);
				mapView.buildDrawingCache();
				Bitmap mapImg = mapView.getDrawingCache();
				if (mapImg != null) {
					// Crops a 280 × 165 region centred on the map, e.g. x 100 and y 267 for a 480
					// × 700 map; a smaller map makes the offsets negative, and the resulting
					// exception leaves snapshot null.
					this.snapshot = Bitmap.createBitmap(mapImg,
							(mapView.getWidth() - 280) / 2,
							(mapView.getHeight() - 165) / 2, 280, 165);

					mapImg.recycle();
				}
				mapView.setDrawingCacheEnabled(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.snapshot = null;
		}

	}

	/* Reset auto-center detection */
	final void resetCenterCheck() {
		// Returns centre detection to its start and removes every pending poll and check message,
		// so an old check cannot fire during a new centring.
		snapshot = null;
		checkCount = 0;
		centered = false;
		mainHandler.removeCallbacks(centerCheckTask);
		mainHandler.removeMessages(MSG_CHECK_CENTER);
		mainHandler.removeMessages(MSG_CHECK_CENTER_DELAYED);
	}

	/* Set popup visibility */
	public final void setPopupVisibility(int visibility) {
		popupView.setVisibility(visibility);
	}

	/* Set current location */
	final synchronized void updateCurrentLocation() {
		// Three cases: no located point yet, so both points take the fix and the map centres on
		// it; the pin moved away from the marker, so only the marker follows; or the pin still
		// sits on the marker or none exists, so both move, the popup hides and MSG_MAP_CENTERED is
		// sent.
		try {
			if (locatedPoint == null) {
				Logger.log(logTag, "null == locPoint");
				this.locatedPoint = new GeoPoint(
						(int) (lastKnownLat * 1E6),
						(int) (lastKnownLng * 1E6));
				this.displayGeoPoint = new GeoPoint(
						(int) (lastKnownLat * 1E6),
						(int) (lastKnownLng * 1E6));
				centerOnPoint(locatedPoint);
			} else if (displayGeoPoint != null
					&& ((locatedPoint.getLatitudeE6() != displayGeoPoint
							.getLatitudeE6())
					|| (locatedPoint.getLongitudeE6() != displayGeoPoint
							.getLongitudeE6()))) {
				Logger.log(logTag, "locPoint != gpsPoint");
				this.displayGeoPoint = new GeoPoint(
						(int) (lastKnownLat * 1E6),
						(int) (lastKnownLng * 1E6));
				GeoPoint targetPt = this.displayGeoPoint;
				if (ensureOverlays()) {
					pinItem = new OverlayItem(targetPt, "", "");
					if (pinOverlay.size() > 0) {
						pinOverlay.removeFirstItem();
					}
					if (1 < overlays.size()) {
						overlays.remove(overlays.size() - 1);
					}
					pinOverlay.addItem(pinItem);
					overlays.add(pinOverlay);
					mapView.invalidate();
				}
			} else {
				this.locatedPoint = new GeoPoint(
						(int) (lastKnownLat * 1E6),
						(int) (lastKnownLng * 1E6));
				Logger.log(logTag, "locPoint = gpsPoint");
				this.displayGeoPoint = new GeoPoint(
						(int) (lastKnownLat * 1E6),
						(int) (lastKnownLng * 1E6));
				setPopupVisibility(View.GONE);
				mainHandler.sendEmptyMessage(MSG_MAP_CENTERED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* No route is shown on this map */
	protected boolean isRouteDisplayed() {
		return false;

	}

	/* Center on geographic point */
	private void centerOnPoint(GeoPoint mapPoint) {
		// Returns quietly if overlays cannot be built; a null point shows the location_null toast,
		// while a point at exactly 0,0 is skipped without one.
		if (!ensureOverlays()) {
			return;
		}

		if (mapPoint != null) {
			if (mapPoint.getLatitudeE6() != 0
					|| mapPoint.getLongitudeE6() != 0) {
				mapController.animateTo(mapPoint);
				mapController.setZoom(zoomLevel);
				mainHandler.sendEmptyMessage(MSG_MAP_CENTERED);
			}
			return;
		}
		showToast(getResources().getString(R.string.location_null));
	}

	/* Reverse geocode with the AutoNavi geocoder */
	final String reverseGeocodeAutoNavi(int latE6, int lngE6) {
		// Requests up to three results but uses only the first, joining locality, sub-locality and
		// feature name with no separator; any failure returns the empty string, which
		// lookupAddress treats as no answer.
		String result = "";
		try {
			double lat = (double) latE6 / 1000000;
			double lng = (double) lngE6 / 1000000;
			Geocoder geocoder = new Geocoder(getBaseContext(),
					autoNaviKey);
			List list = geocoder.getFromLocation(lat, lng, 3);
			if (list != null && list.size() != 0) {
				StringBuffer address = new StringBuffer();
				Address addr = (Address) list.get(0);
				if (addr.getLocality() != null) {
					address.append(addr.getLocality());
				}
				if (addr.getSubLocality() != null) {
					address.append(addr.getSubLocality());
				}
				if (addr.getFeatureName() != null) {
					address.append(addr.getFeatureName());
				}
				result = address.toString();
			}
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
		}
		return result;
	}

	/* Get address text from coordinates */
	final String getAddressText(GeoPoint mapPoint) {
		String addressStr = "";
		try {
			StringBuffer addressBuilder = new StringBuffer();
			android.location.Geocoder geocoder = new android.location.Geocoder(
					getBaseContext(), Locale.getDefault());

			List<Address> addressList = geocoder.getFromLocation(
					mapPoint.getLatitudeE6() / 1E6,
					mapPoint.getLongitudeE6() / 1E6, 1);

			if (addressList != null && addressList.size() > 0) {
				Address addr = addressList.get(0);

				if (addr.getMaxAddressLineIndex() >= 2) {
					for (int i = 1; i <= 2; i++) {
						addressBuilder.append(addr.getAddressLine(i));
					}
					addressStr = addressBuilder.toString();
				} else {
					addressStr = addr.getAddressLine(1);
					if (addressStr == null) {
						addressStr = "";
					}
				}

				// Remove province name from address
				if (null != addr.getAdminArea()) {
					int provinceNameLen = addr.getAdminArea().length();
					int addressTotalLen = addressStr.length();
					if (addressTotalLen > provinceNameLen
							&& addressStr.startsWith(addr.getAdminArea())) {
						addressStr = addressStr.substring(provinceNameLen,
								addressTotalLen);
					}
				}
			}
		} catch (IOException e) {
			addressStr = "";
			e.printStackTrace();
		}
		return addressStr;
	}

	/**
	 * Degrees to radians, e.g. 180 gives π.
	 */
	private static double toRadians(double degrees) {
		return degrees * Math.PI / 180.0d;
	}
	

	/**
	 * Builds the map first, then the pin and popup child views that need it, then buttons and
	 * listeners, then measures and lays out the map at its unconstrained size and sends
	 * MSG_INIT_MAP.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GlobalState.isInBackground = false;
		super.onCreate(savedInstanceState);

		// Full screen map, no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to come before setContentView, which is why the title bar is
		// removed first.
		setContentView(R.layout.chat_map_view);

		appContext = getApplicationContext();

		String action = getIntent().getAction();
		// finish() does not return early, so the rest of onCreate still runs for another action.
		if (!"android.intent.action.GET_POSITION_VIEW".equals(action)) {
			finish();
		}


		overlayIcon = getResources().getDrawable(R.drawable.map_guangyun);

		// Initialize controls
		mapView = (MapView) findViewById(R.id.map_view);

		mapView.setClickable(true);

		mapView.setOnTouchListener(mapTouchListener);

		// Map display mode
		try {
			mapView.setSatellite(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The pin is added with a null point, so it has no map position until a layer switch or
		// other code sets LayoutParams.point.
		if (this.pinView == null) {
			this.pinView = getLayoutInflater().inflate(
					R.layout.overlay_pin, null);
			mapView.addView(this.pinView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.BOTTOM_CENTER));
			this.pinView.setVisibility(View.GONE);
			pinButton = (Button) this.pinView.findViewById(R.id.map_pin_btn);
			pinButton.setOnClickListener(this.clickListener);
		}

		GeoPoint mapCenter = mapView.getMapCenter();

		// The popup starts anchored at the current map centre and invisible.
		if (this.popupView == null) {
			this.popupView = getLayoutInflater().inflate(
					R.layout.overlay_popup, null);
			mapView.addView(this.popupView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, mapCenter,
					MapView.LayoutParams.BOTTOM_CENTER));

			this.popupView.setVisibility(View.INVISIBLE);
			this.bubbleText = ((TextView) this.popupView
					.findViewById(R.id.map_bubbleText));
		}

		// Field initialisers run for each new instance, so the scaling starts from 25 every time
		// and does not compound.
		pinOffsetY = (int) (pinOffsetY * (GlobalState.screenHeight / 800F));

		cancelButton = (Button) findViewById(R.id.cancel_button);
		sendButton = (Button) findViewById(R.id.send_button);
		// Stays disabled until updatePinPosition enables it.
		sendButton.setEnabled(false);
		sendButton.setTextColor(getResources().getColor(R.color.login_btn_text));

		satelliteButton = (Button) findViewById(R.id.setSatellite_button);

		currentPositionView = findViewById(R.id.position_dangqian);
		lastTimeView = findViewById(R.id.position_last_time);
		googleMapView = findViewById(R.id.go_google_map);

		// Register listeners
		cancelButton.setOnClickListener(clickListener);
		sendButton.setOnClickListener(clickListener);
		satelliteButton.setOnClickListener(clickListener);
		currentPositionView.setOnClickListener(clickListener);
		lastTimeView.setOnClickListener(clickListener);
		googleMapView.setOnClickListener(clickListener);
		controlLayout = findViewById(R.id.message_control_layout);

		// Hide satellite button
		satelliteButton.setVisibility(View.GONE);

		// Check autoNavi availability
		this.useAutoNavi = CommonUtil.isSydedexAvailable();

		mapView.measure(View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		mapView.layout(0, 0, mapView.getMeasuredWidth(),
				mapView.getMeasuredHeight());

		initHandler.sendEmptyMessage(MSG_INIT_MAP);
	}

	/**
	 * Sets mapLoadState to 2 when a load check was requested and the centre never drew, then stops
	 * polling, the lookup thread and location updates and drops this activity from
	 * concurrentCache.
	 */
	@Override
	protected void onDestroy() {
		if (GlobalState.checkMapLoad && !mapView.canCoverCenter()) {
			GlobalState.mapLoadState = 2;
		}
		if (mainHandler != null) {
			resetCenterCheck();
		}
		if (locateThread != null && locateThread.isAlive()) {
			locateThread.interrupt();
		}

		locationHelper.stopLocationUpdates();

		GlobalState.concurrentCache.remove(this);

		super.onDestroy();
	}

	/**
	 * Reports "1" to the service and to concurrentCache, keyed by this activity, while
	 * isInBackground stays false.
	 */
	@Override
	public void onPause() {
		super.onPause();
		GlobalState.isInBackground = false;
		CommonUtil.startSolnoraService(this, "1");
		GlobalState.concurrentCache.put(this, "1");
	}

	@Override
	public void onResume() {
		super.onResume();
		GlobalState.isInBackground = false;
		CommonUtil.startSolnoraService(this, "0");
		GlobalState.concurrentCache.put(this, "0");
	}

	/**
	 * Opens the search UI with no initial query, no app data and not as a global search; true
	 * marks the request handled.
	 */
	public boolean onSearchRequested() {
		startSearch(null, false, null, false);
		return true;
	}

	@Override
	protected void onStart() {
		GlobalState.isInBackground = false;
		super.onStart();
	}

	/**
	 * Only onStop sets isInBackground to true; onStart, onResume and onPause clear it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		CommonUtil.startSolnoraService(this, "1");
		GlobalState.concurrentCache.put(this, "1");
		GlobalState.isInBackground = true;
	}

}
