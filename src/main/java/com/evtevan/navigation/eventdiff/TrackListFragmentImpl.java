/*
 * Moves the track list fragment's work onto suitable threads: the methods that call the server or
 * the local database (refresh, reloadLocalTracks, mergeServerTracks, deleteTrack, downloadTrack)
 * run through BackgroundExecutor, while those that touch views, dialogs or snackbars are posted to
 * the UI thread through UiThreadExecutor. View fields inherited from the parent are bound in
 * onViewChanged once onViewCreated fires the registered notifier, and are cleared again in
 * onDestroyView. Because the parent's methods call each other through these overrides, a
 * background refresh that reaches showTracks hops back to the UI thread before any view is
 * changed.
 */
package com.evtevan.navigation.eventdiff;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtevan.navigation.R;
import com.evtevan.navigation.api.ActivityApiExceptionHandler;
import com.evtevan.navigation.api.ApiClient;
import com.evtevan.navigation.objects.Track;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.TrackServer;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

public final class TrackListFragmentImpl extends TrackListFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Notifier installed during onCreate so that init registers this fragment with it;
     * onViewCreated later fires it to bind views.
     */
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
    /**
     * Layout returned by onCreateView; null before it and after onDestroyView, in which case
     * internalFindViewById returns null.
     */
    private View rootView;
    @Override
    void refresh() {
        // The parent's refresh calls api.service.getTrackList directly, so it runs off the UI
        // thread; any throwable is passed to the default uncaught exception handler instead of
        // being lost inside the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TrackListFragmentImpl.super.refresh();
                } catch (final Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void dismissLoadingDialog() {
        // dismissLoadingDialog is reached from deleteTrack and downloadTrack on background
        // threads, so this post keeps the dialog work on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.dismissLoadingDialog();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(final int id) {
        return (rootView == null ? null : rootView.findViewById(id));
    }

    @Override
    void stopRefreshing() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.stopRefreshing();
            }
        }, 0L);
    }

    @Override
    void dismissSnackbar() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.dismissSnackbar();
            }
        }, 0L);
    }

    @Override
    public void onViewChanged(final HasViews hasViews) {
        // Runs after onViewCreated, so the layout from onCreateView exists. Binding must happen
        // before setupViews, which uses recyclerView and the empty-state views and then calls
        // reloadLocalTracks and possibly refresh.
        swipeRefresh = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.refreshLayout);
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.list);
        emptyView = (LinearLayout) hasViews.internalFindViewById(R.id.noResults);
        emptyIcon = (ImageView) hasViews.internalFindViewById(R.id.resultImage);
        emptyTitle = (TextView) hasViews.internalFindViewById(R.id.resultText);
        emptyMessage = (TextView) hasViews.internalFindViewById(R.id.resultInfo);
        progressBar = (ProgressBar) hasViews.internalFindViewById(R.id.initialLoad);
        setupSwipeRefresh();
        setupViews();
    }

    @Override
    void showLoadingDialog(final int messageId, final String formatArg) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.showLoadingDialog(messageId, formatArg);
            }
        }, 0L);
    }

    @Override
    void showServerError() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.showServerError();
            }
        }, 0L);
    }

    @Override
    void reloadLocalTracks() {
        // Reads eventStore.getAllTracks in the background; the list then reaches showTracks, which
        // is posted back to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TrackListFragmentImpl.super.reloadLocalTracks();
                } catch (final Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void mergeServerTracks(final List<TrackServer> serverTracks) {
        // Called from the parent's refresh, which already runs in the background; this queues a
        // further background task, so the merge runs as its own task rather than inline.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TrackListFragmentImpl.super.mergeServerTracks(serverTracks);
                } catch (final Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Installs injectionHelper as the current notifier for the duration of init so the
        // listener registration lands on it, then restores whatever notifier was current before.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        // init runs before super.onCreate so settings, eventStore, api and errorListener are
        // assigned before the parent's onCreate executes.
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates R.layout.fragment_archivelist only when the parent supplies no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_archivelist, container, false);
        }
        return (rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references after the view is destroyed lets the views be released;
        // onViewChanged assigns them again on the next view creation.
        rootView = null;
        swipeRefresh = null;
        recyclerView = null;
        emptyView = null;
        emptyIcon = null;
        emptyTitle = null;
        emptyMessage = null;
        progressBar = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds views and calls setupViews; it must follow
        // super.onViewCreated.
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    void showTracks(final List<TrackLocal> tracks) {
        // showTracks changes progressBar, recyclerView and the adapter, so it is posted to the UI
        // thread even when called from a background merge or reload.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.showTracks(tracks);
            }
        }, 0L);
    }

    @Override
    void deleteTrack(final Track track) {
        // The parent's deleteTrack calls the server and edits the job queue synchronously, so it
        // runs here in the background; its showLoadingDialog, dismissLoadingDialog and
        // showDeleteResult calls each post back to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TrackListFragmentImpl.super.deleteTrack(track);
                } catch (final Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void downloadTrack(final Track track, final boolean openAfterDownload) {
        // The parent's downloadTrack fetches the track and writes trackpoints synchronously; on
        // success it calls openDownloadedTrack, which this class posts to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TrackListFragmentImpl.super.downloadTrack(track, openAfterDownload);
                } catch (final Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void openDownloadedTrack(final Track track, final boolean openAfterDownload) {
        // Starts an activity or shows a snackbar, both UI work, after a background download.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.openDownloadedTrack(track, openAfterDownload);
            }
        }, 0L);
    }

    @Override
    void showDeleteResult(final Track track, final boolean deleted) {
        // After a successful delete the parent calls reloadLocalTracks, which moves back to a
        // background thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.showDeleteResult(track, deleted);
            }
        }, 0L);
    }

    @Override
    void showDownloadedMessage(final Track track) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TrackListFragmentImpl.super.showDownloadedMessage(track);
            }
        }, 0L);
    }

    private void init(final Bundle savedInstanceState) {
        // Assigns the shared preference, database, API client and error handler fields, then
        // registers for view binding before fetchEvents runs.
        settings = new UserPreferences(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        eventStore = SharedRouteDatabase.getInstance(getActivity());
        api = ApiClient.getInstance(getActivity());
        errorListener = ActivityApiExceptionHandler.create(getActivity());
        fetchEvents();
    }
}
