// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a marker with an icon at a coordinate.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

public class MapMarker extends MapObject {
    private GeoCoordinate coordinate;
    private Image icon;
    private String title;
    private String description;
    private PointF anchorPoint;

    public MapMarker() {
    }

    public MapMarker(GeoCoordinate coordinate, Image icon) {
        this.coordinate = coordinate;
        this.icon = icon;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public MapMarker setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
        return this;
    }

    public Image getIcon() {
        return icon;
    }

    public MapMarker setIcon(Image icon) {
        this.icon = icon;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MapMarker setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public MapMarker setDescription(String description) {
        this.description = description;
        return this;
    }

    /** The set anchor, else the bottom centre of the icon (0, 0 without a bitmap). */
    public PointF getAnchorPoint() {
        if (anchorPoint != null) {
            return new PointF(anchorPoint.x, anchorPoint.y);
        }
        if (icon != null && icon.getBitmap() != null) {
            return new PointF(icon.getBitmap().getWidth() / 2f, icon.getBitmap().getHeight());
        }
        return new PointF(0, 0);
    }

    public MapMarker setAnchorPoint(PointF anchorPoint) {
        this.anchorPoint = anchorPoint == null ? null : new PointF(anchorPoint.x, anchorPoint.y);
        return this;
    }

    /** Nothing is drawn, so a marker cannot be dragged and the switch is not kept. */
    public MapMarker setDraggable(boolean draggable) {
        return this;
    }

    @Override
    public MapMarker setZIndex(int zIndex) {
        super.setZIndex(zIndex);
        return this;
    }

    @Override
    public MapMarker setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }
}
