/*
 * Presenter that owns the HERE map fragment, the map and the positioning manager, and draws
 * routes, markers, safety spots and a traced track on them. stopNavigation gathers permissions; a
 * fully granted result reaching handlePermissionResult with waitingForPermissions set leads to
 * initMap. The engine callback there assigns map, starts positioning, then calls notifyViewLoaded.
 * Almost all map work is queued through whenViewLoaded listeners so it does not touch map before
 * that point. setPosition, showTrack and showOverview share routePolyline, routeLine and
 * lastCoordinate, which together hold the line traced from reported positions.
 */
package com.evtevan.navigation.ian.presenter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.guidance.SafetySpotNotification;
import com.here.android.mpa.guidance.SafetySpotNotificationInfo;
import com.here.android.mpa.mapping.AndroidXMapFragment;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapPolyline;
import com.here.android.mpa.mapping.MapProxyObject;
import com.here.android.mpa.mapping.MapTrafficLayer;
import com.here.android.mpa.mapping.OnMapRenderListener;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.mapping.TrafficEventObject;
import com.evtevan.navigation.R;
import com.evtevan.navigation.application.EvteVanApplication;
import com.evtevan.navigation.ian.NavigationActivity;
import com.evtevan.navigation.ian.controllers.navigation.DestinationNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;
import com.evtevan.navigation.ian.dialog.TrafficEventSheetInjected;
import com.evtevan.navigation.ian.dialog.ViewFinderTrafficEventDialog;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.track.LocationProvider;
import com.evtevan.navigation.ian.track.NavigationController;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.settings.MapTheme;
import com.evtevan.navigation.util.StartupHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class NavigationMapController extends NavigationPresenter {

	public AndroidXMapFragment mapFragment;
	public Map map;

	private PositioningManager positioningManager;
	/**
	 * Set once the navigation arrow icon has been put on the position indicator, so the bitmap is
	 * decoded and set only once.
	 */
	private boolean positionIconShown = false;
	/**
	 * Set by stopPositioning with pause; while true, startPositioning does nothing unless forced.
	 * No shown code clears it.
	 */
	private boolean positioningPaused = false;
	/**
	 * Held in a field because the positioning manager is given only a WeakReference to it; without
	 * this strong reference the listener could be collected before it ever fires.
	 */
	private PositioningManager.OnPositionChangedListener positionIndicatorListener;

	private static final String[] REQUIRED_PERMISSIONS = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Set by stopNavigation and cleared by pauseNavigation; a permission result leads to initMap
	 * only while it is set.
	 */
	private boolean waitingForPermissions = false;

	/**
	 * Markers currently on the map for safety spots; updateSafetySpots removes and rebuilds all of
	 * them on every call.
	 */
	private List<MapMarker> safetySpotMarkers = new ArrayList<>();
	private List<MapMarker> routeMarkers = new ArrayList<>();

	public NavigationMapController(NavigationActivity activity) {
		super(activity);
	}

	/**
	 * Only the most recent marker from showMarker; removeRouteMarker removes just this one.
	 */
	private MapMarker routeMarker;

	private MapGesture.OnGestureListener gestureListener = new MapGesture.OnGestureListener() {
		@Override
		public void onPanStart() {

		}

		@Override
		public void onPanEnd() {

		}

		@Override
		public void onMultiFingerManipulationStart() {

		}

		@Override
		public void onMultiFingerManipulationEnd() {

		}

		@Override
		public boolean onMapObjectsSelected(List<ViewObject> list) {
			boolean result = false;
			for (ViewObject viewObj: list) {
				if (viewObj.getBaseType() == ViewObject.Type.PROXY_OBJECT) {
					MapProxyObject proxyObject = (MapProxyObject) viewObj;
					if (proxyObject.getType() == MapProxyObject.Type.TRAFFIC_EVENT) {
						TrafficEventObject trafficEventObj = (TrafficEventObject)proxyObject;
						if (activity.navigationController.getState() != NavigationController.ControllerState.STOPPED) {
							activity.onTrafficEventClicked(trafficEventObj);
						} else {
							TrafficEvent event = trafficEventObj.getTrafficEvent();
							TrafficEventSheetInjected sheet = new TrafficEventSheetInjected();
							sheet.setTrafficEvent(event);

							// The traveled route is optional; the sheet is shown without a route
							// when none exists.
							if (activity.routeManager.getTraveledRoute() != null) {
								sheet.setRoute(activity.routeManager.getTraveledRoute().getRoute());
							}
							sheet.show(activity.getSupportFragmentManager(), sheet.getTag());
						}
						result = true;
					}
				} else if (viewObj instanceof MapMarker) {
					MapMarker marker = (MapMarker) viewObj;
					// markers without title and description are not selectable
					if ((marker.getTitle() == null || marker.getTitle().equals("")) && (marker.getDescription() == null || marker.getDescription().equals(""))) {
						continue;
					}
					if (activity.navigationController.getState() != NavigationController.ControllerState.STOPPED) {
						activity.showMarkerInfo(marker);
					} else {
						ViewFinderTrafficEventDialog viewFinderTrafficEventDialog = new ViewFinderTrafficEventDialog();
						viewFinderTrafficEventDialog.setMarker(marker);
						viewFinderTrafficEventDialog.show(activity.getSupportFragmentManager(), viewFinderTrafficEventDialog.getTag());
					}
					result = true;
				}
			}
			return result;
		}

		@Override
		public boolean onTapEvent(PointF pointF) {
			// The remaining gesture callbacks return false, so they leave these gestures
			// unconsumed.
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(PointF pointF) {
			return false;
		}

		@Override
		public void onPinchLocked() {

		}

		@Override
		public boolean onPinchZoomEvent(float scaleFactor, PointF pointF) {
			return false;
		}

		@Override
		public void onRotateLocked() {

		}

		@Override
		public boolean onRotateEvent(float rotateAngle) {
			return false;
		}

		@Override
		public boolean onTiltEvent(float angle) {
			return false;
		}

		@Override
		public boolean onLongPressEvent(PointF pointF) {
			return false;
		}

		@Override
		public void onLongPressRelease() {

		}

		@Override
		public boolean onTwoFingerTapEvent(PointF pointF) {
			return false;
		}
	};

	// Creates the map fragment and initialises the HERE map engine
	private void initMap() {
		new StartupHelper().init(activity);

		// The fragment is added to the mapHolder container before the engine init starts, and map
		// stays null until the callback below succeeds.
		mapFragment = new AndroidXMapFragment();
		activity.getSupportFragmentManager().beginTransaction()
				.add(R.id.mapHolder, mapFragment).commit();

		// Initialise the maps engine
		mapFragment.init(((EvteVanApplication) activity.getApplicationContext()).getHereContext(),
				new OnEngineInitListener() {
					@Override
					public void onEngineInitializationCompleted(Error error) {
						if (error == Error.NONE) {
							// Retrieve a reference of the map from the map mapFragment
							map = mapFragment.getMap();
							// Starts with a world view at zoom 3, centred on 0,0, until a route or
							// position moves the camera.
							map.setCenter(
									new GeoCoordinate(0.0, 0.0), Map.Animation.NONE);
							map.setZoomLevel(3.0f, Map.Animation.NONE);
							map.setMapDisplayLanguage(Locale.getDefault());
							map.setCartoMarkersVisible(true);
							map.setTrafficInfoVisible(false);

							// adjust the transform center whenever the map size changes while navigating
							mapFragment.addOnMapRenderListener(new OnMapRenderListener() {
								@Override
								public void onPreDraw() {
								}

								@Override
								public void onRenderBufferCreated() {
								}

								@Override
								public void onPostDraw(boolean invalidated, long renderTime) {
								}

								@Override
								public void onSizeChanged(int width, int height) {
									if (activity.navigationController.getState() != NavigationController.ControllerState.STOPPED) {
										adjustMapCenter(true);
									}
								}

								@Override
								public void onGraphicsDetached() {
								}
							});

							// The map is assigned before notifyViewLoaded, so queued listeners
							// that dereference map run only after it exists.
							startPositioning(false);
							updatePositionIndicator(false);
							notifyViewLoaded();
						}
					}
				});

		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				// Hides the loading view once the map is ready.
				activity.mapLoader.setVisibility(View.GONE);
			}
		});
	}

	private GeoCoordinate lastCoordinate = null;
	private GeoPolyline routePolyline = null;
	private MapPolyline routeLine = null;

	private void updateTrafficListeners() {
		// Applies the traffic preference once the map exists. When traffic is on it filters events
		// to HIGH severity and registers the gesture listener that opens traffic events.
		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				// Traffic events handling
				map.setTrafficInfoVisible(activity.settingsPreferences.getMapTrafficEventObjects().get());
				if (activity.settingsPreferences.getMapTrafficEventObjects().get()) {
					MapTrafficLayer layer = map.getMapTrafficLayer();
					if (layer != null) {
						layer.setDisplayFilter(TrafficEvent.Severity.HIGH);
					}

					if (mapFragment.getMapGesture() != null) {
						try {
							// The listener is removed before it is added, so repeated refreshMap
							// calls do not register it twice; a failed removal is recorded in
							// Crashlytics rather than stopping the re-registration.
							mapFragment.getMapGesture().removeOnGestureListener(
									gestureListener);
						} catch (Exception e) {
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						mapFragment.getMapGesture().addOnGestureListener(gestureListener,
								1, true);
					} else {
						// If the gesture object is not there yet, registration is retried inside
						// another whenViewLoaded listener.
						whenViewLoaded(new ViewLoadedListener() {
							@Override
							public void onViewLoaded() {
								if (mapFragment.getMapGesture() != null) {
									try {
										mapFragment.getMapGesture().removeOnGestureListener(
												gestureListener);
									} catch (Exception e) {
										FirebaseCrashlytics.getInstance().recordException(e);
									}
									mapFragment.getMapGesture().addOnGestureListener(gestureListener,
											1, false);
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * An empty list draws nothing. A single point yields no polyline, so the camera step centres
	 * on that point instead of fitting bounds. Drawing is posted to the UI thread as a
	 * RouteDrawTask.
	 */
	private void drawRoute(final List<GeoCoordinate> points, final Boolean requestLayout) {
		if (points.size() == 0) {
			return;
		}
		final GeoPolyline polyline = points.size() > 1 ? new GeoPolyline(points) : null;

		activity.runOnUiThread(new RouteDrawTask(this, points, polyline, requestLayout));
	}

	private void showPermissionDeniedDialog() {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.permission_location_navigating_required)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// when permissions denied,
								// finish the activity.
								activity.finish();
							}
						}).setCancelable(false).show();
	}

	/**
	 * Walks the results from last to first, and the first entry not granted shows the denial
	 * dialog and stops. Empty arrays, from an interrupted request, are treated as denied too.
	 * requestCode is not checked.
	 */
	public void handlePermissionResult(int requestCode,
									   String[] permissions,
									   int[] grantResults) {
		// first check permissions has been granted
		// (permission array will be empty if the request was interrupted)
		if (permissions.length > 0 && grantResults.length > 0) {
			for (int index = permissions.length - 1; index >= 0; --index) {
				if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
					// exit as we required these permissions
					showPermissionDeniedDialog();
					return;
				}
			}
			// all required permissions granted
			if (waitingForPermissions) {
				initMap();
			}

		} else {
			showPermissionDeniedDialog();
		}
	}

	// ========================= Map-related functions ==============================================

	public void applyDayNightScheme(final boolean navigating) {
		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				// day/night
				boolean isNight;
				// The theme preference is stored as a MapTheme ordinal. Only the AUTO-style
				// default case asks nightModeChecker, using getLastLocation.
				switch (MapTheme.values()[activity.settingsPreferences.getMapTheme().get()]) {
					case ALWAYS_DAY: isNight = false; break;
					case ALWAYS_NIGHT: isNight = true; break;
					default: isNight = activity.nightModeChecker.isNight(getLastLocation()); break;
				}
				applyMapScheme(navigating, isNight);
			}
		});
	}

	/**
	 * Picks one of the HERE scheme names. Outside navigation isNight is ignored and a day scheme
	 * is always used. Example: navigating, DRIVE, traffic objects on, traffic not hidden in
	 * navigation, night, gives carnav.traffic.night. Any mode other than DRIVE gets a pedestrian
	 * scheme.
	 */
	public void applyMapScheme(final boolean navigating, final boolean isNight) {
		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				if (activity.navigationMethod != null && navigating) { // car/pedestrian
					if (activity.navigationMethod.getMode() == Route.Mode.DRIVE) {
						if (activity.settingsPreferences.getMapTrafficEventObjects().get()
								&& !activity.settingsPreferences.getHideTrafficInNavigation().get()) { // traffic
							if (isNight) {
								map.setMapScheme("carnav.traffic.night");
							} else {
								map.setMapScheme("carnav.traffic.day");
							}
						} else { // without traffic
							if (isNight) {
								map.setMapScheme("carnav.night");
							} else {
								map.setMapScheme("carnav.day");
							}
						}
					} else {
						if (isNight) {
							map.setMapScheme("pedestrian.night");
						} else {
							map.setMapScheme("pedestrian.day");
						}
					}
				} else { // normal
					if (activity.settingsPreferences.getMapTrafficEventObjects().get()) {
						map.setMapScheme("normal.traffic.day");
					} else {
						map.setMapScheme("normal.day");
					}
				}
			}
		});
	}

	public void showRouteMarkers(List<MapMarker> markers, boolean silentUpdate) {
		// The field is replaced by the caller's list, and getRouteMarkers returns that same list.
		// The map receives a copy.
		this.routeMarkers = markers;
		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				map.addMapObjects(new ArrayList(routeMarkers));
			}
		});

		// On a silent update the navigation method redraws its map view through the fragment's
		// activity, which is only possible while the fragment is attached.
		if (silentUpdate && this.mapFragment.getActivity() != null && ((NavigationActivity) this.mapFragment.getActivity()).navigationMethod != null) {
			((NavigationActivity) this.mapFragment.getActivity()).navigationMethod.setupMapView(this);
		}
	}

	public void refreshMap() {
		applyDayNightScheme(activity.navigationController.getState() != NavigationController.ControllerState.STOPPED);
		updateTrafficListeners();
	}

	public void adjustMapCenter(final boolean navigating) {
		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				// Each dimension is divided by 20 before scaling, so the result snaps down to a
				// multiple of 20 pixels. Example: 1080 by 1920 while navigating gives (540, 1440),
				// putting the transform centre three quarters of the way down. When not navigating
				// it is (540, 960), the middle.
				map.setTransformCenter(new PointF((map.getWidth() / 20) * 10,
						(map.getHeight() / 20) * (navigating ? 15 : 10)));
			}
		});
	}

	public void showMarker(Bitmap base, int pin, double lat, double lng) {
		MapMarker waypointMarker = new MapMarker();
		waypointMarker.setCoordinate(new GeoCoordinate(lat, lng));
		waypointMarker.setVisible(true);
		waypointMarker.setDraggable(false);
		waypointMarker.setZIndex(6);

		Image image = new Image();

		// The icon is a 36dp square. At density 2.0 that is 72px, so a supplied bitmap is anchored
		// at (36, 64), bottom centre less 4dp, and a decoded pin at (36, 36), its centre.
		int size = dpToPx(36);

		if (base != null) {
			waypointMarker.setAnchorPoint(new PointF(size / 2, size - dpToPx(4)));
		} else {
			base = BitmapFactory.decodeResource(activity.getResources(), pin);

			waypointMarker.setAnchorPoint(new PointF(size / 2, size / 2));
		}

		image.setBitmap(Bitmap.createScaledBitmap(base, size, size, false));

		waypointMarker.setIcon(image);

		this.routeMarker = waypointMarker;

		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				map.addMapObject(routeMarker);
			}
		});
	}

	// enables raw position logging; returns true only if it was already enabled and force is set
	public boolean setRawLogging(boolean force) {
		// Traced: manager null returns true. RAW was off: RAW is set and false is returned. RAW
		// was on without force: logging is cleared, RAW is set again, and false is returned. RAW
		// was on with force: RAW is set and true is returned.
		boolean result = true;
		if (positioningManager != null) {
			boolean rawLogging = positioningManager.getLogType().contains(PositioningManager.LogType.RAW);
			if (rawLogging && !force) {
				positioningManager.setLogType(EnumSet.noneOf(PositioningManager.LogType.class));
			}
			positioningManager.setLogType(
					EnumSet.of(PositioningManager.LogType.RAW));
			if (!rawLogging || !force) {
				result = false;
			}
		}
		return result;
	}

	public void startPositioning(boolean force) {
		// The manager is fetched only after MapEngine reports it is initialised, so calls made
		// before the engine is ready return early.
		if (positioningManager == null && MapEngine.isInitialized()) {
			positioningManager = PositioningManager.getInstance();
		}
		if (positioningManager == null || positioningManager.isActive()) {
			return;
		}
		// A pause set by stopPositioning(..., true) blocks every non-forced start, including those
		// from recenter and initMap.
		if (!force && positioningPaused) {
			return;
		}
		positioningManager.start(PositioningManager.LocationMethod.GPS_NETWORK);
	}

	public void clearRawLogging() {
		if (this.positioningManager != null) {
			this.positioningManager.setLogType(EnumSet.noneOf(PositioningManager.LogType.class));
		}
	}

	public void stopPositioning(boolean force, boolean pause) {
		// Without force the manager is stopped whenever it exists; with force it is stopped only
		// while it is active.
		if (positioningManager != null
				&& (!force || positioningManager.isActive())) {
			positioningManager.stop();
		}
		if (pause) {
			positioningPaused = true;
		}
	}

	public void updatePositionIndicator(final boolean navigating) {
		// Without fine location permission the indicator is hidden and nothing else changes.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (mapFragment.getPositionIndicator() != null) {
				mapFragment.getPositionIndicator().setVisible(false);
			}
			return;
		}

		if (mapFragment.getPositionIndicator() != null) {
			mapFragment.getPositionIndicator().setVisible(true);

			// During navigation the indicator gets the 65 by 45 dp navigation icon at z-index 7,
			// once. Outside navigation only the z-index drops to 3, and the icon is not put back.
			if (navigating && !positionIconShown) {
				Image image = new Image();
				image.setBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_map_position_navigation), dpToPx(65), dpToPx(45), false));
				mapFragment.getPositionIndicator().setMarker(image);
				mapFragment.getPositionIndicator().setZIndex(7);
				positionIconShown = true;
			} else if (!navigating) {
				// default
				mapFragment.getPositionIndicator().setZIndex(3);
			}
		} else {
			// If the fragment has no indicator yet, the call is retried on the first position
			// update, and that listener then removes itself.
			positionIndicatorListener = new PositioningManager.OnPositionChangedListener() {
				@Override
				public void onPositionUpdated(PositioningManager.LocationMethod locationMethod, GeoPosition geoPosition, boolean isMapMatched) {
					updatePositionIndicator(navigating);
					positioningManager.removeListener(this);
				}

				@Override
				public void onPositionFixChanged(PositioningManager.LocationMethod locationMethod, PositioningManager.LocationStatus locationStatus) {
				}
			};
			positioningManager.addListener(new WeakReference<>(positionIndicatorListener));
		}
	}

	public void updateSafetySpots(final SafetySpotNotification spotNotification) {
		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				// Every earlier spot marker is removed first, so passing null, or calling while
				// stopped or with the setting off, clears all spots.
				for (MapMarker safetyMarker : safetySpotMarkers) {
					map.removeMapObject(safetyMarker);
				}
				safetySpotMarkers.clear();

				if (activity.settingsPreferences.getNavigationSafetySpots().get() && activity.navigationController.getState() != NavigationController.ControllerState.STOPPED) {
					if (spotNotification != null) {
						for (SafetySpotNotificationInfo spot : spotNotification.getSafetySpotNotificationInfos()) {
							// Only spots with a positive distance are drawn. Each icon is anchored
							// at its bottom centre, 21dp across and 50dp down.
							if (spot.getDistance() > 0) {
								MapMarker waypointMarker = new MapMarker();
								waypointMarker.setCoordinate(spot.getSafetySpot().getCoordinate());
								waypointMarker.setVisible(true);
								waypointMarker.setDraggable(false);
								waypointMarker.setZIndex(6);

								Image image = new Image();
								image.setBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.waypoint_safetyspot), dpToPx(42), dpToPx(50), false));

								waypointMarker.setIcon(image);

								waypointMarker.setAnchorPoint(new PointF(dpToPx(42) / 2, dpToPx(50)));
								safetySpotMarkers.add(waypointMarker);
							}
						}
					}
					for (MapMarker safetyMarker : safetySpotMarkers) {
						map.addMapObject(safetyMarker);
					}
				}
			}
		});
	}

	@Override
	public void setPosition(double lat, double lon) {
		GeoCoordinate coordinate = new GeoCoordinate(lat, lon);

		if (map != null) {
			if (routePolyline != null) {
				map.removeMapObject(routeLine);
				routePolyline.add(new GeoCoordinate(lat, lon));
				routeLine.setGeoPolyline(routePolyline);
				map.addMapObject(routeLine);
			} else if (lastCoordinate != null) {
				List<GeoCoordinate> coords = new ArrayList<>();
				coords.add(lastCoordinate);
				coords.add(coordinate);
				routePolyline = new GeoPolyline(coords);
				routeLine = new MapPolyline(routePolyline).setLineColor(-16644875)
									.setLineWidth(10);
				map.addMapObject(routeLine);
			}
		}
		
		lastCoordinate = coordinate;
	}

	@Override
	public void startNavigation() {
		// Either permission being denied ends the activity with a toast.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			Toast.makeText(activity, R.string.permission_location_navigating_required, Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}

	@Override
	public void setNavigationMethod(NavigationMethod navigationMethod) {
		whenViewLoaded(new ViewLoadedListener() {
			@Override
			public void onViewLoaded() {
				// setupMapView returns the route points to draw. Waypoint routes are drawn as
				// given, without forcing a layout pass.
				final List<RoutePoint> routePoints = navigationMethod.setupMapView(NavigationMapController.this);
				final List<GeoCoordinate> geoPolyLinePoints = new ArrayList<>();
				for (RoutePoint routePoint : routePoints) {
					geoPolyLinePoints.add(new GeoCoordinate(routePoint.getLat(), routePoint.getLon()));
				}

				if (navigationMethod instanceof RouteWaypointsNavigationMethod) {
					drawRoute(geoPolyLinePoints, false);
				} else if (navigationMethod instanceof DestinationNavigationMethod || navigationMethod instanceof FreeRideNavigationMethod) {
					if (activity.permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
						// Destination and free-ride methods draw from the current device location,
						// only when fine location is granted. A destination gives a two-point
						// route whose bounds are fitted. Free ride gives one point, centred at
						// zoom 14. requestLayout is true so the camera step runs even when no
						// layout change is pending.
						activity.locationProvider.requestLocation(new LocationProvider.LocationCallback() {
							@Override
							public void onLocation(Location location) {
								final List<GeoCoordinate> polyline = new ArrayList<GeoCoordinate>() {{
									add(new GeoCoordinate(location.getLatitude(), location.getLongitude()));

									if (navigationMethod instanceof DestinationNavigationMethod) {
										add(new GeoCoordinate(((DestinationNavigationMethod) navigationMethod).getDestination().getLat(),
												((DestinationNavigationMethod) navigationMethod).getDestination().getLon()));
									}
								}};

								drawRoute(polyline, true);
							}
						});
					}

				}
			}
		});
	}

	@Override
	public void stopNavigation() {
		// Enables the map initialisation that handlePermissionResult performs once all permissions
		// are granted.
		waitingForPermissions = true;
		// collect all the required permissions into an array to
		// be able to request for permissions at once instead of one at a time
		List<String> permissions2Request = new ArrayList<>();

		for (String permission : REQUIRED_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity,
					permission) != PackageManager.PERMISSION_GRANTED) {
				permissions2Request.add(permission);
			}
		}

		// check for ungranted permissions
		if (!permissions2Request.isEmpty()) {
			String[] permissions = permissions2Request
					.toArray(new String[permissions2Request.size()]);
			ActivityCompat.requestPermissions(
					activity, permissions, 2);
		} else {
			// otherwise if all permissions granted, initialise straight away
			int[] grantResults = new int[REQUIRED_PERMISSIONS.length];
			Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(2,
					REQUIRED_PERMISSIONS, grantResults);
		}
	}

	@Override
	public void pauseNavigation() {
		// Stops positioning whenever a manager exists and clears queued view-loaded listeners.
		// Clearing waitingForPermissions means a late permission result will not create the map.
		stopPositioning(false, false);
		pendingCallbacks.clear();
		waitingForPermissions = false;
	}

	@Override
	public void resumeNavigation () {
		// Forced, so positioning stops only if it is active; the pause flag is left unchanged.
		stopPositioning(true, false);
	}

	@Override
	public void recenter() {
		startPositioning(false);
	}

	@Override
	public void showOverview() {
		// Drops the traced line and the last point, so the next setPosition starts a fresh trace
		// with no segment drawn.
		if (routePolyline != null) {
			map.removeMapObject(routeLine);
			routePolyline = null;
			routeLine = null;
		}

		lastCoordinate = null;
	}

	@Override
	public void showTrack(List<Trackpoint> track) {
		// Tracks of three or more points replace the traced line in one step and continue from the
		// last point; if map is null nothing changes. Shorter tracks go through setPosition, so
		// two points on an empty trace create one segment.
		if (track.size() >= 3) {
			if (map != null) {
				if (routePolyline != null) {
					map.removeMapObject(routeLine);
				}

				List<GeoCoordinate> coords = new ArrayList<>();

				for (Trackpoint trackPoint : track) {
					coords.add(new GeoCoordinate(trackPoint.getLatitude(), trackPoint.getLongitude()));
				}

				routePolyline = new GeoPolyline(coords);
				routeLine = new MapPolyline(routePolyline).setLineColor(-16644875).setLineWidth(10);
				map.addMapObject(routeLine);

				lastCoordinate = coords.get(coords.size() - 1);
			}
		} else {
			for (Trackpoint trackpoint : track) {
				setPosition(trackpoint.getLatitude(), trackpoint.getLongitude());
			}
		}
	}

	public int dpToPx(int dp) {
		// Rounds the scaled value; at density 2.0, 36dp gives 72px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.activity.getResources().getDisplayMetrics()));
	}

	public RoadElement getRoadElement() {
		if (this.positioningManager != null) {
			return this.positioningManager.getRoadElement();
		} else {
			return null;
		}
	}

	public Location getLastLocation() {
		boolean prepared = false;
		Location location = new Location("");
		// Prefers the current position when its coordinate is valid, then the last known position
		// when that is valid; otherwise it returns null.
		GeoPosition last = positioningManager.getPosition();
		if (last != null) {
			GeoCoordinate coordinate = last.getCoordinate();
			if (coordinate != null && coordinate.isValid()) {
				location.setLatitude(coordinate.getLatitude());
				location.setLongitude(coordinate.getLongitude());
				prepared = true;
			}
		}

		if (!prepared) {
			last = positioningManager.getLastKnownPosition();
			if (last != null && last.isValid()) {
				GeoCoordinate coordinate = last.getCoordinate();
				if (coordinate != null) {
					location.setLatitude(coordinate.getLatitude());
					location.setLongitude(coordinate.getLongitude());
					prepared = true;
				}
			}
		}

		return prepared ? location : null;
	}

	/**
	 * A marker at the best known position, or null while no position is known.
	 */
	public MapMarker getPositionMarker() {
		GeoPosition position = getBestPosition();
		if (position == null || position.getCoordinate() == null) {
			return null;
		}
		// A new marker each call, not added to the map.
		MapMarker marker = new MapMarker();
		marker.setCoordinate(position.getCoordinate());
		return marker;
	}

	public List<MapMarker> getRouteMarkers() {
		return this.routeMarkers;
	}

	public GeoPosition getBestPosition() {
		if (this.positioningManager != null) {
			// The current position counts only if the manager reports a valid position and the
			// position itself is valid; otherwise a valid last known position is used.
			if (this.positioningManager.hasValidPosition() && this.positioningManager.getPosition() != null && this.positioningManager.getPosition().isValid())  {
				return this.positioningManager.getPosition();
			} else if (this.positioningManager.getLastKnownPosition() != null && this.positioningManager.getLastKnownPosition().isValid()) {
				return this.positioningManager.getLastKnownPosition();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public void removeRouteMarker() {
		// The field is not cleared, so a later call queues removal of the same marker again.
		if (this.routeMarker != null) {
			whenViewLoaded(new ViewLoadedListener() {
				@Override
				public void onViewLoaded() {
					map.removeMapObject(NavigationMapController.this.routeMarker);
				}
			});
		}
	}
}
