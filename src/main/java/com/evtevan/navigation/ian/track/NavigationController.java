/*
 * Drives a live guidance session on the navigation SDK's NavigationManager for a bound
 * NavigationActivity. It picks route navigation, simulation or plain position tracking, registers
 * the SDK listeners, and turns their callbacks into view updates, lane images, a
 * foreground-service notification, alert sounds and audio-focus requests. Position, instruction
 * and realistic-view callbacks all feed updateNavigationUi, which runs at most once a second and
 * reschedules itself every five seconds until the session is stopped. Stopover progress lives in
 * the stored last maneuver index: advanceStopovers moves it forward, and updateRouteProgress,
 * findNextManeuver and the UI read it. A reroute can start a travel-time comparison that, ten
 * seconds later, may offer to skip the next waypoint. initNavigation must run first so the
 * handlers exist; startNavigation then starts a session, and stopNavigation, resetNavigation or
 * onDestroy end it.
 */
package com.evtevan.navigation.ian.track;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.guidance.AudioPlayerDelegate;
import com.here.android.mpa.guidance.LaneInformation;
import com.here.android.mpa.guidance.NavigationManager;
import com.here.android.mpa.guidance.SafetySpotNotification;
import com.here.android.mpa.guidance.TrafficNotification;
import com.here.android.mpa.guidance.VoiceCatalog;
import com.here.android.mpa.guidance.VoiceSkin;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteTta;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.routing.Signpost;
import com.evtevan.navigation.R;
import com.evtevan.navigation.application.EvteVanApplication;
import com.evtevan.navigation.ian.NavigationActivity;
import com.evtevan.navigation.ian.NavigationActivity_;
import com.evtevan.navigation.ian.NavigationService_;
import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.ian.controllers.navigation.FreeRideNavigationMethod;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.presenter.NavigationMapController;
import com.evtevan.navigation.ian.presenter.NavigationPresenter;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.settings.AudioLevel;
import com.evtevan.navigation.settings.DistanceUnit;
import com.evtevan.navigation.util.DistanceConverter;
import com.evtevan.navigation.util.NightModeChecker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The fields declared without a modifier (application, notificationManager, unitConverter,
 * settings, navigationStore, audioManager) are package-visible and are never assigned in this
 * class. They must be set from outside before any method that reads them runs.
 */
public class NavigationController extends NavigationBaseController {
    private static final String TAG = "NavigationController";

    /**
     * STOPPED is the starting value and is set again by stopNavigation, resetNavigation and
     * onDestroy. startNavigationWithRoute sets STARTED, or PAUSED when the stored paused flag is
     * on. pauseNavigation and resumeNavigation switch between the two. Many callbacks skip their
     * work while STOPPED, and updateNotification works only in STARTED.
     */
    public enum ControllerState {
        STARTED,
        PAUSED,
        STOPPED
    }

    /**
     * TRACKING follows the position without a route, NAVIGATING follows the traveled route, and
     * DEBUG runs the SDK simulation along it. A null mode means no session is running.
     * startNavigationSession restarts the SDK only when the wanted mode differs from this one.
     */
    public enum NavigationMode {
        TRACKING,
        NAVIGATING,
        DEBUG
    }

    /**
     * A reroute moves INACTIVE to COMPARING (startComparison). Ten seconds later,
     * evaluateComparison moves COMPARING to PENDING_CONFIRMATION, or back to INACTIVE.
     * recalculateRoute acts on PENDING_CONFIRMATION, and resetComparison returns to INACTIVE from
     * any state.
     */
    public enum RouteCheckState {
        INACTIVE,
        COMPARING,
        PENDING_CONFIRMATION,
    }

    Application application;

    NotificationManager notificationManager;

    /**
     * Converts SDK meters and speeds into the user's chosen unit. formatDistance, the speed
     * readouts and the destination distance all go through it.
     */
    DistanceConverter unitConverter;

    SettingsPreferences settings;

    /**
     * Persists session data across restarts: the last reached maneuver index, the navigating and
     * paused flags, the track id and the serialized routes. stopNavigation(true) and
     * resetNavigation remove these entries.
     */
    SessionPreferences navigationStore;

    AudioManager audioManager;

    private NavigationManager navigationManager;

    /**
     * updateHandler runs the throttled, ETA-retry and five-second UI refreshes. retryHandler runs
     * the reset after an SDK error and the map-follow retry. cleanupHandler runs the delayed
     * comparison check. initNavigation creates all three, and clearHandlers empties only the first
     * two.
     */
    private Handler updateHandler;
    private Handler retryHandler;
    private Handler cleanupHandler;

    ControllerState state = ControllerState.STOPPED;
    /**
     * Null until the first startNavigationSession succeeds, and null again after a stop.
     * recenterMap resets the zoom only when a session starts from null.
     */
    NavigationMode mode = null;
    /**
     * The maneuver last put into the notification, written only by updateNotification.
     * updateNavigationUi compares against it to skip redrawing unchanged labels, and
     * updateNotification compares coordinates with it to decide whether to alert.
     */
    private Maneuver lastManeuver;
    /**
     * Aspect ratio and junction and signpost images from the last realistic-view show event. They
     * are kept for getRealisticImage and are not cleared when the view hides; only the visibility
     * flag changes.
     */
    private NavigationManager.AspectRatio realisticAspectRatio;
    private Image realisticImage;
    private Image realisticNextImage;
    private boolean realisticViewVisible = false;
    /**
     * True after a gesture or recenter() stops the map following the position. resumeMapFollow and
     * onDestroy clear it, and isOverviewAvailable reads it.
     */
    private boolean mapUpdatesPaused = false;
    private boolean rerouteInProgress = false;
    private boolean autoPaused = false;
    /**
     * addTrack starts a new track recording when a session switches into tracking mode. autoStart
     * is only stored here for isAutoStart. simulating makes startNavigationSession run the
     * simulation instead of real navigation.
     */
    private boolean addTrack = false;
    private boolean autoStart = false;
    private boolean simulating = false;
    /**
     * Time of the last full updateNavigationUi pass, used for its one-second throttle.
     */
    private long lastUpdateTime = 0;
    /**
     * The last speed reported by the SDK. When speedTimestamp is more than five seconds old, both
     * the view and the notification show 0 instead.
     */
    private double currentSpeed = 0;
    private long speedTimestamp = 0;
    /**
     * Source for recenterMap. It is either the last SDK position or, before the first update, the
     * start marker's coordinate from setStartMarker.
     */
    private GeoPosition lastPosition = null;
    /**
     * The index, within the traveled route's route elements, where the next real maneuver begins.
     * The stopover distance lookup passes it to getRemainingDistance. It stays -1 until
     * updateRouteProgress runs, and stops reset it to -1.
     */
    private int routeElementIndex = -1;
    /**
     * A cached result of findNextManeuver's search. updateRouteProgress and stops reset it to -1,
     * which forces a new search from the stored last maneuver index.
     */
    private int maneuverIndex = -1;
    private RouteCheckState routeCheckState = RouteCheckState.INACTIVE;
    private boolean confirmationShown = false;
    /**
     * ttaDuration is the leg travel time in seconds captured when a reroute begins, and
     * comparisonDuration is the time after the reroute. routeHash is the hash of the first
     * waypoint then, which later checks use to confirm the same waypoint still leads. -1 means
     * none of these has been captured.
     */
    private int ttaDuration = -1;
    private int comparisonDuration = -1;
    private int routeHash = -1;
    /**
     * Set when a refresh is deferred. It is cleared at the end of every full pass, so a deferred
     * runnable that finds it false does nothing.
     */
    private boolean updatePending = false;
    /**
     * Set by onDestroy and cleared by startNavigationWithRoute. While set, updateNotification does
     * not hand the notification to the service, and showAutoPauseNotification posts nothing.
     */
    private boolean destroyed = false;
    private MediaPlayer notificationPlayer;
    private MediaPlayer alertPlayer;
    /**
     * Typed as Object and cast after each SDK_INT >= O check, because AudioFocusRequest exists
     * only from API 26. Each request for audio focus rebuilds it, so the abandon calls release the
     * most recent request.
     */
    private Object audioFocusRequest;
    /**
     * -1 means no session. A session with an audio player sets it to 0, and audioDelegate adds one
     * for each prompt it is handed. resumeNavigation repeats the last voice command only when it
     * is above 0.
     */
    private int audioPlayCount = -1;
    private long audioStartTime = -1;
    /**
     * An ordinal into AudioLevel, -1 until setVolumeLevel runs. The duck handler compares it with
     * MUTED.
     */
    private int volumeLevel = -1;
    /**
     * Order matters here. advanceStopovers moves the stored maneuver index first, so
     * updateRouteProgress computes the route element index from the current progress. When a route
     * exists, advanceStopovers already ends with both calls, so the second updateNavigationUi
     * usually falls inside the one-second throttle and is deferred.
     */
    private NavigationManager.NewInstructionEventListener newInstructionListener = new NavigationManager.NewInstructionEventListener() {
        @Override
        public void onNewInstructionEvent() {
            advanceStopovers();
            updateRouteProgress();
            updateNavigationUi();

            // Get comparison time if needed
            if (routeCheckState == RouteCheckState.COMPARING && comparisonDuration == -1 && getActivity() != null) {
                // Runs only during a comparison, and only once (comparisonDuration is still -1):
                // the first instruction after a reroute supplies the travel time of the current
                // leg on the new route. evaluateComparison reads it ten seconds after
                // startComparison.
                RouteTta comparisonRouteTta = navigationManager.getTta(Route.TrafficPenaltyMode.OPTIMAL,navigationManager.getCurrentRouteLeg());

                if (comparisonRouteTta != null)
                    comparisonDuration = comparisonRouteTta.getDuration();
            }
        }
    };

    /**
     * Acts once while a session is started and the map is still following. It switches the SDK map
     * updates off and sets the flag, and refreshLayout redraws for the changed isMapUpdatesPaused.
     * Pan, pinch, rotate and tilt gestures and recenter() call it, and resumeMapFollow undoes it.
     */
    private void disableMapFollow() {
        if (getState() == ControllerState.STARTED && !isMapUpdatesPaused() && getActivity() != null) {
            navigationManager.setMapUpdateMode(NavigationManager.MapUpdateMode.NONE);
            mapUpdatesPaused = true;
            getActivity().refreshLayout();
        }
    }

    private NavigationManager.NavigationManagerEventListener navigationEventListener = new NavigationManager.NavigationManagerEventListener() {
        @Override
        public void onEnded(NavigationManager.NavigationMode navigationMode) {
            super.onEnded(navigationMode);

            // Only the end of navigation or simulation counts. The end of tracking, a finishing
            // activity or a stopped controller is ignored, so a stop through stopNavigation does
            // not re-enter onNavigationEnded.
            if (getActivity() != null && !getActivity().isFinishing() && getState() != ControllerState.STOPPED && (navigationMode == NavigationManager.NavigationMode.NAVIGATION || navigationMode == NavigationManager.NavigationMode.SIMULATION)) {
                onNavigationEnded();
            }
        }

        @Override
        public void onStopoverReached(int index) {
            super.onStopoverReached(index);

            // Reaching a stopover cancels any travel-time comparison, since the waypoint it
            // compared against has been passed. The route manager advances its stopover only
            // outside tracking mode.
            resetComparison();

            if (getActivity() != null && !getActivity().isFinishing() && mode != NavigationMode.TRACKING) {
                getActivity().routeManager.advanceStopover();
            }
        }
    };

    private NavigationManager.LaneInformationListener laneListener = new NavigationManager.LaneInformationListener() {
        @Override
        public void onLaneInformation(List<LaneInformation> lanes, RoadElement roadElement) {
            super.onLaneInformation(lanes, roadElement);
            updateLaneGuidance(lanes);
        }
    };

    private NavigationManager.PositionListener positionListener = new NavigationManager.PositionListener() {
        @Override
        public void onPositionUpdated(GeoPosition geoPosition) {
            // The position is stored first so that the speed readout in updateNavigationUi uses
            // this update's speed and a fresh timestamp.
            onPositionUpdate(geoPosition);

            updateNavigationUi();

            super.onPositionUpdated(geoPosition);
        }
    };
    private NavigationManager.RerouteListener rerouteListener = new NavigationManager.RerouteListener() {
        @Override
        public void onRerouteBegin() {
            Log.i(TAG, "Got SDK reroute request");

            // Skipped while the route manager is busy. startComparison must read the travel time
            // of the old route before recalculateRoute replaces it, and stopAudio cuts off an
            // instruction that belongs to the old route.
            if (getActivity() != null && !getActivity().routeManager.isBusy()) {
                startComparison();
                stopAudio();

                recalculateRoute();
            }
        }
    };
    /**
     * These callbacks only log. A traffic reroute is left entirely to the SDK, with no comparison
     * and no recalculateRoute.
     */
    private NavigationManager.TrafficRerouteListener trafficRerouteListener = new NavigationManager.TrafficRerouteListener() {
        @Override
        public void onTrafficRerouteBegin(TrafficNotification trafficNotification) {
            super.onTrafficRerouteBegin(trafficNotification);
            Log.i(TAG, "Got traffic reroute start");
        }

        @Override
        public void onTrafficRerouteFailed(TrafficNotification trafficNotification) {
            super.onTrafficRerouteFailed(trafficNotification);
            Log.i(TAG, "Got traffic reroute failure");
        }

        @Override
        public void onTrafficRerouteState(TrafficEnabledRoutingState trafficEnabledRoutingState) {
            super.onTrafficRerouteState(trafficEnabledRoutingState);
        }

        @Override
        public void onTrafficRerouted(RouteResult routeResult) {
            super.onTrafficRerouted(routeResult);
            Log.i(TAG, "Got traffic rerouted");
        }
    };
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes after a stop, or before the manager exists, are ignored so that
            // stopped players are not touched.
            if (getState() == ControllerState.STOPPED) {
                return;
            }

