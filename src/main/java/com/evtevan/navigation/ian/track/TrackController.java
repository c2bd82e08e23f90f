/*
 * Runs the lifecycle of a recorded track on the navigation screen. A track starts NOT_STARTED,
 * becomes PAUSED once a named track row is created, becomes TRACKING once the location permission
 * is answered and the tracking service starts, and returns to NOT_STARTED after an upload, delete
 * or reset. The state is copied into two preference stores: the tracking flag in prefs, and the
 * paused flag and track id in settings. This lets restoreState rebuild the track after a restart.
 * The tracking service sends trackpoints by local broadcast; they are added to the in-memory list
 * and shown on the map. Ending a track goes through linked dialogs that either queue an upload job
 * or delete the row.
 */
package com.evtevan.navigation.ian.track;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevan.navigation.R;
import com.evtevan.navigation.SelectionActivity_;
import com.evtevan.navigation.TrackViewMapActivity_;
import com.evtevan.navigation.TrackingService_;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.ian.controllers.navigation.RouteWaypointsNavigationMethod;
import com.evtevan.navigation.ian.presenter.NavigationPresenter;
import com.evtevan.navigation.objects.Track;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.upload.Job;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.upload.JobService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds the current track's id, database row and points. Nearly every UI step goes through
 * getActivity(), which may return null.
 */
public class TrackController extends NavigationBaseController {

    /**
     * In the shown code, only the singleton subclass's init assigns application, prefs and
     * settings.
     */
    Application application;
    com.evtevan.navigation.ian.SessionPreferences prefs;
    TrackSessionPreferences settings;
    public static int updateIntervalMs = 4000;
    /**
     * Request code of the location permission asked for by startNewTrack.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 7;

    /**
     * PAUSED also covers a newly created track that is waiting for the permission answer. In
     * prefs, both PAUSED and TRACKING count as tracking.
     */
    public enum TrackState {
        NOT_STARTED, TRACKING, PAUSED;
    }

    TrackState state = TrackState.NOT_STARTED;
    /**
     * Replaced as a whole by restoreState and the upload dialog, added to by
     * addTrackpointReceiver, and cleared by the reset paths.
     */
    List<Trackpoint> trackpoints = new ArrayList<>();
    /**
     * Zero means no track: restoreMapView checks for it, and the reset paths set it back to zero.
     */
    int trackId;
    TrackLocal currentTrack;

    /** Restores the stored track into the PAUSED or TRACKING state. */
    public void restoreState() {
        if (getActivity() == null)
            return;

        // The id written by createTrack. The row and its points are reloaded from the database by
        // that id.
        trackId = settings.getTrackId().get();
        currentTrack = getActivity().database.getTrackById(trackId);
        trackpoints = getActivity().database.getTrackpointsByTrackId(trackId);
        // Tags the view model with the track id, as createTrack does for a new track.
        getActivity().navigationViewModel.setType(trackId);

        // Drawing waits until the presenter reports the view is loaded.
        this.restoreMapView();

        boolean isPaused = settings.getPaused().get();
        // setState rewrites both preference flags; the paused flag keeps the value it was read
        // with.
        setState(isPaused ? TrackState.PAUSED : TrackState.TRACKING);

        // The tracking service is restarted only when the track is resumed as running.
        if (!isPaused) {
            TrackingService_.createBuilder(application).start();
        }
    }

