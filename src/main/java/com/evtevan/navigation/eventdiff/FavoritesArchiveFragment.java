/*
 * Runs a FavoritesListFragment on the right threads and binds it to its layout. refresh,
 * syncFavorites, reloadFavorites and deleteFavorite reach the server or the database, so they are
 * wrapped as BackgroundExecutor tasks. Every method that changes views, dialogs or snackbars is
 * posted to the UI thread. This lets the inherited flow hop between threads: a refresh fetches and
 * syncs in the background and then shows the list on the UI thread, and a delete shows its dialog,
 * calls the server and reports the result, each step on the matching thread. Setup follows the
 * same order as the event list: dependencies and listener registration in onCreate, view binding
 * in onViewChanged, release in onDestroyView.
 */
package com.evtevan.navigation.eventdiff;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevan.navigation.R;
import com.evtevan.navigation.api.ActivityApiExceptionHandler;
import com.evtevan.navigation.api.ApiClient;
import com.evtevan.navigation.objects.Favorite;
import com.evtevan.navigation.objects.FavoriteLocal;
import com.evtevan.navigation.preferences.UserPreferences;
import com.evtevan.navigation.util.SharedRouteDatabase;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

public final class FavoritesArchiveFragment extends FavoritesListFragment implements HasViews, OnViewChangedListener {
    /**
     * Root of the inflated layout. It is null outside the view's lifetime, and
     * internalFindViewById then returns null.
     */
    private View rootView;

    /**
     * Notifier owned by this fragment. It receives this fragment as listener during onCreate and
     * is fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    /**
     * Assigns the inherited settings, eventStore, api and errorListener before the superclass
     * onCreate, then calls fetchEvents while no view exists yet.
     */
    private void initDependencies(Bundle savedInstanceState) {
        settings = new UserPreferences(getActivity());

        // Lands on this fragment's notifier because onCreate made it current just before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        eventStore = SharedRouteDatabase.getInstance(getActivity());
        api = ApiClient.getInstance(getActivity());
        errorListener = ActivityApiExceptionHandler.create(getActivity());

        fetchEvents();
    }

    @Override
    void refresh() {
        // The inherited refresh gets the server's response as a direct return value, so it runs
        // here as a background task. Any throwable goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FavoritesArchiveFragment.super.refresh();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void dismissLoadingDialog() {
        // Dialog methods change views, so they are posted to the UI thread; the inherited
        // deleteFavorite calls them from a background task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesArchiveFragment.super.dismissLoadingDialog();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    void stopRefreshing() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesArchiveFragment.super.stopRefreshing();
            }
        }, 0L);
    }

    @Override
    void dismissSnackbar() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesArchiveFragment.super.dismissSnackbar();
            }
        }, 0L);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fired from onViewCreated. setUpViews reads emptyIcon, emptyTitle, emptyMessage and
        // recyclerView, so all seven lookups must come first. setUpViews then shows stored
        // favorites and may start a refresh.
        this.swipeRefresh = hasViews.internalFindViewById(R.id.refreshLayout);
        this.recyclerView = hasViews.internalFindViewById(R.id.list);
        this.emptyView = hasViews.internalFindViewById(R.id.noResults);
        this.emptyIcon = hasViews.internalFindViewById(R.id.resultImage);
        this.emptyTitle = hasViews.internalFindViewById(R.id.resultText);
        this.emptyMessage = hasViews.internalFindViewById(R.id.resultInfo);
        this.progressBar = hasViews.internalFindViewById(R.id.initialLoad);
        setupSwipeRefresh();
        setUpViews();
    }

    @Override
    void showLoadingDialog(final int resId, final String detailMessage) {
        // The resource id and detail text are captured for the UI thread, so deleteFavorite can
        // show its progress dialog from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesArchiveFragment.super.showLoadingDialog(resId, detailMessage);
            }
        }, 0L);
    }

    @Override
    void showServerError() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesArchiveFragment.super.showServerError();
            }
        }, 0L);
    }

    @Override
    void syncFavorites(final List<Favorite> list) {
        // Syncing reads and writes the store, so it runs in the background. The showFavorites call
        // it ends with is posted back to the UI thread by its own override.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FavoritesArchiveFragment.super.syncFavorites(list);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void showFavorites(final List<FavoriteLocal> list) {
        // The inherited method sorts this list in place and updates the adapter and views, so it
        // runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesArchiveFragment.super.showFavorites(list);
            }
        }, 0L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in onViewChangedNotifier makes registerOnViewChangedListener in initDependencies
        // register this fragment there. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the superclass is used as is. Otherwise fragment_archivelist is
        // inflated without attaching it to the container.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_archivelist, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the root and the bound fields after teardown drops every reference to the old
        // layout. onViewChanged binds them again for the next view.
        super.onDestroyView();
        this.rootView = null;
        this.swipeRefresh = null;
        this.recyclerView = null;
        this.emptyView = null;
        this.emptyIcon = null;
        this.emptyTitle = null;
        this.emptyMessage = null;
        this.progressBar = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged through the notifier once the superclass has processed the new
        // view.
        this.onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    void reloadFavorites() {
        // Reading the stored favorites happens in the background, and the result reaches
        // showFavorites on the UI thread. showDeleteResult calls this after a successful delete.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FavoritesArchiveFragment.super.reloadFavorites();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void deleteFavorite(final Favorite favorite) {
        // The whole delete runs in the background, including the server call, the job removal and
        // the store delete. Exceptions go to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FavoritesArchiveFragment.super.deleteFavorite(favorite);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void showDeleteResult(final Favorite favorite, final boolean deleted) {
        // Posted to the UI thread because it builds and shows a Snackbar and may reload the list.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesArchiveFragment.super.showDeleteResult(favorite, deleted);
            }
        }, 0L);
    }
}
