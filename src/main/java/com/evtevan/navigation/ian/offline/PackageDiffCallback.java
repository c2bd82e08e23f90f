/*
 * DiffUtil callback over two SimpleMapPackage lists. Rows are the same item when their ids match.
 * Their contents are the same only if the list level is unchanged, the packages are equal, and the
 * row is selected in both lists or in neither.
 */
package com.evtevan.navigation.ian.offline;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class PackageDiffCallback extends DiffUtil.Callback {

    List<SimpleMapPackage> oldList;
    List<SimpleMapPackage> newList;
    int newLevel;
    int oldLevel;
    int newSelectedId;
    int oldSelectedId;

    public PackageDiffCallback(List<SimpleMapPackage> oldList, List<SimpleMapPackage> newList, int oldLevel, int newLevel, int oldSelected, int newSelected) {
        this.oldList = oldList;
        this.newList = newList;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.oldSelectedId = oldSelected;
        this.newSelectedId = newSelected;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Positions past the end count as null, and two nulls match.
        SimpleMapPackage oldPackage = oldItemPosition >= oldList.size() ? null : oldList.get(oldItemPosition);
        SimpleMapPackage newPackage = newItemPosition >= newList.size() ? null : newList.get(newItemPosition);

        return oldPackage == null && newPackage == null || (oldPackage != null && newPackage != null && oldPackage.getId() == newPackage.getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        SimpleMapPackage oldPackage = oldItemPosition >= oldList.size() ? null : oldList.get(oldItemPosition);
        SimpleMapPackage newPackage = newItemPosition >= newList.size() ? null : newList.get(newItemPosition);

        // Any level change marks every row as changed. Example: with old selection 5 and new
        // selection 7, a row with id 5 in both lists is selected only before, so it counts as
        // changed.
        return oldLevel == newLevel && (oldPackage == null && newPackage == null || (oldPackage != null && newPackage != null && oldPackage.equals(newPackage) &&
          (
          (oldSelectedId!=oldPackage.getId() && newSelectedId!=newPackage.getId()) ||
            (oldSelectedId==oldPackage.getId() && newSelectedId==newPackage.getId())))

        );
    }
}
