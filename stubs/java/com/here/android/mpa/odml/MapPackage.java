// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a node of the offline map package
// tree. Leaves are installed or not; a parent is installed when all its leaves are, partly when some.
package com.here.android.mpa.odml;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MapPackage {
    public enum InstallationState { NOT_INSTALLED, PARTIALLY_INSTALLED, INSTALLED }

    public enum SelectableDataGroup { RealisticViews4x3, RealisticViews5x3 }

    private final int id;
    private final String title;
    private final long ownSize;
    private final GeoBoundingBox ownArea;
    private final List<MapPackage> children = new ArrayList<>();
    private final Set<Integer> installed;

    MapPackage(int id, String title, long ownSize, GeoBoundingBox ownArea, Set<Integer> installed) {
        this.id = id;
        this.title = title;
        this.ownSize = ownSize;
        this.ownArea = ownArea;
        this.installed = installed;
    }

    void addChild(MapPackage child) {
        children.add(child);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<MapPackage> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** Kilobytes; a parent's size is the sum of its children. */
    public long getSize() {
        if (children.isEmpty()) {
            return ownSize;
        }
        long total = 0;
        for (MapPackage child : children) {
            total += child.getSize();
        }
        return total;
    }

    public InstallationState getInstallationState() {
        List<MapPackage> leaves = leaves();
        int count = 0;
        for (MapPackage leaf : leaves) {
            if (installed.contains(leaf.id)) {
                count++;
            }
        }
        return count == 0 ? InstallationState.NOT_INSTALLED
                : count == leaves.size() ? InstallationState.INSTALLED : InstallationState.PARTIALLY_INSTALLED;
    }

    /** The area of the package (of all its leaves for a parent). */
    GeoBoundingBox getBoundingBox() {
        if (children.isEmpty()) {
            return ownArea;
        }
        List<GeoCoordinate> corners = new ArrayList<>();
        for (MapPackage child : children) {
            GeoBoundingBox box = child.getBoundingBox();
            if (box != null) {
                corners.add(box.getTopLeft());
                corners.add(box.getBottomRight());
            }
        }
        return GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(corners);
    }

    List<MapPackage> leaves() {
        List<MapPackage> leaves = new ArrayList<>();
        if (children.isEmpty()) {
            leaves.add(this);
        }
        for (MapPackage child : children) {
            leaves.addAll(child.leaves());
        }
        return leaves;
    }

    MapPackage find(int packageId) {
        if (id == packageId) {
            return this;
        }
        for (MapPackage child : children) {
            MapPackage found = child.find(packageId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The deepest package whose area holds the coordinate, or null. */
    MapPackage at(GeoCoordinate c) {
        GeoBoundingBox box = getBoundingBox();
        if (box == null || !box.contains(c)) {
            return null;
        }
        for (MapPackage child : children) {
            MapPackage found = child.at(c);
            if (found != null) {
                return found;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return "MapPackage(" + id + ", " + title + ")";
    }
}