    public void restoreMapView() {
        // Without a track id and a loaded row, there is nothing to draw.
        if (getActivity() != null && trackId != 0 && currentTrack != null) {
            getActivity().presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
                @Override
                public void onViewLoaded() {
                    // Reads the trackpoints field when the callback fires, so a list replaced in
                    // the meantime is the one drawn.
                    getActivity().mapEventHandler.showTrack(trackpoints);
                }
            });
        }
    }

    /**
     * The answer to the location permission startNewTrack asked for: with it the new track is
     * started after all, without it the map tells the user.
     */
    public void onLocationPermissionResult(boolean granted) {
        if (granted) {
            // Runs the whole check sequence again, so on Android 10 and later the background check
            // can still stop it.
            startNewTrack();
        } else if (getActivity() != null) {
            getActivity().mapEventHandler.startNavigation();
        }
    }

    /**
     * A true flag runs the same permission checks and name dialog as calling startNewTrack
     * directly.
     */
    public void startNewTrackIfRequested(boolean shouldStartTrack) {
        if (shouldStartTrack) {
            startNewTrack();
        }
    }

    /**
     * The action names must match the broadcasts sent by the tracking service. Each registration
     * is undone in unregisterReceivers.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(application).registerReceiver(
                addTrackpointReceiver, new IntentFilter("addTrackpoint")
        );
        LocalBroadcastManager.getInstance(application).registerReceiver(
                badGpsReceiver, new IntentFilter("badGPS")
        );
        LocalBroadcastManager.getInstance(application).registerReceiver(
                pauseReceiver, new IntentFilter("pauseTrack")
        );
    }

    @Override
    public void unregisterReceivers() {
        // Also lets the base controller release its own receivers.
        super.unregisterReceivers();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(addTrackpointReceiver);
        LocalBroadcastManager.getInstance(application).unregisterReceiver(badGpsReceiver);
        LocalBroadcastManager.getInstance(application).unregisterReceiver(pauseReceiver);
    }

    public void startNewTrack() {
        if (getActivity() == null)
            return;

        // Check if we have permission to track GPS
        if (!getActivity().locationPermissions.isGranted()) {
            // Stops here; onLocationPermissionResult picks up the answer and calls back into this
            // method.
            getActivity().locationPermissions.request();
            return;
        }

        // Background location is a separate runtime permission from Android 10 (API 29) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Check if we have permission to track in background.
            if (ContextCompat.checkSelfPermission(application,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=PackageManager.PERMISSION_GRANTED
            ) {

                getActivity().locationPermissions.requestBackground(getActivity());
                return;

            }
        }

        // The container gets the theme's list item padding on the sides, so the text field is not
        // flush with the dialog edges.
        FrameLayout container = new FrameLayout(getActivity());
        container.setPadding(getPaddingPx(),0,getPaddingPx(),0);

        final EditText input = new EditText(getActivity());
        // Prefilled with the navigation method's name, so accepting without typing uses that name.
        input.setText(getActivity().navigationMethod.getName());
        input.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(input);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.new_track);
        alert.setMessage(R.string.what_name);
        alert.setNegativeButton(R.string.cancel, ((dialog, which) -> dialog.dismiss()));
        alert.setView(container);
        // The builder's buttons dismiss the dialog after their listener, so an empty name closes
        // it without creating a track.
        alert.setPositiveButton(R.string.start_new_track,
                ((dialog, which) -> createTrack(input, dialog, which)));
        alert.show();
    }

    private void createTrack(EditText input, DialogInterface dialog, int which) {
        String name = input.getText().toString();
        // A name of at least one character is required. An empty field leaves everything
        // unchanged.
        if (name.length() >= 1) {
            TrackLocal track = new TrackLocal();
            track.setName(name);
            // Stored as the enum's ordinal, so reordering the mode enum changes what stored tracks
            // mean.
            track.setMode(getActivity().navigationMethod.getMode().ordinal());
            track.setDownloaded(true);
            track.setUploaded(false);
            track.setRecommended(false);
            // Epoch seconds: 1700000000123 ms becomes 1700000000. Created and last-updated times
            // come from two clock reads.
            track.setCreatedOn(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            track.setLastUpdated(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            track.setPrivacy(getActivity().settingsPreferences.getSharingFinishedTracks().get());
            // A server route id is stored only for route-waypoint navigation with a route whose
            // server id is present.
            if (getActivity().navigationMethod instanceof RouteWaypointsNavigationMethod
                    && ((RouteWaypointsNavigationMethod) getActivity().navigationMethod).getRoute() != null) {
                Integer serverID = ((RouteWaypointsNavigationMethod) getActivity().navigationMethod).getRoute().getServerID();
                if (serverID != null) {
                    track.setServerRouteID(serverID);
                }
            }
            // addTrack returns the local id. Saving it in settings lets restoreState find the
            // track after a restart.
            trackId = getActivity().database.addTrack((track));
            settings.getTrackId().put(trackId);
            // Moments captured from now on belong to this track.
            getActivity().navigationViewModel.setType(trackId);
            getActivity().invalidateOptionsMenu();

            // The local id is set after the insert, because it is only known once addTrack
            // returns.
            track.setLocalID(trackId);
            currentTrack = track;

            dialog.cancel();

            // PAUSED must be set first, because ensureLocationPermission does nothing in any other
            // state.
            setState(TrackState.PAUSED);
            ensureLocationPermission();
        }
    }

    /**
     * Resolves the theme's list-item left padding to its dimension resource and returns it in
     * pixels. Returns 0 when there is no activity.
     */
    public int getPaddingPx() {
        if (getActivity() != null) {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.listPreferredItemPaddingLeft, typedValue, true);
            return getActivity().getResources().getDimensionPixelSize(typedValue.resourceId);
        } else {
            return 0;
        }
    }

    public void ensureLocationPermission() {
        // Acting only on a paused track keeps a running or absent track from being restarted.
        if (getActivity() == null || state != TrackState.PAUSED) {
            return;
        }

        // startTracking runs with the answer whether or not the permission was granted.
        getActivity().permissionHelper.request(R.string.permission_location_tracking_required, Manifest.permission.ACCESS_FINE_LOCATION, success -> startTracking(success));
    }

    /**
     * Updates the activity first, then the stored flags. TRACKING stores tracking true and paused
     * false, PAUSED stores true and true, and NOT_STARTED stores false and true.
     */
    public void setState(TrackState state) {
        this.state = state;
        if (getActivity() != null) {
            getActivity().updateTrackState(state);
        }
        if (state == TrackState.TRACKING) {
            prefs.getTracking().put(true);
            settings.getPaused().put(false);
        } else if (state == TrackState.PAUSED) {
            prefs.getTracking().put(true);
            settings.getPaused().put(true);
        } else {
            prefs.getTracking().put(false);
            settings.getPaused().put(true);
        }
    }

    public void startTracking(Boolean success) {
        settings.getPaused().put(false);

        // The service starts and the state becomes TRACKING even when the permission answer was a
        // refusal.
        TrackingService_.createBuilder(application).start();

        setState(TrackState.TRACKING);

        getActivity().statusWidget.showMessage(R.string.track_has_been_started, false, 2500);

        if (!success) {
            // A refusal also tells the map handler to start navigation.
            getActivity().mapEventHandler.startNavigation();
        }
    }

    /**
     * Works only from TRACKING, so a repeated pause broadcast does nothing.
     */
    public void pauseTrack() {
        if (state == TrackState.TRACKING) {
            settings.getPaused().put(true);
            setState(TrackState.PAUSED);
            if (getActivity() != null) {
                getActivity().statusWidget.showMessage(R.string.track_paused, false, 2500);
            }
        }
    }

    /**
     * True only when no track is active, the id is real (-1 means none), and the user has not yet
     * stored a view choice. This matches the dialog branch of onTrackSelected.
     */
    public boolean shouldShowViewTrackDialog(int track_id) {
        return getState() == TrackState.NOT_STARTED && track_id != -1
                && !getActivity().settingsPreferences.getViewFinishedTracks().exists();
    }

    public void onTrackSelected(int track_id) {
        if (getState() == TrackState.NOT_STARTED && track_id != -1) {
            // A stored choice picks the screen directly. Without one, the dialog asks and stores
            // the answer.
            if (getActivity().settingsPreferences.getViewFinishedTracks().exists()) {
                boolean shouldOpenTrackView = getActivity().settingsPreferences.getViewFinishedTracks().get();
                if (shouldOpenTrackView) {
                    openTrackViewMapActivity(track_id);
                } else {
                    openSelectionActivity(track_id);
                }
            } else {
                showViewTrackDialog(track_id);
            }
        }
    }

    /**
     * Clears the session, opens the track map for the id, and finishes the current activity, so
     * navigating back does not return to it.
     */
    private void openTrackViewMapActivity(int track_id) {
        Intent[] intents = {TrackViewMapActivity_.createIntentBuilder(application).withTrackId(track_id).get()};
        getActivity().clearSession();
        getActivity().startActivities(intents);
        getActivity().finish();
    }

    /**
     * Same hand-off as openTrackViewMapActivity, but to the selection screen for the local track
     * id.
     */
    private void openSelectionActivity(int track_id) {
        Intent intent = SelectionActivity_.intent(application).localTrackId(track_id).get();
        Intent[] intents = {intent};
        getActivity().clearSession();
        getActivity().startActivities(intents);
        getActivity().finish();
    }

    private void showViewTrackDialog(int track_id) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.track_view).setMessage(R
                .string.track_view_now_question).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().settingsPreferences.getViewFinishedTracks().put(true);
                openTrackViewMapActivity(track_id);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().settingsPreferences.getViewFinishedTracks().put(false);
                openSelectionActivity(track_id);
            }
        }).setCancelable(false).show();
    }

    /**
     * Expects a serializable "trackpoint" and a parcelable "location" in the extras. The point is
     * stored even without an activity; the map is moved only when one exists.
     */
    private BroadcastReceiver addTrackpointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Trackpoint tp = (Trackpoint) intent.getExtras().getSerializable("trackpoint");
            trackpoints.add(tp);

            if (getActivity() != null) {
                Location l = (Location) intent.getExtras().getParcelable("location");
                getActivity().mapEventHandler.setPosition(l.getLatitude(), l.getLongitude());
            }
        }
    };

    private BroadcastReceiver badGpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                // Shows the weak-GPS note for 2500 ms.
                getActivity().statusWidget.showMessage(R.string.weak_gps, false, 2500);
            }
        }
    };

    /**
     * Lets the tracking service pause the track from outside the screen.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseTrack();
        }
    };

    public TrackState getState() {
        return state;
    }

    public int getTrackId() {
        return trackId;
    }

    /**
     * Clears the in-memory and stored track. With resetCompletely it also drops the stored
     * navigation method.
     */
    public void resetTrack(boolean resetCompletely) {
        this.trackId = 0;
        currentTrack = null;
        trackpoints.clear();

        prefs.getTracking().remove();
        settings.getTrackId().remove();

        if (resetCompletely) {
            prefs.getMethodSerialized().remove();
            prefs.getMethodType().remove();
        }

        // setState writes the tracking flag again after its removal, so it ends up stored as false
        // rather than absent.
        setState(TrackState.NOT_STARTED);
    }

    public void deleteTrack(boolean resetCompletely) {
        if (getActivity() != null) {
            // Deletes the row held in currentTrack, then shows the map overview before the reset.
            getActivity().database.deleteTrack(currentTrack);
            getActivity().mapEventHandler.showOverview();
        }

        this.resetTrack(resetCompletely);
    }

    public void uploadTrack(int track_id, boolean resetCompletely) {
        // The reset zeroes trackId, which is why the id to upload comes in as a parameter.
        this.resetTrack(resetCompletely);

        getActivity().mapEventHandler.showOverview();

        JobQueue jobQueue = new JobQueue(application);
        // The job carries the track id as a string. Starting JobService makes it process the
        // queue.
        jobQueue.addJob(new Job(null, "UploadTrack", String.valueOf(track_id)));

        Intent mServiceIntent = new Intent(application, JobService.class);
        application.startService(mServiceIntent);

        setState(TrackState.NOT_STARTED);
    }

    public void uploadAndReset() {
        // Runs only while the tracking flag is set. It writes the fields directly instead of
        // calling setState, so the activity is not told and the stored method type is kept.
        if (prefs.getTracking().get()) {
            JobQueue jobQueue = new JobQueue(application);
            jobQueue.addJob(new Job(null, "UploadTrack", String.valueOf(trackId)));

            prefs.getTracking().put(false);

            trackId = 0;
            currentTrack = null;
            trackpoints.clear();

            settings.getTrackId().remove();
            prefs.getMethodSerialized().remove();

            state = TrackState.NOT_STARTED;
            settings.getPaused().put(true);

            Intent mServiceIntent = new Intent(application, JobService.class);
            application.startService(mServiceIntent);
        }
    }

    private void markTrackUpdated() {
        // Reloads the row by trackId. It must run before uploadTrack, because the reset inside
        // uploadTrack sets trackId to 0.
        Track track = getActivity().database.getTrackById(trackId);
        track.setLastUpdated(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        getActivity().database.updateTrack(track);
    }

    public void showUploadTrackDialog(boolean resetCompletely) {
        // Only an active track, paused or running, can be ended.
        if (getActivity() != null && (state == TrackState.PAUSED || state == TrackState.TRACKING)) {

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.upload_track);
            alert.setMessage(R.string.track_upload_now_question);

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Uses the id stored in settings, which restoreState and createTrack keep
                    // current even if the fields were never loaded.
                    int track_id = settings.getTrackId().get();

                    // Re-check whether currentTrack has been restored
                    if (currentTrack == null) {
                        trackId = track_id;
                        currentTrack = getActivity().database.getTrackById(track_id);
                    }
                    // If there are no trackpoints, fetch them
                    if (currentTrack != null && trackpoints.size() == 0) {
                        trackpoints = getActivity().database.getTrackpointsByTrackId(track_id);
                    }
                    // Free-ride navigation always resets fully and leaves the screen.
                    boolean resetFully = resetCompletely || getActivity().navigationMethod instanceof FreeRideNavigationMethod;
                    // A track with more than one trackpoint is uploaded, otherwise it is deleted
                    if (trackpoints.size() > 1) {
                        markTrackUpdated();
                        uploadTrack(track_id, resetFully);
                        // Remembers the uploaded track's local id in prefs after the reset.
                        prefs.getTrackLocalId().put(track_id);
                    } else {
                        deleteTrack(resetFully);
                    }

                    if (resetFully) {
                        getActivity().onBackPressed();
                    }
                }
            });
            alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Delete asks for confirmation first; answering No there reopens this dialog.
                    showDeleteTrackDialog(resetCompletely);
                }
            });


            alert.create().show();
        }
    }

    private void showDeleteTrackDialog(boolean resetCompletely) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // The title is empty when no track row is loaded.
        alert.setTitle(currentTrack != null ? currentTrack.getName() : null);
        alert.setMessage(R.string.delete_track);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                boolean resetFully = resetCompletely || getActivity().navigationMethod instanceof FreeRideNavigationMethod;
                deleteTrack(resetFully);
                if (resetFully)
                    getActivity().onBackPressed();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showUploadTrackDialog(resetCompletely);
            }
        });

        alert.show();
    }

}