            if (navigationManager == null) {
                return;
            }

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // settings.getNavigationAudioVolume() is an ordinal index into AudioLevel. Regaining focus
                    // restores that level on both players.
                    float newVolume = AudioLevel.values()[settings.getNavigationAudioVolume().get()].getVolume();
                    if (navigationManager.getAudioPlayer() != null) {
                        navigationManager.getAudioPlayer().setVolume(newVolume);
                    }
                    if (alertPlayer != null) {
                        alertPlayer.setVolume(newVolume, newVolume);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // On a permanent loss the voice player is stopped if a prompt is playing; only
                    // otherwise is the alert player stopped and reset to idle. The transient-loss
                    // case below does the same.
                    if (audioActive && navigationManager.getAudioPlayer() != null) {
                        navigationManager.getAudioPlayer().stop();
                    } else if (alertPlayer != null) {
                        alertPlayer.stop();
                        alertPlayer.reset();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking does nothing when muted. Below API 26 the code lowers both players
                    // to 0.35; from API 26 on it leaves the volume as it is. AUDIOFOCUS_GAIN later
                    // restores the level from settings.
                    if (volumeLevel == AudioLevel.MUTED.ordinal()) {
                        break;
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (navigationManager.getAudioPlayer() != null) {
                            navigationManager.getAudioPlayer().setVolume(0.35f);
                        }
                        if (alertPlayer != null) {
                            alertPlayer.setVolume(0.35f, 0.35f);
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (audioActive && navigationManager.getAudioPlayer() != null) {
                        navigationManager.getAudioPlayer().stop();
                    } else if (alertPlayer != null) {
                        alertPlayer.stop();
                        alertPlayer.reset();
                    }
                    break;

            }
        }
    };
    private boolean audioActive = false;
    /**
     * Voice prompts and alert sounds share audio focus. Each end handler releases focus only when
     * the other source is idle: here, only if the alert player is not playing; in the alert's
     * completion listener, only if audioActive is false.
     */
    private NavigationManager.AudioFeedbackListener audioFeedbackListener = new NavigationManager.AudioFeedbackListener() {
        @Override
        public void onAudioEnd() {
            super.onAudioEnd();

            audioActive = false;

            if (alertPlayer == null || !alertPlayer.isPlaying()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (audioFocusRequest != null && audioFocusRequest instanceof AudioFocusRequest) {
                        audioManager.abandonAudioFocusRequest((AudioFocusRequest) audioFocusRequest);
                    }
                } else {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            }
        }

        @Override
        public void onAudioStart() {
            audioActive = true;

            // Focus is requested again for every prompt. From API 26 a new AudioFocusRequest is
            // built and stored for the later abandon call; below it, the listener-based call with
            // the music stream is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                buildAudioFocusRequest();
                audioManager.requestAudioFocus((AudioFocusRequest) audioFocusRequest);
            } else {
                // Request audio focus for playback
                audioManager.requestAudioFocus(audioFocusListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request transient focus, others may duck.
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }

            // Forcing the update makes updateNotification treat the change as an alert, so a
            // spoken prompt also raises the notification while the activity is not resumed.
            updateNotification(true);

            try {
                super.onAudioStart();
            } catch (IllegalArgumentException e) {
                // Sometimes this throws
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };
    /**
     * The show event stores the images and redraws the UI only while started with at least one
     * route point. The hide event clears only the visibility flag, and next-maneuver events are
     * passed to the base class alone. isRealisticViewEnabled also needs the setting to be on.
     */
    private NavigationManager.RealisticViewListener realisticViewListener = new NavigationManager.RealisticViewListener() {
        @Override
        public void onRealisticViewHide() {
            super.onRealisticViewHide();
            realisticViewVisible = false;

            updateNavigationUi();
        }

        @Override
        public void onRealisticViewNextManeuver(NavigationManager.AspectRatio aspectRatio, Image junction, Image signpost) {
            super.onRealisticViewNextManeuver(aspectRatio, junction, signpost);
        }

        @Override
        public void onRealisticViewShow(NavigationManager.AspectRatio aspectRatio, Image junction, Image signpost) {
            super.onRealisticViewShow(aspectRatio, junction, signpost);

            realisticViewVisible = true;

            realisticAspectRatio = aspectRatio;
            realisticImage = junction;
            realisticNextImage = signpost;

            if (getState() == ControllerState.STARTED && getActivity() != null && getActivity().routeManager.getRoutePointCount() >= 1) {
                updateNavigationUi();
            }
        }
    };
    private NavigationManager.SafetySpotListener safetySpotListener = new NavigationManager.SafetySpotListener() {
        @Override
        public void onSafetySpot(SafetySpotNotification safetySpotNotification) {
            super.onSafetySpot(safetySpotNotification);

            // Clearing with null before passing the new notification replaces any spot shown
            // earlier. The alert sound plays only when the safety-spot setting is on.
            if (settings.getNavigationSafetySpots().get() && getActivity() != null) {
                ((NavigationMapController) getActivity().presenter).updateSafetySpots(null);
                ((NavigationMapController) getActivity().presenter).updateSafetySpots(safetySpotNotification);
                playAlertSound();
            }
        }
    };
    /**
     * Pan start, pinch, rotate and tilt each stop map follow; resumeMapFollow restores it. Every
     * boolean handler returns false, leaving the event unconsumed.
     */
    private MapGesture.OnGestureListener gestureListener = new MapGesture.OnGestureListener() {
        @Override
        public void onPanStart() {
            disableMapFollow();
        }

        @Override
        public void onPanEnd() {
        }

        @Override
        public void onMultiFingerManipulationStart() {
        }

        @Override
        public void onMultiFingerManipulationEnd() {
        }

        @Override
        public boolean onMapObjectsSelected(List<ViewObject> list) {
            return false;
        }

        @Override
        public boolean onTapEvent(PointF pointF) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(PointF pointF) {
            return false;
        }

        @Override
        public boolean onPinchZoomEvent(float scaleFactor, PointF pointF) {
            disableMapFollow();
            return false;
        }

        @Override
        public void onPinchLocked() {
        }

        @Override
        public boolean onRotateEvent(float rotateAngle) {
            disableMapFollow();
            return false;
        }

        @Override
        public void onRotateLocked() {
        }

        @Override
        public boolean onTiltEvent(float angle) {
            disableMapFollow();
            return false;
        }

        @Override
        public boolean onTwoFingerTapEvent(PointF pointF) {
            return false;
        }

        @Override
        public boolean onLongPressEvent(PointF pointF) {
            return false;
        }

        @Override
        public void onLongPressRelease() {
        }
    };
    /**
     * Counts each prompt, whether file-based or text, and returns false. The count is the only
     * thing this delegate does with a prompt; resumeNavigation reads it through audioPlayCount.
     */
    private AudioPlayerDelegate audioDelegate = new AudioPlayerDelegate() {
        @Override
        public boolean playFiles(String[] files) {
            audioPlayCount++;
            return false;
        }

        @Override
        public boolean playText(String text) {
            audioPlayCount++;
            return false;
        }
    };

    /**
     * Used only for the auto-pause notification. The ongoing guidance notification goes to the
     * application object and the navigation service instead of this id.
     */
    private int notificationId = 98;

    public int getAudioPlayCount() {
        return audioPlayCount;
    }

    public long getAudioStartTime() {
        return audioStartTime;
    }

    /**
     * Stops the SDK voice player and any playing alert. Neither stop releases audio focus here.
     */
    public void stopAudio() {
        if (navigationManager != null && navigationManager.getAudioPlayer() != null) {
            navigationManager.getAudioPlayer().stop();
        }
        if (alertPlayer != null) {
            stopAlertSound();
        }
    }

    public void stopNavigationNow() {
        stopNavigation(true);
    }

    public boolean isMapUpdatesPaused() {
        return mapUpdatesPaused;
    }

    /**
     * Called when guidance ends at the destination. With the route points cleared,
     * startNavigationSession finds no route and switches the SDK from NAVIGATING to TRACKING, so
     * position following goes on without a route. The route is also made read-only.
     */
    public void onNavigationEnded() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().routeManager.setRoutePoints(new ArrayList<>());
            getActivity().routeManager.setEditable(false);
            startNavigationSession();
            updateNavigationUi();
        }
    }

    /**
     * Update UI for navigation mode
     */
    public void updateNavigationUi() {
        // Each full pass ends by setting lastUpdateTime and refreshing the notification, even when
        // the activity is not resumed and the views are skipped.
        if (navigationManager == null) {
            return;
        }

        // Example: a full pass at t=1000 and a call at t=1400. The second call sets updatePending
        // and posts a run at t=2400, which passes the throttle because 1400 ms have gone by. Every
        // throttled call posts its own runnable, but only the first that finds updatePending still
        // set does any work.
        if (System.currentTimeMillis() - lastUpdateTime < 1000) {
            // We updated less than a second ago. We need to throttle this.
            updatePending = true;

            // Add another to update
            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (updatePending) {
                        updateNavigationUi();
                    }
                }
            }, 1000);
            return;
        }

        // Removes the throttled retries, the ETA retry and the previous five-second tick, so after
        // a full pass only what this pass posts stays queued.
        updateHandler.removeCallbacksAndMessages(null);

        if (getActivity() != null && getActivity().resumed) {
            getActivity().refreshLayout();

            // The road element under the current position drives the free-driving label, the speed
            // limit badge and the speeding check below.
            RoadElement roadElement = ((NavigationMapController) getActivity().presenter).getRoadElement();

            // Get the route and maneuvers
            Route currentRoute = getActivity().routeManager.getTraveledRoute() != null ? getActivity().routeManager.getTraveledRoute().getRoute() : null;

            Maneuver newManeuver = navigationManager.getNextManeuver();

            // When the SDK's next maneuver is a stopover, findNextManeuver supplies the first real
            // maneuver at or after the stored last maneuver index, so the arrow shows the next
            // turn instead of the waypoint.
            if (newManeuver != null && newManeuver.getAction() == Maneuver.Action.STOPOVER && currentRoute != null) {
                newManeuver = findNextManeuver(currentRoute);
            }

            boolean fakedManeuver = false;
            // Right after start, with the stored index still 0 and no next maneuver, index 1 is
            // shown, which is the maneuver after the start one. It is marked as faked, so its
            // distance comes from the maneuver itself.
            if (newManeuver == null) {
                // Before any stopover is reached and without a next maneuver, show the second maneuver
                if (navigationStore.getLastManeuverIndex().get() == 0 && getActivity() != null && getActivity().routeManager.getTraveledRoute() != null && currentRoute != null && currentRoute.getManeuvers().size() > 1) {
                    newManeuver = currentRoute.getManeuvers().get(1);
                    fakedManeuver = true;
                }
            }

            // Show maneuver info
            if (newManeuver != null && !newManeuver.equals(lastManeuver)) {
                // Labels are rewritten only when the maneuver differs from the one last put into
                // the notification. While paused, updateNotification returns early and keeps the
                // old lastManeuver, so each pass redraws.
                getActivity().navigationIcon.setVisibility(View.VISIBLE);
                getActivity().navigationIcon.setImageResource(iconResource(newManeuver.getIcon(),newManeuver.getAction(),newManeuver.getAngle()));

                // Get road name, or destination if stopover
                String roadName = getNextRoadLabel(newManeuver);

                // With no next-road label, a stopover or end falls back to the destination label
                // built from the maneuver's own road number and name.
                if ((roadName == null || roadName.equals("")) && (newManeuver.getAction() == Maneuver.Action.STOPOVER || newManeuver.getAction() == Maneuver.Action.END)) {
                    roadName = getDestinationLabel(newManeuver);
                }

                getActivity().navigationLabel.setText(roadName);
                getActivity().infoText.setVisibility(View.VISIBLE);

                // Show distance
                long distance = navigationManager.getNextManeuverDistance();

                // The distance source is chosen in this order. When the SDK itself reports a
                // stopover, the distance is the remaining route length from routeElementIndex to
                // the shown maneuver's coordinate. A faked maneuver uses its distance from the
                // previous maneuver. Otherwise the SDK's next-maneuver distance is used.
                if (!fakedManeuver && navigationManager.getNextManeuver() != null && navigationManager.getNextManeuver().getAction() == Maneuver.Action.STOPOVER) {
                    // We see only a stopover
                    distance = navigationManager.getRemainingDistance(routeElementIndex, newManeuver.getCoordinate());
                } else if (fakedManeuver) {
                    // Use distance from maneuver
                    distance = newManeuver.getDistanceFromPreviousManeuver();
                }

                // Integer.MAX_VALUE, Long.MAX_VALUE and -1 all mean no distance. A
                // faked maneuver is shown even then, with 1 used in place of the sentinel so the
                // field is not blank. A stopover never shows a distance here.
                if ((fakedManeuver || distance != Integer.MAX_VALUE && distance != Long.MAX_VALUE && distance != -1) && newManeuver.getAction() != Maneuver.Action.STOPOVER) {
                    String distanceString = formatDistance((fakedManeuver && (distance == Integer.MAX_VALUE || distance == Long.MAX_VALUE)) ? 1 : distance);
                    Spannable spanText = new SpannableString(distanceString);
                    // Only the number is enlarged, from index 0 to the first space. formatDistance
                    // always puts one space between number and unit, so "250 m" shows "250" at 1.5
                    // times the size.
                    spanText.setSpan(new RelativeSizeSpan(1.5f), 0, distanceString.indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    getActivity().infoText.setText(spanText);
                } else {
                    getActivity().infoText.setText("");
                }

                // Show time remaining
                Date eta = navigationManager.getEta(true, Route.TrafficPenaltyMode.OPTIMAL);

                // Worked example: a difference of 5,400,000 ms gives mins = 90 % 60 = 30 and hours
                // = 1, so the text is bold 1, the short hours label, then bold 30 and the minutes
                // label. Below one hour the hours part is left out.
                if (eta != NavigationManager.INVALID_ETA_DATE) {
                    // Show time remaining
                    Date now = new Date();
                    long diff = eta.getTime() - now.getTime();

                    long mins = (diff / 60000) % 60;
                    long hours = diff / (60000 * 60);

                    // Show time remaining
                    String etaString = "";

                    if (hours >= 1) {
                        etaString = "<b>" + hours + "</b>" + application.getString(R.string.hours_short) + " ";
                    }

                    etaString += "<b>" + mins + "</b>" + application.getString(R.string.minutes_medium);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        getActivity().progressText.setText(Html.fromHtml(etaString, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        getActivity().progressText.setText(Html.fromHtml(etaString));
                    }
                } else {
                    getActivity().progressText.setText(R.string.calculating_time);

                    // With no ETA yet, a five-second retry is posted unless a deferred pass is
                    // already pending.
                    if (!updatePending) {
                        updatePending = true;

                        // Add another to update
                        updateHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (updatePending) {
                                    updateNavigationUi();
                                }
                            }
                        }, 5000);
                    }
                }

                // Show remaining to destination
                if (navigationManager.getDestinationDistance() > 0) {
                    // The remaining distance is shown in the long unit with no decimals and only
                    // while it is above 0. Otherwise the previous text stays.
                    getActivity().feedbackText.setText(String.format(Locale.getDefault(),"%.0f", unitConverter.toLongDistance(navigationManager.getDestinationDistance())) + " " + application.getString(unitConverter.getDistanceUnit().getLongLabelRes()));
                }

                // Show time of day
                if (eta != NavigationManager.INVALID_ETA_DATE && eta.getTime() != 0) {
                    // The arrival time uses the system time format, which follows the user's 12-
                    // or 24-hour setting.
                    DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(application);

                    getActivity().arrivalLabel.setText(dateFormat.format(eta));
                } else {
                    getActivity().arrivalLabel.setText("");
                }
            } else if (newManeuver == null) {
                // Hide maneuver info
                getActivity().navigationIcon.setVisibility(View.GONE);
                getActivity().infoText.setVisibility(View.GONE);

                getActivity().navigationIcon.setImageResource(android.R.color.transparent);
                getActivity().infoText.setText("");

                // In free driving the road element's route name, when present, is put before the
                // road name, and the whole label is set in italics.
                if (roadElement != null) {
                    String roadStr = roadElement.getRoadName();

                    if (roadElement.getRouteName() != null) {
                        roadStr = roadElement.getRouteName() + " " + roadStr;
                    }
                    // Show free driving on road
                    SpannableStringBuilder builder = new SpannableStringBuilder(roadStr);
                    builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, roadStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    getActivity().navigationLabel.setText(builder);
                } else {
                    getActivity().navigationLabel.setText("");
                }

                getActivity().progressText.setText("");
                getActivity().feedbackText.setText("");
                getActivity().arrivalLabel.setText("");
            }

            // A speed limit of 0 means the road element has none, so the badge is hidden.
            if (roadElement != null && roadElement.getSpeedLimit() != 0) {
                // Show speed limit
                getActivity().speedLabel.setVisibility(View.VISIBLE);
                getActivity().speedLabel.setText(String.format(Locale.getDefault(),"%.0f",unitConverter.toSpeedUnit(roadElement.getSpeedLimit())));
            } else {
                // Hide speed limit
                getActivity().speedLabel.setVisibility(View.GONE);
            }

            // Get current speed
            double varSpeed = currentSpeed;

            if (System.currentTimeMillis() - speedTimestamp > TimeUnit.SECONDS.toMillis(5)) {
                // Speed is too old
                varSpeed = 0;
            }

            // A stale reading was already set to 0 above. A conversion that yields infinity or NaN
            // is also shown as 0, so the readout stays numeric.
            double convertedSpeed = unitConverter.toSpeedUnit(varSpeed);

            if (Double.isInfinite(convertedSpeed) || Double.isNaN(convertedSpeed)) {
                convertedSpeed = 0;
            }

            // Determine if exceeding speed limit
            boolean speeding = roadElement != null && roadElement.getSpeedLimit() != 0  && settings.getNavigationAlertSpeeding().get() && convertedSpeed > unitConverter.toSpeedUnit(roadElement.getSpeedLimit());

            // Show current speed
            String speedString = String.format(Locale.getDefault(),"%.0f",convertedSpeed);

            // Speeding needs a limit, the speeding-alert setting and a speed above the limit, with
            // both values in the display unit. It only swaps the background drawable.
            getActivity().speedText.setText(speedString);
            getActivity().speedText.setBackgroundResource(speeding ? R.drawable.nav_bottom_speed_speeding : R.drawable.nav_bottom_speed_current);

            // This five-second tick keeps the speed and ETA fresh between SDK callbacks. Each full
            // pass clears the previous tick and posts a new one, so only one is queued, and it
            // stops once the state is STOPPED.
            if (getState() != ControllerState.STOPPED) {
                updateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getState() != ControllerState.STOPPED) {
                            updateNavigationUi();
                        }
                    }
                }, TimeUnit.SECONDS.toMillis(5));
            }
        }

        // Update the notification
        refreshNotification();

        lastUpdateTime = System.currentTimeMillis();
        updatePending = false;
    }

    private void refreshNotification() {
        updateNotification(false);
    }

    /**
     * Derives routeElementIndex from the maneuver list. It finds the index of the next maneuver,
     * then adds up the route elements of all earlier maneuvers. Example: maneuvers holding 3, 5
     * and 2 elements with the next one at index 2 give 3 + 5 = 8.
     */
    private void updateRouteProgress() {
        if (getActivity() == null) {
            return;
        }

        Route currentRoute = getActivity().routeManager.getTraveledRoute() != null ? getActivity().routeManager.getTraveledRoute().getRoute() : null;
        Maneuver nextOne = navigationManager.getNextManeuver();
        List<Maneuver> maneuvers = currentRoute != null ? currentRoute.getManeuvers() : new ArrayList<Maneuver>();

        // Without a next maneuver or a traveled route, the index keeps its old value, and so does
        // the maneuverIndex cache.
        if (nextOne == null || currentRoute == null || maneuvers == null) {
            return;
        }

        // Calculate new route index
        int index = 0;
        boolean found = false;
        // A stopover is skipped the same way findNextManeuver skips it: the search takes the first
        // maneuver that is neither a stopover nor the UNDEFINED start entry. Otherwise the next
        // maneuver is matched by coordinate. Both searches start at the stored index, clamped to 0
        // because the stored value can be -1.
        if(nextOne.getAction() == Maneuver.Action.STOPOVER) {
            // Skip stopovers and the start maneuver
            for(index = Math.max(0, navigationStore.getLastManeuverIndex().get()); index < maneuvers.size(); index++) {
                Maneuver maneuver = maneuvers.get(index);

                if (maneuver.getAction() != Maneuver.Action.STOPOVER && (maneuver.getAction() != Maneuver.Action.UNDEFINED || maneuver.getIcon() != Maneuver.Icon.START)) {
                    found = true;
                    break;
                }
            }
        } else {
            // Find the index by coordinate
            for(index = Math.max(0, navigationStore.getLastManeuverIndex().get()); index < maneuvers.size(); index++) {
                if (maneuvers.get(index).getCoordinate().equals(nextOne.getCoordinate())) {
                    found = true;
                    break;
                }
            }
        }

        // When no match is found, progress falls back to the start of the route, and
        // routeElementIndex becomes 0.
        if (!found) {
            index = 0;
        }

        int routeIndex = 0;

        for(int x = 0; x < index; x++) {
            // Calculate route element size
            routeIndex += maneuvers.get(x).getRouteElements().size();
        }

        // A sum equal to the element count would point one past the last element, so it is pulled
        // back onto the last one.
        if(routeIndex == currentRoute.getRouteElements().getElements().size()) {
            // Keep the index inside the route's elements
            routeIndex--;
        }

        routeElementIndex = routeIndex;
        maneuverIndex = -1;
    }

    private void recenterMap(boolean resetZoom) {
        if (getActivity() == null) {
            return;
        }

        // Does nothing until a valid position is known. Zoom is 18 only when resetting, the
        // orientation follows the heading, and the tilt is 70 in 3D mode and 0 otherwise.
        if (lastPosition != null && lastPosition.isValid()) {
            ((NavigationMapController) getActivity().presenter).map.setCenter(lastPosition.getCoordinate(), Map.Animation.NONE, resetZoom ? 18 : -1, (float) lastPosition.getHeading(), settings.getMapPerspective3D().get() ? 70 : 0);
        }
    }

    /**
     * Convert preference unit to nav SDK unit
     */
    private NavigationManager.UnitSystem toUnitSystem(int pref) {
        // The preference is an ordinal into DistanceUnit. MILES_FT maps to the US imperial system
        // (feet), MILES_YD to imperial (yards), and any other unit to metric.
        switch (DistanceUnit.values()[pref]) {
            case MILES_FT:
                return NavigationManager.UnitSystem.IMPERIAL_US;

            case MILES_YD:
                return NavigationManager.UnitSystem.IMPERIAL;

            default:
                return NavigationManager.UnitSystem.METRIC;
        }
    }

    /**
     * The SDK is restarted only when the wanted mode differs from the current one, so repeated
     * calls from setRoute or onNavigationEnded keep a running session of the same kind. On an SDK
     * error the method returns before mode is set, and showNavigationError schedules a stop.
     */
    private void startNavigationSession() {
        if (navigationManager == null) {
            return;
        }

        // No route points or no traveled route means tracking; simulation is chosen only when a
        // route exists and simulating is set. recenterMap(mode == null) resets the zoom only when
        // no session was running before.
        if (getActivity().routeManager.getRoutePointCount() == 0 || getActivity().routeManager.getTraveledRoute() == null) {
            if (mode == null || mode != NavigationMode.TRACKING) {
                navigationManager.stop();

                // Must be tracking
                NavigationManager.Error result = navigationManager.startTracking();

                if (result != NavigationManager.Error.NONE) {
                    showNavigationError("startTracking()", result);
                    return;
                }

                // A new track recording starts only on a switch into tracking and only when
                // addTrack was set.
                recenterMap(mode == null);

                if (getActivity() != null && addTrack) {
                    getActivity().trackController.startNewTrack();
                }
            }

            mode = NavigationMode.TRACKING;
        } else if (simulating) {
            if (mode == null || mode != NavigationMode.DEBUG) {
                navigationManager.stop();

                // Simulation
                NavigationManager.Error result = navigationManager.simulate(getActivity().routeManager.getTraveledRoute().getRoute(), 15);

                // Simulation runs along the same traveled route that real navigation would use, at
                // the speed value 15 passed to simulate.
                if (result != NavigationManager.Error.NONE) {
                    showNavigationError("simulate()", result);
                    return;
                }

                recenterMap(mode == null);
            }

            mode = NavigationMode.DEBUG;
        } else {
            if (mode == null || mode != NavigationMode.NAVIGATING) {
                navigationManager.stop();

                // Navigation
                NavigationManager.Error result = navigationManager.startNavigation(getActivity().routeManager.getTraveledRoute().getRoute());

                if (result != NavigationManager.Error.NONE) {
                    showNavigationError("startNavigation()", result);
                    return;
                }

                recenterMap(mode == null);
            }

            mode = NavigationMode.NAVIGATING;
        }
    }

    /**
     * Without an application the fallback assumes a density of 2, so the 32 dp lane icon becomes
     * 64 px.
     */
    private int dpToPx(int dp) {
        if (application != null) {
            return Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    application.getResources().getDisplayMetrics()
            ));
        } else {
            return dp * 2;
        }
    }

    /**
     * Logs the failing call, records it in Crashlytics, and shows the error ordinal in a dialog.
     */
    private void showNavigationError(String method, NavigationManager.Error result) {
        Log.i(TAG, "NavigationManager." +method + " returned " + result);

        FirebaseCrashlytics.getInstance().recordException(new Exception("NavigationManager." +method + " returned " + result));

        new AlertDialog.Builder(getActivity()).setMessage(getActivity().getString(R.string.ian_download_notification_error_generic, String.valueOf(result.ordinal()))).setPositiveButton(R.string.ok, null).show();

        // The stop runs 300 ms later, on the handler's looper. startNavigationWithRoute sets
        // STARTED or PAUSED after startNavigationSession returns, so by then the state is no
        // longer STOPPED and stopNavigation does not return early.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reset
                stopNavigationNow();
            }
        }, 300);
    }

    // Build audio focus request
    private void buildAudioFocusRequest() {
        // The request asks for transient focus that lets other audio duck and carries the
        // navigation-speech attributes. Below API 26 the field is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(buildAudioAttributes())
                    .build();
        }
    }

    /**
     * Marks audio as navigation-guidance speech. The same attributes set the alert player's output
     * and the activity's volume-key stream. Below API 26 this returns null.
     */
    private AudioAttributes buildAudioAttributes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();
            audioBuilder.setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);

            return audioBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * reset returns the player to the idle state, which MediaPlayer requires before playAlertSound
     * can call setDataSource again.
     */
    private void stopAlertSound() {
        if (alertPlayer != null && alertPlayer.isPlaying()) {
            alertPlayer.stop();
            alertPlayer.reset();
        }
    }

    /**
     * Format a distance in whatever unit is in use
     *
     * @param distance Distance in meters
     * @return String representation of the distance
     */
    private String formatDistance(double distance) {
        // Convert to required unit
        double converted = unitConverter.toLongDistance(distance);

        // Worked example in kilometers: 0.35 km becomes 350 m; since 350 is at most 400 the step
        // is 20, so 20 * round(17.5) = 360 m. 0.6 km becomes 600 m with step 50 and stays 600.
        // Long distances over 10 are rounded to whole units, and 1 to 10 keep one decimal, so 2.46
        // shows as 2.5.
        String format = "%.0f";

        // Below one long unit the value goes back to the short unit: 1000 for kilometers, 5280
        // feet for MILES_FT, and 1760 yards for any other unit.
        if (converted < 1) {
            // Convert back to smaller unit
            converted *= (unitConverter.getDistanceUnit() == DistanceUnit.KILOMETERS ? 1000 : (unitConverter.getDistanceUnit() == DistanceUnit.MILES_FT ? 5280 : 1760));

            // Feet use a step of 50 up to 400 ft and 150 above, so 0.1 mi = 528 ft becomes 150 *
            // round(3.52) = 600 ft. Meters and yards use 20 up to 400 and 50 above, so 176 yd
            // becomes 180 yd.
            int threshold = 50;

            if (converted > 400) {
                if (unitConverter.getDistanceUnit() == DistanceUnit.MILES_FT) {
                    threshold = 150;
                }
            } else if (unitConverter.getDistanceUnit() != DistanceUnit.MILES_FT) {
                threshold = 20;
            }

            converted = threshold * Math.round(converted / threshold);

            // A value already rounded to a whole step is unchanged by the twentieth-rounding. A
            // rounding result of 0 is replaced by 1 below: 5 m gives 20 * round(0.25) = 0, which
            // shows as "1 m".
            String formatted = String.format(Locale.getDefault(), "%.0f", Math.round(converted * 20) / 20.0);

            // Never show zero
            if (Integer.parseInt(formatted) == 0) {
                formatted = String.valueOf(1);
            }

            return formatted + " " + application.getString(unitConverter.getDistanceUnit().getShortLabelRes());
        } else {
            if (converted > 10) {
                converted = Math.round(converted);
            } else {
                format = "%.1f";
            }
        }

        return String.format(Locale.getDefault(), format, converted) + " " + application.getString(unitConverter.getDistanceUnit().getLongLabelRes());
    }

    /**
     * SRC_IN keeps each source pixel's alpha and replaces its color, which gives a single-color
     * silhouette. Below Lollipop no filter is set and the copy keeps its original colors.
     */
    private Bitmap tintBitmap(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    private void updateLaneGuidance(List<LaneInformation> lanes) {
        if (getActivity() == null) {
            return;
        }

        // Lanes show only outside tracking mode, with more than one lane, at least one recommended
        // lane, and every lane having a non-empty direction set without null or UNDEFINED. A
        // single failing lane hides the whole row.
        boolean laneGuidance = getMode() != NavigationController.NavigationMode.TRACKING;

        // Has lane guidance data. Check that the data is valid
        if (lanes == null || lanes.size() <= 1) {
            laneGuidance = false;
        } else {
            boolean foundRecommended = false;

            for (LaneInformation lane : lanes) {
                if ((lane.getRecommendationState() == LaneInformation.RecommendationState.RECOMMENDED || lane.getRecommendationState() == LaneInformation.RecommendationState.HIGHLY_RECOMMENDED)) {
                    foundRecommended = true;
                }

                if (lane.getDirections() == null || lane.getDirections().size() == 0) {
                    laneGuidance = false;
                } else {
                    for (LaneInformation.Direction direction : lane.getDirections()) {
                        if (direction == null || direction == LaneInformation.Direction.UNDEFINED) {
                            laneGuidance = false;
                        }
                    }
                }
            }

            if (!foundRecommended) {
                laneGuidance = false;
            }
        }

        // The row is rebuilt on each callback: old views are removed, then one 32 dp image per
        // lane is added in SDK order. With three lanes and only the middle one recommended, the
        // outer two are drawn half transparent.
        if (laneGuidance) {
            if (getActivity().extraLayout.getChildCount() > 0) {
                getActivity().extraLayout.removeAllViews();
            }

            for (LaneInformation lane : lanes) {
                boolean recommended = lane.getRecommendationState() == LaneInformation.RecommendationState.RECOMMENDED || lane.getRecommendationState() == LaneInformation.RecommendationState.HIGHLY_RECOMMENDED;

                Bitmap bitmap = buildLaneBitmap(lane.getDirections(), recommended);

                ImageView img = new ImageView(getActivity());
                img.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));
                img.setImageBitmap(bitmap);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                getActivity().extraLayout.addView(img, getActivity().extraLayout.getChildCount());
            }

            getActivity().extraLayout.setVisibility(View.VISIBLE);
        } else {
            getActivity().extraLayout.setVisibility(View.GONE);
        }
    }

    /**
     * updateLaneGuidance calls this only for lanes whose set is non-empty and free of UNDEFINED.
     * The first image decides the canvas size and config, and every image is drawn at the origin,
     * so the images stack into one icon.
     */
    private Bitmap buildLaneBitmap(EnumSet<LaneInformation.Direction> directions, boolean active) {
        List<Bitmap> directionImages = new ArrayList<>();

        // A lane with two or more directions uses the partial lane drawables, which combine when
        // stacked. A single direction uses the full maneuver icon instead.
        boolean isComplex = true;

        if (directions == null || directions.size() < 2) {
            isComplex = false;
        }

        for (LaneInformation.Direction direction : directions) {
            switch (direction) {
                case U_TURN_LEFT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_uturn_left : R.drawable.navicon_uturn_left));
                    break;

                case LEFT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_left : R.drawable.navicon_quite_left));
                    break;

                case SLIGHTLY_LEFT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_slightly_left : R.drawable.navicon_light_left));
                    break;

                case STRAIGHT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_straight : R.drawable.navicon_go_straight));
                    break;

                case SHARP_LEFT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_sharp_left : R.drawable.navicon_heavy_left));
                    break;

                case U_TURN_RIGHT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_uturn_right : R.drawable.navicon_uturn_right));
                    break;

                case RIGHT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_right : R.drawable.navicon_quite_right));
                    break;

                case SLIGHTLY_RIGHT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_slightly_right : R.drawable.navicon_light_right));
                    break;

                case SHARP_RIGHT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_sharp_right : R.drawable.navicon_heavy_right));
                    break;

                // Second turns and lane merges always use the lane drawable, and MERGE_LEFT and
                // MERGE_RIGHT reuse the slight-turn images. Directions not listed in this switch
                // add no image.
                case SECOND_RIGHT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), R.drawable.navlane_second_right));
                    break;

                case SECOND_LEFT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), R.drawable.navlane_second_left));
                    break;

                case MERGE_LEFT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_slightly_left : R.drawable.navicon_light_left));
                    break;

                case MERGE_RIGHT:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), isComplex ? R.drawable.navlane_slightly_right : R.drawable.navicon_light_right));
                    break;

                case MERGE_LANES:
                    directionImages.add(BitmapFactory.decodeResource(application.getResources(), R.drawable.navlane_merge_lanes));
                    break;
            }
        }

        // A lane that is not recommended is drawn at alpha 128, half transparent.
        Paint paint = new Paint();

        if (!active) {
            paint.setAlpha(128);
        }

        Bitmap combinedImages = Bitmap.createBitmap(directionImages.get(0).getWidth(), directionImages.get(0).getHeight(), directionImages.get(0).getConfig());
        Canvas canvas = new Canvas(combinedImages);

        for (Bitmap image : directionImages) {
            canvas.drawBitmap(image, new Matrix(), paint);
        }

        return combinedImages;
    }

    /**
     * Icon resource for a given maneuver
     *
     * @param icon      The maneuver icon
     * @param action    The maneuver action
     * @param angle     Angle (for roundabout choice)
     */
    private int iconResource(Maneuver.Icon icon, Maneuver.Action action, int angle) {
        int drawable = R.drawable.navicon_undefined;

        // A stopover always shows the straight-ahead arrow, whatever its icon. Icons not listed
        // below keep the undefined drawable.
        if (action == Maneuver.Action.STOPOVER) {
            return R.drawable.navicon_go_straight;
        }

        switch (icon) {
            case GO_STRAIGHT:
                drawable = R.drawable.navicon_go_straight;
                break;

            case UTURN_RIGHT:
                drawable = R.drawable.navicon_uturn_right;
                break;

            case UTURN_LEFT:
                drawable = R.drawable.navicon_uturn_left;
                break;

            case KEEP_RIGHT:
                drawable = R.drawable.navicon_keep_right;
                break;

            case LIGHT_RIGHT:
                drawable = R.drawable.navicon_light_right;
                break;

            case QUITE_RIGHT:
                drawable = R.drawable.navicon_quite_right;
                break;

            case HEAVY_RIGHT:
                drawable = R.drawable.navicon_heavy_right;
                break;

            case KEEP_MIDDLE:
                drawable = R.drawable.navicon_keep_middle;
                break;

            case KEEP_LEFT:
                drawable = R.drawable.navicon_keep_left;
                break;

            case LIGHT_LEFT:
                drawable = R.drawable.navicon_light_left;
                break;

            case QUITE_LEFT:
                drawable = R.drawable.navicon_quite_left;
                break;

            case HEAVY_LEFT:
                drawable = R.drawable.navicon_heavy_left;
                break;

            case ENTER_HIGHWAY_RIGHT_LANE:
                drawable = R.drawable.navicon_enter_highway_right_lane;
                break;

            case ENTER_HIGHWAY_LEFT_LANE:
                drawable = R.drawable.navicon_enter_highway_left_lane;
                break;

            case LEAVE_HIGHWAY_RIGHT_LANE:
                drawable = R.drawable.navicon_leave_highway_right_lane;
                break;

            case LEAVE_HIGHWAY_LEFT_LANE:
                drawable = R.drawable.navicon_leave_highway_left_lane;
                break;

            case HIGHWAY_KEEP_RIGHT:
                drawable = R.drawable.navicon_highway_keep_right;
                break;

            case HIGHWAY_KEEP_LEFT:
                drawable = R.drawable.navicon_highway_keep_left;
                break;

            // Angles from 135 to 225 inclusive pick the "ahead" image for the first exit. For
            // example, ROUNDABOUT_1 at 180 gives the ahead variant and at 90 the plain one. For
            // the second exit, angles up to 135 pick the left variant.
            case ROUNDABOUT_1:
                if (angle >= 135 && angle <= 225) {
                    drawable = R.drawable.navicon_roundabout_1_ahead;
                } else {
                    drawable = R.drawable.navicon_roundabout_1;
                }
                break;

            case ROUNDABOUT_2:
                if (angle <= 135) {
                    drawable = R.drawable.navicon_roundabout_2_left;
                } else {
                    drawable = R.drawable.navicon_roundabout_2;
                }
                break;

            case ROUNDABOUT_3:
                drawable = R.drawable.navicon_roundabout_3;
                break;

            case ROUNDABOUT_4:
                drawable = R.drawable.navicon_roundabout_4;
                break;

            case ROUNDABOUT_5:
                drawable = R.drawable.navicon_roundabout_5;
                break;

            case ROUNDABOUT_6:
                drawable = R.drawable.navicon_roundabout_6;
                break;

            case ROUNDABOUT_7:
                drawable = R.drawable.navicon_roundabout_7;
                break;

            case ROUNDABOUT_8:
                drawable = R.drawable.navicon_roundabout_8;
                break;

            case ROUNDABOUT_9:
                drawable = R.drawable.navicon_roundabout_9;
                break;

            case ROUNDABOUT_10:
                drawable = R.drawable.navicon_roundabout_10;
                break;

            case ROUNDABOUT_11:
                drawable = R.drawable.navicon_roundabout_11;
                break;

            case ROUNDABOUT_12:
                drawable = R.drawable.navicon_roundabout_12;
                break;

            case ROUNDABOUT_1_LH:
                if (angle >= 135 && angle <= 225) {
                    drawable = R.drawable.navicon_roundabout_1_lh_ahead;
                } else {
                    drawable = R.drawable.navicon_roundabout_1_lh;
                }
                break;

            // The left-hand-traffic set mirrors the right-hand one: the first exit uses the same
            // 135 to 225 band, and the second exit picks the right variant from 225 upward.
            case ROUNDABOUT_2_LH:
                if (angle >= 225) {
                    drawable = R.drawable.navicon_roundabout_2_lh_right;
                } else {
                    drawable = R.drawable.navicon_roundabout_2_lh;
                }
                break;

            case ROUNDABOUT_3_LH:
                drawable = R.drawable.navicon_roundabout_3_lh;
                break;

            case ROUNDABOUT_4_LH:
                drawable = R.drawable.navicon_roundabout_4_lh;
                break;

            case ROUNDABOUT_5_LH:
                drawable = R.drawable.navicon_roundabout_5_lh;
                break;

            case ROUNDABOUT_6_LH:
                drawable = R.drawable.navicon_roundabout_6_lh;
                break;

            case ROUNDABOUT_7_LH:
                drawable = R.drawable.navicon_roundabout_7_lh;
                break;

            case ROUNDABOUT_8_LH:
                drawable = R.drawable.navicon_roundabout_8_lh;
                break;

            case ROUNDABOUT_9_LH:
                drawable = R.drawable.navicon_roundabout_9_lh;
                break;

            case ROUNDABOUT_10_LH:
                drawable = R.drawable.navicon_roundabout_10_lh;
                break;

            case ROUNDABOUT_11_LH:
                drawable = R.drawable.navicon_roundabout_11_lh;
                break;

            case ROUNDABOUT_12_LH:
                drawable = R.drawable.navicon_roundabout_12_lh;
                break;

            case START:
                drawable = R.drawable.navicon_start;
                break;

            case END:
                drawable = R.drawable.navicon_end;
                break;

            case FERRY:
                drawable = R.drawable.navicon_ferry;
                break;
        }

        return drawable;
    }

    private String getDestinationLabel(Maneuver maneuver) {
        String roadName = "";

        if (maneuver.getRoadName() != null && !maneuver.getRoadName().trim().equals("")) {
            roadName = maneuver.getRoadName().trim();
        }

        if (maneuver.getRoadNumber() != null && !maneuver.getRoadNumber().trim().equals("")) {
            roadName = maneuver.getRoadNumber().trim() + " " + roadName;
        }

        // The road number is placed before the name, both trimmed. A stopover returns just that
        // text, which may be empty. An end wraps it in the destination string with the road in
        // parentheses, or uses the bare destination string when the text is empty.
        if (maneuver.getAction() == Maneuver.Action.STOPOVER) {
            // Stopover
            return roadName;
        } else {
            if (!roadName.equals("")) {
                roadName = application.getString(R.string.ian_navigation_name_destination) + " (" + roadName + ")";
            } else {
                roadName = application.getString(R.string.ian_navigation_name_destination);
            }
        }

        return roadName;
    }

    /**
     * Find the current nextManeuver, taking into account stopovers
     *
     * @return  The nextManeuver or null
     */
    private Maneuver findNextManeuver(Route currentRoute) {
        if (currentRoute == null) {
            // No route
            return null;
        }

        List<Maneuver> maneuvers = currentRoute.getManeuvers();

        // Reuse the index found before, capped at the last maneuver
        if (maneuverIndex != -1) {
            return maneuvers.get(Math.min(maneuvers.size() - 1, maneuverIndex));
        }

        // Find the current index of next maneuver
        for(int index = Math.max(0, navigationStore.getLastManeuverIndex().get()); index < maneuvers.size(); index++) {
            Maneuver maneuver = maneuvers.get(index);

            if (maneuver.getAction() != Maneuver.Action.STOPOVER && (maneuver.getAction() != Maneuver.Action.UNDEFINED || maneuver.getIcon() != Maneuver.Icon.START)) {
                // Found one
                maneuverIndex = index;
                return maneuver;
            }
        }

        return null;
    }

    /**
     * Drops the notification held by the application object and broadcasts navServiceQuit locally,
     * the counterpart of the navServiceNotification broadcast in updateNotification.
     */
    private void clearAppNotification() {
        if (application.getApplicationContext() != null) {
            ((EvteVanApplication) application.getApplicationContext()).setNotification(null);
        }

        // Stop service
        LocalBroadcastManager.getInstance(application)
                .sendBroadcast(new Intent("navServiceQuit"));
    }

    private void evaluateComparison() {
        if (!settings.getNavigationAutoSkipWaypoints().get()) {
            // Reset
            resetComparison();
            return;
        }

        boolean showConfirmation = false;

        // Worked example: a TTA of 600 s with a compared 780 s differs by 180 s, at least 120, and
        // 600 is below 900, so the prompt shows. 240 s against 300 s passes the five-minute rule.
        // A comparison that was never captured stays -1 and never passes. The first waypoint must
        // also still hash to routeHash.
        if (getActivity() != null && getMode() == NavigationMode.NAVIGATING && getState() == ControllerState.STARTED && !confirmationShown) {
            // If TTA is < 15 mins and the compared time is at least 2 mins longer, or TTA is < 5 mins and the
            // compared time is at least 1 min longer, then we will show a route recalculation confirmation dialog
            showConfirmation = ((ttaDuration < TimeUnit.MINUTES.toSeconds(15) && (comparisonDuration - ttaDuration) >= TimeUnit.MINUTES.toSeconds(2))
                            || (ttaDuration < TimeUnit.MINUTES.toSeconds(5) && (comparisonDuration - ttaDuration) >= TimeUnit.MINUTES.toSeconds(1)))
                            && getActivity().routeManager.getRoutePointCount() > 0 && getActivity().routeManager.getWaypoints().get(0).hashCode() == routeHash;

            if (showConfirmation) {
                // Show it only once
                confirmationShown = true;
                List<RoutePoint> routeList = getActivity().routeManager.getRoutePoints();

                // With via points present, the info card for the first route point opens, and
                // routePointIndex is set to 1.
                if (getActivity().routeManager.getViaCount() > 0) {
                    getActivity().routePointIndex = 1;
                    getActivity().showRoutePointInfo(routeList.get(0), false);
                }
            }
        }

        // After a prompt the state waits for the next recalculateRoute, which then skips one
        // waypoint. Otherwise the comparison is dropped. Both travel times are cleared either way.
        if (showConfirmation) {
            routeCheckState = RouteCheckState.PENDING_CONFIRMATION;
        } else {
            routeCheckState = RouteCheckState.INACTIVE;
            routeHash = -1;
        }

        ttaDuration = -1;
        comparisonDuration = -1;
    }

    private void startComparison() {
        if (!settings.getNavigationAutoSkipWaypoints().get()) {
            return;
        }

        // The setting check comes first. When the route manager says routes cannot be compared,
        // any earlier comparison is cancelled.
        if (!getActivity().routeManager.canCompareRoutes()) {
            resetComparison();
            return;
        }

        // Only an INACTIVE check captures a new baseline, and a TTA of 0 captures nothing. The
        // first waypoint's hash is kept so later steps can tell the same waypoint still leads.
        if (routeCheckState == RouteCheckState.INACTIVE && getActivity() != null) {
            RouteTta routeTta = navigationManager.getTta(Route.TrafficPenaltyMode.OPTIMAL,navigationManager.getCurrentRouteLeg());

            if (routeTta != null) {
                int varTtaDuration = routeTta.getDuration();

                if (varTtaDuration != 0) {
                    // Comparison started
                    routeCheckState = RouteCheckState.COMPARING;

                    // Capture current TTA
                    ttaDuration = varTtaDuration;

                    if (getActivity() != null && getActivity().routeManager.getRoutePointCount() > 0) {
                        routeHash = getActivity().routeManager.getWaypoints().get(0).hashCode();
                    }
                }
            }
        }

        // Each further reroute during a comparison clears the compared time and restarts the
        // ten-second timer. The next instruction then captures a fresh value. In
        // PENDING_CONFIRMATION neither block runs.
        if (routeCheckState == RouteCheckState.COMPARING) {
            // Cancel any pending comparison checks
            cleanupHandler.removeCallbacksAndMessages(null);

            // Clear the compared time
            comparisonDuration = -1;

            // Evaluate the comparison after 10 seconds
            cleanupHandler.postDelayed(() -> evaluateComparison(), TimeUnit.SECONDS.toMillis(10));
        }
    }

    private void fetchLocationAndUpdateMode(final boolean realistic) {
        // Use location
        if (getActivity() != null) {
            // The location arrives asynchronously, and the night choice then comes from the
            // activity's checker for that location. Without an activity, the clock-based
            // NightModeChecker.isNightTime decides instead.
            getActivity().locationProvider.requestLocation(new LocationProvider.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    if (getActivity() != null) {
                        setRealisticMode(realistic, getActivity().nightModeChecker.isNight(location));
                    } else {
                        setRealisticMode(realistic, NightModeChecker.isNightTime());
                    }
                }
            });
        } else {
            setRealisticMode(realistic, NightModeChecker.isNightTime());
        }
    }

    void updateNotification(boolean force) {
        if (getState() != ControllerState.STARTED) {
            return;
        }

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Intent intent = new Intent(application, NavigationActivity_.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification brings the existing activity to the front with a launcher-style
        // intent. FLAG_IMMUTABLE keeps the intent fixed, and FLAG_UPDATE_CURRENT reuses the same
        // request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String actionText = "";
        Route currentRoute = getActivity() != null && getActivity().routeManager.getTraveledRoute() != null ? getActivity().routeManager.getTraveledRoute().getRoute() : null;

        Maneuver nextOne = navigationManager.getNextManeuver();

        // A stopover is replaced by the next real maneuver, as in updateNavigationUi.
        if (nextOne != null && nextOne.getAction() == Maneuver.Action.STOPOVER) {
            nextOne = findNextManeuver(currentRoute);
        }

        boolean showAlert = false;
        // The alert applies only while the activity is not in the foreground. It fires when
        // nothing was shown yet, when the maneuver coordinate changed, or when forced by a voice
        // prompt. Alerts go to the background channel id, and quiet updates to the foreground one.
        if (navigationManager != null && nextOne != null && (getActivity() == null || !getActivity().resumed)) {
            // Alert when the next step changes
            showAlert = lastManeuver == null || !nextOne.getCoordinate().equals(lastManeuver.getCoordinate()) || force;
        }

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(application, showAlert ? "com.evtevan.navigation.notification.channel.navigation.background" : "com.evtevan.navigation.notification.channel.navigation.foreground")
                        .setColor(ContextCompat.getColor(application, R.color.colorNotification))
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setShowWhen(false);

        if (navigationManager != null && nextOne != null) {
            // Show maneuver icon and text
            Bitmap icon =
                    BitmapFactory.decodeResource(
                            application.getResources(),
                            iconResource(nextOne.getIcon(), nextOne.getAction(), nextOne.getAngle()));


            b.setLargeIcon(tintBitmap(icon, ContextCompat.getColor(application, R.color.colorNotification)));

            // Notification channels exist only from API 26, so older versions get the alert
            // through high priority and an empty vibration pattern.
            if (showAlert && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                b.setPriority(NotificationCompat.PRIORITY_HIGH);
                b.setVibrate(new long[0]);
            }

            long remaining = navigationManager.getNextManeuverDistance();

            if (navigationManager.getNextManeuver() != null && navigationManager.getNextManeuver().getAction() == Maneuver.Action.STOPOVER) {
                remaining = navigationManager.getRemainingDistance(routeElementIndex, nextOne.getCoordinate());
            }

            // Integer.MAX_VALUE and -1 mean no distance and leave the text empty. A stopover then
            // replaces the distance with the no-turn string.
            String distance = (remaining == Integer.MAX_VALUE || remaining == -1 ? "" : formatDistance(Long.valueOf(remaining).doubleValue()));

            String drivingAction = null;

            if (nextOne.getAction() == Maneuver.Action.STOPOVER) {
                distance = application.getString(R.string.ian_navigation_turn_noturn);
            }

            // The title becomes "distance – action". Turns without a case here, and a null turn,
            // leave only the distance. Roundabout turns fill the exit's ordinal word into one
            // shared format string.
            if (nextOne.getTurn() != null) {
                switch (nextOne.getTurn()) {
                    case NO_TURN:
                        drivingAction = application.getString(R.string.ian_navigation_turn_noturn);
                        break;

                    case KEEP_MIDDLE:
                        drivingAction = application.getString(R.string.ian_navigation_turn_keepmiddle);
                        break;

                    case KEEP_RIGHT:
                        drivingAction = application.getString(R.string.ian_navigation_turn_keepright);
                        break;

                    case LIGHT_RIGHT:
                        drivingAction = application.getString(R.string.ian_navigation_turn_lightright);
                        break;

                    case QUITE_RIGHT:
                        drivingAction = application.getString(R.string.ian_navigation_turn_quiteright);
                        break;

                    case HEAVY_RIGHT:
                        drivingAction = application.getString(R.string.ian_navigation_turn_heavyright);
                        break;

                    case KEEP_LEFT:
                        drivingAction = application.getString(R.string.ian_navigation_turn_keepleft);
                        break;

                    case LIGHT_LEFT:
                        drivingAction = application.getString(R.string.ian_navigation_turn_lightleft);
                        break;

                    case QUITE_LEFT:
                        drivingAction = application.getString(R.string.ian_navigation_turn_quiteleft);
                        break;

                    case HEAVY_LEFT:
                        drivingAction = application.getString(R.string.ian_navigation_turn_heavyleft);
                        break;

                    case RETURN:
                        drivingAction = application.getString(R.string.ian_navigation_turn_return);
                        break;

                    case ROUNDABOUT_1:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_first));
                        break;

                    case ROUNDABOUT_2:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_second));
                        break;

                    case ROUNDABOUT_3:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_third));
                        break;

                    case ROUNDABOUT_4:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_fourth));
                        break;

                    case ROUNDABOUT_5:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_fifth));
                        break;

                    case ROUNDABOUT_6:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_sixth));
                        break;

                    case ROUNDABOUT_7:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_seventh));
                        break;

                    case ROUNDABOUT_8:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_eighth));
                        break;

                    case ROUNDABOUT_9:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_ninth));
                        break;

                    case ROUNDABOUT_10:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_tenth));
                        break;

                    case ROUNDABOUT_11:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_eleventh));
                        break;

                    case ROUNDABOUT_12:
                        drivingAction = application.getString(R.string.ian_navigation_turn_roundabout, application.getString(R.string.ian_navigation_turn_twelfth));
                        break;
                }
            }

            b.setContentTitle(drivingAction != null ? distance + " – " + drivingAction : distance);

            // Show next road
            String nextRoad = getNextRoadLabel(nextOne);

            // The body text follows the same fallback as the on-screen label: with no next-road
            // label, a stopover or end shows the destination label.
            if ((nextRoad == null || nextRoad.equals("")) && (nextOne.getAction() == Maneuver.Action.STOPOVER || nextOne.getAction() == Maneuver.Action.END)) {
                nextRoad = getDestinationLabel(nextOne);
            }

            b.setContentText(nextRoad);

            actionText = application.getString(R.string.quit_navigating_nav);

            // Remember the shown maneuver
            lastManeuver = nextOne;
        } else {
            // With no maneuver, the title shows the busy text for the travel mode, bike, walk or
            // drive, which defaults to drive. The body shows the current speed.
            if (getActivity() != null && getActivity().navigationMethod != null) {
                switch (getActivity().navigationMethod.getMode()) {
                    case BIKE:
                        b.setContentTitle(application.getString(R.string.busy_navigating_bike));
                        actionText = application.getString(R.string.quit_navigating_bike);
                        break;

                    case WALK:
                        b.setContentTitle(application.getString(R.string.busy_navigating_walk));
                        actionText = application.getString(R.string.quit_navigating_walk);
                        break;

                    default:
                        b.setContentTitle(application.getString(R.string.busy_navigating_drive));
                        actionText = application.getString(R.string.quit_navigating_drive);
                        break;
                }
            } else {
                // Just show busy navigation
                b.setContentTitle(application.getString(R.string.busy_navigating_drive));

                actionText = application.getString(R.string.quit_navigating_drive);
            }

            // Show current speed
            double varSpeed = currentSpeed;

            // Worked example: a last reading 7 s old is shown as 0, and a NaN conversion is also
            // shown as 0. Kilometers pick the km/h label, and any other unit the mph one.
            if (System.currentTimeMillis() - speedTimestamp > TimeUnit.SECONDS.toMillis(5)) {
                // We had no update in the last 5 seconds. Assume it's 0
                varSpeed = 0;
            }

            double convertedSpeed = unitConverter.toSpeedUnit(varSpeed);

            if (Double.isInfinite(convertedSpeed) || Double.isNaN(convertedSpeed)) {
                convertedSpeed = 0;
            }

            String speedString = String.format(Locale.getDefault(),"%.0f", convertedSpeed);

            if (unitConverter.getDistanceUnit() == DistanceUnit.KILOMETERS) {
                b.setContentText(speedString + " " + application.getString(R.string.unit_speed_kilometers));
            } else {
                b.setContentText(speedString + " " + application.getString(R.string.unit_speed_miles));
            }
        }

        Intent exitIntent = NavigationActivity_.createBuilder(application).get().putExtra("exitNavigation", true);
        // Request code 1 keeps this PendingIntent separate from the content intent, which uses 0.
        // It opens NavigationActivity_ with exitNavigation set to true, and FLAG_CANCEL_CURRENT
        // replaces any earlier one.
        PendingIntent exitPendingIntent =
                PendingIntent.getActivity(application, 1, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action.Builder exitAction;

        exitAction = new NotificationCompat.Action.Builder(R.drawable.ic_notification_clear, actionText, exitPendingIntent);
        b.addAction(exitAction.build());

        // Build the notification and issue it with notification manager.
        Notification notification = b.build();

        // The ongoing and no-clear flags keep the user from swiping the guidance notification
        // away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // The notification is handed to the application object, then the navigation service is
        // started. From API 26 it starts as a foreground service, which must call startForeground
        // shortly afterwards. The local broadcast then tells a running service to pick up the new
        // notification.
        if (getActivity() != null && !getActivity().isFinishing() && application.getApplicationContext() != null && !destroyed) {
            ((EvteVanApplication) application.getApplicationContext()).setNotification(notification);

            // Start service
            Intent serviceIntent = NavigationService_.createBuilder(application).get();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                application.getApplicationContext().startForegroundService(serviceIntent);
            } else {
                application.getApplicationContext().startService(serviceIntent);
            }

            LocalBroadcastManager.getInstance(application)
                    .sendBroadcast(new Intent("navServiceNotification"));
        }
    }

    void playNotificationSound() {
        if (application != null) {
            try {
                // One player is reused. The completion listener resets it to idle, which a later
                // setDataSource requires. The descriptor is closed in finally once the data source
                // holds the file.
                if (notificationPlayer == null) {
                    notificationPlayer = new MediaPlayer();
                }
                AssetFileDescriptor afd = application.getResources().openRawResourceFd(R.raw.sound_notification);
                try {
                    notificationPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }

                notificationPlayer.prepare();
                notificationPlayer.setLooping(false);
                notificationPlayer.start();

                notificationPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        notificationPlayer.reset();
                    }
                });
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    void advanceStopovers() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // See if we reached any stopovers
        int lastReachedStopover = navigationStore.getLastManeuverIndex().get();
        // Worked example: maneuvers [start, turn, STOPOVER, turn, end] with stored index 0, and
        // the SDK's next maneuver matching index 3. maxStopover becomes 2, so indexes 1 and 2 are
        // visited, the stopover at 2 advances the route manager once, and 2 is stored.
        int maxStopover = -1;

        MapRoute mapRoute = getActivity().routeManager.getTraveledRoute();

        if (mapRoute == null || mapRoute.getRoute() == null) {
            return;
        }

        List<Maneuver> maneuvers = mapRoute.getRoute().getManeuvers();

        if (maneuvers == null || maneuvers.size() <= 0) {
            return;
        }

        Maneuver currentManeuver = navigationManager.getNextManeuver();

        // Calculate the maximum reached maneuver
        for (int x = 0; x < maneuvers.size(); x++) {
            Maneuver maneuver = maneuvers.get(x);

            // A match needs equal latitude, longitude and distance from start, compared exactly.
            // When more than one maneuver matches, the last one wins. With no match maxStopover
            // stays -1 and the loop below does nothing.
            if (maneuver != null && maneuver.getCoordinate() != null && maneuver.getCoordinate().isValid()
                    && currentManeuver != null && currentManeuver.getCoordinate() != null && currentManeuver.getCoordinate().isValid()
                    && currentManeuver.getCoordinate().getLatitude() == maneuver.getCoordinate().getLatitude()
                    && currentManeuver.getCoordinate().getLongitude() == maneuver.getCoordinate().getLongitude()
                    && currentManeuver.getDistanceFromStart() == maneuver.getDistanceFromStart()) {
                // This is the next maneuver, so the last reached one is the previous
                maxStopover = x - 1;
            }
        }

        if (getActivity() != null) {
            int currentReachedStopover = lastReachedStopover;

            for (int x = currentReachedStopover + 1; x <= maxStopover; x++) {
                Maneuver maneuver = maneuvers.get(x);

                if (maneuver.getAction() == Maneuver.Action.STOPOVER) {
                    // Special behavior for stopover
                    getActivity().routeManager.advanceStopover();
                }
            }
        }

        // The stored value never moves backwards, so it is kept when no match was found. Searches
        // that read it clamp it with Math.max(0, ...).
        navigationStore.getLastManeuverIndex().put(Math.max(lastReachedStopover, maxStopover));

        updateRouteProgress();
        updateNavigationUi();
    }

    /**
     * Any running alert is stopped first, so repeated calls restart the sound rather than
     * overlapping it. Nothing plays unless a session is STARTED.
     */
    void playAlertSound() {
        stopAlertSound();

        if (getState() != ControllerState.STARTED || application == null) {
            return;
        }

        try {
            if (alertPlayer == null) {
                alertPlayer = new MediaPlayer();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create audio attributes for this level
                AudioAttributes audioAttributes = buildAudioAttributes();

                alertPlayer.setAudioAttributes(audioAttributes);
            } else {
                alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            int res;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                buildAudioFocusRequest();
                res = audioManager.requestAudioFocus((AudioFocusRequest) audioFocusRequest);
            } else {
                // Request audio focus for playback
                res = audioManager.requestAudioFocus(audioFocusListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request transient focus, others may duck.
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }

            // The volume from settings is applied only when focus is granted. Otherwise the player
            // keeps whatever volume it had.
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                float newVolume = AudioLevel.values()[settings.getNavigationAudioVolume().get()].getVolume();
                alertPlayer.setVolume(newVolume, newVolume);
            }

            AssetFileDescriptor afd = application.getResources().openRawResourceFd(R.raw.sound_alert);
            alertPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            alertPlayer.prepare();
            alertPlayer.setLooping(false);
            alertPlayer.start();

            // On completion the player is reset for its next use. Focus is released only when no
            // voice prompt is active, matching onAudioEnd.
            alertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    alertPlayer.reset();

                    if (!audioActive) {
                        // Release audio focus
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // API 26+
                            if (audioFocusRequest != null && audioFocusRequest instanceof AudioFocusRequest) {
                                audioManager.abandonAudioFocusRequest((AudioFocusRequest) audioFocusRequest);
                            }
                        } else {
                            // Older APIs
                            audioManager.abandonAudioFocus(audioFocusListener);
                        }
                    }
                }
            });
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public void stopNavigation(boolean clearSession) {
        // Stopping needs a running state, a bound activity and a manager. Otherwise nothing
        // happens, and nothing of the persisted session is removed.
        if (getState() == ControllerState.STOPPED || getActivity() == null || navigationManager == null) {
            return;
        }

        stopAudio();

        // The counters are reset only when an audio player exists. The same check governs setting
        // them to 0 at start.
        if (navigationManager.getAudioPlayer() != null) {
            audioPlayCount = -1;
            audioStartTime = -1;
        }

        navigationManager.stop();

        // The track id is read before clearSession overwrites it with -1. It is used at the end to
        // reselect the track.
        int trackId = navigationStore.getTrackLocalId().get();

        // Removing the stored route data keeps a later restore from resuming this session. The
        // route display is cleared, and a new route version is started before the route refresh.
        if (clearSession) {
            navigationStore.getRoutePoints().remove();
            navigationStore.getNavRouteVersion().remove();
            navigationStore.getTrackLocalId().put(-1);
            navigationStore.getMethodSerialized().remove();
            navigationStore.getRouteVersion().remove();
            navigationStore.getLastManeuverIndex().remove();
            navigationStore.getNavRouteSerialized().remove();
            navigationStore.getMapRouteSerialized().remove();

            getActivity().clearRouteDisplay();
            getActivity().navigationMethod.newRouteVersion();
            getActivity().refreshRoute(false, true);
        }

        ((NavigationMapController) getActivity().presenter).updatePositionIndicator(false);
        // The map stops following the position and returns to tilt 0 and orientation 0. The
        // gesture listener is removed so gestures no longer switch follow mode off.
        navigationManager.setMapUpdateMode(NavigationManager.MapUpdateMode.NONE);
        ((NavigationMapController) getActivity().presenter).map.setTilt(0);
        ((NavigationMapController) getActivity().presenter).map.setOrientation(0);
        ((NavigationMapController) getActivity().presenter).adjustMapCenter(false);

        if (((NavigationMapController) getActivity().presenter).mapFragment.getMapGesture() != null) {
            try {
                ((NavigationMapController) getActivity().presenter).mapFragment.getMapGesture().removeOnGestureListener(gestureListener);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        ((NavigationMapController) getActivity().presenter).applyDayNightScheme(false);
        ((NavigationMapController) getActivity().presenter).updateSafetySpots(null);

        getActivity().clearNavigationViews();
        getActivity().routeManager.removeTraveledRoute();

        // State becomes STOPPED before onNavigationStopped and the notification teardown, so
        // callbacks running after this point see a stopped controller.
        mode = null;
        state = ControllerState.STOPPED;
        routeElementIndex = -1;
        maneuverIndex = -1;

        getActivity().displayUtils.onProcessingFinished(getActivity());

        realisticViewVisible = false;

        getActivity().refreshLayout();
        getActivity().updateTrackState(getActivity().trackController.getState());

        navigationStore.getNavigating().put(false);

        resetComparison();

        getActivity().onNavigationStopped();

        clearAppNotification();

        // Use the default stream for volume keys again
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        getActivity().routeManager.setEditable(true);

        // While a track is still recording, a FreeRideNavigationMethod with the current name and
        // mode is saved, and a failed save does not interrupt the stop. With no recording and a
        // stored track id, that track is selected again.
        if (getActivity().trackController.getState() != TrackController.TrackState.NOT_STARTED) {
            try {
                getActivity().navigationMethodStore.saveMethod(new FreeRideNavigationMethod(getActivity().navigationMethod.getName(), getActivity().navigationMethod.getMode()));
            } catch (Exception e) {
                // Stopping goes on if saving fails
            }
        } else if (trackId != -1) {
            getActivity().trackController.onTrackSelected(trackId);
        }
    }

    /**
     * Unlike stopNavigation, this works even when already stopped and always clears the stored
     * session, including the map route version and method type. It leaves the map, the gesture
     * listener and the activity's stop callback untouched.
     */
    public void resetNavigation() {
        if (getState() != ControllerState.STOPPED && navigationManager != null) {
            stopAudio();
            if (navigationManager.getAudioPlayer() != null) {
                audioPlayCount = -1;
                audioStartTime = -1;
            }
            navigationManager.stop();
        }

        routeElementIndex = -1;
        maneuverIndex = -1;
        state = ControllerState.STOPPED;
        mode = null;

        if (getActivity() != null) {
            getActivity().clearNavigationViews();
        }

        navigationStore.getNavigating().put(false);
        navigationStore.getTrackLocalId().put(-1);
        navigationStore.getMapRouteVersion().remove();
        navigationStore.getMethodType().remove();
        navigationStore.getLastManeuverIndex().remove();
        navigationStore.getRoutePoints().remove();
        navigationStore.getNavRouteVersion().remove();
        navigationStore.getMethodSerialized().remove();
        navigationStore.getRouteVersion().remove();
        navigationStore.getNavRouteSerialized().remove();
        navigationStore.getMapRouteSerialized().remove();

        realisticViewVisible = false;

        resetComparison();

        clearAppNotification();
    }

    public NavigationMode getMode() {
        return mode;
    }

    public String getNextRoadLabel(Maneuver maneuver) {
        Signpost signpost = maneuver.getSignpost();
        String roadName;
        // With signpost exits, the label is the exit number, or else the next road number,
        // followed by the first exit direction. Otherwise it is the next road number followed by
        // its name. trim removes the leading space left by an empty number: "" with "City" gives
        // "City".
        if (signpost != null && maneuver.getSignpost().getExitDirections().size() > 0) {
            // Show only first exit direction
            Signpost.LocalizedLabel exitDirection = maneuver.getSignpost().getExitDirections().get(0);

            String number = "";

            if (maneuver.getSignpost().getExitNumber() != null && !maneuver.getSignpost().getExitNumber().equals("")) {
                number = maneuver.getSignpost().getExitNumber();
            } else if (maneuver.getNextRoadNumber() != null && !maneuver.getNextRoadNumber().equals("")) {
                number = maneuver.getNextRoadNumber();
            }

            roadName = number + " " + exitDirection.getText();
        } else {
            roadName = maneuver.getNextRoadName();

            if (maneuver.getNextRoadNumber() != null && !maneuver.getNextRoadNumber().equals("")) {
                roadName = maneuver.getNextRoadNumber() + " " + roadName;
            }
        }

        return roadName.trim();
    }

    /**
     * Returns the SDK value as is, so unlike updateNavigationUi no stopover is replaced here.
     */
    public Maneuver getNextManeuver() {
        return (navigationManager != null ? navigationManager.getNextManeuver() : null);
    }

    public Image getRealisticImage() {
        return realisticImage;
    }

    public ControllerState getState() {
        return state;
    }

    public boolean isRealisticViewEnabled()
    {
        return settings.getNavigationRealisticView().get() && realisticViewVisible;
    }

    public VoiceSkin getVoiceSkin() {
        if (navigationManager != null && navigationManager.getVoiceGuidanceOptions() != null) {
            return navigationManager.getVoiceGuidanceOptions().getVoiceSkin();
        }
        return null;
    }

    public float getAudioVolume() {
        return (navigationManager != null && navigationManager.getAudioPlayer() != null) ? navigationManager.getAudioPlayer().getVolume() : 2;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag is set first, so a notification update that still runs cannot restart the
        // service. All three handlers are emptied, and the notification player is released in
        // every state.
        destroyed = true;

        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
        }

        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }

        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
        }

        if (notificationPlayer != null) {
            notificationPlayer.release();
            notificationPlayer = null;
        }

        // The rest of the teardown runs only for a session that is not stopped: it stops audio,
        // releases the alert player and audio focus, stops the SDK and clears map-follow pause.
        if (getState() != ControllerState.STOPPED && navigationManager != null) {
            if (navigationManager.getAudioPlayer() != null) {
                navigationManager.getAudioPlayer().stop();
                audioPlayCount = -1;
                audioStartTime = -1;
            }

            if (alertPlayer != null) {
                if (alertPlayer.isPlaying()) {
                    alertPlayer.stop();
                    alertPlayer.reset();
                }

                alertPlayer.release();
                alertPlayer = null;
            }

            // Release audio focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26+
                if (audioFocusRequest != null && audioFocusRequest instanceof AudioFocusRequest) {
                    audioManager.abandonAudioFocusRequest((AudioFocusRequest) audioFocusRequest);
                }
            } else {
                // Older APIs
                audioManager.abandonAudioFocus(audioFocusListener);
            }

            mode = null;
            navigationManager.stop();
            mapUpdatesPaused = false;
            state = ControllerState.STOPPED;

            realisticViewVisible = false;

            clearAppNotification();
        }
    }

    public void resetRealisticView() {
        realisticViewVisible = false;
    }

    @Override
    public void bind(NavigationActivity activity) {
        super.bind(activity);

        // Update navigation manager with map
        if (getActivity() != null && navigationManager != null) {
            // The map is attached once the view is loaded, so a newly bound activity's map
            // receives guidance. This only happens when initNavigation already created the
            // manager.
            getActivity().presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
                @Override
                public void onViewLoaded() {
                    if (getActivity() != null) {
                        // Ensure map is set on navigation manager
                        navigationManager.setMap(((NavigationMapController) getActivity().presenter).map);
                    }
                }
            });
        }
    }

    public void showAutoPauseNotification() {
        Intent intent = new Intent(application, NavigationActivity_.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(application, "com.evtevan.navigation.notification.channel.navigation.foreground")
                        .setColor(ContextCompat.getColor(application, R.color.colorNotification))
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setShowWhen(true)
                        .setContentTitle(application.getString(R.string.settings_navigation_autopause_notification_title))
                        .setContentText(application.getString(R.string.settings_navigation_autopause_notification_content))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(application.getString(R.string.settings_navigation_autopause_notification_content)))
                        .setAutoCancel(true);

        // The auto-pause notice uses its own id and channel, shows its time and cancels itself on
        // tap. It is posted only while the activity is alive and the controller is not destroyed.
        if (getActivity() != null && !getActivity().isFinishing() && !destroyed) {
            notificationManager.notify(notificationId, b.build());
        }
    }

    public boolean isAutoPaused() {
        return autoPaused;
    }

    /**
     * With true, the track recording is started with the session when there is no route to
     * follow.
     */
    public void setAddTrack(boolean addTrack) {
        this.addTrack = addTrack;
    }

    /**
     * Marks a session that was running when the screen went away: once the route is ready,
     * navigation starts again on its own (see isAutoStart).
     */
    public void restoreNavigation(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * The marker's coordinate is where the session starts, so the map is centred there before
     * the first position update arrives.
     */
    public void setStartMarker(MapMarker marker) {
        // A marker without a coordinate leaves lastPosition unchanged.
        if (marker != null && marker.getCoordinate() != null) {
            lastPosition = new GeoPosition(marker.getCoordinate());
        }
    }

    /**
     * The overview is offered while the map follows the position.
     */
    public boolean isOverviewAvailable() {
        // Also false while paused, since only STARTED counts.
        return getState() == ControllerState.STARTED && !isMapUpdatesPaused();
    }

    public void startNavigation() {
        // Ensure that activity is ready
        if (getActivity() == null || getActivity().isFinishing() || getState() != ControllerState.STOPPED) {
            return;
        }

        // Starts only from STOPPED. An existing traveled route starts at once; otherwise a
        // navigation route request is queued, and its result goes to startNavigationWithRoute.
        if (getActivity().routeManager.getTraveledRoute() != null) {
            // Route exists
            startNavigationWithRoute(RoutingError.NONE, true);
        } else {
            // Calculate route asynchronously
            getActivity().routeManager.enqueue(new RouteManager.RouteRequest() {
                @Override
                public void onRouteFinished(RoutingError routingError, boolean success) {
                    startNavigationWithRoute(routingError, success);
                }

                @Override
                public boolean isFirstPass() {
                    return false;
                }

                @Override
                public boolean isNavigation() {
                    return true;
                }

                @Override
                public int getNotificationId() {
                    return R.string.preparing_navigation;
                }
            });
        }
    }

    void startNavigationWithRoute(RoutingError routingError, boolean success) {
        // A failed route or a gone activity starts nothing, and the state stays STOPPED.
        if (getActivity() != null && !getActivity().isFinishing() && success) {
            ((NavigationMapController) getActivity().presenter).updatePositionIndicator(true);

            enableMapFollow();

            // The gesture listener is removed before it is added, so repeated starts do not
            // register it twice. If gestures are not ready yet, the same step waits for the view
            // to load.
            if (((NavigationMapController) getActivity().presenter).mapFragment.getMapGesture() != null) {
                try {
                    ((NavigationMapController) getActivity().presenter).mapFragment.getMapGesture().removeOnGestureListener(gestureListener);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ((NavigationMapController) getActivity().presenter).mapFragment.getMapGesture().addOnGestureListener(gestureListener, 1, false);
            } else {
                getActivity().presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
                    @Override
                    public void onViewLoaded() {
                        if (getActivity() != null && ((NavigationMapController) getActivity().presenter).mapFragment.getMapGesture() != null) {
                            try {
                                ((NavigationMapController) getActivity().presenter).mapFragment.getMapGesture().removeOnGestureListener(gestureListener);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            ((NavigationMapController) getActivity().presenter).mapFragment.getMapGesture().addOnGestureListener(gestureListener, 1, false);
                        }
                    }
                });
            }

            // Distance unit
            navigationManager.setDistanceUnit(toUnitSystem(getActivity().settingsPreferences.getDistanceUnit().get()));

            // Location-based day or night selection for the realistic view runs asynchronously, so
            // it can finish after the session has started.
            fetchLocationAndUpdateMode(true);

            if (settings.getNavigationRealisticView().get()) {
                // Realistic views
                navigationManager.clearRealisticViewAspectRatios();

                // Realistic views are requested in a 3:5 ratio in portrait and 16:9 in landscape,
                // matching the screen orientation at start.
                if (application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    navigationManager.addRealisticViewAspectRatio(NavigationManager.AspectRatio.AR_3x5);
                } else {
                    navigationManager.addRealisticViewAspectRatio(NavigationManager.AspectRatio.AR_16x9);
                }
            }

            // Add listeners
            // Remove in case there is an existing listener from previous navigation session
            try {
                navigationManager.removeNewInstructionEventListener(newInstructionListener);
                navigationManager.removePositionListener(positionListener);
                navigationManager.removeRerouteListener(rerouteListener);
                navigationManager.removeTrafficRerouteListener(trafficRerouteListener);
                navigationManager.removeAudioFeedbackListener(audioFeedbackListener);
                navigationManager.removeNavigationManagerEventListener(navigationEventListener);
                navigationManager.removeLaneInformationListener(laneListener);
                if (settings.getNavigationRealisticView().get()) {
                    navigationManager.removeRealisticViewListener(realisticViewListener);
                }
                if (settings.getNavigationSafetySpots().get()) {
                    navigationManager.removeSafetySpotListener(safetySpotListener);
                }
            } catch (Exception e) {
                // If it isn't around, there is no error
            }

            // The SDK gets weak references. The controller's own fields hold the listeners
            // strongly, so they stay registered as long as the controller exists.
            navigationManager.addNewInstructionEventListener(new WeakReference<NavigationManager.NewInstructionEventListener>(newInstructionListener));
            navigationManager.addPositionListener(new WeakReference<NavigationManager.PositionListener>(positionListener));
            navigationManager.addRerouteListener(new WeakReference<NavigationManager.RerouteListener>(rerouteListener));
            navigationManager.addTrafficRerouteListener(new WeakReference<NavigationManager.TrafficRerouteListener>(trafficRerouteListener));
            navigationManager.addAudioFeedbackListener(new WeakReference<NavigationManager.AudioFeedbackListener>(audioFeedbackListener));
            navigationManager.addNavigationManagerEventListener(new WeakReference<>(navigationEventListener));
            navigationManager.addLaneInformationListener(new WeakReference<>(laneListener));

            if (settings.getNavigationRealisticView().get()) {
                navigationManager.addRealisticViewListener(new WeakReference<NavigationManager.RealisticViewListener>(realisticViewListener));
            }
            if (settings.getNavigationSafetySpots().get()) {
                navigationManager.addSafetySpotListener(new WeakReference<>(safetySpotListener));
            }

            // Maneuver, GPS and vibration events are always on. Speed-limit audio is added only
            // with the speeding alert setting.
            EnumSet<NavigationManager.AudioEvent> audioEvents = EnumSet.of(NavigationManager.AudioEvent.MANEUVER,NavigationManager.AudioEvent.GPS,NavigationManager.AudioEvent.VIBRATION);

            if (settings.getNavigationAlertSpeeding().get()) {
                audioEvents.add(NavigationManager.AudioEvent.SPEED_LIMIT);
            }

            navigationManager.setEnabledAudioEvents(audioEvents);

            // The counters start at 0 and the current time only when the SDK has an audio player.
            // Otherwise they stay -1.
            if (navigationManager.getAudioPlayer() != null) {
                navigationManager.getAudioPlayer().setStreamId(AudioManager.STREAM_MUSIC);
                navigationManager.getAudioPlayer().setDelegate(audioDelegate);
                audioPlayCount = 0;
                audioStartTime = System.currentTimeMillis();
            }

            setVolumeLevel(settings.getNavigationAudioVolume().get());

            // The voice pack must be installed locally. Stopover prompts are switched off, and any
            // failure, including a non-NONE error from setVoiceSkin, is only recorded.
            if (settings.getNavigationVoiceEnabled().get() && settings.getNavigationVoicePackageId().get() != -1) {
                VoiceCatalog voiceCatalog = VoiceCatalog.getInstance();
                VoiceSkin voiceSkin = voiceCatalog.getLocalVoiceSkin(settings.getNavigationVoicePackageId().get());

                if (voiceSkin != null && navigationManager.getVoiceGuidanceOptions() != null) {
                    try {
                        // Set voice skin
                        NavigationManager.Error error = navigationManager.getVoiceGuidanceOptions().setVoiceSkin(voiceSkin);

                        navigationManager.getVoiceGuidanceOptions().setManeuverVoicePromptEnabled(Maneuver.Action.STOPOVER, false);

                        if (error != NavigationManager.Error.NONE) {
                            throw new RuntimeException("Setting voice skin returned " + error);
                        }
                    } catch (Exception e) {
                        // Don't bother crashing if this fails
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            // The SDK session starts before the state changes, which is why a failure inside it
            // can schedule a stop that still finds the session running.
            startNavigationSession();

            // Mark navigation as active
            navigationStore.getNavigating().put(true);

            ((NavigationMapController) getActivity().presenter).applyDayNightScheme(true);

            getActivity().onNavigationStarted();

            // Add all stopovers to route
            getActivity().routeManager.showTraveledRouteOnMap();

            // A session saved while paused comes back PAUSED. pauseNavigation(false) below applies
            // the pause again without a sound.
            state = navigationStore.getNavPaused().get() ? ControllerState.PAUSED : ControllerState.STARTED;

            destroyed = false;
            autoPaused = false;

            getActivity().updateTrackState(getActivity().trackController.getState());

            // Begin foreground service
            refreshNotification();

            // Processing mode is entered only with the rotation lock setting, and stopNavigation
            // ends it unconditionally.
            if (settings.getNavigationRotationLock().get()) {
                getActivity().displayUtils.onProcessingStarted(getActivity());
            }

            // The volume keys control the stream of the navigation attributes from API 26, and the
            // music stream before. stopNavigation restores the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Use the stream of the navigation audio attributes
                AudioAttributes audioAttributes = buildAudioAttributes();

                getActivity().setVolumeControlStream(audioAttributes != null ? audioAttributes.getVolumeControlStream() : AudioManager.STREAM_MUSIC);
            } else {
                // Use music stream
                getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }

            getActivity().onNavigationReady();

            if (getState() == ControllerState.PAUSED) {
                // Restore the paused state
                pauseNavigation(false);
            }

            // Perform first update
            updateNavigationUi();
        }
    }

    public void initNavigation() {
        if (navigationManager == null && getActivity() != null) {
            navigationManager = NavigationManager.getInstance();
            navigationManager.setMap(((NavigationMapController) getActivity().presenter).map);
        }

        // Handler() binds to the calling thread's looper, so this must run on a thread that has
        // one, normally the main thread. The manager is taken once and keeps the map it was given
        // first.
        updateHandler = new Handler();
        retryHandler = new Handler();
        cleanupHandler = new Handler();
    }

    /**
     * cleanupHandler is left alone, so a pending comparison check still runs.
     */
    public void clearHandlers() {
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
        }

        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
    }

    public void refreshUi() {
        updateNavigationUi();
    }

    public void pauseNavigation(boolean alert) {
        state = ControllerState.PAUSED;

        // The paused flag is stored so that a restart resumes paused. clearAppNotification stops
        // the service, and updateNotification stays silent until resumeNavigation sets STARTED.
        navigationStore.getNavPaused().put(true);

        if (navigationManager != null) {
            navigationManager.pause();
        }

        stopAudio();

        clearAppNotification();

        if (getActivity() != null) {
            boolean tracking = false;

            // A track that is recording or paused is paused, and the status text then says
            // navigation and tracking are paused. Otherwise it names tracking-mode follow or route
            // navigation.
            if (getActivity().trackController.getState() == TrackController.TrackState.TRACKING || getActivity().trackController.getState() == TrackController.TrackState.PAUSED) {
                getActivity().trackController.pauseTrack();

                tracking = true;
            }

            ((NavigationMapController) getActivity().presenter).stopPositioning(false, true);
            getActivity().locationProvider.stopUpdates();
            // Positioning and location updates stop, and the route manager advances its stopover
            // at the pause.
            getActivity().routeManager.advanceStopover();
            getActivity().statusText.setText(tracking ? R.string.ian_quickactions_pause_navtrack : (getMode() == NavigationMode.TRACKING ? R.string.ian_quickactions_pause_navfollow : R.string.ian_quickactions_pause_nav));
        }

        if (alert) {
            playNotificationSound();
        }

        updateNavigationUi();
    }

    public void resumeMapFollow() {
        // The flag is cleared even when stopped. Recentering with zoom 18 and restarting follow
        // happen only for a running session.
        mapUpdatesPaused = false;
        if (getState() != ControllerState.STOPPED) {
            recenterMap(true);
            enableMapFollow();
        }
        if (getActivity() != null) {
            getActivity().refreshLayout();
        }
    }

    void recalculateRoute() {
        // rerouteInProgress blocks nested calls made while routeManager.trimPassedWaypoints() runs.
        if (rerouteInProgress || getActivity() == null) {
            return;
        }

        // trimPassedWaypoints runs with the flag set, so nested recalculateRoute calls return at
        // once.
        rerouteInProgress = true;

        // Reroute
        getActivity().routeManager.trimPassedWaypoints();

        // A pending prompt is answered automatically when the same waypoint still leads: one
        // waypoint is skipped and the comparison ends.
        if (routeCheckState == RouteCheckState.PENDING_CONFIRMATION && getActivity().routeManager.getRoutePointCount() > 0 && getActivity().routeManager.getWaypoints().get(0).hashCode() == routeHash) {
            // Automatically select option 1
            getActivity().routeManager.skipWaypoints(1);

            resetComparison();
        }

        rerouteInProgress = false;

        if (getActivity() != null) {
            // The new route version is saved before refreshRoute; a failed save does not stop the
            // reroute.
            getActivity().locationProvider.refresh();

            // Started a new route
            getActivity().navigationMethod.newRouteVersion();

            try {
                getActivity().navigationMethodStore.saveMethod(getActivity().navigationMethod);
            } catch (Exception e) {
                // Rerouting goes on if saving fails
            }

            getActivity().refreshRoute(true, false);
        }
    }

    public void resetComparison() {
        confirmationShown = false;
        routeCheckState = RouteCheckState.INACTIVE;
        ttaDuration = -1;
        comparisonDuration = -1;
        routeHash = -1;

        // Also cancels a queued evaluateComparison, so a stale result cannot set
        // PENDING_CONFIRMATION later.
        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
        }
    }

    public void resumeNavigation() {
        this.state = ControllerState.STARTED;

        navigationStore.getNavPaused().put(false);

        if (navigationManager != null) {
            // The resume result is only logged. The last voice command is repeated only when at
            // least one prompt has played since start.
            NavigationManager.Error result = navigationManager.resume();

            Log.i(TAG, "Resuming navigation resulted in error " + result);

            if (audioPlayCount > 0) {
                // Play last automated sound
                navigationManager.repeatVoiceCommand();
            }
        }

        if (getActivity() != null) {
            // A paused track recording restarts, positioning starts again, and map follow returns
            // unless the user had turned it off with a gesture.
            if (getActivity().trackController.getState() == TrackController.TrackState.PAUSED) {
                // Resume tracking
                getActivity().trackController.startTracking(true);
            }

            ((NavigationMapController) getActivity().presenter).startPositioning(true);
            getActivity().onNavigationResumed();

            if (!isMapUpdatesPaused()) {
                enableMapFollow();
            }
        }

        updateNavigationUi();
    }

    public void setSimulating(boolean simulate) {
        this.simulating = simulate;
    }

    public void onPositionUpdate(GeoPosition geoPosition) {
        // An unknown speed (GeoPosition.UNKNOWN) is stored as 0. The timestamp is refreshed
        // either way, so the value is not treated as stale.
        if (geoPosition.getSpeed() != GeoPosition.UNKNOWN) {
            // Speed is valid
            currentSpeed = geoPosition.getSpeed();
        } else {
            // Speed is unknown
            currentSpeed = 0;
        }

        speedTimestamp = System.currentTimeMillis();
        lastPosition = geoPosition;
    }

    /**
     * Follow stops first so the SDK cannot turn the map back. Tilt and orientation then go to 0.
     */
    public void recenter() {
        disableMapFollow();

        if (getActivity() != null) {
            // Reset tilt and orientation
            ((NavigationMapController) getActivity().presenter).map.setTilt(0);
            ((NavigationMapController) getActivity().presenter).map.setOrientation(0);
            ((NavigationMapController) getActivity().presenter).adjustMapCenter(false);
        }
    }

    public void enableMapFollow() {
        NavigationManager.Error result = navigationManager.setMapUpdateMode(NavigationManager.MapUpdateMode.ROADVIEW);

        Log.i(TAG, "setMapUpdateMode returned " + result);

        // On error one retry runs two seconds later, and only while the activity is bound and the
        // session is not stopped. Tilt is 70 in 3D mode.
        if (result != NavigationManager.Error.NONE) {
            // Retry in 2 seconds
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && getState() != ControllerState.STOPPED) {
                        navigationManager.setMapUpdateMode(NavigationManager.MapUpdateMode.ROADVIEW);
                    }
                }
            }, TimeUnit.SECONDS.toMillis(2));
        }

        if (getActivity() != null) {
            ((NavigationMapController) getActivity().presenter).map.setTilt(settings.getMapPerspective3D().get() ? 70 : 0);
            ((NavigationMapController) getActivity().presenter).mapFragment.getPositionIndicator().setVisible(true);
            ((NavigationMapController) getActivity().presenter).adjustMapCenter(true);
        }
    }

    /**
     * The view is off unless it is both requested and enabled in settings; night selects the night
     * mode.
     */
    public void setRealisticMode(boolean enable, boolean night) {
        if (enable && settings.getNavigationRealisticView().get()) {
            if (night) {
                navigationManager.setRealisticViewMode(NavigationManager.RealisticViewMode.NIGHT);
            } else {
                navigationManager.setRealisticViewMode(NavigationManager.RealisticViewMode.DAY);
            }
        } else {
            navigationManager.setRealisticViewMode(NavigationManager.RealisticViewMode.OFF);
        }
    }

    public void setAutoPaused(boolean autoPaused) {
        this.autoPaused = autoPaused;
    }

    /**
     * Clearing the stored index restarts stopover progress for the new route; searches clamp the
     * missing value to 0. startNavigationSession restarts the SDK only when the mode changes.
     */
    public void setRoute(Route route) {
        // Reset stopover progress
        navigationStore.getLastManeuverIndex().remove();

        navigationManager.setRoute(route);

        if (getActivity() != null) {
            // Add all stopovers to route
            getActivity().routeManager.showTraveledRouteOnMap();
        }

        startNavigationSession();
    }

    /**
     * The level is stored even without an activity, and the players are updated only with one. The
     * last command is repeated so the new volume is heard, and muting stops the voice and the
     * alert right away.
     */
    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;

        if (getActivity() == null) {
            return;
        }

        float newVolume = AudioLevel.values()[this.volumeLevel].getVolume();

        // Change volume level
        if (navigationManager != null && navigationManager.getAudioPlayer() != null) {
            navigationManager.getAudioPlayer().setVolume(newVolume);

            // Force new volume
            navigationManager.repeatVoiceCommand();

            if (volumeLevel == AudioLevel.MUTED.ordinal()) {
                navigationManager.getAudioPlayer().stop();
            }
        }

        if (alertPlayer != null) {
            alertPlayer.setVolume(newVolume, newVolume);

            if (volumeLevel == AudioLevel.MUTED.ordinal()) {
                stopAlertSound();
            }
        }
    }
}
