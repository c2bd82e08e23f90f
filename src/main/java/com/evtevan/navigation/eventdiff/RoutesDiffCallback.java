/*
 * Computes the same kind of list diff for stored routes as the favorites callback. Routes are
 * matched by getID, and a matched route counts as unchanged only when its row parity stays the
 * same and old equals new. A null list has size zero.
 */
package com.evtevan.navigation.eventdiff;

import androidx.recyclerview.widget.DiffUtil;

import com.evtevan.navigation.objects.RouteLocal;

import java.util.List;

public class RoutesDiffCallback extends DiffUtil.Callback {
    List<RouteLocal> newRoutes;
    List<RouteLocal> oldRoutes;

    RoutesDiffCallback(List<RouteLocal> oldRoutes, List<RouteLocal> newRoutes) {
        this.oldRoutes = oldRoutes;
        this.newRoutes = newRoutes;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        // Out-of-range positions become null, and two nulls compare as equal contents.
        RouteLocal oldRoute = oldPosition < this.oldRoutes.size() ? this.oldRoutes.get(oldPosition) : null;
        RouteLocal newRoute = null;
        if (newPosition < this.newRoutes.size()) {
            newRoute = this.newRoutes.get(newPosition);
        }
        // Items that change row parity are treated as changed
        if (oldPosition % 2 != newPosition % 2) {
            return false;
        }
        // Example: an equal route moving from position 1 to 2 is reported changed by the parity
        // check, while one moving from 1 to 3 is unchanged.
        return oldRoute == null && newRoute == null
                || oldRoute != null && newRoute != null && oldRoute.equals(newRoute);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Matching uses only the route ID. A route whose other fields changed is still the same
        // item, and the change is caught by areContentsTheSame.
        return this.oldRoutes.get(oldPosition).getID() == this.newRoutes.get(newPosition).getID();
    }

    @Override
    public int getNewListSize() {
        List<RouteLocal> list = this.newRoutes;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public int getOldListSize() {
        List<RouteLocal> list = this.oldRoutes;
        if (list == null) {
            return 0;
        }
        return list.size();
    }
}
