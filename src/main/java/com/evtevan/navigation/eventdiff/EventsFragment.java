/*
 * Shows events from the server as a sorted list and keeps the local RouteDatabase in step with it.
 * setupList wires the adapter, shows whatever is stored, then calls refresh when the network is
 * up. refresh fetches events, syncEvents upserts and prunes the local store, and showEvents groups
 * and sorts them before handing the result to EventAdapter, which applies it through DiffUtil.
 * Tapping a row opens EventRoutesActivity for that event's server ID.
 */
package com.evtevan.navigation.eventdiff;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.snackbar.Snackbar;
import com.evtevan.navigation.R;
import com.evtevan.navigation.api.incoming.EventsResponse;
import com.evtevan.navigation.events.EventRoutesActivity;
import com.evtevan.navigation.objects.Event;
import com.evtevan.navigation.util.DisplayUtils;
import com.evtevan.navigation.util.GlideRequestManagers;
import com.evtevan.navigation.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventsFragment extends EventListFragment {

    /**
     * Created in setupList; showEvents and openEvent need it to be set first.
     */
    EventAdapter adapter;

    @Override
    void refresh() {
        // Clears any earlier server-error snackbar so only the outcome of this attempt is shown.
        dismissSnackbar();
        EventsResponse response = api.service.getEvents();

        // Only a non-null response whose status is exactly "success" is synced. For a null
        // response the spinner stops, but no snackbar is shown here.
        if (response != null && response.getStatus().equals("success")) {
            syncEvents(response.getEvents());
        } else {
            stopRefreshing();
            if (response != null) {
                showServerError();
            }
        }
    }

    /**
     * Matches server events to local rows by server ID. A match has its local ID copied onto the
     * incoming event, so updateEvent overwrites that row instead of adding a new one; an unmatched
     * event is added. A second pass deletes every stored event whose server ID is absent from the
     * server list. For example, server [A, B] against stored [A, C] updates A, adds B and deletes
     * C. The list shown is then read back from the store.
     */
    void syncEvents(List<Event> events) {

        for (Event event : events) {
            Event local = eventStore.getEventByServerId(event.getServerID());
            if (local == null) {
                eventStore.addEvent(event);
            } else {
                event.setID(local.getID());
                eventStore.updateEvent(event);
            }
        }

        // Each stored event is searched for linearly, so this pass makes up to stored count times
        // server count comparisons.
        for (Event event : eventStore.getAllEvents()) {
            boolean remove = true;

            for (Event serverEvent : events) {
                if (event.getServerID().equals(serverEvent.getServerID())) {
                    remove = false;
                    break;
                }
            }

            if (remove) {
                eventStore.deleteEvent(event);
            }
        }

        showEvents(eventStore.getAllEvents());
    }

    void showEvents(List<Event> allEvents) {
        // This runs after a network round trip, when the fragment may already be detached; in that
        // case the views are not touched.
        if (getActivity() == null || getActivity().isFinishing()) return;

        progressBar.setVisibility(View.GONE);

        if (allEvents.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // events without a start date come first by name, then current ones by date, then past ones newest first
        final ArrayList<Event> undated = new ArrayList<Event>();
        ArrayList<Event> current = new ArrayList<Event>();
        ArrayList<Event> past = new ArrayList<Event>();

        // Start dates are compared with the current time in seconds, so they are epoch seconds,
        // and an event starting exactly now counts as current. For example, at now = 1000, starts
        // of 1200, 900, 1100 and 500 give current [1100, 1200] and past [900, 500] after the sort
        // and reverse below.
        for (Event event : allEvents) {
            if (event.getStartDate() == null) {
                undated.add(event);
            } else if (event.getStartDate() >= TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) {
                current.add(event);
            } else {
                past.add(event);
            }
        }

        Collections.sort(undated, new Comparator<Event>() {
            @Override
            public int compare(Event eventA, Event eventB) {
                // Orders by name ignoring case; every undated event needs a non-null name.
                return (eventA.getName().compareToIgnoreCase(eventB.getName()));
            }
        });

        Comparator startCompare = new Comparator<Event>() {
            @Override
            public int compare(Event eventA, Event eventB) {
                return (eventA.getStartDate().compareTo(eventB.getStartDate()));
            }
        };

        Collections.sort(current, startCompare);
        Collections.sort(past, startCompare);
        // Sorting ascending and then reversing puts the most recent past event first.
        Collections.reverse(past);

        List<Event> newEvents = new ArrayList<Event>();
        newEvents.addAll(undated);
        newEvents.addAll(current);
        newEvents.addAll(past);

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Read before the update: if the list was at its top, it is scrolled back to the top
        // afterwards so that items inserted above stay in view.
        boolean shouldScroll = (layoutManager != null && layoutManager.findFirstVisibleItemPosition() == 0);

        adapter.replaceEvents(newEvents);
        if (shouldScroll) recyclerView.smoothScrollToPosition(0);

        stopRefreshing();

    }

    public void showStoredEvents() {
        showEvents(eventStore.getAllEvents());
    }

    void openEvent(int position) {
        // Taps during a refresh are ignored because the list may be about to change under the
        // tapped position. NO_POSITION means the row is no longer bound to adapter data.
        if (swipeRefresh.isRefreshing()) return;
        if (position == RecyclerView.NO_POSITION) return;
        Event event = adapter.getEvent(position);
        if (event == null) return;

        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), EventRoutesActivity.class)
                    .putExtra("eventid", event.getServerID());
            startActivity(intent);
        }
    }

    void setupList() {
        emptyIcon.setImageResource(R.drawable.icon_calendar);
        emptyTitle.setText(getText(R.string.no_events_found));
        emptyMessage.setText(R.string.no_events_cta);
        adapter = new EventAdapter(getContext(), new ArrayList<Event>());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Stored events appear at once, before any network result arrives.
        showStoredEvents();
        // With no context or no network, refresh is skipped and the stored list stays; the
        // snackbar appears only when showErrors is true.
        if (getContext() == null || !NetworkUtils.isNetworkAvailable(getContext())) {
            if (showErrors) {
                snackbar = Snackbar.make(swipeRefresh, R.string.network_unavailable, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        } else {
            refresh();
        }

    }

    class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

        private Context context;
        private List<Event> events;

        EventAdapter(Context context, List<Event> eventList) {
            this.context = context;
            this.events = eventList;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cardView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_event, parent, false);
            return new EventViewHolder(cardView);
        }

        /**
         * The diff must be computed before events changes, because the callback is given this same
         * live list; clearing first would diff against an empty list. The list is then refilled in
         * place rather than replaced.
         */
        void replaceEvents(List<Event> newEvents) {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new EventDiffCallback(events, newEvents));
            events.clear();
            events.addAll(newEvents);
            result.dispatchUpdatesTo(this);
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        Event getEvent(int position) {
            return events.get(position);
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, final int position) {
            final Event event = events.get(position);

            // Even positions get the light background and odd positions white, which gives
            // alternating rows.
            holder.itemView.setBackgroundResource(position % 2 == 0 ? R.drawable.list_background_light : R.drawable.list_background_white);

            // The image is center-cropped, then given 4 dp rounded corners; the placeholder shows
            // until it loads.
            RoundedCorners rounded = new RoundedCorners(DisplayUtils.dpToPx(holder.itemView.getContext(), 4));
            com.bumptech.glide.request.RequestOptions transformer = new com.bumptech.glide.request.RequestOptions().transform(new CenterCrop(), rounded);
            GlideRequestManagers.getRequestManager(holder.itemView.getContext())
                    .load(event.getImage())
                    .placeholder(R.drawable.event_placeholder)
                    .apply(transformer)
                    .into(holder.image);

            holder.title.setText(event.getName());

            if (event.isAutoAddTracks()) {
                holder.autoAddIcon.setVisibility(View.VISIBLE);
            } else {
                holder.autoAddIcon.setVisibility(View.GONE);
            }

            if (event.getStartDate() != null) {
                // The start date is in seconds, so it is converted to milliseconds and shown
                // relative to now with minute resolution, for example "in 2 days".
                CharSequence dateString = DateUtils.getRelativeTimeSpanString(TimeUnit.SECONDS.toMillis(event.getStartDate()), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                holder.dateView.setText(dateString);
            } else {
                holder.dateView.setText(getString(R.string.event_no_start_date));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not captured at bind time, because
                    // DiffUtil moves can shift rows without rebinding them.
                    openEvent(holder.getAdapterPosition());
                }
            });
        }

        class EventViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView title;
            ImageView autoAddIcon;
            TextView dateView;

            EventViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                title = itemView.findViewById(R.id.eventTitle);
                autoAddIcon = itemView.findViewById(R.id.eventAutoAdd);
                dateView = itemView.findViewById(R.id.eventDate);
            }
        }
    }
}
