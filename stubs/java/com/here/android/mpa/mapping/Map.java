// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the map's state (camera, scheme,
// objects and overlays). Nothing is drawn; positions map to view pixels by a Web Mercator
// projection of 256-pixel tiles around the transform centre.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Holds the camera, objects and overlays only as plain fields. Every Animation argument is
 * ignored, so each camera change takes effect at once, unlike the SDK, which animates a LINEAR
 * move.
 */
public class Map {
    public enum Animation { NONE, LINEAR }

    public enum PedestrianFeature { }

    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 20;

    private GeoCoordinate center = new GeoCoordinate(0, 0);
    private double zoomLevel = MIN_ZOOM;
    private float orientation;
    private String mapScheme = "normal.day";
    private final List<MapObject> mapObjects = new ArrayList<>();
    private final List<MapOverlay> overlays = new ArrayList<>();
    private final MapTrafficLayer trafficLayer = new MapTrafficLayer();
    private PointF transformCenter;
    private int width;
    private int height;

    Map() {
    }

    public void setCenter(GeoCoordinate point, Animation animation) {
        if (point != null && point.isValid()) {
            center = new GeoCoordinate(point.getLatitude(), point.getLongitude());
        }
    }

    /** A negative zoom, orientation or tilt keeps the current value. */
    public void setCenter(GeoCoordinate point, Animation animation, double level, float orientation, float tilt) {
        setCenter(point, animation);
        if (level >= 0) {
            setZoomLevel(level);
        }
        if (orientation >= 0) {
            setOrientation(orientation);
        }
        if (tilt >= 0) {
            setTilt(tilt);
        }
    }

    public GeoCoordinate getCenter() {
        return center;
    }

    public void setZoomLevel(double level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
    }

    public void setZoomLevel(double level, Animation animation) {
        setZoomLevel(level);
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public double getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setOrientation(float degrees) {
        orientation = ((degrees % 360) + 360) % 360;
    }

    public float getOrientation() {
        return orientation;
    }

    /** Nothing is drawn, so the tilt is not kept. */
    public void setTilt(float degrees) {
    }

    public Map setMapScheme(String scheme) {
        if (scheme != null && !scheme.isEmpty()) {
            mapScheme = scheme;
        }
        return this;
    }

    public String getMapScheme() {
        return mapScheme;
    }

    /** Nothing is drawn, so the display language and the switches below are not kept. */
    public boolean setMapDisplayLanguage(Locale locale) {
        return locale != null;
    }

    public Map setTrafficInfoVisible(boolean visible) {
        return this;
    }

    public Map setCartoMarkersVisible(boolean visible) {
        return this;
    }

    public void setPedestrianFeaturesVisible(EnumSet<PedestrianFeature> features) {
    }

    public MapTrafficLayer getMapTrafficLayer() {
        return trafficLayer;
    }

    public boolean addMapObject(MapObject object) {
        if (object == null || mapObjects.contains(object)) {
            return false;
        }
        return mapObjects.add(object);
    }

    public boolean addMapObjects(List<MapObject> objects) {
        boolean all = true;
        for (MapObject object : objects) {
            all &= addMapObject(object);
        }
        return all;
    }

    public boolean removeMapObject(MapObject object) {
        return mapObjects.remove(object);
    }

    public boolean removeMapObjects(List<MapObject> objects) {
        boolean all = true;
        for (MapObject object : objects) {
            all &= removeMapObject(object);
        }
        return all;
    }

    List<MapObject> getMapObjects() {
        return new ArrayList<>(mapObjects);
    }

    public boolean addMapOverlay(MapOverlay overlay) {
        if (overlay == null || overlays.contains(overlay)) {
            return false;
        }
        return overlays.add(overlay);
    }

    public boolean removeMapOverlay(MapOverlay overlay) {
        return overlays.remove(overlay);
    }

    public List<MapOverlay> getMapOverlays() {
        return new ArrayList<>(overlays);
    }

    /** The view point the map centre is drawn at; the view's middle until set. */
    public void setTransformCenter(PointF point) {
        transformCenter = point == null ? null : new PointF(point.x, point.y);
    }

    PointF getTransformCenter() {
        return transformCenter != null ? new PointF(transformCenter.x, transformCenter.y) : new PointF(width / 2f, height / 2f);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Centres on the box and picks the largest zoom level at which it fits the view. */
    public void zoomTo(GeoBoundingBox box, Animation animation, float orientation) {
        if (box == null) {
            return;
        }
        if (orientation >= 0) {
            setOrientation(orientation);
        }
        GeoCoordinate tl = box.getTopLeft(), br = box.getBottomRight();
        double x0 = x(tl.getLongitude()), x1 = x(br.getLongitude());
        double y0 = y(tl.getLatitude()), y1 = y(br.getLatitude());
        center = new GeoCoordinate(latitude((y0 + y1) / 2), longitude((x0 + x1) / 2));
        double w = width > 0 ? width : 256, h = height > 0 ? height : 256;
        double spanX = Math.abs(x1 - x0), spanY = Math.abs(y1 - y0);
        double zoom = MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(w / (256 * spanX)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(h / (256 * spanY)));
        }
        setZoomLevel(zoom);
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** View pixel of a coordinate at the current camera. */
    PointF toPixel(GeoCoordinate c) {
        double scale = 256 * Math.pow(2, zoomLevel);
        PointF origin = getTransformCenter();
        return new PointF((float) (origin.x + (x(c.getLongitude()) - x(center.getLongitude())) * scale),
                (float) (origin.y + (y(c.getLatitude()) - y(center.getLatitude())) * scale));
    }

    /** Coordinate under a view pixel at the current camera. */
    GeoCoordinate fromPixel(float px, float py) {
        double scale = 256 * Math.pow(2, zoomLevel);
        PointF origin = getTransformCenter();
        double wx = x(center.getLongitude()) + (px - origin.x) / scale;
        double wy = y(center.getLatitude()) + (py - origin.y) / scale;
        return new GeoCoordinate(latitude(Math.max(0, Math.min(1, wy))), longitude(((wx % 1) + 1) % 1));
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
