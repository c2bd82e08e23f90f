/*
 * Connects a HERE map fragment to the route editor: it installs tap listeners and draws waypoint
 * markers, the current route, one temporary focus marker and one info bubble, and it places the
 * camera. All drawing goes through MapLayers, whose observable properties take the old object off
 * the map and put the new one on whenever a property is reassigned, but only once attachMap has
 * set map. setWaypoints rebuilds both the coordinate lookup and the marker layer, and a tap on a
 * marker finds its waypoint by coordinate and opens its bubble through selectWaypoint. Moving a
 * waypoint is driven by mode: commitMove reads MovingMode, writes the map centre into the route
 * and returns to IdleMode.
 */
package com.evtevan.navigation.editor.actions

import android.graphics.BitmapFactory
import android.graphics.PointF
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.here.android.mpa.common.GeoBoundingBox
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.Image
import com.here.android.mpa.common.ViewObject
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapGesture
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapObject
import com.here.android.mpa.mapping.MapOverlay
import com.here.android.mpa.mapping.MapProxyObject
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.mapping.TrafficEvent
import com.here.android.mpa.mapping.TrafficEventObject
import com.here.android.mpa.routing.Route
import com.evtevan.navigation.R
import com.evtevan.navigation.editor.activity.EditorActivity
import com.evtevan.navigation.editor.model.Waypoint
import com.evtevan.navigation.editor.model.toGeo
import com.evtevan.navigation.editor.model.toLatLongString
import com.evtevan.navigation.ian.dialog.TrafficEventSheetInjected
import com.evtevan.navigation.ian.gpx.RoutePoint
import com.evtevan.navigation.objects.Favorite
import com.evtevan.navigation.objects.FavoriteLocal
import com.evtevan.navigation.objects.WaypointColor
import com.evtevan.navigation.search.SearchResult
import com.evtevan.navigation.ui.editorbubble.BubbleActions
import com.evtevan.navigation.ui.editorbubble.BubbleInfo
import com.evtevan.navigation.ui.editorbubble.BubbleViewFactory
import com.evtevan.navigation.ui.editorbubble.TextInputDialog
import com.evtevan.navigation.upload.Job
import com.evtevan.navigation.upload.JobQueue
import com.evtevan.navigation.widget.WaypointIconFactory
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import java.util.EnumSet
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

class EditorMapController(val activity: EditorActivity) : AnkoLogger {
  /**
   * Read from the activity on every access, so it always reflects the activity's current
   * controller.
   */
  val routeController get() = activity.controller

  /**
   * IdleMode is a class, not an object, so each IdleMode() is a distinct instance.
   */
  sealed class MapMode {
    class MovingMode(val waypoint: Waypoint) : MapMode()
    class IdleMode : MapMode()
  }

  /**
   * Set only in attachMap; zoomToFit, commitMove and the other direct map calls throw if they run
   * earlier, while the MapLayers observers check isInitialized instead.
   */
  lateinit var map: Map
  private val mapLayers = MapLayers()
  /**
   * While false, zoomToFit moves the camera; once set, every later zoomToFit call does nothing.
   */
  internal var cameraInitialized = false

  // Waypoints keyed by their coordinate, ordered by latitude then longitude
  private val waypointsByCoordinate = TreeMap<GeoCoordinate, Waypoint>(compareBy<GeoCoordinate>({ it.latitude }, { it.longitude }))

  /**
   * map is assigned before anything else so that the closing zoomToFit call can use it. Layer
   * assignments made before this point only updated the properties; they reach the map on their
   * next reassignment.
   */
  fun attachMap(fragment: AndroidXMapFragment) {
    map = fragment.map!!
    fragment.mapGesture!!.addOnGestureListener(MapTapListener(), 1, true)
    fragment.map!!.setMapDisplayLanguage(Locale.getDefault())
    fragment.map!!.setTrafficInfoVisible(activity.settingsPref.mapTrafficEventObjects.get())
    // The traffic setting is read once here, so the traffic tap listener is added only if it is on
    // when the map is attached.
    if (activity.settingsPref.mapTrafficEventObjects.get()) {
      fragment.map!!.mapTrafficLayer?.setDisplayFilter(TrafficEvent.Severity.HIGH)
      fragment.mapGesture!!.addOnGestureListener(TrafficEventTapListener(), 1, true)
    }
    fragment.map!!.setCartoMarkersVisible(true)
    fragment.positionIndicator!!.setVisible(true)
    zoomToFit(routeController.stateControllerRef.route.waypoints.map { it.toGeo() })
  }

