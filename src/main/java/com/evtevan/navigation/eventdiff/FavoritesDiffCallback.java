/*
 * Tells DiffUtil how two lists of stored favorites differ. Rows are matched by server ID. A
 * matched row counts as unchanged only if it keeps the same row parity and its old and new values
 * are equal. A null list counts as empty.
 */
package com.evtevan.navigation.eventdiff;

import androidx.recyclerview.widget.DiffUtil;

import com.evtevan.navigation.objects.Favorite;
import com.evtevan.navigation.objects.FavoriteLocal;

import java.util.List;

public class FavoritesDiffCallback extends DiffUtil.Callback {
    List<FavoriteLocal> newFavorites;
    List<FavoriteLocal> oldFavorites;

    FavoritesDiffCallback(List<FavoriteLocal> oldFavorites, List<FavoriteLocal> newFavorites) {
        this.oldFavorites = oldFavorites;
        this.newFavorites = newFavorites;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        // A position past the end of its list yields null, and two nulls count as equal contents.
        Favorite oldFavorite = oldPosition < this.oldFavorites.size() ? this.oldFavorites.get(oldPosition) : null;
        FavoriteLocal newFavorite = null;
        if (newPosition < this.newFavorites.size()) {
            newFavorite = this.newFavorites.get(newPosition);
        }
        // Row backgrounds alternate, so an item that changes row parity has to be rebound
        if (oldPosition % 2 != newPosition % 2) {
            return false;
        }
        // Example: an equal favorite moving from position 2 to 4 keeps its parity and is reported
        // unchanged, while one moving from 2 to 3 was already reported changed above.
        return oldFavorite == null && newFavorite == null
                || oldFavorite != null && newFavorite != null && oldFavorite.equals(newFavorite);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Identity is the server ID alone. Two favorites with the same server ID but different
        // names are the same item, and the difference is left to areContentsTheSame.
        return this.oldFavorites.get(oldPosition).getServerID() == this.newFavorites.get(newPosition).getServerID();
    }

    @Override
    public int getNewListSize() {
        List<FavoriteLocal> list = this.newFavorites;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public int getOldListSize() {
        List<FavoriteLocal> list = this.oldFavorites;
        if (list == null) {
            return 0;
        }
        return list.size();
    }
}
