/*
 * Tells DiffUtil how two lists of local tracks differ: items match by local ID, and contents match
 * only when the objects are equal and their positions have the same even/odd parity, so rows with
 * alternating backgrounds get rebound when that parity changes.
 */
package com.evtevan.navigation.eventdiff;

import androidx.recyclerview.widget.DiffUtil;

import com.evtevan.navigation.objects.TrackLocal;

import java.util.List;

public class TrackDiffCallback extends DiffUtil.Callback {

    List<TrackLocal> oldList;
    List<TrackLocal> newList;

    TrackDiffCallback(List<TrackLocal> oldList, List<TrackLocal> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty.
        return oldList == null ? 0 : oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList == null ? 0 : newList.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Out-of-range positions give null rather than throwing; two nulls count as equal
        // contents.
        TrackLocal oldItem = oldItemPosition < oldList.size() ? oldList.get(oldItemPosition) : null;
        TrackLocal newItem = newItemPosition < newList.size() ? newList.get(newItemPosition) : null;

        // Do not consider even/uneven difference equal
        if (oldItemPosition % 2 != newItemPosition % 2)
            return false;

        return (oldItem == null && newItem == null) ||
            (oldItem != null && newItem != null && oldItem.equals(newItem));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the local ID.
        return oldList.get(oldItemPosition).getLocalID() == (newList.get(newItemPosition).getLocalID());
    }
}
