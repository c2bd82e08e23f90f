package com.evtevan.navigation.eventdiff;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evtevan.navigation.R;
import com.evtevan.navigation.TrackViewMapActivity_;
import com.evtevan.navigation.api.incoming.GenericResponse;
import com.evtevan.navigation.api.incoming.TrackListResponse;
import com.evtevan.navigation.api.incoming.TrackResponse;
import com.evtevan.navigation.objects.Moment;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.Track;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.TrackServer;
import com.evtevan.navigation.upload.Job;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the tracks stored in eventStore and merges them with the server's list.
 * TrackListFragmentImpl overrides most methods to run them on a background or UI thread, so
 * network and database calls here are not made on the UI thread.
 */
public class TrackListFragment extends EventListFragment {

    TrackAdapter adapter;

    /**
     * Perform a refresh of track data from the server.
     */
    @Override
    void refresh() {
        dismissSnackbar();
        TrackListResponse tracksResponse = api.service.getTrackList();

        // Only a "success" status is merged. With no response the spinner just stops with no
        // message. Any other status also shows a server error.
        if(tracksResponse != null && tracksResponse.getStatus().equals("success")) {
            mergeServerTracks(tracksResponse.getTracks());
        } else {
            stopRefreshing();

            if(tracksResponse != null) {
                showServerError();
            }
        }
    }

    /**
     * Retrieve local tracks from the database.
     */
    void reloadLocalTracks() {
        showTracks(eventStore.getAllTracks());
    }

    /**
     * Sync server tracks with local tracks and delete local tracks that have been removed.
     *
     * @param serverTracks Tracks received from the server
     */
    void mergeServerTracks(List<TrackServer> serverTracks) {
        TrackLocal trackLocal;

        for (TrackServer trackServer : serverTracks) {
            trackLocal = eventStore.getTrackByServerId(trackServer.getServerID());

            // A server track with no local copy is added. One whose lastUpdated or privacy differs
            // replaces the local row through delete then add. An identical one is left alone.
            if (trackLocal == null) {
                //The track doesn't exist locally, add it
                eventStore.addTrack(trackServer);
            } else if (!trackServer.getLastUpdated().equals(trackLocal.getLastUpdated())
                    || trackServer.getPrivacy() != trackLocal.getPrivacy()) {
                //The track has been updated on the server since our local copy was updated, update it
                eventStore.deleteTrack(trackLocal);
                eventStore.addTrack(trackServer);
            }
        }

        boolean existsOnServer, allMomentsUploaded;
        List<Moment> moments;

        //Now delete all local tracks and their routes that are no longer valid or exist on the server
        List<Integer> serverTracksFound = new ArrayList<>();

        // Only tracks where shouldBeKept() is true can be deleted here. All others keep
        // existsOnServer true and always survive this pass.
        for (TrackLocal track : eventStore.getAllTracks()) {
            existsOnServer = true;

            if (track.shouldBeKept()) {
                existsOnServer = false;
                allMomentsUploaded = true;

                moments = eventStore.getMomentsByTrackId(track.getLocalID());
                if (moments.size() > 0) {
                    for (Moment moment : moments) {
                        if (!moment.isUploaded()) {
                            allMomentsUploaded = false;
                        }
                    }
                }

                for (Track trackFromServer : serverTracks) {
                    // serverTracksFound lets each server ID match at most one local track. A
                    // second local track with the same server ID finds no match and is deleted
                    // below, unless it still has moments waiting to upload.
                    if (trackFromServer.getServerID() == track.getServerID() && !serverTracksFound.contains(trackFromServer.getServerID())) {
                        serverTracksFound.add(trackFromServer.getServerID());
                        existsOnServer = true;
                        break;
                    }
                }

                // A track with any moment not yet uploaded is never deleted. An empty moment list
                // counts as all uploaded.
                if(!allMomentsUploaded) {
                    if(!existsOnServer && getContext() != null) {
                        //Some moments haven't been added to the server yet, don't delete this track
                        track.setServerID(0);
                        eventStore.updateTrack(track);

                        //Re-upload in case this track had failed to completely upload
                        new JobQueue(getContext()).addJob(
                            new Job(
                                null,
                                "UploadTrack",
                                String.valueOf(track.getLocalID())
                            )
                        );
                    }

                    // This is forced true even when getContext() is null and no upload job was
                    // queued, so the track still stays.
                    existsOnServer = true;
                }
            }

            //If we get here, the track was deleted on the server, remove it locally
            if (!existsOnServer) {
                eventStore.deleteTrack(track);
            }
        }

        //Reload the routes list now that some may have been deleted
        showTracks(eventStore.getAllTracks());
    }

