/*
 * Shows stored routes, reconciles them with the server's list, and handles opening, downloading,
 * copying and deleting a route. The list is limited to one event when eventId is set, otherwise
 * all local routes are used. setupViews installs the adapter and triggers loadLocalRoutes and,
 * when online, refresh. refresh fetches the server list and passes it to syncRoutes, which adds,
 * updates or deletes local entries and then calls showRoutes. Opening or copying a route that is
 * not yet downloaded first goes through downloadRoute, which calls back into opening or copying
 * once the data is stored. Deletes go through a confirmation dialog that chooses between dropping
 * only the downloaded data and deleting the route itself.
 */
package com.evtevan.navigation.eventdiff;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.incoming.GenericResponse;
import com.evtevan.navigation.api.incoming.RouteResponse;
import com.evtevan.navigation.api.incoming.RoutesResponse;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.RouteServer;
import com.evtevan.navigation.objects.Waypoint;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.routesheet.RouteListSheet;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.util.DistanceConverter;
import com.evtevan.navigation.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RouteListFragment extends EventListFragment {

    /**
     * Created in setupViews; every list update goes through its updateItems so row changes are
     * animated.
     */
    RouteAdapter adapter;

    public interface RouteListener {
        void onRouteOpened(Route route);
        void onRouteCopied(int routeId);
    }

    /**
     * Both ids come from the fragment arguments; eventId limits which routes are loaded and
     * synced, while either one being set hides the empty-state hint.
     */
    Integer groupId;
    Integer eventId;

    public RouteListener listener;

    DistanceConverter units;
    SettingsPreferences settingsPreferences;

    void setupViews() {
        emptyIcon.setImageResource(R.drawable.icon_route_road);
        emptyTitle.setText(getText(R.string.no_routes_found));
        emptyMessage.setText(R.string.no_routes_cta);

        // When the list is scoped to a group or event, the call-to-action text in the empty state
        // is hidden.
        if (groupId != null || eventId != null) {
            emptyMessage.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
        }

        // The adapter starts empty; loadLocalRoutes fills it via showRoutes, so stored routes
        // appear before the server responds.
        adapter = new RouteAdapter(getContext(), new ArrayList<RouteLocal>());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        loadLocalRoutes();

        // When offline, only the local list is shown, and the snackbar appears only if showErrors
        // is set.
        if (getContext() != null && NetworkUtils.isNetworkAvailable(getContext())) {
            refresh();
        } else {
            if (showErrors) {
                snackbar = Snackbar.make(swipeRefresh, R.string.network_unavailable, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    @Override
    void refresh() {
        // Any network-unavailable snackbar from setupViews is removed before a new attempt.
        dismissSnackbar();

        RoutesResponse response;

        if (eventId != null) {
            response = api.service.getTrackRoutes(eventId);
        } else {
            response = api.service.getRoutes();
        }

        // A null response just stops the spinner with no message; any response whose status is not
        // "success" stops it and shows a server error.
        if (response != null && response.getStatus().equals("success")) {
            syncRoutes(response.getRoutes());
        } else {
            stopRefreshing();
            if (response != null) {
                showServerError();
            }
        }
    }

    public void loadLocalRoutes() {
        if (eventId != null) {
            showRoutes(eventStore.getRoutesByEventId(eventId));
        } else {
            showRoutes(eventStore.getLocalRoutes());
        }
    }

    void syncRoutes(List<RouteServer> routes) {
        Route match;

        // First pass: for each server route, an entry missing locally is added, and an entry whose
        // server timestamp is newer replaces the local one; when the local timestamp is newer, or
        // both match, it is left alone. Example: server 200 vs local 150 updates; server 100 vs
        // local 150 keeps local.
        for (RouteServer server : routes) {
            match = eventStore.getRouteByServerId(server.getServerID());

            if (match == null) {
                // Add as new
                eventStore.addRoute(server);
                Log.d("RoutesAdapter", "Added " + server + " since it was not already found.");

            } else if (!server.getLastUpdated().equals(match.getLastUpdated())) {
                if (server.getLastUpdated() > match.getLastUpdated()) {
                    Log.d("RoutesAdapter", "Found locally old object of " + server + " which was " + match);

                    // Without a context the upload queue cannot be reached, so the whole update of
                    // this route is skipped rather than done halfway.
                    if (getContext() != null) {
                        // Remove local upload job if it exists
                        JobQueue queue = new JobQueue(getContext());
                        // The pending upload and the old waypoints are dropped before the entry is
                        // overwritten, so stale local edits are neither uploaded nor shown with
                        // the new route.
                        queue.removeJob("UploadRoute", match.getID());

                        // Remove local waypoints
                        eventStore.deleteWaypointsByRouteId(match.getID());

                        // Update local entry
                        eventStore.updateRouteByServerId(server);
                    }
                }
            }
        }

        List<RouteLocal> local;

        // Check for routes that has been deleted on the server
        if (eventId != null) {
            local = eventStore.getRoutesByEventId(eventId);
        } else {
            local = eventStore.getLocalRoutes();
        }

        // Second pass: every local route in scope with no local changes that the server no longer
        // lists is deleted, with its pending upload removed. An empty server list therefore
        // deletes all unchanged local routes in scope.
        for (RouteLocal r : local) {
            // Routes with unsent local changes are kept even if the server does not list them.
            if (r.getHasLocalChanges())
                continue;

            boolean found = false;

            // Matches by server ID over the whole server list for each local route, so the cost
            // grows with the product of both list sizes.
            for (RouteServer server : routes) {
                if (server.getServerID().equals(r.getServerID())) {
                    found = true;
                }
            }

            if (!found) {
                if (getContext() != null) {
                    // Remove local upload job if it exists
                    JobQueue queue = new JobQueue(getContext());
                    queue.removeJob("UploadRoute", r.getID());
                }

                eventStore.deleteRoute(r);
            }
        }

        // Load updated list
        if (eventId != null) {
            // The list is re-read from the store so the UI reflects both passes.
            showRoutes(eventStore.getRoutesByEventId(eventId));
        } else {
            showRoutes(eventStore.getLocalRoutes());
        }
    }

    void showRoutes(List<RouteLocal> routes) {
        // Results that arrive after the activity is gone or finishing are dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        progressBar.setVisibility(View.GONE);

        if (routes.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // Sorts the passed list in place by last-updated time ascending, then reverses it, giving
        // newest first.
        Collections.sort(routes, new Comparator<RouteLocal>() {
            public int compare(RouteLocal lhs, RouteLocal rhs) {
                return lhs.getLastUpdated().compareTo(rhs.getLastUpdated());
            }
        });

        Collections.reverse(routes);

        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Checked before the update: if the first row was visible, the list scrolls back to the
        // top so newly inserted newest routes stay in view.
        boolean setTopIndex = manager.findFirstVisibleItemPosition() == 0;

        adapter.updateItems(routes);

        if (setTopIndex) {
            recyclerView.smoothScrollToPosition(0);
        }

        // Ends the pull-to-refresh spinner once a list has been shown, whether it came from local
        // load or sync.
        stopRefreshing();
    }

    public void onItemClick(int position) {
        // Taps are ignored while a refresh is running.
        if (swipeRefresh.isRefreshing()) {
            return;
        }

        Route route = adapter.getItem(position);

        if (route == null) {
            return;
        }

        // The route is re-read by ID so the downloaded flag and data are current rather than the
        // adapter's copy.
        openRoute(eventStore.getRouteById(route.getID()));
    }

    public void openRoute(RouteLocal route) {
        if (route == null) {
            return;
        }

        // A downloaded route opens directly; otherwise it is downloaded with open=true, and
        // downloadRoute calls onRouteOpened once it succeeds.
        if (route.isDownloaded()) {
            if (listener != null) {
                listener.onRouteOpened(route);
            }
        } else {
            downloadRoute(route, true, false);
        }
    }

    public void copyRoute(RouteLocal route) {
        // A route that is not downloaded is fetched with copy=true; downloadRoute calls copyRoute
        // again after storing the data, which then takes the copy branch.
        if (!route.isDownloaded()) {
            downloadRoute(route, false, true);
        } else {
            // Creates a local copy named from the copy_route_default string with the route's name;
            // the third argument comes from the sharing-finished-tracks setting.
            long result = eventStore.copyRouteToLocal(
                route.getID(),
                getString(R.string.copy_route_default, route.getName()),
                settingsPreferences.getSharingFinishedTracks().get()
            );

            // A result of -1 means no copy was made, so the listener is not told; otherwise the
            // new row ID is narrowed to int for the listener.
            if (result != -1 && listener != null) {
                listener.onRouteCopied((int) result);
            }
        }
    }

    public void confirmDelete(final RouteLocal route) {
        // The dialog needs an Activity to inflate its view, so it is not shown otherwise.
        if (getContext() == null || !(getContext() instanceof Activity)) {
            return;
        }

        // A route is treated as joined when it belongs to a server event or group.
        final boolean isJoined = route.getServerEventID() != null || route.getServerGroupID() != null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_with_checkbox, null);
        ((TextView) dialogView.findViewById(R.id.dialogText)).setText(R.string.delete_route);
        final AppCompatCheckBox checkBox = dialogView.findViewById(R.id.dialogCheckbox);
        checkBox.setText(R.string.file_delete_local_route);

        // Joined routes have the checkbox forced on and disabled, so confirming leads only to
        // deleteLocalCopy.
        if (isJoined) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
            checkBox.setVisibility(View.VISIBLE);
        } else if (!route.isDownloaded()) {
            // The route is only available online, deleting locally is not available
            checkBox.setChecked(false);
            // Hidden and unchecked, so confirming calls deleteRoute.
            checkBox.setEnabled(false);
            checkBox.setVisibility(View.GONE);
        } else if (route.getHasLocalChanges() && (route.getServerID() == null || route.getServerID() == 0)) {
            // The route has never been sent to the server, deleting it entirely is not possible
            checkBox.setChecked(false);
            // With no server ID (null or 0) deleteRoute drops the route only from the local
            // database.
            checkBox.setEnabled(false);
            checkBox.setVisibility(View.GONE);
        } else {
            // Only here can the user choose: checked removes just the downloaded data, unchecked
            // deletes the route.
            checkBox.setChecked(false);
            checkBox.setEnabled(true);
            checkBox.setVisibility(View.VISIBLE);
        }

        builder.setTitle(route.getName());
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // The checkbox state picks the action; both run in the background in
                // ArchiveListFragment.
                if (checkBox.isChecked()) {
                    deleteLocalCopy(route);
                } else {
                    deleteRoute(route);
                }
            }
        });

        builder.setNegativeButton(R.string.no, null);

        builder.show();
    }

    void deleteLocalCopy(RouteLocal route) {
        // Remove local upload job if it exists
        if (getContext() != null) {
            JobQueue queue = new JobQueue(getContext());
            queue.removeJob("UploadRoute", route.getID());
        }

        // The route row is kept but marked not downloaded and its waypoints are removed, so it
        // stays in the list and can be downloaded again.
        route.setDownloaded(false);
        eventStore.deleteWaypointsByRouteId(route.getID());
        eventStore.updateRoute(route);

        // Reports success unconditionally; showDeleteResult also reloads the list.
        showDeleteResult(route, true);
    }

    void deleteRoute(RouteLocal route) {
        // The loading dialog covers the server call and is dismissed before the result is shown.
        showLoadingDialog(R.string.deleting_route, route.getName());

        boolean result;

        if (route.getServerID() != null && route.getServerID() != 0) {
            GenericResponse response = api.service.deleteRoute(route.getServerID());

            // Success needs a non-null response with status "success".
            result = response != null && response.getStatus().equals("success");

            // Database or permission errors should drop the route locally anyway
            if (response != null && response.getStatus().equals("failed")) {
                // A "failed" status with error "db" or "owner" is still treated as success, so the
                // route is removed locally even though the server delete did not go through.
                if (response.getError() != null && (response.getError().equals("db") || response.getError().equals("owner"))) {
                    result = true;
                }
            }
        } else {
            // The route only exists locally, drop it from the database directly
            result = true;

            // A local-only delete is reported as failed when there is no context.
            if (getContext() == null) {
                result = false;
            }
        }

        dismissLoadingDialog();

        if (!result) {
            showDeleteResult(route, false);
        } else {
            // Remove local upload job if it exists
            if (getContext() != null) {
                // The pending upload is removed before the row, so a queued upload does not
                // recreate the route.
                JobQueue queue = new JobQueue(getContext());
                queue.removeJob("UploadRoute", route.getID());
            }

            // Deletes by local ID; showDeleteResult then reloads the list.
            eventStore.deleteRouteById(route.getID());

            // Delete was confirmed, return result
            showDeleteResult(route, true);
        }
    }

    public void downloadRoute(RouteLocal route, boolean open, boolean copy) {
        // Nothing happens for routes with no server ID, as there is nothing to fetch.
        if (route == null || route.getServerID() == null) {
            return;
        }

        showLoadingDialog(R.string.downloading_route, route.getName());
        boolean downloaded = false;
        RouteResponse routeData = api.service.getRoute(route.getServerID());

        if (routeData != null && routeData.getStatus().equals("success")) {

            // Store waypoints and POIs
            eventStore.deleteWaypointsByRouteId(route.getID());
            for (Waypoint w : routeData.getWaypoints()) {
                w.setRouteID(route.getID());
                eventStore.addWaypoint(w);
            }

            // Points of interest are cleared and inserted by the server route ID, unlike
            // waypoints, which use the local ID.
            eventStore.deletePointsOfInterestByRouteId(route.getServerID());
            for (PointOfInterest p : routeData.getPointsOfInterest()) {
                eventStore.addPointOfInterest(p);
            }

            // Save/Update route data
            route.setDownloaded(true);
            route.setPolyLine(routeData.getEncodedPath());
            eventStore.updateRoute(route);

            downloaded = true;
        }

        dismissLoadingDialog();

        // After a successful download nothing further happens without a listener; with one, open
        // wins over copy, and with neither flag a snackbar confirms the download.
        if (downloaded) {
            if (listener != null) {
                if (open) {
                    listener.onRouteOpened(route);
                } else if (copy) {
                    copyRoute(route);
                } else {
                    showDownloadedMessage(route);
                }
            }
        } else if (routeData != null && routeData.getStatus() != null && !routeData.getStatus().equals("success")) {
            // A server error is shown only for a non-null response with a non-null status other
            // than "success"; a null response shows no message.
            showServerError();
        }
    }

    void showDeleteResult(RouteLocal route, boolean success) {
        if (success) {
        	// On success the list is reloaded before the snackbar shows so the deleted or changed
        	// route is already updated.
        	snackbar = Snackbar.make(swipeRefresh, getString(R.string.deleted_route, route.getName()), Snackbar.LENGTH_LONG);

            // Reload list prior to displaying the message
            loadLocalRoutes();
        } else {
            snackbar = Snackbar.make(swipeRefresh, R.string.error_communicating_server, Snackbar.LENGTH_LONG);
        }

        snackbar.show();
    }

    void showDownloadedMessage(RouteLocal route) {
    	// Confirms a plain download with the route's name.
    	snackbar = Snackbar.make(swipeRefresh, getString(R.string.downloaded_route, route.getName()), Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public void onItemLongClick(int position) {
        // Long presses are ignored without an activity or during a refresh.
        if (getActivity() == null || swipeRefresh.isRefreshing()) {
            return;
        }

        Route route = adapter.getItem(position);

        if (route == null) {
            return;
        }

        // Opens the route's action sheet for its local ID from the activity's fragment manager.
        final RouteListSheet dialog = RouteListSheet.Companion.newInstance(route.getID(), true);
        dialog.show(getActivity().getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Adapter for the recyclerview
     */
    private class RouteAdapter extends StartScreenAdapter {
        /**
         * Updated in place by updateItems, which replaces its contents.
         */
        private List<RouteLocal> items;

        RouteAdapter(Context context, List<RouteLocal> list) {
            super();

            this.context = context;
            this.items = list;
        }

        RouteLocal getItem(int position) {
            return items.get(position);
        }

        @Override
        public void onBindViewHolder(final StartScreenViewHolder holder, int position) {
            final RouteLocal route = items.get(position);

            // Rows alternate backgrounds by position parity, so a row whose position parity
            // changes needs rebinding.
            holder.itemView.setBackgroundResource(position % 2 == 0 ? R.drawable.list_background_light : R.drawable.list_background_white);
            holder.textView.setText(route.getName());

            if (route.getModeEnum() != null) {
                holder.leftIcon.setVisibility(View.VISIBLE);

                switch (route.getModeEnum()) {
                    case BIKE:
                        holder.leftIcon.setImageResource(R.drawable.icon_bicycle);
                        break;
                    case DRIVE:
                        holder.leftIcon.setImageResource(R.drawable.icon_drive);
                        break;
                    case WALK:
                        holder.leftIcon.setImageResource(R.drawable.icon_walk);
                        break;
                }

                // The mode icon is dimmed to half opacity when the route is neither downloaded nor
                // reachable online, the same test used for text colours below.
                if (route.isDownloaded() || NetworkUtils.isNetworkAvailable(getContext()))
                    holder.leftIcon.setAlpha(1f);
                else
                    holder.leftIcon.setAlpha(0.5f);
            } else {
                holder.leftIcon.setVisibility(View.GONE);
            }

            holder.statsLayout.setVisibility(View.VISIBLE);

            // Distance is converted to the user's long-distance unit and rounded to a whole
            // number, e.g. 12.6 shows as "13" followed by the unit label.
            final String distance = String.format(Locale.getDefault(), "%.0f %s",
                    units.toLongDistance(route.getDistance()),
                    getContext().getString(units.getDistanceUnit().getLabelRes()));
            holder.distanceView.setText(distance);

            // Duration is treated as seconds: 5400 gives hours 1 and minutes (5400 % 3600) / 60 =
            // 30, shown as 1h 30m using the short labels; under an hour only minutes are shown.
            int minutes = (int) ((route.getDuration() % 3600.0) / 60.0);
            int hours = (int) route.getDuration() / 3600;

            String duration = (hours >= 1 ? hours + getContext().getString(R.string.hours_short) + " " : "") + minutes + getContext().getString(R.string.minutes_short);
            holder.durationView.setText(duration);

            if (route.isDownloaded() || NetworkUtils.isNetworkAvailable(getContext())) {
                holder.textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                holder.distanceView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                holder.durationView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryUnavailable));
                holder.distanceView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryUnavailable));
                holder.durationView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryUnavailable));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The position is read when the click happens because rows can move after diff
                    // updates without being rebound; NO_POSITION means the row is being removed.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onItemClick(pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    onItemLongClick(pos);
                    // Long clicks are always consumed, even for a row with no position, so they do
                    // not also trigger a normal click.
                    return true;
                }
            });
        }

        void updateItems(List<RouteLocal> items) {
            // The diff is computed before the list is mutated, since it compares the old contents
            // with the new ones.
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RoutesDiffCallback(this.items, items));
            this.items.clear();
            this.items.addAll(items);

            // Dispatching the diff sends only the changed inserts, removes, moves and updates to
            // the RecyclerView instead of a full reload.
            diffResult.dispatchUpdatesTo(this);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}
