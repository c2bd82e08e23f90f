/*
 * Holds a flat summary of a map package or area: id, title, byte size, child count, installation
 * state and a type tag. It is filled either from a MapPackage, read once when it is built, or from
 * an id, title and size. equals and hashCode both use all six fields, so the same area with a
 * different installation state or tag counts as a different entry.
 */
package com.evtevan.navigation.ian.offline;

import com.here.android.mpa.odml.MapPackage;

/**
 * Simple data class representing a map package or area.
 */
public class SimpleMapPackage {
    private int id;
    private String title;
    private long size;
    private int childSize;
    private MapPackage.InstallationState installationState;
    private PackageType type;

    private SimpleMapPackage() {

    }

    /**
     * Leaves childSize at 0 and installationState null and tags the entry as a plain map package.
     */
    public SimpleMapPackage(int id, String title, long size) {
        this.id = id;
        this.title = title;
        this.size = size;
        type = PackageType.MAPPACKAGE;
    }

    public SimpleMapPackage(MapPackage mp) {
        // Defaults the tag to MAPPACKAGE; use the two-argument form for whole-area or recommended
        // entries.
        this(mp, PackageType.MAPPACKAGE);
    }

    public SimpleMapPackage(MapPackage mp, PackageType packageType) {
        this.id = mp.getId();
        this.title = mp.getTitle();
        this.size = mp.getSize();
        // A package whose children list is null counts as having no children rather than failing.
        this.childSize = (mp.getChildren() == null ? 0 : mp.getChildren().size());
        this.installationState = mp.getInstallationState();
        this.type = packageType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleMapPackage that = (SimpleMapPackage) o;

        if (id != that.id) return false;
        if (size != that.size) return false;
        if (childSize != that.childSize) return false;
        if (!title.equals(that.title)) return false;
        if (installationState != that.installationState) return false;
        return type == that.type;

    }

    public int getChildSize() {
        return childSize;
    }

    public int getId() {
        return id;
    }

    public MapPackage.InstallationState getInstallationState() {
        return installationState;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public PackageType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + title.hashCode();
        // Folds the 64-bit size into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + childSize;
        // A null installation state hashes as 0, which matches equals treating two null states as
        // equal.
        result = 31 * result + (installationState != null ? installationState.hashCode() : 0);
        result = 31 * result + type.hashCode();
        return result;
    }

    public void setChildSize(int childSize) {
        this.childSize = childSize;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInstallationState(MapPackage.InstallationState installationState) {
        this.installationState = installationState;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(PackageType type) {
        this.type = type;
    }

    /**
     * Tags how an entry is presented: a single package, a whole area or a recommendation.
     */
    public enum PackageType {
        MAPPACKAGE,
        WHOLEAREA,
        RECOMMENDED
    }
}