  fun hasInfoBubble(): Boolean {
    return mapLayers.infoBubble != null
  }

  /**
   * A second instance is created in selectWaypoint only to call dpToPx.
   */
  inner class MapLayers {
    /**
     * Each reassignment removes every marker in the old list and adds every marker in the new one.
     */
    internal var waypoints: List<MapObject> by Delegates.observable(listOf()) { _, old, new ->
      if (this@EditorMapController::map.isInitialized) {
        map.removeMapObjects(old)
        map.addMapObjects(new)
      }
    }
    /**
     * The old marker is removed before the new one is added, so at most one focus marker is on the
     * map.
     */
    internal var currentTempFocus: MapMarker? by Delegates.observable(null) { _, old, new ->
      if (old != null && this@EditorMapController::map.isInitialized) {
        map.removeMapObject(old)
      }
      if (new != null && this@EditorMapController::map.isInitialized) {
        map.addMapObject(new)
      }
    }
    internal var currentRouteObject: MapObject? by Delegates.observable(null) { _, old, new ->
      if (old != null && this@EditorMapController::map.isInitialized) {
        map.removeMapObject(old)
      }
      if (new != null && this@EditorMapController::map.isInitialized) {
        map.addMapObject(new)
      }
    }
    internal var infoBubble: MapOverlay? by Delegates.observable(null) { _, old, new ->
      if (old != null && this@EditorMapController::map.isInitialized) {
        map.removeMapOverlay(old)
      }
      if (new != null && this@EditorMapController::map.isInitialized) {
        map.addMapOverlay(new)
      }
    }

    /**
     * Converts using the display density, for example 28 dp at density 2.0 gives 56 px.
     */
    fun dpToPx(dp: Int): Int {
      return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        activity.resources.displayMetrics))
    }

    fun clearInfoBubble() {
      infoBubble = null
    }

    fun clearTempFocus() {
      currentTempFocus = null
    }

    /**
     * Passing null clears the drawn route.
     */
    fun setRoute(route: Route?) {
      currentRouteObject = route?.let { MapRoute(route) }
    }

    private fun centerMap(coord: GeoCoordinate) {
      map.setCenter(coord, Map.Animation.NONE)
    }

    /**
     * The temporary focus goes to this instance, but the bubble is written to the controller's
     * mapLayers; in the calls shown these are the same object. The bubble's anchor is fixed only
     * after measuring: x is half its width and y is its height plus the marker's anchor height, at
     * least 50. For example, a 200 by 120 bubble over a marker anchored at y 70 gets the anchor
     * (100, 190), which lifts it above the marker. The first child is made visible only after
     * that, through a post on the bubble view.
     */
    fun showMarkerWithInfo(geo: GeoCoordinate, marker: MapMarker, info: BubbleInfo, actions: BubbleActions, less: Boolean = false) {
      clearTempFocus()
      currentTempFocus = marker
      clearInfoBubble()
      val bubbleViewFactory = BubbleViewFactory(activity)
      val bubble = bubbleViewFactory.createBubbleView(info, actions, expandOverflowIfNeeded = less)
      val mapOverlay = MapOverlay(bubble, geo)
      bubbleViewFactory.whenMeasured = { width, height ->
        mapOverlay.setAnchorPoint(PointF(width / 2f, height + Math.max(marker.anchorPoint.y, 50f)))
        bubble.post {
          (bubble as ViewGroup).getChildAt(0).visibility = View.VISIBLE
        }
      }
      mapLayers.infoBubble = mapOverlay
      centerMap(geo)
    }

    /**
     * geo and wpts are read as parallel lists, with i indexing wpts for each coordinate, so wpts
     * must be at least as long as geo.
     */
    fun showWaypoints(geo: List<GeoCoordinate>, wpts: List<Waypoint>) {
      // Show waypoints
      var i = 0
      waypoints = geo.map {
        val img: com.here.android.mpa.common.Image? = com.here.android.mpa.common.Image()
        val wpt = wpts[i]
        // Any position above 200 is shown as 1: index 0 gives 1, index 199 gives 200, index 200
        // gives 1.
        val sequenceNum = (i + 1).let { if (it > 200) 1 else it }
        val routeWpt = RoutePoint(wpt.lat, wpt.long, null, wpt.color, sequenceNum, wpt.note, wpt.viaWaypoint == 1)
        routeWpt.name = wpts[i].name
        val icon = WaypointIconFactory().createWaypointBitmap(activity, routeWpt, sequenceNum)!!
        img?.setBitmap(icon)
        val mark = MapMarker(it, img).apply {
          // Anchors the icon at the middle of its 28 dp width and the bottom of its 35 dp height.
          setAnchorPoint(PointF((dpToPx(28) / 2).toFloat(), dpToPx(35).toFloat()))
        }
        i++
        mark
      }
      // The old bubble and focus belong to the previous marker set and are dropped.
      clearInfoBubble()
      clearTempFocus()
    }
  }

  // INTERACTION
  var mode: MapMode = MapMode.IdleMode()
    set(value) {
      field = value
      // The view is told on every assignment, even when the new mode is the same kind as before.
      notifyModeChanged()
    }

  fun selectWaypoint(waypoint: Waypoint, less: Boolean = false) {
    val wpts = routeController.stateControllerRef.route.waypoints
    // indexOf uses equality; for a waypoint not in the route i is -1, giving the label "0. " and
    // sequence number 0.
    val i = wpts.indexOf(waypoint)
    val geo = waypoint.toGeo()
    val info = BubbleInfo(name = (i + 1).toString() + ". " + waypoint.name,
                          coords = geo.toLatLongString(),
                          description = waypoint.note)
    val wptLayers = MapLayers()
    val img: com.here.android.mpa.common.Image? = com.here.android.mpa.common.Image()
    val color = waypoint.color
    val colorName = color.asString
    val sequenceNum = (i + 1).let { if (it > 200) 1 else it }
    // Builds a drawable resource name such as waypoint_icon_red_3 for a waypoint with colour name
    // red at index 2; getIdentifier returns 0 when no resource has that name.
    val wpImg = "waypoint_icon_${colorName}_$sequenceNum"
    val icon = activity.resources.getIdentifier(wpImg, "drawable", activity.packageName)
    val bmp = BitmapFactory.decodeResource(activity.applicationContext.resources, icon)
    img?.setBitmap(bmp)
    val marker = MapMarker(geo, img).apply {
      setAnchorPoint(PointF(((wptLayers.dpToPx(28)) / 2).toFloat(), wptLayers.dpToPx(35).toFloat()))
    }
    // Unlike showWaypoints, the focused marker's icon comes from packaged drawables, not
    // WaypointIconFactory.
    mapLayers.showMarkerWithInfo(geo, marker, info, waypointActions(this, waypoint), less)
  }

  fun clearInfoBubble() {
    mapLayers.clearInfoBubble()
  }
  fun clearTempFocus() {
    mapLayers.clearTempFocus()
  }

  private fun notifyModeChanged() {
    activity.view.onModeChanged(mode)
  }
  /**
   * Precondition: mode must be MovingMode, or the cast throws ClassCastException. The new position
   * is whatever the map centre is at call time, and every waypoint equal to the moving one is
   * replaced.
   */
  fun commitMove() {
    val movingWaypoint = (mode as MapMode.MovingMode).waypoint
    val newWpt = movingWaypoint.copy(lat = map.center.latitude, long = map.center.longitude)
    routeController.stateControllerRef.transformRoute {
      copy(waypoints = waypoints.map {
        if (it == movingWaypoint) newWpt else it
      })
    }
    // Set after the route change, so the view's mode callback runs once the route has been
    // updated.
    this.mode = MapMode.IdleMode()
  }
  fun showRoute(route: Route?) {
    mapLayers.setRoute(route)
  }
  fun setPedestrianFeatures(mode: com.evtevan.navigation.objects.Route.Mode) {
    // Only WALK turns pedestrian features on, and then all of them; any other mode hides them all.
    if (mode == com.evtevan.navigation.objects.Route.Mode.WALK) {
      map.setPedestrianFeaturesVisible(EnumSet.allOf(Map.PedestrianFeature::class.java))
    } else {
      map.setPedestrianFeaturesVisible(EnumSet.noneOf(Map.PedestrianFeature::class.java))
    }
  }

  inner class MapTapListener : MapGesture.OnGestureListener.OnGestureListenerAdapter() {
    override fun onMapObjectsSelected(objects: MutableList<ViewObject>): Boolean {
      debug("Map objects selected: $objects")
      // Only the first selected object is considered.
      val first = objects[0]
      when (first) {
        is MapMarker -> {
          // A tap on the marker already in focus gives false, so the gesture is left unconsumed
          // and the bubble is not rebuilt.
          val isNewFocus = (mapLayers.currentTempFocus == null) or
                           (mapLayers.currentTempFocus?.coordinate != first.coordinate)
          // Markers whose coordinate is not a waypoint, such as favourite or search markers,
          // select nothing but still consume the tap.
          if (isNewFocus) waypointsByCoordinate[first.coordinate]?.let { selectWaypoint(it) }
          return isNewFocus
        }
      }
      return false
    }
  }
  inner class TrafficEventTapListener : MapGesture.OnGestureListener.OnGestureListenerAdapter() {
    override fun onMapObjectsSelected(objects: MutableList<ViewObject>): Boolean {
      // Gets called for any map object selections, we need to filter the traffic events out
      if (objects.size > 0) {
        var handled = false
        // Every traffic event in the selection opens its own sheet; objects of other types are
        // skipped.
        for (viewObject in objects) {
          if (viewObject.baseType == ViewObject.Type.PROXY_OBJECT) {
            val mapObject = viewObject as MapProxyObject
            if (mapObject.type == MapProxyObject.Type.TRAFFIC_EVENT) {
              // We have found a traffic event and we can handle the callback
              handled = true
              val trafficEvent = (mapObject as TrafficEventObject).trafficEvent
              val sheet = TrafficEventSheetInjected()
              sheet.setTrafficEvent(trafficEvent)
              // The sheet is given the route only when one is drawn.
              if (mapLayers.currentRouteObject != null) {
                sheet.setRoute((mapLayers.currentRouteObject as MapRoute).route)
              }
              sheet.show(activity.supportFragmentManager, sheet.tag)
            }
          }
        }
        // true only if at least one traffic event was found.
        return handled
      }
      return false
    }
  }

  fun addFavoriteMarker(favorite: Favorite) {
    val geo = favorite.toGeo()
    val info = BubbleInfo(name = favorite.name,
                          coords = geo.toLatLongString())
    val img: com.here.android.mpa.common.Image? = com.here.android.mpa.common.Image()
    val icon = R.drawable.editor_star
    img?.setImageResource(icon)
    // No anchor point is set, unlike the waypoint markers.
    val marker = MapMarker(geo, img)
    mapLayers.showMarkerWithInfo(geo, marker, info, favoriteActions(activity, favorite))
  }

  fun addSearchResultMarker(result: SearchResult) {
    val geo: GeoCoordinate
    val title: String
    // HERE results take their position from the place link, and the !! throws if it has none;
    // other results are history items with stored latitude and longitude.
    if (result.type == SearchResult.ResultType.HERERESULT) {
      val link = result.placeLink
      title = link.title
      val place = result.placeLink
      geo = place.position!!
    } else {
      val hist = result.historyItem
      title = hist.line1
      geo = GeoCoordinate(hist.latitude, hist.longitude)
    }
    val img: com.here.android.mpa.common.Image? = com.here.android.mpa.common.Image()
    img?.setImageResource(R.drawable.waypoint)
    val marker = MapMarker(geo, img)
    val info = BubbleInfo(name = title, coords = geo.toLatLongString())
    // add appends a blue waypoint to the end of the route and then focuses it, which also replaces
    // this bubble. close clears only the focus marker, while delete clears both the bubble and the
    // marker.
    var actions = BubbleActions(
        add = {
          val newWpt =
              Waypoint(title, geo.latitude, geo.longitude, WaypointColor.BLUE, null, 0)
          routeController.stateControllerRef.transformRoute {
            copy(waypoints = waypoints + newWpt)
          }
          mapLayers.clearTempFocus()
          selectWaypoint(newWpt)
        },
        close = {
          routeController.mapController.clearTempFocus()
        },
        delete = {
          mapLayers.clearInfoBubble()
          mapLayers.clearTempFocus()
        },
        zoom = {
          val map = routeController.mapController.map
          map.setCenter(geo, Map.Animation.NONE)
          map.setZoomLevel(map.maxZoomLevel)
        },
        favorite = {
          val dialogTitle = activity.getString(R.string.ian_editor_action_name_favorite)
          TextInputDialog.showTextInputDialog(activity, dialogTitle, { name ->
            activity.databaseController.db.also { db ->
              val fav = FavoriteLocal().apply {
                // Both timestamps are seconds since the epoch, from separate clock reads.
                dateCreated = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                lastUpdated = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                latitude = geo.latitude
                longitude = geo.longitude
                this.name = name
                status = Favorite.Status.NEW
              }
              Log.i("Editor", "Favorites before DB ${db.allFavorites.size}")
              val id = db.addFavorite(fav)
              Log.i("Editor", "Added favorite with ID $id, favorite ${db.getFavoriteById(id)}")
              Log.i("Editor", "Favorites in DB ${db.allFavorites.size}")
              // The upload job carries the database ID returned by addFavorite.
              JobQueue(activity).addJob(Job(null, "UploadFavorite", id.toString()))
              activity.view.refreshFavorites()
            }
          }, title)
        }
    )
    mapLayers.showMarkerWithInfo(geo, marker, info, actions)
  }

  /**
   * The lookup is cleared first so that taps cannot resolve waypoints that are no longer in the
   * list. When two waypoints share a coordinate, the later one wins.
   */
  fun setWaypoints(waypoints: List<Waypoint>) {
    waypointsByCoordinate.clear()
    val latLng = waypoints.map {
      val geo = it.toGeo()
      waypointsByCoordinate[geo] = it
      geo
    }
    mapLayers.showWaypoints(latLng, waypoints)
  }

  /**
   * A single point is centred at zoom 14, and several points are fitted with their bounding box at
   * the current orientation. With no points the camera uses the last known position at zoom 14, or
   * (0, 0) at zoom 2 when there is none. Every branch sets cameraInitialized, so only the first
   * call moves the camera.
   */
  fun zoomToFit(list: List<GeoCoordinate>) {
    if (!cameraInitialized) {
      val animation = Map.Animation.LINEAR
      if (list.isNotEmpty()) {
        if (list.size == 1) {
          map.setZoomLevel(14.0, animation)
          map.setCenter(GeoCoordinate(list[0].latitude, list[0].longitude), animation)
        } else {
          val gbb = GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(list)!!
          map.zoomTo(gbb, animation, map.getOrientation())
        }
        cameraInitialized = true
      } else {
        var coordinate =
            GeoCoordinate(0.toDouble(), 0.toDouble())
        if (activity.positioningManager?.lastKnownPosition != null) {
          coordinate = activity.positioningManager?.lastKnownPosition?.coordinate!!
          map.setZoomLevel(14.0, Map.Animation.LINEAR)
        } else {
          map.setZoomLevel(2.0, Map.Animation.LINEAR)
        }
        map.setCenter(coordinate, Map.Animation.LINEAR)
        cameraInitialized = true
      }
    }
  }
}