    /**
     * Display a list of tracks
     *
     * @param tracks List of tracks from local database
     */
    void showTracks(List<TrackLocal> tracks) {
        // This can run after the fragment has lost its activity. In that case the views are left
        // untouched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        progressBar.setVisibility(View.GONE); //Hide the progress bar now

        // An empty list shows the empty view in place of the list.
        if (tracks.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        //Sort these tracks by their lastUpdated date
        Collections.sort(tracks, new Comparator<TrackLocal>() {
            @Override
            public int compare(TrackLocal track1, TrackLocal track2) {
                return track1.getLastUpdated().compareTo(track2.getLastUpdated());
            }
        });

        //Reverse the result so that they show most recent items in top of lists first
        Collections.reverse(tracks);

        //Whether or not we should scroll down to the top after loading the new items in this list
        boolean shouldScrollToTop = ((LinearLayoutManager) recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition() == 0;

        adapter.updateTracks(tracks);

        if (shouldScrollToTop) {
            recyclerView.smoothScrollToPosition(0); //Scroll down to the top where the new routes are
        }

        stopRefreshing();
    }

    /**
     * Open the map to display this track
     */
    void onItemClick(int position) {
        if (swipeRefresh.isRefreshing()) {
            return;
        }

        Track clickedTrack = adapter.getItem(position);

        if (clickedTrack == null) {
            return;
        }

        // Decisions use the stored row rather than the adapter's list entry. A null result ends
        // the click with no action.
        Track track = eventStore.getTrackById(clickedTrack.getLocalID());

        if (track == null) {
            return;
        }

        if (track.isDownloaded()) { //Show the map for the downloaded track
            TrackViewMapActivity_.createFragmentBuilder(this).withTrackId(track.getLocalID()).start();
        } else { //Download before showing the map
            downloadTrack(track, true);
        }
    }

    /**
     * Show a confirmation dialog to the user confirming they want to delete the selected track
     *
     * @param track The track to delete if the user confirms
     */
    void confirmDelete(final Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(track.getName()).setMessage(R.string.delete_track)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { //User confirmed they want to delete the track
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteTrack(track);
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Delete a track both locally and on the server
     */
    void deleteTrack(Track track) {
        showLoadingDialog(R.string.deleting_track, track.getName());

        boolean deleted;

        // A server ID of 0 means the track was never uploaded, so there is nothing to delete
        // remotely. Pending UploadTrack and UploadMoment jobs are cancelled instead, so the queue
        // does not re-upload a track that is about to be removed.
        if (track.getServerID() != 0) {
            GenericResponse tracksResponse = api.service.deleteTrack(track.getServerID());

            if (tracksResponse == null || !tracksResponse.getStatus().equals("success")) {
                deleted = false;
            } else {
                deleted = true;
            }

            //A failure with a "db" or "owner" error still counts as deleted
            if (tracksResponse != null && tracksResponse.getStatus().equals("failed")
                    && tracksResponse.getError() != null && (tracksResponse.getError()
                    .equals("db") || tracksResponse.getError().equals("owner"))) {
                deleted = true;
            }
        } else if (getContext() != null) {
            deleted = true;

            JobQueue jobQueue = new JobQueue(getContext());
            jobQueue.removeJob(
                    "UploadTrack", track.getLocalID()
            );

            List<Moment> moments = eventStore.getMomentsByTrackId(track.getLocalID());
            if(moments.size() > 0) {
                for(Moment moment : moments) {
                    jobQueue.removeJob(
                            "UploadMoment", moment.getID()
                    );
                }
            }
        } else {
            // Without a context the queued jobs cannot be removed, so the delete is refused and
            // reported as a failure.
            deleted = false;
        }

        // The loading dialog is dismissed on both outcomes before the result is shown.
        dismissLoadingDialog();

        if (!deleted) {
            showDeleteResult(track, false);
        } else {
            //Delete the track and all its details locally
            eventStore.deleteTrack(eventStore.getTrackById(track.getLocalID()));
            showDeleteResult(track, true);
        }
    }

    /**
     * Download all the data for a single track from the server
     *
     * @param track         Track that needs downloaded
     * @param openAfterDownload Whether to open the map view after downloading
     */
    void downloadTrack(Track track, boolean openAfterDownload) {
        showLoadingDialog(R.string.downloading_track, track.getName());

        TrackResponse trackResponse = api.service.getTrack(track.getServerID());

        if (trackResponse != null && trackResponse.getTrack() != null && trackResponse.getStatus()
                .equals("success")) {
            TrackLocal remoteTrack = eventStore.getTrackByServerId(trackResponse.getTrack()
                    .getServerID());

            //Insert trackpoints for this track into the db
            if (eventStore.addTrackpoints(trackResponse.getTrack().getTrackpoints(),
                    remoteTrack.getLocalID())) {
                // The track is flagged as downloaded only after its trackpoints are stored. If the
                // insert fails, the flag stays false and the next click downloads again.
                remoteTrack.setDownloaded(true);

                //Update track
                eventStore.updateTrack(remoteTrack);

                //Open the track view map, if they requested it
                openDownloadedTrack(remoteTrack, openAfterDownload);
            } else {
                dismissLoadingDialog();
                showServerError();
            }
        } else {
            dismissLoadingDialog();

            // A null response or a null status dismisses the dialog without any error message.
            if (trackResponse != null && trackResponse.getStatus() != null && !trackResponse
                    .getStatus().equals("success")) {
                showServerError();
            }
        }
    }

    void openDownloadedTrack(Track track, boolean openAfterDownload) {
        dismissLoadingDialog();

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (openAfterDownload) {
                TrackViewMapActivity_.createIntentBuilder(getActivity())
                        .withTrackId(track.getLocalID()).start();
            } else {
                showDownloadedMessage(track);
            }
        }
    }

    /**
     * Show result of track delete operation
     */
    void showDeleteResult(Track track, boolean deleted) {
        // Only after a successful delete is the list reloaded from the database.
        if (deleted) {
            snackbar = Snackbar
                    .make(swipeRefresh, getString(R.string.deleted_track, track.getName()),
                            Snackbar.LENGTH_LONG);
            reloadLocalTracks(); //Reload listView if delete was successful
        } else {
            snackbar = Snackbar
                    .make(swipeRefresh, R.string.error_communicating_server, Snackbar.LENGTH_LONG);
        }

        snackbar.show();
    }

    /**
     * Show message that this track was downloaded successfully
     */
    void showDownloadedMessage(Track track) {
        snackbar = Snackbar
                .make(swipeRefresh, getString(R.string.downloaded_track, track.getName()),
                        Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    void onItemLongClick(final int position) {
        if (swipeRefresh.isRefreshing()) {
            return;
        }

        Track clickedTrack = adapter.getItem(position);

        if (clickedTrack == null) {
            return;
        }

        final Track track = eventStore.getTrackById(clickedTrack.getLocalID());

        if (track == null) {
            return;
        }

        CharSequence[] items;

        if (track.getServerID() != 0) {
            //If it's a downloaded track not on the server, we don't support downloading it
            items = new CharSequence[]{getString(R.string.file_open),
                    getString(R.string.file_download), getString(R.string.file_delete_server)};
        } else {
            items = new CharSequence[]{getString(R.string.file_open),
                    getString(R.string.file_delete_server)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(track.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); //Close the dialog

                        // Menu indexes depend on the same server ID check as the item list. With a
                        // server ID they are 0 open, 1 download and 2 delete. Without one they are
                        // 0 open and 1 delete, so index 1 deletes.
                        switch (which) {
                            case 1:
                                if (track.getServerID() != 0) {
                                    //Download route from server
                                    downloadTrack(track, false);
                                } else {
                                    //Delete route from server
                                    confirmDelete(track);
                                }
                                break;
                            case 2:
                                //Delete route from server
                                confirmDelete(track);
                                break;
                            default:
                                // Index 0 opens the track through onItemClick, which re-reads the
                                // track and re-checks every condition.
                                onItemClick(position);
                                break;
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Setup GUI widgets.
     */
    void setupViews() {
        emptyIcon.setImageResource(R.drawable.icon_distance);
        emptyTitle.setText(getText(R.string.no_tracks_found));
        emptyMessage.setText(R.string.no_tracks_cta);

        //Initialize adapter with an empty list of tracks
        adapter = new TrackAdapter(getContext(), new ArrayList<TrackLocal>());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //Load our locally stored tracks to the listView
        reloadLocalTracks();

        // Stored tracks load first so the list fills while offline. The server is queried only
        // when a network is available. Otherwise the snackbar appears only if showErrors is set.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            refresh();
        } else if (showErrors) {
            snackbar = Snackbar
                    .make(swipeRefresh, R.string.network_unavailable, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Adapter showing the local tracks.
     */
    private class TrackAdapter extends StartScreenAdapter {
        private List<TrackLocal> tracks;

        TrackAdapter(Context context, List<TrackLocal> tracks) {
            super();
            this.context = context;
            this.tracks = tracks;
        }

        /**
         * An index outside the list throws rather than returning null. The callers' null checks
         * only cover null entries.
         */
        TrackLocal getItem(int position) {
            return tracks.get(position);
        }

        @Override
        public void onBindViewHolder(final StartScreenViewHolder holder, int position) {
            TrackLocal item = tracks.get(position);

            //Zebra striping
            holder.itemView.setBackgroundResource(
                    (position % 2 == 0) ? R.drawable.list_background_light : R.drawable.list_background_white);

            holder.textView.setText(item.getName());

            //Load the icon for this track's mode of movement
            int mode = item.getMode();

            // A negative mode falls back to the first Route.Mode value. Modes other than WALK,
            // BIKE and DRIVE leave the icon as it was.
            if (mode < 0) {
                mode = 0;
            }

            switch (Route.Mode.values()[mode]) {
                case WALK:
                    holder.leftIcon.setImageResource(R.drawable.icon_walk);
                    break;
                case BIKE:
                    holder.leftIcon.setImageResource(R.drawable.icon_bicycle);
                    break;
                case DRIVE:
                    holder.leftIcon.setImageResource(R.drawable.icon_drive);
                    break;
                default:
                    break;
            }

            //Dim the track icon if not downloaded or internet is unavailable
            holder.leftIcon.setAlpha((item.isDownloaded() || NetworkUtils.isNetworkAvailable(getContext()))
                    ? 1.0f : 0.5f);

            //Dim track name if not downloaded or internet is unavailable
            if (!item.isDownloaded() && !NetworkUtils.isNetworkAvailable(getContext())) {
                holder.textView.setTextColor(
                                ContextCompat.getColor(
                                getContext(), R.color.colorPrimaryUnavailable));
            } else {
                holder.textView.setTextColor(
                        ContextCompat.getColor(getContext(),
                                R.color.colorPrimary));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(position);
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemLongClick(position);
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        void updateTracks(List<TrackLocal> tracks) {
            // The diff must be computed against the old list before it is cleared. Clearing first
            // would make every row look newly inserted.
            DiffUtil.DiffResult diffResult = DiffUtil
                    .calculateDiff(new TrackDiffCallback(this.tracks, tracks));
            this.tracks.clear();
            this.tracks.addAll(tracks);
            // Updates are dispatched only after the backing list holds the new items, so the
            // adapter's counts match the diff.
            diffResult.dispatchUpdatesTo(this);
        }
    }

}
